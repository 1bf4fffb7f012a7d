/*
 * Routes permission-request outcomes back to ChatDetailFragment by request code: 3 is location, 7
 * is camera and 8 is audio recording. grant and denied each call the fragment method for that
 * code, and an unlisted code does nothing.
 */
package com.wellelia.cloud.fragment.chat;

import com.zhy.m.permission.PermissionProxy;

public class ChatDetailFragment$$PermissionProxy implements PermissionProxy<ChatDetailFragment> {
    public void grant(ChatDetailFragment target, int requestCode) {
        switch (requestCode) {
            case 3: {
                target.onLocationPermissionGranted();
                break;
            }
            case 7: {
                target.onCameraPermissionGranted();
                break;
            }
            case 8: {
                target.onRecordPermissionGranted();
                break;
            }
        }
    }

    /**
     * Always false, so no request code ever gets a rationale step, and rationale is left empty.
     */
    public boolean needShowRationale(int requestCode) {
        return false;
    }

    public void rationale(ChatDetailFragment target, int requestCode) {
    }

    public void denied(ChatDetailFragment target, int requestCode) {
        switch (requestCode) {
            case 3: {
                target.onLocationPermissionDenied();
                break;
            }
            case 7: {
                target.onCameraPermissionDenied();
                break;
            }
            case 8: {
                target.onRecordPermissionDenied();
                break;
            }
        }
    }
}
