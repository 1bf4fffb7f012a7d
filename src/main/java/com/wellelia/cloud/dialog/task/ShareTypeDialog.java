/*
 * Full-screen dialog that offers three share categories for a given path: image, video or other.
 * The path travels in the fragment arguments set by newInstance and is read back in onCreateView.
 * onClick passes it to ShareImageVideoActivity with a category title and type code, or opens
 * ShareOtherActivity without it, then dismisses.
 */
package com.wellelia.cloud.dialog.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.task.ShareImageVideoActivity;
import com.wellelia.cloud.activity.task.ShareOtherActivity;
import com.wellelia.cloud.dialog.FullScreenDialogFragment;
import com.wellelia.cloud.util.ViewUtil;

public class ShareTypeDialog extends FullScreenDialogFragment implements View.OnClickListener {

    /**
     * Read from the arguments each time the view is created; null if the argument was absent.
     */
    private String path;

    /**
     * The path goes into the arguments bundle rather than a field, so it survives the system
     * recreating the fragment.
     */
    public static ShareTypeDialog newInstance(String path) {
        ShareTypeDialog dialog = new ShareTypeDialog();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Each known button reaches the single dismiss call, and close does nothing else. Unknown
        // ids return without dismissing.
        switch (v.getId()) {
            case R.id.close_btn:
                break;

            case R.id.others_btn: {
                Intent _intent = new Intent(getHostContext(), ShareOtherActivity.class);
                startActivity(_intent);
                break;
            }

            case R.id.img_btn: {
                Intent _intent = new Intent(getHostContext(), ShareImageVideoActivity.class);
                _intent.putExtra("categoryTitle", getString(R.string.upload_type_image));
                // Type 3 selects images and 5 selects videos, the same values DLNATypeDialog
                // passes for its image and video browser.
                _intent.putExtra("type", 3);
                _intent.putExtra("path", path);
                startActivity(_intent);
                break;
            }

            case R.id.video_btn: {
                Intent _intent = new Intent(getHostContext(), ShareImageVideoActivity.class);
                _intent.putExtra("categoryTitle", getString(R.string.upload_type_video));
                _intent.putExtra("type", 5);
                _intent.putExtra("path", path);
                startActivity(_intent);
                break;
            }

            default:
                return;
        }

        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setFullScreen(true);

        View root = inflater.inflate(R.layout.activity_upload_type, container, false);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );

        // getArguments() is non-null only when the dialog was built through newInstance, so a
        // plain constructor call would fail here.
        path = getArguments().getString("path");

        View img = root.findViewById(R.id.img_btn);
        View video = root.findViewById(R.id.video_btn);
        View others = root.findViewById(R.id.others_btn);
        View closeBtn = root.findViewById(R.id.close_btn);

        img.setOnClickListener(this);
        video.setOnClickListener(this);
        others.setOnClickListener(this);
        closeBtn.setOnClickListener(this);

        ViewUtil.setSelectableBorderlessBackground(closeBtn);

        return root;
    }
}
