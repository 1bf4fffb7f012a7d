/*
 * Describes one entry of the overflow action list: a type, a label resource chosen from that type,
 * and whether the entry applies when several items are selected. Unlike BottomActionItem it has no
 * icon and no bound view, so callers read isSupportMultiMode themselves.
 */
package com.wellelia.cloud.domain.actions;

import com.wellelia.cloud.R;

public class BottomMoreActionItem {
    private final BottomActionType type;
    private final int textRes;
    private final boolean supportMultiMode;

    public BottomMoreActionItem(BottomActionType type) {
        // Defaults to allowing multi selection.
        this(type,true);
    }

    public BottomMoreActionItem(BottomActionType type,boolean supportMultiMode) {
        this.type = type;
        this.supportMultiMode = supportMultiMode;

        // DOWNLOAD and MORE have no case here and get the default label, while OPEN_OTHERS has its
        // own label.
        switch (type) {
            case DELETE:
                textRes = R.string.delete;
                break;
            case UPLOAD:
                textRes = R.string.upload;
                break;
            case PLAY:
                textRes = R.string.play;
                break;
            case RENAME:
                textRes = R.string.rename;
                break;
            case COPY:
                textRes = R.string.copy;
                break;
            case MOVE:
                textRes = R.string.move;
                break;
            case SHARE:
                textRes = R.string.share;
                break;
            case DLNA:
                textRes = R.string.dlna;
                break;
            case PROPERTY:
                textRes = R.string.property;
                break;
            case OPEN_OTHERS:
                textRes = R.string.open_other_app;
                break;
            default:
                textRes = R.string.more;
                break;
        }

    }

    public int getTextRes() {
        return textRes;
    }

    public BottomActionType getType() {
        return type;
    }

    public boolean isSupportMultiMode() {
        return supportMultiMode;
    }
}
