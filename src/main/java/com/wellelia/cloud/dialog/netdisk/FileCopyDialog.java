/*
 * Copy variant of the file operation dialog. It supplies operation code 0 along with the copying
 * progress text, result messages and destination title. All of these are read through the
 * application instance rather than this fragment's context.
 */
package com.wellelia.cloud.dialog.netdisk;

import com.wellelia.cloud.R;
import com.wellelia.cloud.application.ArsCloudApplication;

public class FileCopyDialog extends FileBaseOperationDialog {

    @Override
    public int getOperationType() {
        return 0;
    }

    @Override
    public String formatPercent(String percent) {
        return ArsCloudApplication.getInstance().getString(R.string.operation_copying, percent);
    }

    @Override
    public String getSuccessMessage() {
        return ArsCloudApplication.getInstance().getString(R.string.copy_succeed);
    }

    @Override
    public String getFailureMessage() {
        return ArsCloudApplication.getInstance().getString(R.string.copy_error);
    }

    @Override
    public String getDestTitle() {
        return ArsCloudApplication.getInstance().getString(R.string.operation_copy_dest);
    }

}
