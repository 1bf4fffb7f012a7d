/*
 * Makes a dialog fragment's window borderless and screen-filling. onCreateDialog drops the title
 * bar. applyWindowMode runs on every onStart and on each setFullScreen call; it sets a transparent
 * background and match-parent size, then adds or clears the full-screen flag. The fullScreen field
 * is the state both paths read, so a value set before the window exists is applied at the next
 * start.
 */
package com.wellelia.cloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.wellelia.cloud.base.BaseDialogFragment;

/**
 * Dialog fragment whose window fills the screen; with full-screen mode on, it also covers the
 * status bar.
 */
public class FullScreenDialogFragment extends BaseDialogFragment {

    /**
     * Off by default, so the window fills the screen but the status bar stays visible.
     */
    private boolean fullScreen = false;

    /**
     * Takes effect when the dialog starts, so it may be called from onCreateView.
     */
    protected void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        // This does nothing while getDialog() or its window is null; onStart then applies the
        // stored flag.
        applyWindowMode();
    }

    protected Context getHostContext() {
        return getHostActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, which is why it
        // is done here on the freshly created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs after super.onStart(), which shows the dialog, so the size and flag are set on
        // the window that is actually shown.
        applyWindowMode();
    }

    private void applyWindowMode() {
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        // The transparent background replaces the default dialog frame, so only the fragment's own
        // layout is drawn across the full window.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
