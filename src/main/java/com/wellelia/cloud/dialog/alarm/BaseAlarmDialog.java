/*
 * Base dialog fragment whose subclasses supply a layout id and fill it in bindContent. onCreate
 * takes the layout id from getLayoutId and, on recreation, replaces it and the other options with
 * values saved under fixed keys in onSaveInstanceState. onCreateDialog then inflates that layout,
 * hands it wrapped in an AlarmViewHelper to bindContent, and wraps it in an AlertDialog carrying
 * the cancel settings. The chained setters must be called before show so their values are in place
 * when the dialog is created.
 */
package com.wellelia.cloud.dialog.alarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.wellelia.cloud.base.BaseDialogFragment;

public abstract class BaseAlarmDialog extends BaseDialogFragment {
    private boolean cancelable = true;
    private boolean cancelOutside = true;
    private int type = 0;
    private Bundle mBundleData;

    protected int layoutId;

    public BaseAlarmDialog setListener(OnBindListener listener, int type) {
        return setListener(listener, type, null);
    }

    /**
     * A listener that is neither an Activity nor a Fragment throws IllegalArgumentException; the
     * type and bundle are recorded for getType and getBundleData.
     */
    public BaseAlarmDialog setListener(OnBindListener listener, int type, Bundle bundleData) {
        if (!(listener instanceof Activity) && !(listener instanceof Fragment)) {
            throw new IllegalArgumentException("listener must instance of Activity or Fragment");
        }
        this.type = type;
        mBundleData = bundleData;

        return this;
    }

    public BaseAlarmDialog setDialogCancelable(boolean cancelable) {
        this.cancelable = cancelable;

        return this;
    }

    public BaseAlarmDialog setCancelOutside(boolean cancelOutside) {
        this.cancelOutside = cancelOutside;

        return this;
    }

    public int getType() {
        return type;
    }

    public Bundle getBundleData() {
        return mBundleData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass's layout is the default, but a saved value wins when the fragment is being
        // restored.
        layoutId = getLayoutId();

        if (savedInstanceState != null) {
            layoutId = savedInstanceState.getInt("layoutid");
            cancelable = savedInstanceState.getBoolean("cancelable");
            cancelOutside = savedInstanceState.getBoolean("canceloutside");
            type = savedInstanceState.getInt("type");
            // Saved with putBundle and read back as a Parcelable, which a Bundle is.
            mBundleData = savedInstanceState.getParcelable("mBundleData");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View content = LayoutInflater.from(getContext()).inflate(layoutId, null);

        bindContent(AlarmViewHelper.of(content), this);

        builder.setView(content);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(cancelable);
        alertDialog.setCanceledOnTouchOutside(cancelOutside);

        // When touches outside do not cancel, the back key is swallowed too: ACTION_DOWN of BACK
        // returns true (consumed), ACTION_UP returns false, and other keys pass through.
        if (!cancelOutside) {
            //拦截返回键
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode != KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return event.getAction() == KeyEvent.ACTION_DOWN;
                }
            });
        }

        return alertDialog;
    }

    public abstract void bindContent(AlarmViewHelper viewHelper, BaseAlarmDialog dialog);

    public abstract int getLayoutId();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("layoutid", layoutId);
        outState.putBoolean("cancelable", cancelable);
        outState.putBoolean("canceloutside", cancelOutside);
        outState.putInt("type", type);
        outState.putBundle("mBundleData", mBundleData);
    }

    /**
     * Adding is skipped when a fragment with the same tag already exists, so repeated calls show
     * one dialog; commitAllowingStateLoss does not throw when the manager's state is already
     * saved.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager.findFragmentByTag(tag) != null) {
            return;
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Lets a host bind the dialog's content itself; DiskAlarmDialog hands off to a host activity
     * that implements it.
     */
    public interface OnBindListener {
        void onBind(AlarmViewHelper viewHelper, BaseAlarmDialog dialog);
    }
}
