/*
 * Signs in as account 10001 after emptying target/box and writing a 3 MB file into the account's
 * home directory, so the Mine tab's storage line has known numbers. It then edits the nickname
 * from the main screen, and the gender, email and bio from MyInformationActivity. Each editor's
 * result is passed back through MineDriver.returnResult, and the test checks both the account in
 * StandIns.data() and the screen.
 */
package com.wellelia.cloud.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.mine.EditEmailActivity;
import com.wellelia.cloud.activity.mine.EditGenderActivity;
import com.wellelia.cloud.activity.mine.EditNicknameActivity;
import com.wellelia.cloud.activity.mine.EditRemarkActivity;
import com.wellelia.cloud.activity.mine.MyInformationActivity;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The Mine tab's summary with the box's storage use; the nickname; the details
 * (gender, email, bio).
 */
@RunWith(RobolectricTestRunner.class)
public class MineProfileTest {
    @Before
    public void startStandIns() throws Exception {
        // Emptying target/box first means the file written below is the only one in the account's
        // directory.
        com.wellelia.cloud.circles.CircleSteps.delete(new File("target/box"));
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void mineTabShowsStorageThenNicknameAndDetailsAreSaved() throws Exception {
        File big = new File("target/box/home/13800000001/big.bin");
        big.getParentFile().mkdirs();
        // 3 × 1024 × 1024 zero bytes against the 4 × 1024 × 1024 disk size set below.
        Files.write(big.toPath(), new byte[3 * 1024 * 1024]);
        // Set before signInToMine, so the tab's first load already sees it.
        StandIns.data().boxByHardwareId("WLC0001A2B3C").disks.get(0).size = 4L * 1024 * 1024;
        AppDriver app = MineDriver.signInToMine();
        assertEquals(MainActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("Alice"));
        // The used and total space of the box (3 MB of a 4 MB disk), as "<used>/<total> <percent>".
        assertTrue(app.texts().toString(), app.texts().contains("3.0MB/4.0MB 75%"));

        // An empty nickname is refused, then a new one is saved.
        Activity main = app.current();
        // main, saved just above, is the activity that starts the editor for a result;
        // returnResult below passes the result back to it.
        app.view(R.id.tv_nickname).performClick();
        app.run(300);
        assertEquals(EditNicknameActivity.class, app.current().getClass());
        // Two spaces count as an empty nickname.
        MineDriver.type(app, R.id.nickname_edit, "  ");
        app.view(R.id.rightTvBtn).performClick();
        app.run(300);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        MineDriver.type(app, R.id.nickname_edit, "爱丽丝");
        app.view(R.id.rightTvBtn).performClick();
        app.run(800);
        // Once the result has reached main, the new name is in the account record, in
        // AccountPreferences and on screen.
        MineDriver.returnResult(main, app, EditNicknameActivity.class);
        assertEquals("爱丽丝", StandIns.data().accountById("10001").nickname);
        assertEquals("爱丽丝", AccountPreferences.getInstance().getUser().nickname);
        assertTrue(app.texts().toString(), app.texts().contains("爱丽丝"));

        // Gender, email and bio; a bio over 512 characters is refused.
        app.view(R.id.avatarView).performClick();
        app.run(800);
        // Kept as the parent that the three editors' results go back to.
        Activity info = app.current();
        assertEquals(MyInformationActivity.class, info.getClass());
        assertTrue(app.texts().toString(), app.texts().contains("alice@mail.example"));
        app.view(R.id.gender_layout).performClick();
        app.run(300);
        // Picking male needs no confirm button; the account's sex becomes "1".
        app.view(R.id.male_tv).performClick();
        app.run(300);
        MineDriver.returnResult(info, app, EditGenderActivity.class);
        // More time runs before the account is read.
        app.run(800);
        StandInData.Account alice = StandIns.data().accountById("10001");
        assertEquals("1", alice.sex);

        app.view(R.id.email_layout).performClick();
        app.run(300);
        MineDriver.type(app, R.id.email_edit, "alice@home.example");
        app.view(R.id.rightTvBtn).performClick();
        app.run(800);
        MineDriver.returnResult(info, app, EditEmailActivity.class);
        assertEquals("alice@home.example", alice.email);

        app.view(R.id.remark_layout).performClick();
        app.run(300);
        StringBuilder tooLong = new StringBuilder();
        // 520 characters, 8 over the 512 limit.
        for (int i = 0; i < 520; i++) {
            tooLong.append('字');
        }
        MineDriver.type(app, R.id.remark_edit, tooLong);
        app.view(R.id.rightTvBtn).performClick();
        app.run(300);
        assertEquals("简介长度不能超过512个字符", ShadowToast.getTextOfLatestToast());
        MineDriver.type(app, R.id.remark_edit, "喜欢拍照");
        app.view(R.id.rightTvBtn).performClick();
        app.run(800);
        MineDriver.returnResult(info, app, EditRemarkActivity.class);
        assertEquals("喜欢拍照", alice.remarks);
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList(
                "alice@home.example", "喜欢拍照")));
    }
}
