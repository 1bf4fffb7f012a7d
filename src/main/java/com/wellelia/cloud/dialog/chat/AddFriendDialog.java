/*
 * Asks for the message sent with a friend request, showing an avatar and an editable text field
 * prefilled with the message. bindContent hands both buttons to a host activity or parent fragment
 * implementing OnBindListener when getType() is non-zero; otherwise both buttons just dismiss. The
 * keyboard is forced visible in onStart and hidden in onStop or on cancel. onStop copies the typed
 * text into message, and onSaveInstanceState saves it with the avatar, so a recreated dialog shows
 * the same text again.
 */
package com.wellelia.cloud.dialog.chat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Selection;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.util.ViewUtil;

/**
 * 发送添加好友时输入的消息
 */
public class AddFriendDialog extends BaseAlarmDialog {

    /**
     * Assigned in bindContent; getInputText reads from it, so it depends on the content having
     * been bound.
     */
    private EditText infoInput;

    private String avatar;

    /**
     * Text prefilled into the input; after onStop it also holds whatever the user last typed.
     */
    private String message;


    public static AddFriendDialog newInstance() {
        return new AddFriendDialog();
    }

    /**
     * Returns this so setters can be chained before the dialog is shown.
     */
    public AddFriendDialog setAvatar(String avatar) {
        this.avatar = avatar;
        return this;
    }

    @Override
    public void bindContent(AlarmViewHelper holder, BaseAlarmDialog dialog) {
        // A listener is used only when getType() is non-zero. If both the activity and the parent
        // fragment implement OnBindListener, both receive onBind.
        boolean hasListener = (getHostActivity() instanceof OnBindListener || getParentFragment() instanceof OnBindListener) && getType() != 0;
        if (hasListener) {
            if (getHostActivity() instanceof OnBindListener) {
                ((OnBindListener) getHostActivity()).onBind(holder, dialog);
            }
            if (getParentFragment() instanceof OnBindListener) {
                ((OnBindListener) getParentFragment()).onBind(holder, dialog);
            }
        } else {
            holder.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });
            holder.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });
        }
        ImageLoader.getInstance().loadDefault(getContext(), avatar, (ImageView) holder.findView(R.id.avatarView));
        infoInput = (EditText) holder.findView(R.id.et_add_friend_confirm_info);
        infoInput.setText(message);
        // Selecting all of the prefilled text lets the first keystroke replace it.
        Selection.selectAll(infoInput.getText());
        infoInput.setFocusable(true);
        infoInput.setFocusableInTouchMode(true);


        holder.setText(R.id.confirm_btn, R.string.confirm);
        holder.setText(R.id.cancel_btn, R.string.cancel);
        ViewUtil.setSelectableBackground(holder.findView(R.id.confirm_btn), holder.findView(R.id.cancel_btn));
    }

    public AddFriendDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Reads the live field, not the message field, so it reflects text typed since the last
     * onStop.
     */
    public String getInputText() {
        return infoInput.getText().toString();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_add_friend_info;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the values only on recreation; a fresh dialog keeps what the setters assigned.
        if (savedInstanceState != null) {
            avatar = savedInstanceState.getString("avatar");
            message = savedInstanceState.getString("message");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("avatar", avatar);
        outState.putString("message", message);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cancelling with back or an outside touch also hides the keyboard.
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (getDialog() != null && getDialog().getWindow() != null) {
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });
        // Focuses the field so that the always-visible soft input mode set below opens the
        // keyboard on it.
        if (infoInput != null) {
            infoInput.requestFocus();
        }

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Captures the typed text so onSaveInstanceState stores it and the next bindContent
        // prefills it.
        if (infoInput != null) {
            message = infoInput.getText().toString();
        }
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }
}
