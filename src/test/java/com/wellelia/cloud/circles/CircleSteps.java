package com.wellelia.cloud.circles;

import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;

/** Steps of the circle tests. */
class CircleSteps {

    /** Signs in from the app's start. */
    static AppDriver signIn(String account, String password) {
        AppDriver app = new AppDriver().grantAll().launch().run(1500);
        ViewPager pages = app.view(R.id.vp_guide);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        app.view(R.id.btn_guide_start_experience).performClick();
        app.run(300);
        ((EditText) app.view(R.id.et_username)).setText(account);
        ((EditText) app.view(R.id.et_pwd)).setText(password);
        app.view(R.id.btn_login).performClick();
        return app.run(3000);
    }
}
