/*
 * Shows the dialog used while a voice message is being recorded: a volume image and a hint line
 * that switch between the move-up-to-cancel, release-to-cancel and too-short states. show builds a
 * new Dialog on each call and caches its two views. Every update method does nothing unless that
 * dialog is showing, and dismiss drops it so later updates are ignored until show runs again.
 */
package com.wellelia.cloud.huanxin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;

public class RecordDialog {
	private Context context;
	private Dialog dialog;

	private ImageView volumeImage;
	private TextView hintText;

	public RecordDialog(Context context) {
		this.context = context;
	}

	public void show() {
		// R.style.dialog is the theme for the dialog window.
		dialog = new Dialog(context, R.style.dialog);

		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.widget_chat_record_dialog, null);
		dialog.setContentView(dialogView);

		volumeImage = dialog.findViewById(R.id.chat_record_dialog_voice_img);
		hintText = dialog.findViewById(R.id.chat_record_dialog_voice_text);
		hintText.setText(R.string.move_up_to_cancel);

		dialog.show();
	}

	/**
	 * 更新音量
	 */
	public void updateVolume(int volume) {
		if (dialog != null && dialog.isShowing()) {
			// Picks the drawable by name, e.g. volume 3 looks up "ic_chat_record_voice_3".
			// getIdentifier returns 0 when no drawable has that name.
			String volumeImageName = "ic_chat_record_voice_" + volume;
			int imageId = context.getResources().getIdentifier(volumeImageName, "drawable", context.getPackageName());
			volumeImage.setImageResource(imageId);
		}
	}

	/**
	 * 显示上滑取消
	 */
	public void showMoveUpToCancel() {
		if (dialog != null && dialog.isShowing()) {
			volumeImage.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(R.string.move_up_to_cancel);
			// Clears any background on the hint; showReleaseToCancel leaves the background as it
			// is.
			hintText.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * 显示松开取消
	 */
	public void showReleaseToCancel() {
		if (dialog != null && dialog.isShowing()) {
			volumeImage.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(R.string.release_to_cancel);
		}
	}

	/**
	 * 录音太短
	 */
	public void showTooShort() {
		if (dialog != null && dialog.isShowing()) {
			// The volume image stays hidden until one of the cancel hints makes it visible again.
			volumeImage.setVisibility(View.GONE);
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(R.string.the_recording_time_is_too_short);
		}
	}

	/**
	 * 关闭Dialog
	 */
	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			// Dropping the reference turns every later update call into a no-op.
			dialog = null;
		}
	}

}
