/*
 * Shows download progress in a NumberProgressBar inside a dialog whose window is stretched over
 * the screen with a translucent background. Back presses and outside touches are disabled, and the
 * close button calls cancel(). Views are bound in the constructor, so setProgress can be called as
 * soon as the dialog is created.
 */
package com.wellelia.cloud.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.wellelia.cloud.R;

public class DownloadProgressDialog extends Dialog implements View.OnClickListener {
    private NumberProgressBar progressBar;

    public DownloadProgressDialog(Context context, int theme) {
        super(context, theme);

        initViews();
    }

    private void initViews() {
        // Blocking cancellation leaves the close button as the only built-in way to close it;
        // programmatic cancel() is unaffected by setCancelable.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.dialog_downloading);

        // full screen
        getWindow().setBackgroundDrawableResource(R.color.bg_black_transparent);
        // The window's own attributes object is edited in place to request full width and height.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        progressBar = (NumberProgressBar) findViewById(R.id.pb_downloading);
        findViewById(R.id.btn_close).setOnClickListener(this);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void onClick(View v) {
        cancel();
    }
}
