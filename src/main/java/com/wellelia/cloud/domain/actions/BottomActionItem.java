/*
 * Describes one bottom-bar action whose type chooses a fixed icon and label resource in the
 * constructor. A view attached later is enabled or disabled according to the selection mode. The
 * owning BottomActionBean binds the view and pushes mode changes to it; until a view is bound,
 * mode changes have no visible effect.
 */
package com.wellelia.cloud.domain.actions;

import android.view.View;

import com.wellelia.cloud.R;

public class BottomActionItem {
    private final BottomActionType type;
    private final int drawableRes;
    private final int textRes;
    private final boolean supportMultiMode;
    /**
     * Attached only through the package-private bindView, so code outside this package cannot set
     * it; it stays null until then.
     */
    private View bindView;

    public BottomActionItem(BottomActionType type, boolean supportMultiMode) {
        this.type = type;

        this.supportMultiMode = supportMultiMode;

        // MORE and OPEN_OTHERS have no case of their own and fall to the default icon and label,
        // so both final fields are assigned for every type.
        switch (type) {
            case DELETE:
                drawableRes = R.drawable.ic_action_delete_80;
                textRes = R.string.delete;
                break;
            case UPLOAD:
                drawableRes = R.drawable.ic_action_upload_80;
                textRes = R.string.upload;
                break;
            case DOWNLOAD:
                drawableRes = R.drawable.ic_action_download_80;
                textRes = R.string.download;
                break;
            case PLAY:
                drawableRes = R.drawable.ic_action_play_80;
                textRes = R.string.play;
                break;
            case RENAME:
                drawableRes = R.drawable.ic_action_rename_80;
                textRes = R.string.rename;
                break;
            case COPY:
                drawableRes = R.drawable.ic_action_copy_80;
                textRes = R.string.copy;
                break;
            case MOVE:
                drawableRes = R.drawable.ic_action_move_80;
                textRes = R.string.move;
                break;
            case SHARE:
                drawableRes = R.drawable.ic_action_share_80;
                textRes = R.string.share;
                break;
            case DLNA:
                drawableRes = R.drawable.ic_action_dlna_80;
                textRes = R.string.dlna;
                break;
            case PROPERTY:
                drawableRes = R.drawable.ic_action_property_80;
                textRes = R.string.property;
                break;
            default:
                drawableRes = R.drawable.ic_action_more_80;
                textRes = R.string.more;
                break;
        }

    }

    void bindView(View bindView) {
        this.bindView = bindView;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public int getTextRes() {
        return textRes;
    }

    public BottomActionType getType() {
        return type;
    }


    /**
     * Does nothing while no view is bound.
     */
    public void setBindViewEnable(boolean enable){
        if(bindView != null) {
            bindView.setEnabled(enable);
        }
    }

    /**
     * A mode of 2, or any value other than 0 and 1, enables the view only when supportMultiMode is
     * true; for example, an item built with false is disabled in mode 2.
     */
    public void setMode(int mode) {
        boolean enable;
        // 0: nothing selected, 1: single selection, otherwise multi selection
        switch (mode) {
            case 0:
                enable = false;
                break;
            case 1:
                enable = true;
                break;
            default:
                enable = supportMultiMode;
                break;
        }
        setBindViewEnable(enable);
    }
}
