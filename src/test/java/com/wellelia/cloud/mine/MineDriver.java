package com.wellelia.cloud.mine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;

import org.robolectric.shadows.ShadowActivity;

/** Steps that the Mine tests share: signing in to the Mine tab, results, dialogs. */
final class MineDriver {
    private MineDriver() {
    }

    /** A fresh install: the guide, the login screen, then the Mine tab of Main. */
    static AppDriver signInToMine() {
        return signInToMine("13800000001", "wellelia01");
    }

    static AppDriver signInToMine(String account, String password) {
        AppDriver app = new AppDriver().grantAll().launch().run(1500);
        ViewPager pages = app.view(R.id.vp_guide);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        app.view(R.id.btn_guide_start_experience).performClick();
        app.run(300);
        ((EditText) app.view(R.id.et_username)).setText(account);
        ((EditText) app.view(R.id.et_pwd)).setText(password);
        app.view(R.id.btn_login).performClick();
        app.run(3000);
        app.view(R.id.tab_item_my_view).performClick();
        return app.run(800);
    }

    /**
     * Hands the result of the activity of childClass (finished by now) to the activity that
     * started it for a result, as Android does when it comes back.
     */
    static void returnResult(Activity parent, AppDriver app, Class<? extends Activity> childClass) {
        Activity child = app.last(childClass);
        ShadowActivity shadowChild = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadowChild.getResultCode(), shadowChild.getResultIntent());
        app.run(300);
    }

    /** Types text into the field of this id (a platform or a material-widget edit text). */
    static void type(AppDriver app, int id, CharSequence text) {
        android.view.View view = app.view(id);
        try {
            view.getClass().getMethod("setText", CharSequence.class).invoke(view, text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dialog fragment shown under this tag on the current screen, or null. */
    static DialogFragment dialog(AppDriver app, String tag) {
        Fragment fragment = ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag(tag);
        return fragment instanceof DialogFragment ? (DialogFragment) fragment : null;
    }
}
