/*
 * Full-screen dialog that starts DLNA device discovery, lets the user pick a playback device, and
 * then opens an image, video or audio browser for it. Building the view clears any selected
 * device. It then checks on an IO thread whether DLNAService is already running, starts or
 * restarts the service on the main thread, and registers as a DlnaManager listener. A 30-second
 * timer and onDevicesChanged update the status text. Tapping that text opens a device picker, and
 * the three media buttons open their activity only once a device is selected. Both Rx
 * subscriptions and the listener are released in onDestroyView.
 */
package com.wellelia.cloud.dialog.task;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.task.DLNAAudioActivity;
import com.wellelia.cloud.activity.task.DLNAImageVideoActivity;
import com.wellelia.cloud.dialog.FullScreenDialogFragment;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog2;
import com.wellelia.cloud.dlna.DlnaDeviceUtils;
import com.wellelia.cloud.dlna.DlnaManager;
import com.wellelia.cloud.event.StopServiceEvent;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.service.DLNAService;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.model.meta.Device;

public class DLNATypeDialog extends FullScreenDialogFragment implements View.OnClickListener,
        DlnaManager.DeviceListener {

    /**
     * Status line for the search. It shows the searching text, the found-device count, the timeout
     * text or the chosen device name, and it is also the button that opens the device picker.
     */
    private TextView deviceMessageView;
    /**
     * Pending 30-second timeout. It is disposed once devices appear or when the view is destroyed,
     * so the timeout text cannot replace the device count.
     */
    private Disposable timeoutDisposable;
    /**
     * Subscription for the check-then-start sequence, disposed in onDestroyView.
     */
    private Disposable searchDisposable;

    /**
     * Wires the clicks and starts the two asynchronous jobs. Called from onCreateView right after
     * the selected device was cleared.
     */
    private void bindViews(View root) {
        root.findViewById(R.id.img_btn).setOnClickListener(this);
        root.findViewById(R.id.video_btn).setOnClickListener(this);
        root.findViewById(R.id.music_btn).setOnClickListener(this);

        View closeBtn = root.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);
        ViewUtil.setSelectableBorderlessBackground(closeBtn);

        deviceMessageView = root.findViewById(R.id.device_message);
        deviceMessageView.setText("正在搜索设备...");
        deviceMessageView.setOnClickListener(this);

        // The running-services query happens on an IO thread, while starting the service and
        // registering the listener happen on the main thread after the switch below.
        searchDisposable = Observable.just(1)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer integer) throws Exception {
                        return isServiceRunning();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isServiceRunning) throws Exception {
                        // When the service is already running, StopServiceEvent is posted first
                        // and startService is issued 500 ms later, so the event is delivered
                        // before the new start request.
                        if (isServiceRunning) {
                            // Already running: post the event, then start the service again after 500 ms
                            RxBus.getInstance().post(new StopServiceEvent());
                            Observable.empty()
                                    .delay(500L, TimeUnit.MILLISECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnComplete(new Action() {
                                        @Override
                                        public void run() throws Exception {
                                            getHostContext().startService(new Intent(getHostContext(), DLNAService.class));
                                        }
                                    })
                                    .subscribe();
                        } else {
                            getHostContext().startService(new Intent(getHostContext(), DLNAService.class));
                        }

                        // The listener is registered only after the start request is issued or
                        // scheduled, so onDevicesChanged can arrive at any later time, even after
                        // the view is gone, which is why that callback checks isAdded.
                        DlnaManager.getInstance().addListener(DLNATypeDialog.this, false);
                    }
                });

        // Shows the "no device found" text after 30 seconds unless disposed earlier
        timeoutDisposable = Observable.empty()
                .subscribeOn(Schedulers.io())
                .delay(30L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Replaces the searching text. If devices were reported first,
                        // onDevicesChanged has already disposed this timer, so the count text
                        // stays.
                        deviceMessageView.setText("暂未搜索到设备");
                    }
                })
                .subscribe();
    }

    public static DLNATypeDialog newInstance() {
        return new DLNATypeDialog();
    }

    /**
     * 判断DLNA服务是否启动
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getHostContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every service ActivityManager reports and compares class names with the fully
        // qualified name of DLNAService. It returns true on the first match and false when nothing
        // matches or the list is empty.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DLNAService.class.getName().equals(service.service.getClassName())) {
                Logger2.log("DLNA 服务已经启动: " + DLNAService.class.getName());
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the status text only while no device is selected, so a device picked in the dialog
     * keeps its name on screen. An empty device list leaves the searching or timeout text
     * unchanged.
     */
    @Override
    public void onDevicesChanged() {
        // Callbacks can come after the fragment was removed, and getResources() throws when the
        // fragment is not attached.
        if (!isAdded()) {
            return;
        }

        if (DlnaManager.getInstance().getSelectedDevice() == null) {
            if (!DlnaManager.getInstance().getDeviceList().isEmpty()) {
                RxBus.getInstance().dispose(timeoutDisposable);

                String msg = "已发现" + DlnaManager.getInstance().getDeviceList().size() + "个播放设备，请选择";
                SpannableString deviceName = new SpannableString(msg);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                        ResourcesCompat.getColor(getResources(), R.color.theme_blue, null));
                // Colors only the last three characters of the message. For a 13-character
                // message, for example, the span covers indexes 10 to 13.
                deviceName.setSpan(colorSpan, msg.length() - 3, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                deviceMessageView.setText(deviceName);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Media buttons build an intent and break to the startActivity call at the end. Close, the
        // status text and unknown ids return early. The dialog stays open after an activity is
        // launched.
        switch (v.getId()) {
            case R.id.img_btn: {
                // The selection was cleared in onCreateView, so each media button is blocked with
                // a toast until a device is picked through the status text.
                if (DlnaManager.getInstance().getSelectedDevice() == null) {
                    UiUtil.showShortToast("请先选择投屏设备");
                    return;
                }

                intent = new Intent();
                intent.setClass(getHostContext(), DLNAImageVideoActivity.class);
                intent.putExtra("categoryTitle", getString(R.string.upload_type_image));
                // Image and video share DLNAImageVideoActivity and are told apart by this type
                // value (3 here, 5 for video). Both start at the root path.
                intent.putExtra("type", 3);
                intent.putExtra("currentPath", "/");
                break;
            }

            case R.id.music_btn: {
                if (DlnaManager.getInstance().getSelectedDevice() == null) {
                    UiUtil.showShortToast("请先选择投屏设备");
                    return;
                }

                intent = new Intent();
                intent.setClass(getHostContext(), DLNAAudioActivity.class);
                // The audio activity receives only the category title, with no type or path.
                intent.putExtra("categoryTitle", getString(R.string.upload_type_music));
                break;
            }

            case R.id.video_btn: {
                if (DlnaManager.getInstance().getSelectedDevice() == null) {
                    UiUtil.showShortToast("请先选择投屏设备");
                    return;
                }

                intent = new Intent();
                intent.setClass(getHostContext(), DLNAImageVideoActivity.class);
                intent.putExtra("categoryTitle", getString(R.string.upload_type_video));
                intent.putExtra("type", 5);
                intent.putExtra("currentPath", "/");
                break;
            }

            case R.id.close_btn: {
                dismiss();
                return;
            }

            case R.id.device_message: {
                if (!DlnaManager.getInstance().getDeviceList().isEmpty()) {
                    // The same list instance is captured for the picker callback, and names are
                    // added in list order, so the clicked position indexes the matching Device.
                    final List<Device> devices = DlnaManager.getInstance().getDeviceList();
                    List<String> deviceNames = new ArrayList<>();
                    for (int i = 0; i < devices.size(); i++) {
                        deviceNames.add(DlnaDeviceUtils.getDeviceName(devices.get(i)));
                    }

                    new LinearBottomSheetDialog2(getHostContext(), deviceNames, false,
                            new LinearBottomSheetDialog2.ItemClickListener() {
                                @Override
                                public void onItemClick(int position) {
                                    Device d = devices.get(position);
                                    // Stores the choice in DlnaManager, where the media buttons
                                    // read it back. From now on onDevicesChanged no longer
                                    // rewrites the status text.
                                    DlnaManager.getInstance().setSelectedDevice(d);

                                    String msg = DlnaDeviceUtils.getDeviceName(DlnaManager.getInstance().getSelectedDevice());
                                    SpannableString deviceName = new SpannableString(msg);

                                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                                            ResourcesCompat.getColor(getResources(), R.color.theme_blue, null));
                                    // Unlike the count message, the whole device name is colored.
                                    deviceName.setSpan(colorSpan, 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    deviceMessageView.setText(deviceName);
                                }
                            }).show();
                }
                return;
            }

            default:
                return;
        }

        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setFullScreen(true);
        View root = inflater.inflate(R.layout.activity_dlna_type, container, false);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );
        // Every new view starts with no selected device, so a device picked in an earlier opening
        // must be chosen again.
        DlnaManager.getInstance().setSelectedDevice(null);
        bindViews(root);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Stops the pending timeout and any pending service check, and removing the listener stops
        // further callbacks into this fragment.
        RxBus.getInstance().dispose(timeoutDisposable);
        RxBus.getInstance().dispose(searchDisposable);
        DlnaManager.getInstance().removeListener(this);
        super.onDestroyView();
    }
}
