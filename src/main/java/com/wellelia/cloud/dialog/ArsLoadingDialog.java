/*
 * A DialogFragment showing a transparent, title-less dialog whose image loops two animated vector
 * drawables. onCreateDialog makes the drawables and cross-wires their callbacks, so the end of one
 * starts the other. onStart registers the callbacks and starts the show drawable; onStop
 * unregisters them and stops both, so the loop runs only while the dialog is started. showLoading
 * and dismiss use the showing flag together with a lookup under TAG to avoid showing twice or
 * dismissing a dialog that was never shown.
 */
package com.wellelia.cloud.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.Animatable2Compat;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseDialogFragment;

/**
 * Modal loading indicator: the show animation and the hide animation play one after the other for
 * as long as the dialog is on screen.
 */
public class ArsLoadingDialog extends BaseDialogFragment {

    /**
     * Used both to show the fragment and to look it up, so one fragment manager holds at most one
     * instance.
     */
    private static final String TAG = "dialog_ars_loading";

    /**
     * Kept here because setCanceledOnTouchOutside may run before the dialog exists; onCreateDialog
     * applies the value.
     */
    private boolean canceledOnTouchOutside = false;

    /**
     * From showLoading until the dialog is dismissed or cancelled.
     */
    private boolean showing = false;

    private ImageView imageView;

    private AnimatedVectorDrawableCompat showDrawable;

    private AnimatedVectorDrawableCompat hideDrawable;

    private Animatable2Compat.AnimationCallback showCallback;

    private Animatable2Compat.AnimationCallback hideCallback;

    public ArsLoadingDialog() {
        // The back button cannot cancel the dialog unless a caller changes this.
        setCancelable(false);
    }

    /**
     * Shows the dialog unless it is showing already.
     */
    public void showLoading(FragmentManager manager) {
        // show commits asynchronously, so isAdded and the tag lookup can still miss a pending
        // show; the showing flag covers that gap, and the lookup also catches another instance
        // under the same tag.
        if (showing || isAdded() || manager.findFragmentByTag(TAG) != null) {
            return;
        }
        showing = true;
        show(manager, TAG);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(cancel);
        }
    }

    /**
     * Dismisses the dialog if it is showing (also when its show is still pending); a dialog that
     * was never shown is left alone.
     */
    @Override
    public void dismiss() {
        if (showing) {
            showing = false;
            // Allowing state loss keeps dismiss from failing after the host activity has saved its
            // state.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared however the dialog goes away, including a touch outside, so showLoading works
        // again afterwards.
        showing = false;
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ars_loading, null);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

        imageView = content.findViewById(R.id.loading_image);
        showDrawable = AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.ic_ars_loading_show);
        hideDrawable = AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.ic_ars_loading_hide);
        // The names cross on purpose: the show drawable's callback is a HideAnimationCallback
        // because the end of the show animation starts the hide one, and the reverse holds for the
        // hide drawable.
        showCallback = new HideAnimationCallback(imageView, hideDrawable);
        hideCallback = new ShowAnimationCallback(imageView, showDrawable);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // If either drawable could not be created, the image stays empty and no loop runs.
        if (showDrawable != null && hideDrawable != null) {
            // Callbacks are registered before the show drawable starts, so its end is seen and the
            // loop begins.
            showDrawable.registerAnimationCallback(showCallback);
            hideDrawable.registerAnimationCallback(hideCallback);
            imageView.setImageDrawable(showDrawable);
            showDrawable.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (showDrawable != null && hideDrawable != null) {
            // Unregistered before stopping, so an end reported while the drawables stop does not
            // start the other one.
            showDrawable.unregisterAnimationCallback(showCallback);
            hideDrawable.unregisterAnimationCallback(hideCallback);
            showDrawable.stop();
            hideDrawable.stop();
        }
    }

    /**
     * Registered on the show drawable: when it ends, the hide drawable takes its place and starts.
     */
    public static class HideAnimationCallback extends Animatable2Compat.AnimationCallback {

        private final ImageView imageView;

        private final AnimatedVectorDrawableCompat hideDrawable;

        public HideAnimationCallback(ImageView imageView, AnimatedVectorDrawableCompat hideDrawable) {
            this.imageView = imageView;
            this.hideDrawable = hideDrawable;
        }

        @Override
        public void onAnimationEnd(Drawable drawable) {
            // Swaps the image to the hide drawable and starts it; its own callback swaps back when
            // it ends.
            imageView.setImageDrawable(hideDrawable);
            hideDrawable.start();
        }
    }

    /**
     * Registered on the hide drawable: when it ends, the show drawable takes its place and starts.
     */
    public static class ShowAnimationCallback extends Animatable2Compat.AnimationCallback {

        private final ImageView imageView;

        private final AnimatedVectorDrawableCompat showDrawable;

        public ShowAnimationCallback(ImageView imageView, AnimatedVectorDrawableCompat showDrawable) {
            this.imageView = imageView;
            this.showDrawable = showDrawable;
        }

        @Override
        public void onAnimationEnd(Drawable drawable) {
            imageView.setImageDrawable(showDrawable);
            showDrawable.start();
        }
    }
}
