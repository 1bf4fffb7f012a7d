/*
 * Configurable alert built on BaseAlarmDialog with the alert_dialog layout. Chained setters fill
 * in the title, message, button texts, colors and visibility flags. onSaveInstanceState and
 * onCreate carry these across recreation, and bindContent writes them into the views through
 * AlarmViewHelper. The cancel and confirm buttons are wired by an OnBindListener on the host
 * activity or parent fragment when getType() is non-zero; otherwise they just dismiss. The close
 * button always dismisses.
 */
package com.wellelia.cloud.dialog;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.util.ViewUtil;

public class SimpleAlertDialog extends BaseAlarmDialog {

    private String title;
    private String message;

    private String confirmText;
    private String cancelText;

    private boolean showCancelBtn = true;
    private boolean showDivider = true;
    private boolean showCloseBtn = false;
    /**
     * 0 means keep the image the layout already has for the close button.
     */
    private int closeDrawable = 0;

    /**
     * The color fields hold color resource ids, not color values; bindContent resolves them with
     * ContextCompat.getColor.
     */
    private int messageColor = R.color.text_black;
    private int confirmColor = R.color.theme_blue;
    private int cancelColor = R.color.theme_blue;
    private int titleColor = R.color.text_gray;

    public static SimpleAlertDialog newInstance() {
        return new SimpleAlertDialog();
    }

    @Override
    public int getLayoutId() {
        return R.layout.alert_dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys must match onSaveInstanceState; on recreation every field, colors included, is
        // taken from the bundle, replacing the defaults above.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");

            confirmText = savedInstanceState.getString("confirm_text");
            cancelText = savedInstanceState.getString("cancel_text");

            messageColor = savedInstanceState.getInt("message_color");
            confirmColor = savedInstanceState.getInt("confirm_color");
            cancelColor = savedInstanceState.getInt("cancel_color");
            titleColor = savedInstanceState.getInt("title_color");
            closeDrawable = savedInstanceState.getInt("close_drawable");
            showCloseBtn = savedInstanceState.getBoolean("showclosebtn");

            showCancelBtn = savedInstanceState.getBoolean("should_show_cancel_btn");
            showDivider = savedInstanceState.getBoolean("should_show_divider");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("title", title);
        outState.putString("message", message);

        outState.putString("confirm_text", confirmText);
        outState.putString("cancel_text", cancelText);

        outState.putInt("message_color", messageColor);
        outState.putInt("confirm_color", confirmColor);
        outState.putInt("cancel_color", cancelColor);
        outState.putInt("title_color", titleColor);
        outState.putInt("close_drawable", closeDrawable);
        outState.putBoolean("showclosebtn", showCloseBtn);

        outState.putBoolean("should_show_cancel_btn", showCancelBtn);
        outState.putBoolean("should_show_divider", showDivider);
    }

    /**
     * Resource-based setters resolve the string through the application at call time, so only a
     * plain String is stored and saved.
     */
    public SimpleAlertDialog setTitle(int resId) {
        this.setTitle(ArsCloudApplication.getInstance().getString(resId));
        return this;
    }

    public SimpleAlertDialog setMessage(int resId, int color) {
        this.setMessage(ArsCloudApplication.getInstance().getString(resId), color);
        return this;
    }

    public SimpleAlertDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The message setters without a color argument reset the color to text_black, overriding any
     * color set earlier.
     */
    public SimpleAlertDialog setMessage(int resId) {
        this.setMessage(ArsCloudApplication.getInstance().getString(resId), R.color.text_black);
        return this;
    }

    public SimpleAlertDialog setMessage(String message) {
        this.setMessage(message, R.color.text_black);
        return this;
    }

    public SimpleAlertDialog setMessage(String message, int color) {
        this.message = message;
        this.messageColor = color;
        return this;
    }

    public SimpleAlertDialog setShowCancelBtn(boolean showCancelBtn) {
        this.showCancelBtn = showCancelBtn;
        return this;
    }

    public SimpleAlertDialog setConfirmText(int resId) {
        this.confirmText = ArsCloudApplication.getInstance().getString(resId);
        return this;
    }

    public SimpleAlertDialog setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
        return this;
    }

    public SimpleAlertDialog setCancelText(int resId) {
        this.cancelText = ArsCloudApplication.getInstance().getString(resId);
        return this;
    }

    public SimpleAlertDialog setShowCloseBtn(boolean showCloseBtn) {
        this.showCloseBtn = showCloseBtn;
        return this;
    }

    @Override
    public void bindContent(AlarmViewHelper helper, BaseAlarmDialog dialog) {
        // Delegation needs both an OnBindListener host and a non-zero getType(). If both the
        // activity and the parent fragment implement the interface, both are called, activity
        // first.
        boolean should = (getHostActivity() instanceof BaseAlarmDialog.OnBindListener
                || getParentFragment() instanceof BaseAlarmDialog.OnBindListener) && getType() != 0;
        if (should) {
            if (getHostActivity() instanceof BaseAlarmDialog.OnBindListener) {
                ((BaseAlarmDialog.OnBindListener) getHostActivity()).onBind(helper, dialog);
            }

            if (getParentFragment() instanceof BaseAlarmDialog.OnBindListener) {
                ((BaseAlarmDialog.OnBindListener) getParentFragment()).onBind(helper, dialog);
            }
        } else {
            // Default wiring when nobody takes over binding: both buttons only dismiss, allowing
            // state loss so the click works even after state has been saved.
            helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });

            helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });
        }
        // Bound after the branch, so the close button dismisses in both cases.
        helper.setOnClickListener(R.id.close_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        if (closeDrawable != 0) {
            helper.setImageRes(R.id.close_btn, closeDrawable);
        }
        helper.setVisibility(R.id.close_btn, showCloseBtn ? View.VISIBLE : View.GONE);

        // INVISIBLE, unlike GONE, keeps the divider's space, so the button row layout does not
        // change.
        helper.setVisibility(R.id.button_divider, showDivider ? View.VISIBLE : View.INVISIBLE);

        helper.setTextColor(R.id.title_tv, ContextCompat.getColor(getContext(), titleColor));
        helper.setText(R.id.title_tv, title);

        helper.setText(R.id.message_tv, message);
        helper.setTextColor(R.id.message_tv, ContextCompat.getColor(getContext(), messageColor));
        helper.findTextView(R.id.message_tv).setGravity(Gravity.CENTER);

        helper.setText(R.id.confirm_btn, confirmText);
        helper.setTextColor(R.id.confirm_btn, ContextCompat.getColor(getContext(), confirmColor));

        helper.setText(R.id.cancel_btn, cancelText);
        helper.setTextColor(R.id.cancel_btn, ContextCompat.getColor(getContext(), cancelColor));

        // The cancel button is made INVISIBLE rather than GONE, so it keeps its place and the
        // confirm button does not move.
        helper.setVisibility(R.id.cancel_btn, showCancelBtn ? View.VISIBLE : View.INVISIBLE);
        ViewUtil.setSelectableBackground(helper.findView(R.id.cancel_btn), helper.findView(R.id.confirm_btn));
    }
}
