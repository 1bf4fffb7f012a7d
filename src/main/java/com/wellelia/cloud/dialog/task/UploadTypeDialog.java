/*
 * Shows a full-screen chooser with image, video and other-file upload buttons plus a close button.
 * A factory puts the default path, and for a device also printPath and hardwareId, into the
 * arguments bundle. onCreateView copies these into fields and makes the dialog the click listener
 * for all four buttons. onClick then starts the matching upload activity with those values and
 * dismisses the dialog. When printPath or hardwareId is empty, the started screen receives
 * canChooseTargetPath instead of the device values.
 */
package com.wellelia.cloud.dialog.task;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.task.UploadAlbumActivity;
import com.wellelia.cloud.activity.task.UploadOtherActivity;
import com.wellelia.cloud.dialog.FullScreenDialogFragment;
import com.wellelia.cloud.util.ViewUtil;

public class UploadTypeDialog extends FullScreenDialogFragment implements View.OnClickListener {

	/**
	 * These stay null until onCreateView copies them from the arguments, so onClick depends on
	 * that method having run first.
	 */
	private String hardwareId;
	private String printPath;
	private String path;

	/**
	 * Only path is stored, so hardwareId and printPath read back as null and every upload button
	 * sends canChooseTargetPath.
	 */
	public static UploadTypeDialog newInstance(String def_path) {
		UploadTypeDialog dialog = new UploadTypeDialog();
		Bundle        bundle = new Bundle();
		bundle.putString("path", def_path);
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * Device values reach the upload screen only when both printPath and hardwareId are non-empty;
	 * otherwise the dialog acts as if it were built by newInstance.
	 */
	public static UploadTypeDialog newInstanceForDevice(String printPath, String def_path, String hardwareId) {
		UploadTypeDialog dialog = new UploadTypeDialog();
		Bundle        bundle = new Bundle();
		bundle.putString("hardwareId", hardwareId);
		bundle.putString("printPath", printPath);
		bundle.putString("path", def_path);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Handled buttons break out to the dismiss call below; any other view id returns early and
		// leaves the dialog open.
		switch (v.getId()) {
			case R.id.img_btn: {
				Intent intent = new Intent(getHostContext(), UploadAlbumActivity.class);
				// isEmpty is true for null or an empty string, so one missing value is enough to
				// drop both device extras.
				if (TextUtils.isEmpty(printPath) || TextUtils.isEmpty(hardwareId)) {
					intent.putExtra("canChooseTargetPath", true);
				} else {
					intent.putExtra("hardwareId", hardwareId);
					intent.putExtra("printPath", printPath);
				}
				intent.putExtra("path", path);
				// The image and video buttons open the same activity and differ only in this type
				// value, 15 here and 17 below.
				intent.putExtra("type", 15);
				startActivity(intent);
				break;
			}
			case R.id.video_btn: {
				Intent intent = new Intent(getHostContext(), UploadAlbumActivity.class);
				if (TextUtils.isEmpty(printPath) || TextUtils.isEmpty(hardwareId)) {
					intent.putExtra("canChooseTargetPath", true);
				} else {
					intent.putExtra("hardwareId", hardwareId);
					intent.putExtra("printPath", printPath);
				}
				intent.putExtra("path", path);
				intent.putExtra("type", 17);
				startActivity(intent);
				break;
			}
			case R.id.others_btn: {
				Intent intent = new Intent(getHostContext(), UploadOtherActivity.class);
				if (TextUtils.isEmpty(printPath) || TextUtils.isEmpty(hardwareId)) {
					intent.putExtra("canChooseTargetPath", true);
				} else {
					intent.putExtra("hardwareId", hardwareId);
					intent.putExtra("printPath", printPath);
				}
				intent.putExtra("path", path);
				startActivity(intent);
				break;
			}
			case R.id.close_btn:
				break;
			default:
				return;
		}

		dismiss();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setFullScreen(true);
		View rootV = inflater.inflate(R.layout.activity_upload_type, container, false);
		rootV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// This assumes the dialog came from one of the factories, which always set arguments; keys
		// absent from the bundle read as null.
		hardwareId = getArguments().getString("hardwareId");
		printPath = getArguments().getString("printPath");
		path = getArguments().getString("path");

		View imgBtn = rootV.findViewById(R.id.img_btn);
		View videoBtn = rootV.findViewById(R.id.video_btn);
		View othersBtn = rootV.findViewById(R.id.others_btn);
		View closeBtn = rootV.findViewById(R.id.close_btn);

		imgBtn.setOnClickListener(this);
		videoBtn.setOnClickListener(this);
		othersBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);

		ViewUtil.setSelectableBorderlessBackground(closeBtn);

		return rootV;
	}
}
