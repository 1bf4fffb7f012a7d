/*
 * Full-screen dialog that shows a pushed request message with an agree button and a close button.
 * Values given to newInstance go into the fragment arguments bundle and are read back into fields
 * in onCreateView, so they survive fragment recreation. Tapping agree sends an AgreeBindRequest
 * through RetrofitClient. On success it shows a toast, stores the code and message through
 * PushMessageRepository with the flag true, and dismisses. With an empty message the agree button
 * is hidden and only close remains.
 */
package com.wellelia.cloud.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.database.PushMessageRepository;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.base.AgreeBindRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.UiUtil;

public class PcsApplyDialog extends FullScreenDialogFragment implements View.OnClickListener {

    private int code;
    private String message;
    private String account;
    private String hardwareId;
    private String uid;

    /**
     * Creates the dialog without arguments, so the fields stay at their defaults (code 0, null
     * strings) and onCreateView hides the agree button.
     */
    public static PcsApplyDialog newInstance() {
        return new PcsApplyDialog();
    }

    /**
     * The bundle keys here must match the ones read in onCreateView.
     */
    public static PcsApplyDialog newInstance(int code, String message, String account,
                                             String hardwareId, String uid) {
        PcsApplyDialog dialog = new PcsApplyDialog();
        Bundle args = new Bundle();
        args.putInt("code", code);
        args.putString("message", message);
        args.putString("account", account);
        args.putString("hardware_id", hardwareId);
        args.putString("uid", uid);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Uses the fields filled in onCreateView. dismiss is called only in onSuccess, so the dialog
     * stays open when the request does not succeed.
     */
    private void requestApply() {
        RetrofitClient.getDefault().execute(this, new AgreeBindRequest(hardwareId, uid,
                account, true), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                UiUtil.showShortToastRes(R.string.agreed);
                new PushMessageRepository().savePushMessage(code, message, true);

                dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two buttons fall through and do nothing.
        switch (v.getId()) {
            case R.id.close_btn:
                dismiss();
                break;

            case R.id.agree_btn:
                requestApply();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setFullScreen(true);

        // 设置为全屏
        View view = inflater.inflate(R.layout.activity_pcs_apply, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT));

        if (getArguments() != null) {
            code = getArguments().getInt("code");
            message = getArguments().getString("message");
            account = getArguments().getString("account");
            hardwareId = getArguments().getString("hardware_id");
            uid = getArguments().getString("uid");
        }

        // The agree listener is attached only when there is a message; without one the button is
        // hidden, so agreeing can't happen with a null message.
        if (!TextUtils.isEmpty(message)) {
            TextView messageV = view.findViewById(R.id.message_tv);
            messageV.setText(message);

            View agreeBtn = view.findViewById(R.id.agree_btn);
            agreeBtn.setOnClickListener(this);
        } else {
            View agreeBtn = view.findViewById(R.id.agree_btn);
            agreeBtn.setVisibility(View.GONE);
        }

        View closeBtn = view.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);

        return view;
    }
}
