/*
 * Tracks a Raid1 disk sync after a new disk is inserted. On open it shows which bay received the
 * disk and starts a Handler loop that sends HardDiskProgressRequest every 5 seconds. Each reply
 * either shows the remaining time as HH:MM:SS or, when progress reads exactly "100.0%", opens
 * Raid1AddDiskCapacityFinishedActivity and closes this screen. onDestroy removes the pending poll
 * so the loop ends with the activity.
 */
package com.wellelia.cloud.activity.mqtt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.domain.disk.HardDiskIncreaseProgressBean;
import com.wellelia.cloud.domain.disk.HardDiskNewBean;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.disk.HardDiskNewRequest;
import com.wellelia.cloud.retrofit.disk.HardDiskProgressRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;

public class Raid1AddDiskCapacityAddingActivity extends BaseActivity {

    private TextView progressText;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raid1_add_disk_capacity_adding);

        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(getTitle());

        progressText = (TextView) findView(R.id.progress);

        handler = new Handler();
        // Posts the first poll at once; each run schedules the next one, so polling continues
        // until the callback is removed.
        handler.post(progressPoller);

        loadNewDisk();
    }

    // 每5秒查询一次同步进度
    private Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            // The next run is scheduled right after the request is sent, not after its reply
            // arrives.
            queryProgress();

            handler.postDelayed(progressPoller, 5 * 1000);
        }
    };

    /**
     * Pads one-digit values with a leading zero and leaves longer ones unchanged: "7" becomes
     * "07", "123" stays "123".
     */
    private String padTwoDigits(String src) {
        if (src.length() >= 2)
            return src;

        return "0" + src;
    }

    private void loadNewDisk() {
        RetrofitClient.getLocalSecure().request(this, new HardDiskNewRequest(),
                new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        HardDiskNewBean data = (HardDiskNewBean) response.getData();

                        showDiskInserted(data.disk);
                    }
                });
    }

    private void showDiskInserted(int index) {
        // An index above -1 names the bay that got the new disk; -1 or lower shows a generic "disk
        // syncing" message.
        String disk = index > -1 ? "盘" + index + "插入一块新硬盘" : "硬盘同步中";
        String start = "\n" + "已经启动数据备份";

        ((TextView) findView(R.id.content)).setText(disk + start + "\n需要等待一些时间");
    }

    /**
     * Splits a count of seconds: 3725 gives hour 1, minute 2, second 5, shown as "01:02:05". Hours
     * are not wrapped, so 100 or more hours print with three digits.
     */
    private void showLeftTime(long left) {
        long second = left % 60;
        long minute = left / 60 % 60;
        long hour = left / 3600;

        String time = String.format("%1$s:%2$s:%3$s",
                padTwoDigits(String.valueOf(hour)),
                padTwoDigits(String.valueOf(minute)),
                padTwoDigits(String.valueOf(second)));
        progressText.setText(time);
    }

    private void queryProgress() {
        // The "querying" placeholder stays until a successful reply replaces it; a failed request
        // leaves it in place.
        progressText.setText("查询中...");
        RetrofitClient.getLocalSecure().request(this, new HardDiskProgressRequest(),
                new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        HardDiskIncreaseProgressBean bean = (HardDiskIncreaseProgressBean) response.getData();

                        // Plain string comparison, so only the exact text "100.0%" counts as
                        // finished.
                        if ("100.0%".equals(bean.progress)) {
                            Intent intent = new Intent(Raid1AddDiskCapacityAddingActivity.this,
                                    Raid1AddDiskCapacityFinishedActivity.class);
                            startActivity(intent);

                            finish();
                        } else {
                            showLeftTime(bean.leftTime);
                        }
                    }
                });
    }

    /**
     * Removing the callback stops further polls; a request already sent can still reply.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressPoller);
    }

}
