/*
 * Shows fixed instructions for growing LVM storage. A tap anywhere in the content area asks the
 * device, through HardDiskIncreaseCanRequest, whether expansion is possible and shows the answer
 * as a toast. A loading dialog created on the first tap is reused by every later check.
 */
package com.wellelia.cloud.activity.mqtt;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.domain.disk.IncreaseCanBean;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.disk.HardDiskIncreaseCanRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.UiUtil;

public class LvmAddDiskCapacityStepActivity extends BaseActivity implements View.OnClickListener {

    private ArsLoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lvm_add_disk_capacity_step);

        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(getTitle());

        // Three numbered options: a single disk can become a two-disk LVM by inserting a second
        // disk while powered off; two disks can't be upgraded but can be removed and replaced with
        // one or two disks used in turn; or buy a new unit.
        String string = "① 单盘可升级为双盘Lvm，关机后插入第二块硬盘即可。\n\n② 双盘不支持升级，但可以拔掉双盘，重新插入两块或一块硬盘使用，形成两组硬盘交替使用。\n\n③ 如果想方便一点，购买一台新私有云啦。";

        TextView stepTextView = (TextView) findView(R.id.add_capacity_step);
        stepTextView.setText(string);
        // The whole content root is the click target, so any tap starts a check.
        findViewById(android.R.id.content).setOnClickListener(this);
    }

    protected void checkExpandable(View view) {
        // Created on first use, so repeated taps share one dialog instance.
        if (loadingDialog == null)
            loadingDialog = new ArsLoadingDialog();

        loadingDialog.showLoading(getSupportFragmentManager());

        RetrofitClient.getLocalSecure().request(this, new HardDiskIncreaseCanRequest(),
                new BaseCallback() {
                    @Override
                    public void onFailure(int code, String message) {
                        // Failure, error and success each dismiss the dialog after their own
                        // handling.
                        super.onFailure(code, message);
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();

                        IncreaseCanBean bean = (IncreaseCanBean) response.getData();

                        // Only IncreaseCan == 0 reports "can expand"; every other value reports
                        // "cannot expand".
                        String msg = bean.IncreaseCan == 0 ? "可以扩容" : "无法扩容";
                        UiUtil.showShortToast(msg);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                    }

                    @Override
                    public void onFinish() {
                        if (loadingDialog != null)
                            loadingDialog.showLoading(getSupportFragmentManager());
                    }
                });
    }

    @Override
    public void onClick(View v) {
        checkExpandable(v);
    }
}
