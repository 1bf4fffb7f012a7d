/*
 * Lets a button listener pass through a dialog fragment's saved state by parceling only an int
 * key. Each constructor registers its instance in a static key-to-listener table. writeToParcel
 * writes the key, and CREATOR looks that key up again. Restoring therefore yields the same object
 * while it is registered, and null after release(). All access to the table is locked on LIVE.
 */
package com.wellelia.cloud.dialog;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

/**
 * Button listener of a dialog fragment. It is kept in the dialog's saved state: the parcel holds only
 * a key, and reading it back gives the live listener for that key until release() drops it.
 */
public abstract class OnDialogFragmentButtonClickListener implements Parcelable {

    /**
     * Static, so entries live as long as the process; a listener stays reachable here until
     * release() is called on it.
     */
    private static final SparseArray<OnDialogFragmentButtonClickListener> LIVE = new SparseArray<>();

    private static int nextKey = 0;

    private final int key;

    public OnDialogFragmentButtonClickListener() {
        synchronized (LIVE) {
            // Pre-increment makes the first key 1, and every new instance gets a key one higher
            // than the last.
            key = ++nextKey;
            LIVE.put(key, this);
        }
    }

    /**
     * Called when the button is clicked; true lets the dialog dismiss, false keeps it open.
     */
    public abstract boolean onButtonClick(View view);

    /**
     * Drops the live reference, so a later restore no longer finds this listener.
     */
    public void release() {
        synchronized (LIVE) {
            LIVE.remove(key);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(key);
    }

    public static final Creator<OnDialogFragmentButtonClickListener> CREATOR
            = new Creator<OnDialogFragmentButtonClickListener>() {
        @Override
        public OnDialogFragmentButtonClickListener createFromParcel(Parcel in) {
            int key = in.readInt();
            synchronized (LIVE) {
                return LIVE.get(key);
            }
        }

        @Override
        public OnDialogFragmentButtonClickListener[] newArray(int size) {
            return new OnDialogFragmentButtonClickListener[size];
        }
    };
}
