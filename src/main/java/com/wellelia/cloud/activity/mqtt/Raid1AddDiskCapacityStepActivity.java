/*
 * Shows the four steps for swapping disks in a RAID1 pair to grow its capacity, with each step's
 * leading label drawn in the theme blue. A tap anywhere on the content view calls
 * requestCapacityCheck, which sends HardDiskIncreaseCanRequest through the local secure client and
 * shows a toast saying whether expansion is possible. The loadingDialog field is shared by
 * requestCapacityCheck and the request callbacks: it is created on first use, shown while the
 * request runs, and dismissed whether the request succeeds, fails or errors.
 */
package com.wellelia.cloud.activity.mqtt;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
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

/**
 * Raid1更换硬盘扩容-相应步骤介绍
 *
 */
public class Raid1AddDiskCapacityStepActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Creates the dialog only on the first call, so later taps reuse the same instance; the view
     * argument is not read.
     */
    protected void requestCapacityCheck(View view) {
        if (loadingDialog == null) {
            loadingDialog = new ArsLoadingDialog();
        }
        loadingDialog.showLoading(getSupportFragmentManager());

        // Every outcome callback below dismisses the shared dialog, so it does not stay on screen
        // whichever way the request ends.
        RetrofitClient.getLocalSecure().request(this,
                new HardDiskIncreaseCanRequest(),
                new BaseCallback() {
                    @Override
                    public void onFailure(int code, String msg) {
                        // Calls the base handling first and then dismisses the dialog.
                        super.onFailure(code, msg);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // The response data is cast to IncreaseCanBean; an IncreaseCan of 0 gives
                        // the "可以扩容" toast, and any other value, for example 1, gives "无法扩容".
                        IncreaseCanBean data = (IncreaseCanBean) response.getData();
                        UiUtil.showShortToast(data.IncreaseCan != 0 ? "无法扩容" : "可以扩容");
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }

                    // Shows the dialog again when the request starts; the field is already
                    // non-null here because requestCapacityCheck creates it before sending.
                    @Override
                    public void onStart() {
                        if (loadingDialog != null) {
                            loadingDialog.showLoading(getSupportFragmentManager());
                        }
                    }
                });
    }

    /**
     * Stays null until the first tap; the anonymous callbacks read it through the enclosing
     * instance.
     */
    private ArsLoadingDialog loadingDialog;

    @Override
    public void onClick(View v) {
        requestCapacityCheck(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raid1_add_disk_capacity_step);
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(getTitle());

        TextView firstStep = (TextView) findView(R.id.add_capacity_first_step);
        TextView secondStep = (TextView) findView(R.id.add_capacity_second_step);
        TextView thirdStep = (TextView) findView(R.id.add_capacity_third_step);
        TextView forthStep = (TextView) findView(R.id.add_capacity_forth_step);
        TextView finalStep = (TextView) findView(R.id.add_capacity_fifth_step);

        SpannableString firstSpanString = new SpannableString(
                "第一步：首次关机后，保留盘位1，拔出盘位2，插入新的大容量硬盘。");
        SpannableString secondSpanString = new SpannableString(
                "第二步：通电开机后，raid1首次启动持续备份，直到收到备份完成提示。");
        SpannableString thirdSpanString = new SpannableString(
                "第三步：再次关机后，保留盘位2，拔出盘位1，插入新的同等容量硬盘，完成为止。");

        SpannableString forthSpanString = new SpannableString(
                "第四步：通电开机后，raid1再次启动持续备份，备份完成后立即在线增长，直到收到完成提示后结束容量增长流程。");
        SpannableString finalSpanString = new SpannableString(
                "最后的话：请保持耐心，一次性完成操作，开机后勿断网断电。");


        // One span object colours all five strings, and each SpannableString keeps its own record
        // of it. The range 0 to 4 covers "第一步：" and its siblings: three label characters plus the
        // full-width colon.
        int color = getResources().getColor(R.color.theme_blue);
        ForegroundColorSpan fontColorSpan = new ForegroundColorSpan(color);
        firstSpanString.setSpan(fontColorSpan, 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        secondSpanString.setSpan(fontColorSpan, 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        thirdSpanString.setSpan(fontColorSpan, 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        forthSpanString.setSpan(fontColorSpan, 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // "最后的话：" is four characters plus the colon, so this span ends at 5 instead of 4.
        finalSpanString.setSpan(fontColorSpan, 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        firstStep.setText(firstSpanString);
        secondStep.setText(secondSpanString);
        thirdStep.setText(thirdSpanString);
        forthStep.setText(forthSpanString);
        finalStep.setText(finalSpanString);
        // The listener sits on the root content view, so a tap that no child view consumes starts
        // the capacity check.
        findViewById(android.R.id.content).setOnClickListener(this);
    }
}
