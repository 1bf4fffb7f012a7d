/*
 * Walks a new user through the start screens and every home tab, asserting what each shows and
 * writing a PNG per step to target/screens/home. Before each test, the user's box home is emptied
 * and filled with a folder and a text file; only then do the StandIns servers start, so the
 * netdisk tab has those two entries to list. Screens come from AppDriver.screenshot. Dialogs,
 * which have windows of their own, are drawn by draw from their decor view. The single test
 * depends on its order: splash, guide, login with a failed then captcha-backed sign-in, the tabs,
 * then a forced logout.
 */
package com.wellelia.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.cloud.activity.GuideActivity;
import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.SplashActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.event.AccountOfflineEvent;
import com.wellelia.cloud.fragment.netdisk.NetdiskContainerFragment;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The screens of the start and of the home screen as a new user meets them on a phone, with a
 * folder and a file in the user's home on the box; a PNG of each goes to target/screens/home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreensTest {
    /**
     * All screenshots of this test go in this one folder.
     */
    private static final File SHOTS = new File("target/screens/home");

    @Before
    public void startStandIns() throws Exception {
        // The folder is named after the user who signs in below, so its contents appear in that
        // user's netdisk tab.
        File home = new File("target/box/home/13800000001");
        // Clears what an earlier run left, so only the two entries made below exist.
        com.wellelia.cloud.desktop.UdiskTest.deleteTree(home);
        new File(home, "照片").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(home, "说明.txt"))) {
            out.write("家庭网盘".getBytes("UTF-8"));
        }
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void startLoginAndTheTabsOfTheHomeScreenShowWhatAUserNeeds() throws IOException {
        // All permissions are granted before launch, so no permission prompts come between the
        // screens.
        AppDriver app = new AppDriver().grantAll().launch();
        assertEquals(SplashActivity.class, app.current().getClass());
        shot(app, "1-splash");

        // 1.5 s of app time moves from the splash to the guide.
        app.run(1500);
        assertEquals(GuideActivity.class, app.current().getClass());
        shot(app, "2-guide");
        ViewPager pages = app.view(R.id.vp_guide);
        // Jumps to the last guide page, which holds the start button clicked next.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        app.run(200);
        shot(app, "2-guide-last");
        app.view(R.id.btn_guide_start_experience).performClick();
        app.run(300);

        assertEquals(LoginActivity.class, app.current().getClass());
        shot(app, "3-login");
        EditText user = app.view(R.id.et_username);
        EditText password = app.view(R.id.et_pwd);
        assertTrue(user.getHint().length() > 0);
        assertTrue(password.getHint().length() > 0);
        // The captcha row stays hidden until a sign-in fails.
        assertEquals(View.GONE, app.view(R.id.verify_code_layout).getVisibility());
        assertTrue(((EditText) app.view(R.id.et_verify_code)).getHint().length() > 0);
        assertTrue(app.view(R.id.btn_login).isShown());
        app.view(R.id.btn_problem).performClick();
        app.run(300);
        Dialog problem = ShadowDialog.getLatestDialog();
        assertEquals("找回密码", ((TextView) problem.findViewById(R.id.find_pwd_btn)).getText().toString());
        draw(problem.getWindow().getDecorView(), "3-login-problem");
        problem.dismiss();

        // A wrong password: the captcha field and its image show below the password.
        user.setText("13800000001");
        password.setText("wrong");
        app.view(R.id.btn_login).performClick();
        // After a wrong password, the captcha row must show, as the next asserts check.
        app.run(1500);
        assertTrue(app.view(R.id.et_verify_code).isShown());
        assertTrue(app.view(R.id.img_verify_code).isShown());
        shot(app, "3-login-captcha");

        password.setText("wellelia01");
        ((EditText) app.view(R.id.et_verify_code)).setText(StandIns.data().captchas.get("13800000001"));
        app.view(R.id.btn_login).performClick();
        app.run(3000);
        assertEquals(MainActivity.class, app.current().getClass());
        // The first dialog after signing in must be showing on the main screen; it is dismissed so
        // the tabs can be checked.
        Dialog firstBackup = ShadowDialog.getLatestDialog();
        assertTrue(firstBackup.isShowing());
        draw(firstBackup.getWindow().getDecorView(), "4-main-first-backup");
        firstBackup.dismiss();

        View tabs = app.view(R.id.tabhost);
        View root = app.current().getWindow().getDecorView();
        assertTrue(tabs.isShown());
        int[] at = new int[2];
        tabs.getLocationInWindow(at);
        // The bottom of the tab bar must lie within 200 px of the window's bottom; the message
        // gives its top for a failure.
        assertTrue("tab bar at " + at[1], at[1] + tabs.getHeight() >= root.getHeight() - 200);
        List<String> texts = app.texts();
        for (String word : new String[] {"桌面", "网盘", "消息", "我的", "更多"}) {
            assertTrue(texts.toString(), texts.contains(word));
        }
        // The sort and category panels start hidden; the netdisk steps open them.
        assertEquals(View.GONE, app.view(R.id.sort_frame).getVisibility());
        assertEquals(View.GONE, app.view(R.id.category_frame).getVisibility());
        shot(app, "4-desktop");

        app.view(R.id.tab_item_netdisk_view).performClick();
        app.run(3000);
        shot(app, "5-netdisk");
        texts = app.texts();
        assertTrue(texts.toString(), texts.contains("照片"));
        assertTrue(texts.toString(), texts.contains("说明.txt"));
        // The netdisk fragment is found by its class name as tag, and its view is kept because its
        // header buttons are clicked later.
        View netdisk = ((MainActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag(NetdiskContainerFragment.class.getName()).getView();
        RecyclerView list = netdisk.findViewById(R.id.list);
        // A RecyclerView's children are only the rows laid out, so the folder must be on the first
        // screen to be clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("照片".equals(((TextView) row.findViewById(R.id.netdisk_file_name)).getText().toString())) {
                row.performClick();
            }
        }
        app.run(1500);
        shot(app, "5-netdisk-folder");
        app.current().onBackPressed();
        app.run(500);
        // rightBtn1 opens the sort panel, as the next assert checks.
        netdisk.findViewById(R.id.rightBtn1).performClick();
        app.run(200);
        assertTrue(app.view(R.id.sort_frame).isShown());
        shot(app, "5-netdisk-sort");
        app.view(R.id.sort_by_time).performClick();
        // After choosing sort by time, the list header opens the category panel.
        netdisk.findViewById(R.id.ll_listview_header_sort).performClick();
        app.run(200);
        assertTrue(app.view(R.id.category_frame).isShown());
        shot(app, "5-netdisk-category");
        // Back closes the category panel rather than leaving the screen.
        app.current().onBackPressed();
        app.run(200);
        assertEquals(View.GONE, app.view(R.id.category_frame).getVisibility());
        netdisk.findViewById(R.id.rightBtn1).performClick();
        // rightBtn1 opens the panel again so the show-mode switch can turn the list into a grid.
        app.view(R.id.show_mode_switch).performClick();
        app.run(1000);
        shot(app, "5-netdisk-grid");

        app.view(R.id.tab_item_chat_view).performClick();
        app.run(500);
        shot(app, "6-chat");
        ((ViewPager) app.view(R.id.vp_chat)).setCurrentItem(1);
        app.run(500);
        shot(app, "6-chat-friends");

        app.view(R.id.tab_item_my_view).performClick();
        app.run(500);
        shot(app, "7-mine");

        // Signed in on another phone: the login screen tells so at once.
        RxBus.getInstance().post(new AccountOfflineEvent());
        app.run(1000);
        assertEquals(LoginActivity.class, app.current().getClass());
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals("你的账号在其他手机登录",
                ((TextView) offline.findViewById(R.id.message_tv)).getText().toString());
        draw(offline.getWindow().getDecorView(), "8-login-offline");
        offline.findViewById(R.id.confirm_btn).performClick();
        app.run(300);
        // After the notice, the login screen keeps the signed-out user's number.
        assertEquals("13800000001", ((EditText) app.view(R.id.et_username)).getText().toString());
        app.view(R.id.accountListArrow).performClick();
        app.run(300);
        assertTrue(app.view(R.id.accountListView).isShown());
        shot(app, "8-login-accounts");
    }

    /** A dialog has a window of its own, which AppDriver.screenshot does not draw. */
    private static void draw(View view, String name) throws IOException {
        // createBitmap throws on a zero width or height, so an unmeasured view still gets a 1×1
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        SHOTS.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(SHOTS, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void shot(AppDriver app, String name) throws IOException {
        app.screenshot(new File(SHOTS, name + ".png"));
    }
}
