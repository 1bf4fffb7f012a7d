package com.wellelia.cloud.netdisk;

import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Helpers of the netdisk tests: the box's folder and the sign-in. */
class NetdiskDriver {

    /** Empties a folder. */
    static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                clear(file);
                file.delete();
            }
        }
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** A fresh install signed in as 13800000001, on the main screen. */
    static AppDriver signIn() {
        AppDriver app = new AppDriver().grantAll().launch().run(1500);
        ViewPager pages = app.view(R.id.vp_guide);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        app.view(R.id.btn_guide_start_experience).performClick();
        app.run(300);
        ((EditText) app.view(R.id.et_username)).setText("13800000001");
        ((EditText) app.view(R.id.et_pwd)).setText("wellelia01");
        app.view(R.id.btn_login).performClick();
        return app.run(3000);
    }
}
