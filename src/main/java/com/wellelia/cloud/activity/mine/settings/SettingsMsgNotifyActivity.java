/*
 * Shows two switches for notification sound and vibration. Each switch starts from its saved
 * AppPreferences value and writes the new value back on every change, with no separate save or
 * cancel step.
 */
package com.wellelia.cloud.activity.mine.settings;

import android.os.Bundle;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.view.IOSSwitchView;

/**
 * 消息通知界面
 */
public class SettingsMsgNotifyActivity extends BaseActivity {

    private void initViews() {
        IOSSwitchView soundSwitch = (IOSSwitchView) findView(R.id.sound_switch);
        IOSSwitchView vibrateSwitch = (IOSSwitchView) findView(R.id.vibrate_switch);

        // Initial states are set before the listeners exist, so loading them does not write
        // anything back.
        soundSwitch.set(AppPreferences.getInstance().isNotifySound());
        vibrateSwitch.set(AppPreferences.getInstance().isNotifyVibrate());

        // Each toggle persists immediately, so leaving the screen at any point keeps the last
        // choice.
        soundSwitch.setOnCheckedChangeListener(new IOSSwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(IOSSwitchView view, boolean isChecked) {
                AppPreferences.getInstance().setNotifySound(isChecked);
            }
        });
        vibrateSwitch.setOnCheckedChangeListener(new IOSSwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(IOSSwitchView view, boolean isChecked) {
                AppPreferences.getInstance().setNotifyVibrate(isChecked);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_msg_notify);
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(R.string.new_msg_notify);
        initViews();
    }

}
