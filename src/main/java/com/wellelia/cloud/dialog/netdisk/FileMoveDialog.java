/*
 * Move variant of the file operation dialog, with operation code 1. Its moving progress text is
 * formatted around the given percent. It also supplies move result messages and a move destination
 * title, all read from application string resources.
 */
package com.wellelia.cloud.dialog.netdisk;

import com.wellelia.cloud.R;
import com.wellelia.cloud.application.ArsCloudApplication;

public class FileMoveDialog extends FileBaseOperationDialog {

    @Override
    public int getOperationType() {
        return 1;
    }

    @Override
    public String formatPercent(String percent) {
        return ArsCloudApplication.getInstance().getString(R.string.operation_moving, percent);
    }

    @Override
    public String getSuccessMessage() {
        return ArsCloudApplication.getInstance().getString(R.string.move_succeed);
    }

    @Override
    public String getFailureMessage() {
        return ArsCloudApplication.getInstance().getString(R.string.move_error);
    }

    @Override
    public String getDestTitle() {
        return ArsCloudApplication.getInstance().getString(R.string.operation_move_dest);
    }
}
