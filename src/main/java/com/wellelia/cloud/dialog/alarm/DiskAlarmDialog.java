/*
 * Warning dialog built on the disk_alarm_dialog layout, configured through chained setters that
 * overwrite field defaults before show. bindContent applies those fields: if the host activity
 * implements OnBindListener and a nonzero type was set with setListener, the host binds the cancel
 * and confirm buttons itself; otherwise both buttons just dismiss. The close button always
 * dismisses, and texts, color, icon and visibilities are applied in both cases.
 * onSaveInstanceState and onCreate carry these fields across recreation under their own keys, next
 * to the base class's state.
 */
package com.wellelia.cloud.dialog.alarm;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.wellelia.cloud.R;

public class DiskAlarmDialog extends BaseAlarmDialog {
    /**
     * A color resource id, not a color value; bindContent resolves it with ContextCompat.getColor.
     */
    private int messageColor = R.color.dialog_message_black;
    private int iconRes = R.drawable.ic_disk_warning_black;
    private int titleRes = R.string.tip;
    /**
     * A resource id of 0 means none was set, and a non-null text of the same message takes
     * precedence over it.
     */
    private int message1Res;
    private int message2Res;
    private String message1Text;
    private String message2Text;
    private int cancelRes = R.string.cancel;
    private int confirmRes = R.string.confirm;

    private boolean showIcon = true;
    private boolean showTitle = true;
    private boolean showTitleContainer = true;
    private boolean showBtnContainer = true;
    private boolean showDivider = true;
    private boolean showMessage2 = true;

    public static DiskAlarmDialog newInstance() {
        return new DiskAlarmDialog();
    }

    public DiskAlarmDialog setMessage1Res(int message1Res) {
        this.message1Res = message1Res;

        return this;
    }

    public DiskAlarmDialog setMessage1Text(String message1Text) {
        this.message1Text = message1Text;

        return this;
    }

    public DiskAlarmDialog setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;

        return this;
    }

    @Override
    public void bindContent(final AlarmViewHelper viewHelper, final BaseAlarmDialog dialog) {
        // getType is nonzero only after setListener was called with a nonzero type; type 0 always
        // takes the default button wiring.
        if (getHostActivity() instanceof BaseAlarmDialog.OnBindListener && getType() != 0) {
            ((BaseAlarmDialog.OnBindListener) getHostActivity()).onBind(viewHelper, dialog);
        } else {
            viewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });

            viewHelper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });
        }

        // Wired outside the branch, so the close button dismisses even when the host binds the
        // other buttons.
        viewHelper.setOnClickListener(R.id.close_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        viewHelper.setText(R.id.title_tv, titleRes);

        // A string wins over a resource id: after setMessage1Res(id) and setMessage1Text("abc")
        // the view shows "abc"; with neither set, the text from the layout stays.
        if (this.message1Text == null) {
            if (message1Res != 0) {
                viewHelper.setText(R.id.message_warning_text1, message1Res);
            }
        } else {
            viewHelper.setText(R.id.message_warning_text1, message1Text);
        }


        if (this.message2Text == null) {
            if (message2Res != 0) {
                viewHelper.setText(R.id.message_warning_text2, message2Res);
            }
        } else {
            viewHelper.setText(R.id.message_warning_text2, message2Text);
        }


        viewHelper.setText(R.id.cancel_btn, cancelRes);
        viewHelper.setText(R.id.confirm_btn, confirmRes);
        // Only the first message gets the configured color; the second keeps the layout's color.
        viewHelper.setTextColor(R.id.message_warning_text1, ContextCompat.getColor(getContext(), messageColor));
        viewHelper.setImageRes(R.id.message_warning_icon, iconRes);

        // GONE, not INVISIBLE, so hidden parts free their space in the layout.
        viewHelper.setVisibility(R.id.message_warning_icon, showIcon ? View.VISIBLE : View.GONE);
        viewHelper.setVisibility(R.id.title_tv, showTitle ? View.VISIBLE : View.GONE);
        // Hiding the title container hides everything in it, whatever showTitle says.
        viewHelper.setVisibility(R.id.title_container, showTitleContainer ? View.VISIBLE : View.GONE);
        viewHelper.setVisibility(R.id.btn_container, showBtnContainer ? View.VISIBLE : View.GONE);
        viewHelper.setVisibility(R.id.button_divider, showDivider ? View.VISIBLE : View.GONE);
        viewHelper.setVisibility(R.id.message_warning_text2, showMessage2 ? View.VISIBLE : View.GONE);
    }

    public DiskAlarmDialog setMessage2Res(int message2Res) {
        this.message2Res = message2Res;

        return this;
    }

    public DiskAlarmDialog setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;

        return this;
    }

    public DiskAlarmDialog setCancelRes(int cancelRes) {
        this.cancelRes = cancelRes;

        return this;
    }

    public DiskAlarmDialog setShowMessage2(boolean showMessage2) {
        this.showMessage2 = showMessage2;

        return this;
    }

    public DiskAlarmDialog setConfirmRes(int confirmRes) {
        this.confirmRes = confirmRes;

        return this;
    }

    public DiskAlarmDialog setMessageColor(int messageColor) {
        this.messageColor = messageColor;

        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.disk_alarm_dialog;
    }

    public DiskAlarmDialog setIconRes(int iconRes) {
        this.iconRes = iconRes;

        return this;
    }

    public DiskAlarmDialog setShowBtnContainer(boolean showBtnContainer) {
        this.showBtnContainer = showBtnContainer;

        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only runs on recreation; the keys must match those written in onSaveInstanceState letter
        // for letter, or the getters return 0 or false.
        if (savedInstanceState != null) {
            messageColor = savedInstanceState.getInt("msg1_color");
            iconRes = savedInstanceState.getInt("msg1_icon");
            titleRes = savedInstanceState.getInt("title");
            message1Res = savedInstanceState.getInt("msg1");
            message2Res = savedInstanceState.getInt("msg2");
            this.message1Text = savedInstanceState.getString("msg1text");
            this.message2Text = savedInstanceState.getString("msg2text");
            cancelRes = savedInstanceState.getInt("cancelbtn");
            confirmRes = savedInstanceState.getInt("confirmbtn");

            showTitle = savedInstanceState.getBoolean("show_title");
            showTitleContainer = savedInstanceState.getBoolean("show_title_container");
            showBtnContainer = savedInstanceState.getBoolean("show_btn_container");

            // The key spelling here and in onSaveInstanceState must stay identical.
            showDivider = savedInstanceState.getBoolean("show_btn_devider");
            showMessage2 = savedInstanceState.getBoolean("show_msg2");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("msg1_color", messageColor);
        outState.putInt("msg1_icon", iconRes);
        outState.putInt("title", titleRes);
        outState.putInt("msg1", message1Res);
        outState.putInt("msg2", message2Res);
        outState.putString("msg1text", message1Text);
        outState.putString("msg2text", message2Text);
        outState.putInt("cancelbtn", cancelRes);
        outState.putInt("confirmbtn", confirmRes);
        outState.putBoolean("show_title", showTitle);
        outState.putBoolean("show_title_container", showTitleContainer);
        outState.putBoolean("show_btn_container", showBtnContainer);

        outState.putBoolean("show_btn_devider", showDivider);
        outState.putBoolean("show_msg2", showMessage2);
    }
}
