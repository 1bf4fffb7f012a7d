/*
 * Shows management actions for one PCS and carries each out through confirm dialogs; the is_admin
 * extra decides which rows appear. Unbinding goes through dialog type 2021, then 2022 for an
 * admin, who is sent to pick a new admin, or 2023 for anyone else, whose password is checked
 * before unbindPcs runs. Reset also checks the password, then ResetPcsDialog either wipes local
 * data and logs out with true, or logs out with false. Renaming returns the new name so the next
 * rename starts from it.
 */
package com.wellelia.cloud.activity.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.mine.admin.EditPCSNameActivity;
import com.wellelia.cloud.activity.mine.admin.PCSApplicantActivity;
import com.wellelia.cloud.activity.mine.admin.UserManagerActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.dao.RecordRepository;
import com.wellelia.cloud.localdb.CloudDatabase;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.mine.ResetPcsDialog;
import com.wellelia.cloud.dialog.mine.VerifyPasswordDialog;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account2.UnbindRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.util.ViewUtil;

/**
 * Acts as the click listener for every row set up in initViews.
 */
public class PCSManagerActivity extends BaseActivity implements View.OnClickListener {
    private View userManagerLayout, pcsApplicantLayout, renameLayout, unBindLayout, resetLayout;
    private String pcsName;

    private ArsLoadingDialog loadingDialog;

    /**
     * Read from the intent in onCreate before initViews, which uses it to show or hide rows.
     */
    private boolean isAdmin = false;
    /**
     * Binds the five rows and sends all their clicks to onClick. Non-admins see only the unbind
     * row; the other four are hidden.
     */
    private void initViews() {
        userManagerLayout = findView(R.id.user_manager_layout);
        pcsApplicantLayout = findView(R.id.pcs_applicant_layout);
        renameLayout = findView(R.id.rename_pcs_layout);
        unBindLayout = findView(R.id.un_bind_layout);
        resetLayout = findView(R.id.rl_pcs_manager_reset);
        ViewUtil.setSelectableBackground(userManagerLayout, pcsApplicantLayout, renameLayout, unBindLayout,resetLayout);
        
        userManagerLayout.setOnClickListener(this);
        pcsApplicantLayout.setOnClickListener(this);
        renameLayout.setOnClickListener(this);
        unBindLayout.setOnClickListener(this);
        resetLayout.setOnClickListener(this);

        if (isAdmin){
            userManagerLayout.setVisibility(View.VISIBLE);
            pcsApplicantLayout.setVisibility(View.VISIBLE);
            resetLayout.setVisibility(View.VISIBLE);
            renameLayout.setVisibility(View.VISIBLE);
        }else {
            userManagerLayout.setVisibility(View.GONE);
            pcsApplicantLayout.setVisibility(View.GONE);
            resetLayout.setVisibility(View.GONE);
            renameLayout.setVisibility(View.GONE);
        }


    }

