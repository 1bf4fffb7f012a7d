/*
 * Sets up the shared file-operation dialog for sharing to family. It supplies operation type 3 and
 * the progress, completion, failure and destination texts, each read from resources through the
 * application instance.
 */
package com.wellelia.cloud.dialog.netdisk;

import com.wellelia.cloud.R;
import com.wellelia.cloud.application.ArsCloudApplication;

public class FileShareToFamilyDialog extends FileBaseOperationDialog {

    @Override
    public int getOperationType() {
        return 3;
    }

    @Override
    public String formatPercent(String percent) {
        // The percent string is inserted into the operation_sharing format resource.
        return ArsCloudApplication.getInstance().getString(R.string.operation_sharing, percent);
    }

    @Override
    public String getSuccessMessage() {
        return ArsCloudApplication.getInstance().getString(R.string.share_completed);
    }

    @Override
    public String getFailureMessage() {
        return ArsCloudApplication.getInstance().getString(R.string.share_failed);
    }

    @Override
    public String getDestTitle() {
        return ArsCloudApplication.getInstance().getString(R.string.operation_copy_dest);
    }
}
