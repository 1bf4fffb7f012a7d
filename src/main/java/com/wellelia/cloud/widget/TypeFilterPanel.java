/*
 * Controls a panel of six file-type buttons. When one is tapped, it reports a numeric type code
 * and a localized label to an OnTypeSelectedListener and then hides the panel. One click listener
 * serves all the buttons and dispatches on view id, and an unknown id does nothing and leaves the
 * panel open. show and hide switch only between VISIBLE and GONE, so a panel left INVISIBLE stays
 * that way through toggle and hide.
 */
package com.wellelia.cloud.widget;

import android.content.Context;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.util.ViewUtil;

public class TypeFilterPanel {
    private View panel;
    private Context context;
    private OnTypeSelectedListener listener;

    /**
     * The root is the panel itself; all six type buttons must exist inside it, since each gets a
     * click listener without a null check.
     */
    public TypeFilterPanel(View root, OnTypeSelectedListener listener) {
        this.context = root.getContext();

        this.panel = root;
        this.listener = listener;

        View typeImage = root.findViewById(R.id.type_image);
        View typeVideo = root.findViewById(R.id.type_video);
        View typeMusic = root.findViewById(R.id.type_music);
        View typeDoc = root.findViewById(R.id.type_doc);
        View typeZip  = root.findViewById(R.id.type_zip);
        View typeOther = root.findViewById(R.id.type_other);

        // 设置背景
        ViewUtil.setSelectableBorderlessBackground(
                typeImage, typeVideo, typeMusic, typeDoc, typeZip, typeOther);

        // One listener instance serves all six buttons and tells them apart by view id.
        TypeClickListener typeClickListener = new TypeClickListener();

        typeImage.setOnClickListener(typeClickListener);
        typeVideo.setOnClickListener(typeClickListener);
        typeMusic.setOnClickListener(typeClickListener);
        typeDoc.setOnClickListener(typeClickListener);
        typeZip.setOnClickListener(typeClickListener);
        typeOther.setOnClickListener(typeClickListener);
    }

    public void toggle() {
        if (panel.getVisibility() == View.GONE) {
            show();
        } else {
            hide();
        }
    }

    public void show() {
        if (panel.getVisibility() == View.GONE) {
            panel.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.GONE);
        }
    }

    public interface OnTypeSelectedListener {
        void onTypeSelected(int type, String label);
    }

    private class TypeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Type codes sent: image 3, document 2, music 4, video 5, zip 7, other 99.
            switch (view.getId()) {
                case R.id.type_image:
                    // With a null listener, a known button still hides the panel; it just reports
                    // nothing.
                    if (listener != null) {
                        listener.onTypeSelected(3, context.getString(R.string.ars_picture));
                    }
                    break;

                case R.id.type_video:
                    if (listener != null) {
                        listener.onTypeSelected(5, context.getString(R.string.ars_video));
                    }
                    break;

                case R.id.type_music:
                    if (listener != null) {
                        listener.onTypeSelected(4, context.getString(R.string.ars_music));
                    }
                    break;

                case R.id.type_doc:
                    if (listener != null) {
                        listener.onTypeSelected(2, context.getString(R.string.ars_doc));
                    }
                    break;

                case R.id.type_zip:
                    if (listener != null) {
                        listener.onTypeSelected(7, context.getString(R.string.upload_type_zip));
                    }
                    break;

                case R.id.type_other:
                    if (listener != null) {
                        listener.onTypeSelected(99, context.getString(R.string.ars_other));
                    }
                    break;
                // Unknown ids return before hide(), so the panel stays open.
                default:
                    return;
            }

            hide();
        }
    }
}
