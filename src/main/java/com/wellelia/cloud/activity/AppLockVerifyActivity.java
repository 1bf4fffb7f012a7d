/*
 * Gates the app behind a lock pattern by hashing each drawn pattern and comparing it with a stored
 * hash. A match finishes the screen with RESULT_OK. A mismatch marks the pattern wrong and shows a
 * red error. In both cases the drawing is cleared 1.5 seconds later, unless a new drawing starts
 * first and cancels that pending clear through the shared handler. An intent extra decides whether
 * Back closes the screen or sends the task to the background. The forget-password action asks for
 * confirmation, then clears the lock settings, logs out of several services and restarts at the
 * login screen.
 */
package com.wellelia.cloud.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.huanxin.chat.ServiceChatManager;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.util.Md5Util;

import haibison.android.lockpattern.widget.LockPatternView;

import java.lang.ref.WeakReference;
import java.util.List;

public class AppLockVerifyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set from the "can_finish" extra; while false, the navigation back button stays hidden and
     * Back never finishes this screen.
     */
    private boolean canFinish = false;

    /**
     * Hash read once in initViews, so a password changed after creation is not seen by this
     * instance.
     */
    private String savedPattern;
    private TextView messageText;
    private LockPatternView patternView;

    private ActivityHandler handler;

    private void initViews() {
        messageText = (TextView) findView(R.id.message_txt);
        patternView = (LockPatternView) findView(R.id.lock_pattern_view);
        patternView.setTactileFeedbackEnabled(false);
        patternView.setOnPatternListener(new PatternListener());
        // Gives clearPatternDelayed and onPatternStart one shared queue, so a pending clear can be
        // cancelled.
        handler = new ActivityHandler(this);

        Intent intent = getIntent();
        canFinish = intent.getBooleanExtra("can_finish", false);
        if (canFinish) {
            getNavigationBar().showBackButton();
        }

        savedPattern = AccountPreferences.getInstance().getAppLockPassword();
        messageText.setText(R.string.message_pattern_draw);
        messageText.setTextColor(Color.BLACK);
    }

    private void clearPatternDelayed() {
        // Posted rather than run at once so the wrong or right pattern stays visible for 1.5
        // seconds before it is wiped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                patternView.clearPattern();
            }
        }, 1500);
    }

    /**
     * Clears the lock flag, hash and timeout settings before logging out, so the next session
     * starts with no pattern lock.
     */
    private void logout() {
        AccountPreferences.getInstance().setAppLockEnabled(false);
        AccountPreferences.getInstance().setAppLockPassword(null);

        //恢复默认密码锁
        AccountPreferences.getInstance().setAppLockTimeout(Integer.MAX_VALUE);
        AccountPreferences.getInstance().setAppLockTimeoutText("");

        ArsPipeClient.getInstance().logout();
        AppPreferences.getInstance().logout();
        ServiceChatManager.getInstance().logout(false, null);

        Intent intent = new Intent(asFragmentActivity(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes this screen and the rest of the task, so Back from
        // login cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onBind(AlarmViewHelper helper, final BaseAlarmDialog dialog) {
        super.onBind(helper, dialog);
        switch (dialog.getType()) {
            // 2011 is the code passed to setListener in onClick, so only the reset dialog gets
            // these button handlers.
            case 2011:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLockVerifyActivity.this.logout();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A RESULT_OK for request 4103 counts as a successful unlock and is passed on the
                // same way a matching pattern is.
                case 4103:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (canFinish) {
            super.onBackPressed();
        } else {
            // Keeps this screen alive under the task instead of finishing it when leaving is not
            // allowed.
            moveTaskToBack(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightTvBtn:
                SimpleAlertDialog.newInstance()
                        .setTitle(R.string.tip)
                        .setMessage("将退出登录并清除原有密码锁")
                        .setConfirmText(R.string.confirm)
                        .setCancelText(R.string.cancel)
                        .setListener(this, 2011)
                        .show(getSupportFragmentManager(), "dialog_app_lock_pwd_reset");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_verify);
        getNavigationBar().hideBackButton();
        getNavigationBar().setTitle(getTitle());
        getNavigationBar().setRightText(R.string.app_lock_forget_password, this);
        setFlagEnabled(false);
        initViews();
    }

    /**
     * Being a static nested class, it holds no implicit reference to the activity, and
     * handleMessage does nothing; it is used only to post and cancel runnables.
     */
    private static class ActivityHandler extends Handler {
        WeakReference<AppLockVerifyActivity> activityRef;

        public ActivityHandler(AppLockVerifyActivity activity) {
            activityRef = new WeakReference<AppLockVerifyActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    private class PatternListener implements LockPatternView.OnPatternListener {

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // Joins cell ids with dashes before hashing; for example, cells with ids 0, 4 and 8
            // give "0-4-8". The stored value is compared as-is, so it must be the MD5 of this same
            // dash-joined form.
            StringBuilder patternBuilder = new StringBuilder();
            for (int i = 0; i < pattern.size(); i++) {
                patternBuilder.append(pattern.get(i).getId());
                if (i < pattern.size() - 1) patternBuilder.append("-");
            }
            String drawnPattern = Md5Util.md5(patternBuilder.toString());
            if (savedPattern.equals(drawnPattern)) {
                setResult(RESULT_OK);
                finish();
            } else {
                patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                messageText.setText(R.string.message_pattern_draw_error);
                messageText.setTextColor(Color.RED);
            }
            // Runs after both a match and a mismatch.
            clearPatternDelayed();
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }

        @Override
        public void onPatternStart() {
            // A null token removes every pending runnable and message, so an earlier delayed clear
            // cannot wipe the pattern now being drawn.
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onPatternCleared() {
        }
    }
}
