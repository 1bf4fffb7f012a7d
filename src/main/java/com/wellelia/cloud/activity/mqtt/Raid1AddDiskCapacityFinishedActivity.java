/*
 * Shows the outcome of a Raid1 disk change and suggests the next step, using two independent
 * requests: HardDiskNewRequest gives the replaced bay's index (-1 for none) and
 * HardDiskSpaceRequest gives both bay sizes. Each reply stores its values in fields preset to -2
 * and calls updateButtons. updateButtons waits until both replies have arrived before labelling
 * and showing the two buttons, so the replies may come in either order. Continuing reopens
 * Raid1AddDiskCapacityStepActivity and closes this screen.
 */
package com.wellelia.cloud.activity.mqtt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.domain.disk.HardDiskNewBean;
import com.wellelia.cloud.domain.disk.HardDiskSpaceBean;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.disk.HardDiskNewRequest;
import com.wellelia.cloud.retrofit.disk.HardDiskSpaceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;

/**
 * 类描述：Raid1模式扩容之插盘完成
 */

public class Raid1AddDiskCapacityFinishedActivity extends BaseActivity implements View.OnClickListener {

    /**
     * -2 means "no reply yet"; -1 is a real reply meaning no disk was replaced.
     */
    private int diskIndex = -2;
    private long hd1Size = -2;
    private long hd2Size = -2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raid1_add_disk_capacity_finished);

        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(getTitle());

        loadDiskInfo();

        findViewById(R.id.continueBtn).setOnClickListener(this);
        findViewById(R.id.exitBtn).setOnClickListener(this);
    }

    private void loadDiskInfo() {
        RetrofitClient.getLocalSecure().request(this, new HardDiskNewRequest(),
                new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        HardDiskNewBean data = (HardDiskNewBean) response.getData();

                        diskIndex = data.disk;
                        // -1 reveals the start frame; any other index reveals the finish frame,
                        // titled with that bay.
                        if (data.disk == -1) {
                            findViewById(R.id.start_frame).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.finish_frame).setVisibility(View.VISIBLE);
                            showReplacedDisk(data.disk);
                        }

                        updateButtons();
                    }
                });

        RetrofitClient.getLocalSecure().request(this, new HardDiskSpaceRequest(),
                new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        HardDiskSpaceBean data = (HardDiskSpaceBean) response.getData();

                        hd1Size = data.hd1;
                        hd2Size = data.hd2;

                        showCapacities(data.hd1, data.hd2);

                        updateButtons();
                    }
                });
    }

    private void showReplacedDisk(int diskIndex) {
        // Index 2 produces the title "盘2更换成功！", saying bay 2 was replaced successfully.
        String template = "盘%1$s更换成功！";
        String text = String.format(template, String.valueOf(diskIndex));
        ((TextView) findView(R.id.title)).setText(text);
    }

    /**
     * Raid1 usable capacity is the smaller of the two sizes, because mirrored data is limited by
     * the smaller disk: hd1 2 TB and hd2 1 TB report 1 TB. Equal sizes are formatted once and
     * reused on all three lines. The lines go into their own views and are also joined with
     * newlines into the content view.
     */
    private void showCapacities(long hd1, long hd2) {
        TextView contentTextView = (TextView) findView(R.id.content);

        TextView hd1TextView = (TextView) findView(R.id.hd1);
        TextView hd2TextView = (TextView) findView(R.id.hd2);
        TextView raid1TextView = (TextView) findView(R.id.raid1);

        String hd1CapacityText, hd2CapacityText, raid1CapacityText;
        if (hd1 > hd2) {
            String hd1CapacityStr = FileSizeFormatter.formatBytes(hd1);
            String hd2CapacityStr = FileSizeFormatter.formatBytes(hd2);

            hd1CapacityText = "盘位1：" + hd1CapacityStr;
            hd2CapacityText = "盘位2：" + hd2CapacityStr;
            raid1CapacityText = "Raid1模式下可用容量：" + hd2CapacityStr;
        } else if (hd1 < hd2) {
            String hd1CapacityStr = FileSizeFormatter.formatBytes(hd1);
            String hd2CapacityStr = FileSizeFormatter.formatBytes(hd2);

            hd1CapacityText = "盘位1：" + hd1CapacityStr;
            hd2CapacityText = "盘位2：" + hd2CapacityStr;
            raid1CapacityText = "Raid1模式下可用容量：" + hd1CapacityStr;
        } else {
            String hdCapacityStr = FileSizeFormatter.formatBytes(hd1);

            hd1CapacityText = "盘位1：" + hdCapacityStr;
            hd2CapacityText = "盘位2：" + hdCapacityStr;
            raid1CapacityText = "Raid1模式下可用容量：" + hdCapacityStr;
        }

        hd1TextView.setText(hd1CapacityText);
        hd2TextView.setText(hd2CapacityText);
        raid1TextView.setText(raid1CapacityText);

        contentTextView.setText(hd1CapacityText + "\n" + hd2CapacityText + "\n" + raid1CapacityText);
    }

    private void updateButtons() {
        // The first reply returns here; the second reply, whichever it is, completes the fields
        // and does the real update.
        if (diskIndex == -2 || hd1Size == -2 || hd2Size == -2)
            return;

        TextView doNextBtn = (TextView) findView(R.id.continueBtn);
        TextView exitBtn = (TextView) findView(R.id.exitBtn);

        // With no replaced disk, equal sizes offer to start growing, while unequal sizes suggest
        // replacing the smaller bay (hd1 > hd2 suggests bay 2). After a replacement, equal sizes
        // offer to continue or finish growing, and unequal sizes still suggest the smaller bay.
        if (diskIndex == -1) {
            if (hd1Size == hd2Size) {
                doNextBtn.setText("开始增长");
                exitBtn.setText(R.string.exit);
            } else {
                String nextDisk = hd1Size > hd2Size ? "2" : "1";
                doNextBtn.setText(String.format("建议更换盘%1$s", nextDisk));
                exitBtn.setText("以后更换");
            }
        } else {
            if (hd1Size == hd2Size) {
                doNextBtn.setText("继续增长");
                exitBtn.setText("完成增长");
            } else {
                String nextDisk = hd1Size > hd2Size ? "2" : "1";
                doNextBtn.setText(String.format("继续更换盘%1$s(建议)", nextDisk));
                exitBtn.setText("以后更换");
            }
        }

        // The buttons become visible only here, so they stay hidden if either request fails.
        doNextBtn.setVisibility(View.VISIBLE);
        exitBtn.setVisibility(View.VISIBLE);
    }

    protected void doNext(View view) {
        Intent intent = new Intent(this, Raid1AddDiskCapacityStepActivity.class);
        // CLEAR_TOP removes any screens above an existing step screen in the task before it is
        // shown.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    protected void exit(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continueBtn:
                doNext(v);
                break;
            case R.id.exitBtn:
                exit(v);
                break;
        }
    }

}
