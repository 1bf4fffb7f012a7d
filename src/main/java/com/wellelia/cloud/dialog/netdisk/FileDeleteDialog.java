/*
 * Delete variant of the file operation dialog, with operation code 2 and delete-specific progress
 * and result strings.
 */
package com.wellelia.cloud.dialog.netdisk;

import android.os.Bundle;

import com.wellelia.cloud.R;
import com.wellelia.cloud.application.ArsCloudApplication;

public class FileDeleteDialog extends FileBaseOperationDialog {

    /**
     * Attaches the caller's bundle as fragment arguments, which the fragment framework keeps when
     * it recreates the fragment.
     */
    public static FileDeleteDialog newInstance(Bundle args) {
        FileDeleteDialog dialog = new FileDeleteDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override public int getOperationType() {
        return 2;
    }

    @Override public String formatPercent(String percent) {
        return ArsCloudApplication.getInstance().getString(R.string.operation_deleting, percent);
    }

    @Override public String getSuccessMessage() {
        return ArsCloudApplication.getInstance().getString(R.string.delete_succeed);
    }

    @Override public String getFailureMessage() {
        return ArsCloudApplication.getInstance().getString(R.string.delete_error);
    }

    /**
     * Returns an empty title rather than a string resource, unlike the copy and move variants.
     */
    @Override public String getDestTitle() {
        return "";
    }
}
