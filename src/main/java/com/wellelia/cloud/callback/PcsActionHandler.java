/*
 * Handles the row menu actions of a pcs list: share, remove, set as default and edit remark. Each
 * action reads the activity from a weak reference and returns silently once it has been collected.
 * Removal goes through a confirm dialog bound to the activity, remark editing through an activity
 * result, and setting the default through a network request followed by a local store update.
 */
package com.wellelia.cloud.callback;

import android.content.Intent;
import android.os.Bundle;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.mine.RemarkPCSActivity;
import com.wellelia.cloud.adapter.PcsAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.PcsInfo;
import com.wellelia.cloud.cache.db.dao.CcsUserStore;
import com.wellelia.cloud.dialog.ShareDialog;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.loader.PCSListLoader;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.base.SetDefaultStorageRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.UiUtil;

import java.lang.ref.WeakReference;

public class PcsActionHandler implements PcsAdapter.OnItemMenuListener {

    private PCSListLoader loader;
    /**
     * Held weakly so this handler does not keep a finished activity in memory.
     */
    private WeakReference<BaseActivity> activityRef;

    public PcsActionHandler(BaseActivity activity, PCSListLoader loader) {
        activityRef = new WeakReference<>(activity);
        this.loader = loader;
    }

    @Override
    public void onShare(String pcsId, String hardwareId) {
        if (activityRef.get() == null) {
            return;
        }
        BaseActivity activity = activityRef.get();
        ShareDialog.newHardwareInstance(pcsId, hardwareId).show(activityRef.get().getSupportFragmentManager(), "share_pcs");
    }

    @Override
    public void onRemove(final String hardwareId) {
        if (activityRef.get() == null) {
            return;
        }
        BaseActivity activity = activityRef.get();
        Bundle bundle = new Bundle();
        bundle.putString("hardwareId", hardwareId);
        // The activity must implement BaseAlarmDialog.OnBindListener or this cast fails; the
        // listener is registered with code 2027 and the bundle holding hardwareId.
        SimpleAlertDialog.newInstance().setTitle(R.string.tip).setMessage("移除私有云操作将不可逆，三思。").setCancelText(R.string.cancel)
                .setConfirmText(R.string.delete).setListener((BaseAlarmDialog.OnBindListener) activity, 2027, bundle)
                .show(activity.getSupportFragmentManager(), "dialog_remove_pcs");
    }

    @Override
    public void onDefaultSet(PcsAdapter _adapter, PcsInfo data) {
        if (activityRef.get() == null) {
            return;
        }
        final PcsAdapter adapter = _adapter;
        final String hardwareId = data.getHardwareId();
        final String pcsId = data.getId();
        // data.getId() must not be null, since equals is called on it; picking the current pcs
        // again only shows a toast and sends nothing.
        if (pcsId.equals(adapter.getCurrentPcsId())) {
            // already
            UiUtil.showShortToastRes(R.string.already_default);
        } else {
            // Only hardwareId goes into the request; pcsId is captured for the success path.
            RetrofitClient.getInstance().send(activityRef.get(), new SetDefaultStorageRequest(hardwareId), new BaseCallback() {
                @Override
                public void onSuccess(BaseResponse response) {
                    // Runs only in onSuccess: stores the new pcs id on the logged-in user's
                    // record, then has the adapter reload its current pcs.
                    new CcsUserStore().updateCcsUser(AccountPreferences.getInstance().getUsername(), pcsId);
                    adapter.reloadCurrentPcs();
                    UiUtil.showShortToastRes(R.string.setting_succeed);
                }
            });
        }
    }

    @Override
    public void onRemarkEdit(PcsAdapter _adapter, PcsInfo data) {
        if (activityRef.get() == null) {
            return;
        }
        Intent intent = new Intent(activityRef.get(), RemarkPCSActivity.class);
        intent.putExtra("pcsId", data.getId());
        intent.putExtra("hardwareId", data.getHardwareId());
        intent.putExtra("remark", data.getUserDeviceName());
        // The result reaches the activity's onActivityResult under request code 4115.
        activityRef.get().startActivityForResult(intent, 4115);
    }
}
