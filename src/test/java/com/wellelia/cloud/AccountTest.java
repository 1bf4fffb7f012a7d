package com.wellelia.cloud;

import static com.wellelia.cloud.AccountFlows.click;
import static com.wellelia.cloud.AccountFlows.clickDialog;
import static com.wellelia.cloud.AccountFlows.enterCode;
import static com.wellelia.cloud.AccountFlows.login;
import static com.wellelia.cloud.AccountFlows.returnResult;
import static com.wellelia.cloud.AccountFlows.text;
import static com.wellelia.cloud.AccountFlows.toLogin;
import static com.wellelia.cloud.AccountFlows.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.wellelia.cloud.activity.ArsCaptureActivity;
import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.activity.LoginPCSActivity;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.account.AccountLockActivity;
import com.wellelia.cloud.activity.account.FAQActivity;
import com.wellelia.cloud.activity.account.FindPwdActivity;
import com.wellelia.cloud.activity.account.LockAccountActivity;
import com.wellelia.cloud.activity.account.LockAccountSuccessActivity;
import com.wellelia.cloud.activity.account.LoginVerifyActivity;
import com.wellelia.cloud.activity.account.ResetPwdVerifyActivity;
import com.wellelia.cloud.activity.account.SetNewPwdActivity;
import com.wellelia.cloud.activity.account.UnlockAccountActivity;
import com.wellelia.cloud.activity.account.UnlockAccountSuccessActivity;
import com.wellelia.cloud.activity.account.UnlockAccountVerifyActivity;
import com.wellelia.cloud.activity.account.register.RegisterActivity;
import com.wellelia.cloud.activity.account.register.RegisterVerifyActivity;
import com.wellelia.cloud.activity.mine.MyInformationActivity;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.util.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The account jobs from the login screen: sign-in with a captcha and remembered accounts, log
 * out, registration, the SMS check of a new phone, the password reset, the FAQ, and locking and
 * unlocking the account. The SMS codes and captchas are read where the cloud stand-in keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    private static String string(AppDriver app, int id) {
        return app.current().getString(id);
    }

    /** Opens an entry of the login screen's "problem" sheet. */
    private static AppDriver problem(AppDriver app, int entry) {
        click(app, R.id.btn_problem, 300);
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        return app.run(500);
    }

    /** Logs out on the box list (its exit icon). */
    private static void logoutFromBoxList(AppDriver app) {
        assertEquals(LoginPCSActivity.class, app.current().getClass());
        click(app, R.id.rightBtn1, 300);
        clickDialog(app, "dialog_logout", R.id.confirm_btn, 1500);
        assertEquals(LoginActivity.class, app.current().getClass());
    }

    @Test
    public void signsInAfterACaptchaRemembersTheAccountAndLogsOutFromTheProfile() {
        AppDriver app = toLogin();
        login(app, "13800000001", "wellelia0x");
        assertEquals(LoginActivity.class, app.current().getClass());
        assertEquals(View.VISIBLE, app.view(R.id.verify_code_layout).getVisibility());
        app.run(1000);
        String captcha = StandIns.data().captchas.get("13800000001");
        assertNotNull("the captcha image was not asked for", captcha);
        assertNotNull(((ImageView) app.view(R.id.img_verify_code)).getDrawable());

        type(app, R.id.et_pwd, "wellelia01");
        type(app, R.id.et_verify_code, captcha);
        click(app, R.id.tv_remember_pwd, 0);
        click(app, R.id.btn_login, 3000);
        assertEquals(MainActivity.class, app.current().getClass());

        click(app, R.id.tab_item_my_view, 300);
        click(app, R.id.avatarView, 1000);
        assertEquals(MyInformationActivity.class, app.current().getClass());
        click(app, R.id.logout_btn, 300);
        clickDialog(app, "dialog_logout", R.id.confirm_btn, 1000);
        assertEquals(LoginActivity.class, app.current().getClass());
        assertNull(AccountPreferences.getInstance().getPassword());
        assertEquals("13800000001", text(app, R.id.et_username));
        assertEquals("wellelia01", text(app, R.id.et_pwd));

        type(app, R.id.et_username, "");
        type(app, R.id.et_pwd, "");
        click(app, R.id.accountListArrow, 100);
        ListView accounts = app.view(R.id.accountListView);
        assertEquals(1, accounts.getAdapter().getCount());
        accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
        assertEquals("13800000001", text(app, R.id.et_username));
        assertEquals("wellelia01", text(app, R.id.et_pwd));

        click(app, R.id.accountListArrow, 100);
        accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.deleteBtn).performClick();
        assertTrue(AppPreferences.getInstance().getAccountList().isEmpty());
        assertEquals(View.GONE, app.view(R.id.accountListArrow).getVisibility());
    }

    @Test
    public void registersThenANewPhoneSignsInWithItsSmsCode() {
        AppDriver app = toLogin().hold(ArsCaptureActivity.class);
        Activity login = app.current();
        click(app, R.id.tv_register, 500);
        Activity register = app.current();
        assertEquals(RegisterActivity.class, register.getClass());
        type(app, R.id.nickname_edit, "Dora");
        type(app, R.id.phone_edit, "13800000009");
        type(app, R.id.pwd_edit, "dora2026");
        type(app, R.id.confirm_pwd_edit, "dora2025");
        click(app, R.id.next_btn, 1000);
        assertEquals(string(app, R.string.message_confirm_pwd_error), ShadowToast.getTextOfLatestToast());
        assertEquals(RegisterActivity.class, app.current().getClass());

        type(app, R.id.confirm_pwd_edit, "dora2026");
        click(app, R.id.next_btn, 1000);
        Activity verify = app.current();
        assertEquals(RegisterVerifyActivity.class, verify.getClass());
        enterCode(app, StandIns.data().sentCodes.get("13800000009"));
        returnResult(register, verify);
        returnResult(login, register);
        app.run(3000);
        StandInData.Account dora = StandIns.data().accountByUsername("13800000009");
        assertEquals("Dora", dora.nickname);
        assertEquals(Md5Util.md5("dora2026"), dora.passwordMd5());
        assertEquals(LoginPCSActivity.class, app.current().getClass());
        assertEquals(dora.id, AccountPreferences.getInstance().getUserId());

        logoutFromBoxList(app);
        login = app.current();
        login(app, "13800000003", "wellelia03");
        verify = app.current();
        assertEquals(LoginVerifyActivity.class, verify.getClass());
        String code = StandIns.data().sentCodes.get("13800000003");
        enterCode(app, code.equals("000000") ? "111111" : "000000");
        assertEquals("新设备登录，请进行短信验证", ShadowToast.getTextOfLatestToast());
        assertFalse(verify.isFinishing());
        for (int i = 0; i < 6; i++) {
            ((ViewGroup) app.view(R.id.num_keyboard)).findViewWithTag(-2).performClick();
        }
        enterCode(app, code);
        returnResult(login, verify);
        app.run(3000);
        assertEquals(MainActivity.class, app.current().getClass());
        assertTrue(StandIns.data().accountByUsername("13800000003").verified_phones.size() > 0);
    }

    @Test
    public void resetsAForgottenPasswordBySmsThenSignsInWithTheNewOne() {
        AppDriver app = toLogin().hold(ArsCaptureActivity.class);
        login(app, "13800000002", "wellelia02");
        logoutFromBoxList(app);

        problem(app, R.id.faq_btn);
        assertEquals(FAQActivity.class, app.current().getClass());
        app.current().onBackPressed();
        app.run(200);

        problem(app, R.id.find_pwd_btn);
        Activity find = app.current();
        assertEquals(FindPwdActivity.class, find.getClass());
        click(app, R.id.next_btn, 300);
        assertEquals(string(app, R.string.input_phone_error), ShadowToast.getTextOfLatestToast());
        type(app, R.id.phone_edit, "13800000002");
        click(app, R.id.next_btn, 1000);
        Activity verify = app.current();
        assertEquals(ResetPwdVerifyActivity.class, verify.getClass());
        enterCode(app, StandIns.data().sentCodes.get("13800000002"));
        Activity reset = app.current();
        assertEquals(SetNewPwdActivity.class, reset.getClass());
        type(app, R.id.pwd_edit, "bob-2026x");
        type(app, R.id.confirm_pwd_edit, "bob-2026x");
        click(app, R.id.reset_btn, 1500);
        assertEquals(string(app, R.string.message_reset_password_success), ShadowToast.getTextOfLatestToast());
        returnResult(verify, reset);
        returnResult(find, verify);
        assertTrue(find.isFinishing());
        assertEquals(Md5Util.md5("bob-2026x"), StandIns.data().accountByUsername("13800000002").passwordMd5());

        assertEquals(LoginActivity.class, app.current().getClass());
        login(app, "13800000002", "bob-2026x");
        assertEquals(LoginPCSActivity.class, app.current().getClass());
    }

    @Test
    public void locksTheAccountThenUnlocksItWithAnSmsCode() {
        AppDriver app = toLogin();
        problem(app, R.id.account_lock_btn);
        Activity menu = app.current();
        assertEquals(AccountLockActivity.class, menu.getClass());
        click(app, R.id.lock_account_layout, 300);
        Activity lock = app.current();
        assertEquals(LockAccountActivity.class, lock.getClass());
        type(app, R.id.et_account, "13800000001");
        type(app, R.id.et_password, "wellelia0x");
        click(app, R.id.btn_lock, 1500);
        assertEquals(View.VISIBLE, app.view(R.id.verify_code_layout).getVisibility());
        String captcha = StandIns.data().captchas.get("13800000001");
        assertNotNull("the captcha image was not asked for", captcha);
        type(app, R.id.et_password, "wellelia01");
        type(app, R.id.et_verify_code, captcha);
        click(app, R.id.btn_lock, 1000);
        Activity locked = app.current();
        assertEquals(LockAccountSuccessActivity.class, locked.getClass());
        assertTrue(app.texts().contains(string(app, R.string.lock_account_success)));
        assertTrue(StandIns.data().accountByUsername("13800000001").locked);
        locked.onBackPressed();
        returnResult(lock, locked);
        returnResult(menu, lock);
        app.run(200);

        login(app, "13800000001", "wellelia01");
        assertEquals(LoginActivity.class, app.current().getClass());
        assertEquals("账号已锁定，请先解锁", ShadowToast.getTextOfLatestToast());

        problem(app, R.id.account_lock_btn);
        menu = app.current();
        click(app, R.id.unlock_account_layout, 300);
        Activity unlock = app.current();
        assertEquals(UnlockAccountActivity.class, unlock.getClass());
        type(app, R.id.et_account, "13800000001");
        type(app, R.id.et_password, "wellelia01");
        click(app, R.id.btn_unlock, 1000);
        Activity verify = app.current();
        assertEquals(UnlockAccountVerifyActivity.class, verify.getClass());
        enterCode(app, "");
        assertEquals(string(app, R.string.verify_code_null), ShadowToast.getTextOfLatestToast());
        enterCode(app, StandIns.data().sentCodes.get("13800000001"));
        Activity unlocked = app.current();
        assertEquals(UnlockAccountSuccessActivity.class, unlocked.getClass());
        assertTrue(app.texts().contains(string(app, R.string.unlock_account_success)));
        assertFalse(StandIns.data().accountByUsername("13800000001").locked);
        unlocked.onBackPressed();
        returnResult(verify, unlocked);
        returnResult(unlock, verify);
        returnResult(menu, unlock);
        app.run(200);

        login(app, "13800000001", "wellelia01");
        assertEquals(MainActivity.class, app.current().getClass());
    }
}
