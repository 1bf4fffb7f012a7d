/*
 * Confirms sharing to a chat contact, showing the contact's name and avatar and how many files are
 * selected. Button wiring follows the same rule as the other alarm dialogs: a host activity or
 * parent fragment implementing OnBindListener receives onBind when getType() is non-zero,
 * otherwise both buttons only dismiss. The name, avatar and file count are set through chained
 * setters and saved in onSaveInstanceState, so a recreated dialog shows the same content.
 */
package com.wellelia.cloud.dialog.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.util.ViewUtil;

public class ShareToChatDialog extends BaseAlarmDialog {

    /**
     * Starts empty so the nickname view gets an empty string when setName is never called.
     */
    private String name = "";

    /**
     * A value of 0 hides the count line in bindContent.
     */
    private int fileCount;

    private String avatar;


    public static ShareToChatDialog newInstance() {
        return new ShareToChatDialog();
    }

    public ShareToChatDialog setFileCount(int fileCount) {
        this.fileCount = fileCount;
        return this;
    }

    public ShareToChatDialog setAvatar(String avatar) {
        this.avatar = avatar;
        return this;
    }

    @Override
    public void bindContent(AlarmViewHelper holder, BaseAlarmDialog dialog) {
        // If both the activity and the parent fragment implement OnBindListener, both receive
        // onBind; a type of 0 always uses the default dismiss buttons.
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
        holder.setText(R.id.title_tv, R.string.share_to);
        holder.setText(R.id.tv_nickname, name);
        holder.setText(R.id.confirm_btn, R.string.confirm);
        holder.setText(R.id.cancel_btn, R.string.cancel);
        // An empty or null avatar skips loading, so the image view keeps whatever the layout
        // defines.
        if (!TextUtils.isEmpty(avatar)) {
            ImageLoader.getInstance().loadCached(getContext(), avatar, (ImageView) holder.findView(R.id.iv_avatar));
        }
        // For example, a count of 3 shows "已选择3个文件", while 0 removes the line from the layout.
        if (fileCount == 0) {
            holder.setVisibility(R.id.share_files_count, View.GONE);
        } else {
            holder.setText(R.id.share_files_count, "已选择" + fileCount + "个文件");
        }

        ViewUtil.setSelectableBackground(holder.findView(R.id.cancel_btn), holder.findView(R.id.confirm_btn));
    }

    public ShareToChatDialog setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_share_chat;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the values only on recreation; a fresh dialog keeps what the setters assigned.
        if (savedInstanceState != null) {
            avatar = savedInstanceState.getString("avatar");
            name = savedInstanceState.getString("name");
            fileCount = savedInstanceState.getInt("file_count");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("avatar", avatar);
        outState.putString("name", name);
        outState.putInt("file_count", fileCount);
    }
}