    /**
     * Sends an unbind request for the logged-in user and, on success, deletes the local record,
     * logs out and reopens the PCS list. The user name and hardware ID are read once before the
     * request, so the record deleted matches them.
     */
    private void unbindPcs() {
        final String name = AccountPreferences.getInstance().getUsername();
        final String hardwareId = BackupPreferences.getInstance().getHardwareId();

        // The user name is passed as both of the first two arguments.
        UnbindRequest request = new UnbindRequest(name, name, AccountPreferences.getInstance().getUserId());

        // The loading dialog is created the first time it is needed and reused afterwards.
        if (loadingDialog == null) {
            loadingDialog = new ArsLoadingDialog();
        }
        loadingDialog.showLoading(getSupportFragmentManager());
        RetrofitClient.getLocalSecure().execute(this, request, new BaseCallback() {
            @Override
            public void onFinish() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                showToastResource(R.string.un_bind_success);
                // The record is deleted before logout(true) runs.
                RecordRepository.deleteRecord(hardwareId, name);
                PcsLoginNavigator.logout(true);
                PcsLoginNavigator.launchPcsList(asFragmentActivity());
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // Code -99999 shows a message that an admin cannot unbind and must switch admin
                // first; other codes go to the base handling.
                if (errorCode == -99999){
                    showToast("管理员无法解绑，请切换管理员。");
                }else {
                    super.onFailure(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Each case wires both buttons of one confirm dialog, and every button dismisses its own
     * dialog with state loss allowed.
     */
    @Override
    public void onBind(AlarmViewHelper helper, final BaseAlarmDialog dialog) {
        super.onBind(helper, dialog);

        switch (dialog.getType()) {
            // unbind
            case 2021:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Admins are told to change admin first (2022) instead of seeing the
                        // clear-data warning (2023); both dialogs report back to this onBind.
                        if (isAdmin) {
                            SimpleAlertDialog.newInstance().setTitle(R.string.tip).setMessage(R.string.message_change_admin)
                                    .setConfirmText(R.string.confirm).setCancelText(R.string.cancel)
                                    .setListener(PCSManagerActivity.this, 2022)
                                    .show(getSupportFragmentManager(), "dialog_change_admin");
                        } else {
                            SimpleAlertDialog.newInstance().setTitle(R.string.tip).setMessage(R.string.message_clear_data_confirm)
                                    .setConfirmText(R.string.confirm).setCancelText(R.string.cancel)
                                    .setListener(PCSManagerActivity.this, 2023)
                                    .show(getSupportFragmentManager(), "dialog_unbind_warning");
                        }
                        dialog.dismissAllowingStateLoss();
                    }
                });

                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
            // change admin
            case 2022:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PCSManagerActivity.this.asFragmentActivity(), UserManagerActivity.class);
                        // is_change is "1" here and "0" when UserManagerActivity is opened from
                        // the user manager row.
                        intent.putExtra("is_change", "1");
                        startActivity(intent);
                        dialog.dismissAllowingStateLoss();
                    }
                });

                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
            // confirm unbind
            case 2023:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VerifyPasswordDialog verifyDialog = new VerifyPasswordDialog();
                        verifyDialog.setCallback(new VerifyPasswordDialog.OnVerifySuccessCallback() {
                            @Override
                            public void onSuccess() {
                                // unbindPcs runs only after the password check succeeds.
                                unbindPcs();
                            }
                        });
                        verifyDialog.show(getSupportFragmentManager(), "dialog_unbind_verify");
                        dialog.dismissAllowingStateLoss();
                    }
                });

                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
        }
    }

    /**
     * Request code 1 is the rename screen. A non-null result replaces pcsName, so the next rename
     * opens with the new name; resultCode is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // rename result
        if (requestCode == 1) {
            if (data != null) {
                pcsName = data.getStringExtra("pcsName");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Cases that open a plain activity set intent and break to the startActivity call at the
        // end. Rename, unbind, reset and unknown IDs return early, so intent is never null when
        // that call is reached.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.user_manager_layout:
                intent = new Intent(this, UserManagerActivity.class);
                intent.putExtra("is_change", "0");
                break;
            case R.id.pcs_applicant_layout:
                intent = new Intent(this, PCSApplicantActivity.class);
                break;
            case R.id.rename_pcs_layout:
                intent = new Intent(this, EditPCSNameActivity.class);
                intent.putExtra("pcsName", pcsName);
                startActivityForResult(intent, 1);
                return;
            case R.id.un_bind_layout:
                SimpleAlertDialog.newInstance().setTitle(R.string.tip).setMessage(R.string.message_un_bind_confirm)
                        .setCancelText(R.string.cancel).setConfirmText(R.string.confirm)
                        .setListener(this, 2021)
                        .show(getSupportFragmentManager(), "dialog_unbind");
                return;
            case R.id.rl_pcs_manager_reset:
                // Reset requires the password first; the reset dialog then reports success or
                // failure through two listeners.
                VerifyPasswordDialog verifyDialog = new VerifyPasswordDialog();
                verifyDialog.setCallback(new VerifyPasswordDialog.OnVerifySuccessCallback() {
                    @Override
                    public void onSuccess() {
                        ResetPcsDialog resetDialog = new ResetPcsDialog();
                        resetDialog.setSuccessListener(new OnDialogFragmentButtonClickListener() {
                            @Override
                            public boolean onButtonClick(View v) {
                                // Success wipes all local database tables, removes the device's
                                // record, logs out with true and reopens the PCS list.
                                CloudDatabase.getInstance().clearAllTables();
                                // deleteRecord runs after clearAllTables, so anything it writes is
                                // not removed by that wipe.
                                RecordRepository.deleteRecord(BackupPreferences.getInstance().getDevice().hardware_id, AccountPreferences.getInstance().getUsername());
                                PcsLoginNavigator.logout(true);
                                PcsLoginNavigator.launchPcsList(asFragmentActivity());
                                return true;
                            }
                        });
                        resetDialog.setErrorListener(new OnDialogFragmentButtonClickListener() {
                            @Override
                            public boolean onButtonClick(View v) {
                                // On error the user is still logged out, but with false, and sent
                                // to the PCS list.
                                PcsLoginNavigator.logout(false);
                                PcsLoginNavigator.launchPcsList(asFragmentActivity());
                                return true;
                            }
                        });
                        resetDialog.show(getSupportFragmentManager(), "dialog_reset");
                    }
                });
                verifyDialog.show(getSupportFragmentManager(), "dialog_reset_verify");
                return;
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_pcs_manager);
        // pcs_name and is_admin are the extras PCSListActivity puts on the intent when the current
        // device is tapped.
        pcsName = getIntent().getStringExtra("pcs_name");
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(R.string.pcs_manager);

        // Must be read before initViews, which shows or hides the admin rows based on it.
        isAdmin = getIntent().getBooleanExtra("is_admin",false);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a loading dialog that may still be showing when the screen closes.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
