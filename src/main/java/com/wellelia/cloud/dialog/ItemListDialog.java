/*
 * Wraps a support AlertDialog built once in the constructor, with the items shown as a tappable
 * list. show and dismiss only forward to it. A pick closes the dialog before the chosen position
 * is reported to the listener.
 */
package com.wellelia.cloud.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.util.List;

/**
 * A plain list of items to pick one from; the dialog closes on the pick.
 */
public class ItemListDialog {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private final AlertDialog dialog;

    /**
     * The list is copied into an array at once, so later changes to items are not shown. Positions
     * passed back are indexes into that array.
     */
    public ItemListDialog(Activity activity, List<String> items, final ItemClickListener listener) {
        dialog = new AlertDialog.Builder(activity)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The dialog is closed before the callback, so the listener runs with the
                        // list already gone. With a null listener, a pick only closes the dialog.
                        d.dismiss();
                        if (listener != null) {
                            listener.onItemClick(which);
                        }
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
