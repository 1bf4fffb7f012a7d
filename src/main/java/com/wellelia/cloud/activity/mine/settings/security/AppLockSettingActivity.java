/*
 * Draws and stores the app-lock pattern. When a pattern is already saved, it first asks for the
 * old one, then asks for a new pattern twice and saves its MD5 hash only when both draws match.
 * isVerifyingOld and savedPattern together hold the step: true with the stored hash means checking
 * the old pattern; false with an empty string means waiting for the first new draw; false with a
 * non-empty string means it holds the first draw in plain text for comparison. A forget button in
 * the navigation bar opens a confirmation dialog, and confirming it logs the user out and wipes
 * the lock settings. After every finished draw, the pattern is cleared 1.5 s later unless the user
 * starts a new one first.
 */
package com.wellelia.cloud.activity.mine.settings.security;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.LoginActivity;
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

public class AppLockSettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView messageText;
    private LockPatternView patternView;

    /**
     * Serves only as a queue for the delayed clear, so onPatternStart can cancel it with
     * removeCallbacksAndMessages; it handles no messages.
     */
    private static class ActivityHandler extends Handler {
        WeakReference<AppLockSettingActivity> activityRef;

        public ActivityHandler(AppLockSettingActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    private ActivityHandler handler;
    /**
     * Starts true; initViews then sets it from whether a pattern is saved.
     */
    private boolean isVerifyingOld = true;
    /**
     * Holds the stored MD5 hash while verifying, then the first new draw in plain text, and is
     * emptied between those steps.
     */
    private String savedPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_setting);
        getNavigationBar().showBackButton();
        getNavigationBar().applyDefaultStyle();
        getNavigationBar().setTitle(getTitle());
        setFlagEnabled(false);
        initViews();
    }

    private void initViews() {
        messageText = (TextView) findView(R.id.message_txt);
        patternView = (LockPatternView) findView(R.id.lock_pattern_view);
        patternView.setTactileFeedbackEnabled(false);
        patternView.setOnPatternListener(new PatternListener());
        handler = new ActivityHandler(this);

        savedPattern = AccountPreferences.getInstance().getAppLockPassword();
        // With no saved pattern, the old-pattern step is skipped and the forget button is not
        // added.
        if (TextUtils.isEmpty(savedPattern)) {
            messageText.setText(R.string.message_pattern_draw);
            messageText.setTextColor(Color.BLACK);
            isVerifyingOld = false;
        } else {
            getNavigationBar().setRightTextButton(R.string.app_lock_forget_password, this);
            messageText.setText(R.string.message_pattern_draw_old);
            messageText.setTextColor(Color.BLACK);
            isVerifyingOld = true;
        }
    }

    @Override
    public void onBind(final AlarmViewHelper viewHelper, final BaseAlarmDialog dialog) {
        super.onBind(viewHelper, dialog);
        switch (dialog.getType()) {
            // Type 2011 is the dialog opened by the forget button in onClick, which registers this
            // activity as its listener with that same type.
            case 2011:
                viewHelper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logoutAndResetLock();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                viewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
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
                // A successful request 4103 leaves the screen in the same state as a correct old
                // pattern, so the next draw is taken as the first new one.
                case 4103:
                    messageText.setText(R.string.message_pattern_draw);
                    messageText.setTextColor(Color.BLACK);
                    isVerifyingOld = false;
                    savedPattern = "";
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // rightTvBtn is the forget-password text button added in initViews when a pattern is
            // saved.
            case R.id.rightTvBtn:
                SimpleAlertDialog.newInstance().setTitle(R.string.tip)
                        .setMessage("将退出登录并清除原有密码锁")
                        .setCancelText(R.string.cancel)
                        .setConfirmText(R.string.confirm)
                        .setListener(AppLockSettingActivity.this, 2011)
                        .show(getSupportFragmentManager(), "dialog_app_lock_pwd_reset");
                break;
        }
    }

    /**
     * Sets the same four lock values as turning the lock off in AppLockManageActivity, then logs
     * out of the three services. It starts LoginActivity with NEW_TASK and CLEAR_TASK, which drops
     * the existing back stack, this screen included.
     */
    private void logoutAndResetLock() {
        AccountPreferences.getInstance().setAppLockEnabled(false);
        AccountPreferences.getInstance().setAppLockPassword(null);
        AccountPreferences.getInstance().setAppLockTimeout(Integer.MAX_VALUE);
        AccountPreferences.getInstance().setAppLockTimeoutText("");
        ArsPipeClient.getInstance().logout();
        AppPreferences.getInstance().logout();
        ServiceChatManager.getInstance().logout(false, null);

        Intent intent = new Intent(asFragmentActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void saveNewPattern() {
        // Called only after the second draw matches, while savedPattern still holds the plain-text
        // draw; only its hash is stored.
        AccountPreferences.getInstance().setAppLockPassword(Md5Util.md5(savedPattern));
    }

    private void clearPatternDelayed() {
        // Posted through handler rather than the view so the pending clear can be cancelled when a
        // new draw starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                patternView.clearPattern();
            }
        }, 1500);
    }

    private class PatternListener implements LockPatternView.OnPatternListener {
        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // Fewer than four cells is rejected in every step and leaves the step unchanged; a
            // three-cell draw only shows the count error.
            if (pattern.size() < 4) {
                messageText.setText(R.string.message_pattern_count_error);
                messageText.setTextColor(Color.RED);
                patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            } else {
                // Pattern is encoded as cell ids joined by '-'
                StringBuilder stringBuilder = new StringBuilder();
                // For cells with ids 0, 4, 8 and 5, the loop builds "0-4-8-5", with no separator
                // after the last id.
                for (int i = 0; i < pattern.size(); i++) {
                    stringBuilder.append(pattern.get(i).getId());
                    if (i < pattern.size() - 1) {
                        stringBuilder.append('-');
                    }
                }
                if (isVerifyingOld) {
                    String oldPattern = stringBuilder.toString();
                    // The stored value is a hash, so the draw is hashed before comparing. On a
                    // match, savedPattern is emptied so the next draw becomes the first new one.
                    if (savedPattern.equals(Md5Util.md5(oldPattern))) {
                        messageText.setText(R.string.message_pattern_draw_old_success);
                        messageText.setTextColor(Color.BLACK);
                        isVerifyingOld = false;
                        savedPattern = "";
                    } else {
                        patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        messageText.setText(R.string.message_pattern_draw_error);
                        messageText.setTextColor(Color.RED);
                        isVerifyingOld = true;
                    }
                } else {
                    // An empty savedPattern means this is the first new draw, which is kept in
                    // plain text until the confirming draw.
                    if (TextUtils.isEmpty(savedPattern)) {
                        savedPattern = stringBuilder.toString();
                        messageText.setText(R.string.message_pattern_redraw);
                        messageText.setTextColor(Color.BLACK);
                    } else {
                        String newPattern = stringBuilder.toString();
                        // Compares the two new draws as plain text. A mismatch keeps the first
                        // draw, so the user only has to redraw the confirmation.
                        if (savedPattern.equals(newPattern)) {
                            showToastResource(R.string.message_pattern_set_success);
                            saveNewPattern();
                            // RESULT_OK reaches AppLockManageActivity under request 4102, which
                            // enables the lock; backing out without it leaves the caller with
                            // RESULT_CANCELED.
                            setResult(Activity.RESULT_OK);
                            onBackPressed();
                        } else {
                            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                            messageText.setText(R.string.message_pattern_redraw_error);
                            messageText.setTextColor(Color.RED);
                        }
                    }
                }
            }
            // Runs for every outcome, success included, so the drawn cells disappear after 1500
            // ms.
            clearPatternDelayed();
        }

        @Override
        public void onPatternStart() {
            // Cancels a pending delayed clear so it cannot wipe the pattern the user is now
            // drawing.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
