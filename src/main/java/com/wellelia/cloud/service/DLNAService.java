/*
 * Drives a UPnP/DLNA renderer on the local network for screen casting: it receives MediaCommand
 * events from RxBus, sends the matching Cling AVTransport or RenderingControl action to the chosen
 * device, and reports results back on RxBus as PlaybackEvent or PlaybackCommand error objects.
 * Each Cling callback only posts a numbered Message to ServiceHandler, which runs the next step on
 * the main looper. Setting a URI runs as a chain: Stop (1), SetAVTransportURI (3), GetVolume (4),
 * first GetPositionInfo (5), then Play (7). While playing is true, a TimeUpdater re-posted every
 * second asks for the position (6) and checks that the device is still present.
 */
package com.wellelia.cloud.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.DLNAControllerActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dlna.DlnaDeviceUtils;
import com.wellelia.cloud.dlna.DlnaManager;
import com.wellelia.cloud.domain.UrlBean;
import com.wellelia.cloud.event.MediaCommand;
import com.wellelia.cloud.event.PlaybackCommand;
import com.wellelia.cloud.event.PlaybackEvent;
import com.wellelia.cloud.event.StopServiceEvent;
import com.wellelia.cloud.fileserver.FileServerUtil;
import com.wellelia.cloud.util.Logger2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;

public class DLNAService extends Service {

    /**
     * The shared DlnaManager singleton, bound in onCreate and unbound in onDestroy; TimeUpdater
     * checks its device list to notice that the renderer has gone.
     */
    private DlnaManager upnpManager;
    /**
     * Target renderer set by a SET_DEVICE command; every action method calls findService on it, so
     * a device must be set before any other command arrives.
     */
    private Device device;
    /**
     * Service types looked up on the device before each action; a device that lacks one gets an
     * error event instead of a request.
     */
    private UDAServiceType avTransportType, renderingControlType;
    /**
     * Current item set by SET_URI; setUri, showNotification and getPlaybackInfo read its URL and
     * title, so it must be set before them.
     */
    private UrlBean media;
    private Disposable commandSubscription, stopSubscription;

    /**
     * True from the first play until stopService; it keeps a second TimeUpdater chain from
     * starting, and case 6 reschedules only while it holds.
     */
    private boolean playing = false;
    /**
     * Created in onCreate on the main thread, so every result message is handled on the main
     * looper.
     */
    private ServiceHandler handler;
    private LocalBinder binder;
    private CancelReceiver cancelReceiver;
    /**
     * Id of the latest start request, kept so onStopRequest stops the service only if no newer
     * start has arrived.
     */
    private int startId;

    /**
     * 设置音量
     *
     * @param volume 音量
     */
    private void setVolume(final int volume) {
        // The service check comes before the control point check, and both post an error and
        // return without sending anything.
        ControlPoint controlPoint = DlnaManager.getInstance().getControlPoint();
        if (device.findService(renderingControlType) == null) {
            postError(-1, "Not RenderingControl Service!",
                    PlaybackCommand.PlaybackAction.SET_VOLUME);
            return;
        }

        if (controlPoint == null) {
            postError(-1, "ControlPoint is NULL!",
                    PlaybackCommand.PlaybackAction.SET_VOLUME);
            return;
        }

        controlPoint.execute(new SetVolume(device.findService(renderingControlType), volume) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String str) {
                postError(response != null ? response.getStatusCode() : -1,
                        response != null ? response.getStatusMessage() : str,
                        PlaybackCommand.PlaybackAction.SET_VOLUME);
            }

            @Override
            public void success(ActionInvocation invocation) {
                // Code 9 carries the volume that was requested, not a value read back from the
                // renderer.
                Message message = handler.obtainMessage();
                message.what = 9;
                message.obj = volume;
                message.sendToTarget();
                Logger2.debug("=== DLNA === Set volume success! ");
            }
        });
    }

    /**
     * 停止播放
     *
     * @param mode      方式
     * @param mediaType 媒体类型
     */
    private void stopPlayback(final int mode, final MediaCommand.MediaType mediaType) {
        // Mode 1 stops the renderer before a new URI is set and leads to setUri; mode 2 is a full
        // stop that also clears local playback state.
        ControlPoint controlPoint = DlnaManager.getInstance().getControlPoint();
        if (device.findService(avTransportType) == null) {
            postError(-1, "Not AVTransport Service!",
                    PlaybackCommand.PlaybackAction.STOP);
            // On a full stop, local cleanup happens even when the request cannot be sent, so the
            // notification and time updates do not linger.
            if (mode == 2)
                stopService();
            return;
        }

        if (controlPoint == null) {
            postError(-1, "ControlPoint is NULL!",
                    PlaybackCommand.PlaybackAction.STOP);
            if (mode == 2)
                stopService();
            return;
        }

        controlPoint.execute(new Stop(device.findService(avTransportType)) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String str) {
                postError(response != null ? response.getStatusCode() : -1,
                        response != null ? response.getStatusMessage() : str,
                        PlaybackCommand.PlaybackAction.STOP);
                if (mode == 2)
                    stopService();
            }

            @Override
            public void success(ActionInvocation invocation) {
                Message message = handler.obtainMessage();
                // The mode becomes the message code: 1 continues to setUri, and 2 posts STOPPED
                // and runs stopService.
                message.what = mode;
                message.obj = mediaType;
                message.sendToTarget();
                Logger2.debug("=== DLNA === Stop success! ");
            }
        });
    }

    /**
     * 错误信息封装成Rxbus事件
     *
     * @param code    错误码
     * @param message 错误信息
     * @param action  错误的命令
     */
    private synchronized void postError(int code, String message, PlaybackCommand.PlaybackAction action) {
        // Wraps the failure in a PlaybackCommand and sends it through the handler as code -1, so
        // it reaches RxBus from the main thread. It is synchronized because it is called both from
        // the command thread and from Cling callbacks.
        PlaybackCommand cmd = new PlaybackCommand(code, message);
        cmd.setAction(action);
        Message msg = handler.obtainMessage();
        msg.what = -1;
        msg.arg1 = code;
        msg.obj = cmd;
        msg.sendToTarget();
    }

    /**
     * 定位到某个时间播放
     *
     * @param time 时间
     */
    private void seek(long time) {
        ControlPoint controlPoint = DlnaManager.getInstance().getControlPoint();

        if (device.findService(avTransportType) == null) {
            postError(-1, "Not AVTransport Service!",
                    PlaybackCommand.PlaybackAction.SEEK);
            return;
        }

        if (controlPoint == null) {
            postError(-1, "ControlPoint is NULL!",
                    PlaybackCommand.PlaybackAction.SEEK);
            return;
        }

        // toTimeString treats the value as seconds and formats it as hours, minutes and seconds;
        // for example 3725 becomes 1 hour, 2 minutes, 5 seconds.
        controlPoint.execute(new Seek(device.findService(avTransportType), ModelUtil.toTimeString(time)) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String str) {
                postError(response != null ? response.getStatusCode() : -1,
                        response != null ? response.getStatusMessage() : str,
                        PlaybackCommand.PlaybackAction.SEEK);

            }

            @Override
            public void success(ActionInvocation invocation) {
                // A successful seek posts no event; the next periodic position update reports the
                // new time.
                Logger2.debug("=== DLNA === Seek success! ");
            }
        });

    }


    private void postSetUri(MediaCommand.MediaType type) {
        // A new URI is never sent straight away: the renderer is stopped first, and setUri runs
        // only after Stop succeeds. If Stop fails, the error is posted and the URI is not sent.
        stopPlayback(1, type);
    }

    /**
     * 接收命令事件，处理相应的命令
     *
     * @param event 命令事件
     */
    private void handleCommand(MediaCommand event) {
        // Runs on the new-thread scheduler chosen in subscribeEvents, so the calls below may run
        // concurrently with handler work on the main thread.
        switch (event.getCommand()) {
            case SET_DEVICE:
                if (event.getPayload() != null) {
                    device = (Device) event.getPayload();
                } else {
                    device = null;
                }
                Logger2.debug("=== DLNA === Play Device    -> " +
                        DlnaDeviceUtils.getDeviceName(device));
                break;
            case SET_URI:
                // Stored before the stop request so that setUri, which runs later from the
                // handler, reads this item.
                media = (UrlBean) event.getPayload();
                postSetUri(event.getMediaType());
                break;
            case PLAY:
                // Only the first PLAY starts time updates and the notification; later PLAY
                // commands, such as resuming after a pause, just resend Play.
                if (!playing) {
                    playing = true;
                    scheduleTimeUpdates();
                    showNotification();
                }
                play();
                break;
            case PAUSE:
                pause();
                break;
            case STOP:
                stopPlayback(2, event.getMediaType());
                break;
            case GET_VOLUME:
                getVolume();
                break;
            case SET_VOLUME:
                // The payload is unboxed, so it must be a non-null Integer.
                setVolume((Integer) event.getPayload());
                break;
            case SEEK:
                // The payload must be a non-null Long, passed to seek as seconds.
                seek((Long) event.getPayload());
            default:
                break;
        }
    }

    private void onStopRequest(StopServiceEvent event) {
        // Runs on the main thread because stopSubscription observes there; stopSelf(startId) has
        // no effect if a newer start request has arrived.
        stopSelf(startId);
    }

    /**
     * 获得投屏播放信息，即当前播放位置
     *
     * @param action 6 播放时不断更新时间
     *               5 第一次获取时间
     */
    private void getPositionInfo(final int action) {
        // The action becomes the result message code: 5 is the first fetch after setup, which
        // starts playback, and 6 is a periodic update from TimeUpdater.
        ControlPoint controlPoint = DlnaManager.getInstance().getControlPoint();

        if (device.findService(avTransportType) == null) {
            postError(-1, "Not AVTransport Service!",
                    PlaybackCommand.PlaybackAction.GET_TIME);
            return;
        }
        if (controlPoint == null) {
            postError(-1, "ControlPoint is NULL!",
                    PlaybackCommand.PlaybackAction.GET_TIME);
            return;
        }

        controlPoint.execute(new GetPositionInfo(device.findService(avTransportType)) {
            @Override
            public void received(ActionInvocation invocation, PositionInfo positionInfo) {
                Message message = handler.obtainMessage();
                message.what = action;
                message.obj = positionInfo;
                message.sendToTarget();
                Logger2.debug("=== DLNA === Get time info success! ");

            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                // Without an HTTP response, the code and message come from the invocation's own
                // failure if there is one; otherwise the error is posted as 0 with an empty
                // message.
                int errorCode = 0;
                String errorInfo = "";
                if (operation == null) {
                    if (invocation != null && invocation.getFailure() != null) {
                        errorCode = invocation.getFailure().getErrorCode();
                        errorInfo = invocation.getFailure().getMessage();
                    }
                } else {
                    errorCode = operation.getStatusCode();
                    errorInfo = operation.getStatusMessage();
                }
                postError(errorCode, errorInfo, PlaybackCommand.PlaybackAction.GET_TIME);
            }
        });
    }

    /**
     * 设置DLNA播放源
     *
     * @param mediaType 播放类型，图片/音频/视频
     */
    private void setUri(final MediaCommand.MediaType mediaType) {
        ControlPoint controlPoint = DlnaManager.getInstance().getControlPoint();
        if (device.findService(avTransportType) == null) {
            postError(-1, "Not AVTransport Service!",
                    PlaybackCommand.PlaybackAction.SET_URI);
            return;
        }

        if (controlPoint == null) {
            postError(-1, "ControlPoint is NULL!",
                    PlaybackCommand.PlaybackAction.SET_URI);
            return;
        }
        //设置didl信息
        String didl;
        // The three templates differ only in title, upnp:class and the MIME type in protocolInfo;
        // PHOTO and any other type, including null, use the image one.
        if (mediaType == MediaCommand.MediaType.AUDIO) {
            didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                    + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                    + "xmlns:sec=\"http://www.sec.co.kr/\" "
                    + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                    + "<item id=\"f-0\" parentID=\"0\" restricted=\"0\">"
                    + "<dc:title>Audio</dc:title>"
                    + "<dc:creator>Anonymous</dc:creator>"
                    + "<upnp:class>object.item.audioItem</upnp:class>"
                    + "<res protocolInfo=\"http-get:*:audio/*:DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\" "
                    + "sec:URIType=\"public\">%1$s</res>"
                    + "</item>"
                    + "</DIDL-Lite>";

            // The escaped URL fills the %1$s slot inside the res element.
            didl = String.format(didl, escapeXml(media.getUrl()));
        } else if (mediaType == MediaCommand.MediaType.VIDEO) {
            didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                    + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                    + "xmlns:sec=\"http://www.sec.co.kr/\" "
                    + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                    + "<item id=\"f-0\" parentID=\"0\" restricted=\"0\">"
                    + "<dc:title>Video</dc:title>"
                    + "<dc:creator>Anonymous</dc:creator>"
                    + "<upnp:class>object.item.videoItem</upnp:class>"
                    + "<res protocolInfo=\"http-get:*:video/*:DLNA.ORG_OP=01;DLNA.ORG_CI=0;"
                    + "DLNA.ORG_FLAGS=01700000000000000000000000000000\" "
                    + "sec:URIType=\"public\">%1$s</res>"
                    + "</item>"
                    + "</DIDL-Lite>";

            didl = String.format(didl, escapeXml(media.getUrl()));
        } else {
            didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                    + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                    + "xmlns:sec=\"http://www.sec.co.kr/\" "
                    + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                    + "<item id=\"f-0\" parentID=\"0\" restricted=\"0\">"
                    + "<dc:title>Image</dc:title>"
                    + "<dc:creator>Anonymous</dc:creator>"
                    + "<upnp:class>object.item.imageItem</upnp:class>"
                    + "<res protocolInfo=\"http-get:*:image/*:DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\" "
                    + "sec:URIType=\"public\">%1$s</res>"
                    + "</item>"
                    + "</DIDL-Lite>";

            didl = String.format(didl, escapeXml(media.getUrl()));
        }

        // The raw URL is sent as the transport URI; it is escaped only inside the DIDL metadata.
        controlPoint.execute(new SetAVTransportURI(device.findService(avTransportType), media.getUrl(), didl) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String str) {
                postError(response != null ? response.getStatusCode() : -1,
                        response != null ? response.getStatusMessage() : str,
                        PlaybackCommand.PlaybackAction.SET_URI);
            }

            @Override
            public void success(ActionInvocation invocation) {
                Message message = handler.obtainMessage();
                // Code 3 carries the media type so the handler can start a photo at once and take
                // other types through the volume and position steps.
                message.what = 3;
                message.obj = mediaType;
                message.sendToTarget();
                Logger2.debug("=== DLNA === Set media uri success! ");
            }
        });
    }

    /**
     * 转义写入didl的文本
     */
    private static String escapeXml(String text) {
        // The URL is placed as element text, so &, <, > and quotes must become entities. For
        // example, "a?x=1&y=2" becomes "a?x=1&amp;y=2". Null stays null, and String.format then
        // writes "null".
        return text == null ? null : TextUtils.htmlEncode(text);
    }


    private void subscribeEvents() {
        // Commands are handled on a new thread, so the network actions are only queued from there,
        // and all results come back through the handler.
        commandSubscription = RxBus.getInstance().observe(MediaCommand.class)
                .observeOn(io.reactivex.schedulers.Schedulers.newThread())
                .subscribe(new Consumer<MediaCommand>() {
                    @Override
                    public void accept(MediaCommand event) throws Exception {
                        handleCommand(event);
                    }
                });

        // Stop requests are handled on the main thread, where stopSelf is called.
        stopSubscription = RxBus.getInstance().observe(StopServiceEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<StopServiceEvent>() {
                    @Override
                    public void accept(StopServiceEvent event) throws Exception {
                        onStopRequest(event);
                    }
                });
    }

    private void unsubscribeEvents() {
        // Both subscriptions are disposed so that no command reaches this instance after
        // onDestroy.
        RxBus.getInstance().dispose(commandSubscription);
        RxBus.getInstance().dispose(stopSubscription);
    }

    /**
     * 开始DLNA播放
     */
    private void play() {
        ControlPoint controlPoint = DlnaManager.getInstance().getControlPoint();

        if (device.findService(avTransportType) == null) {
            postError(-1, "Not AVTransport Service!",
                    PlaybackCommand.PlaybackAction.PLAY);
            return;
        }

        if (controlPoint == null) {
            postError(-1, "ControlPoint is NULL!",
                    PlaybackCommand.PlaybackAction.PLAY);
            return;
        }

        // After a pause, the same Play action resumes playback on the renderer.
        controlPoint.execute(new Play(device.findService(avTransportType)) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String str) {
                postError(response != null ? response.getStatusCode() : -1,
                        response != null ? response.getStatusMessage() : str,
                        PlaybackCommand.PlaybackAction.PLAY);

            }

            @Override
            public void success(ActionInvocation invocation) {
                Message message = handler.obtainMessage();
                // Code 7 only posts PLAYED; whether time updates run depends on the playing flag,
                // not on this result.
                message.what = 7;
                message.sendToTarget();
                Logger2.debug("=== DLNA === Play success! ");

            }
        });

    }

    /**
     * 暂停DLNA播放
     */
    private void pause() {
        ControlPoint controlPoint = DlnaManager.getInstance().getControlPoint();
        if (device.findService(avTransportType) == null) {
            postError(-1, "Not AVTransport Service!",
                    PlaybackCommand.PlaybackAction.PAUSE);
            return;
        }
        if (controlPoint == null) {
            postError(-1, "ControlPoint is NULL!",
                    PlaybackCommand.PlaybackAction.PAUSE);
            return;
        }
        controlPoint.execute(new Pause(device.findService(avTransportType)) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String str) {
                postError(response != null ? response.getStatusCode() : -1,
                        response != null ? response.getStatusMessage() : str,
                        PlaybackCommand.PlaybackAction.PAUSE);

            }

            @Override
            public void success(ActionInvocation invocation) {
                Message message = handler.obtainMessage();
                // Code 8 posts PAUSED but leaves playing true, so time updates continue during a
                // pause.
                message.what = 8;
                message.sendToTarget();
                Logger2.debug("=== DLNA === Pause success! ");

            }
        });
    }

    /**
     * 获得投屏音量
     * 第一次获得，用于初始化音量控制
     */
    private void getVolume() {
        // Besides a GET_VOLUME command, it runs as the third step of the URI chain for audio and
        // video, and its result leads to the first position fetch.
        ControlPoint controlPoint = DlnaManager.getInstance().getControlPoint();

        if (device.findService(renderingControlType) == null) {
            postError(-1, "Not RenderingControl Service!",
                    PlaybackCommand.PlaybackAction.GET_VOLUME);
            return;
        }

        if (controlPoint == null) {
            postError(-1, "ControlPoint is NULL!",
                    PlaybackCommand.PlaybackAction.GET_VOLUME);
            return;
        }

        controlPoint.execute(new GetVolume(device.findService(renderingControlType)) {
            @Override
            public void received(ActionInvocation invocation, int volume) {
                Message message = handler.obtainMessage();
                message.what = 4;
                // Code 4 posts the volume to the UI and then asks for the first position with code
                // 5.
                message.obj = volume;
                message.sendToTarget();
                Logger2.debug("=== DLNA === Get volume success! ");
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String str) {
                postError(response != null ? response.getStatusCode() : -1,
                        response != null ? response.getStatusMessage() : str,
                        PlaybackCommand.PlaybackAction.GET_VOLUME);
            }
        });
    }

    private void scheduleTimeUpdates() {
        // Each TimeUpdater runs once after one second; the chain goes on only because case 6
        // schedules the next one while playing is true.
        handler.postDelayed(new TimeUpdater(), 1000);
    }

    private void showNotification() {
        // Reads media and device, so it must not run before both are set.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        Intent intent = new Intent(this, DLNAControllerActivity.class);
        intent.putExtra("title", media.getTitle());
        intent.putExtra("uri", media.getUrl());
        intent.putExtra("device", DlnaDeviceUtils.getDeviceName(device));
        // FLAG_UPDATE_CURRENT with the fixed request code 1 makes a repeat call replace the extras
        // of the earlier PendingIntent with the current item.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews headerView = new RemoteViews(getPackageName(), R.layout.layout_notification_dlna);
        headerView.setTextViewText(R.id.title, getString(R.string.dlna_routing));
        headerView.setImageViewResource(R.id.cancel_btn, R.drawable.ic_notification_clear);
        // The cancel button sends the broadcast that CancelReceiver handles, which stops playback
        // from the notification.
        headerView.setOnClickPendingIntent(R.id.cancel_btn, PendingIntent.getBroadcast(this, 1, new Intent(ACTION_DLNA_CANCEL), PendingIntent.FLAG_UPDATE_CURRENT));
        mBuilder.setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_main_disk_selected)
                .setContent(headerView);
        Notification mNotification = mBuilder.build();
        // The same id is used by hideNotification, and calling this again replaces the
        // notification instead of adding a second one.
        mNotificationManager.notify(8209, mNotification);
    }

    private void hideNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(8209);
    }

    /**
     * Clears local playback state only; the Android service itself keeps running until stopSelf or
     * onDestroy.
     */
    private void stopService() {
        hideNotification();
        // Removing every callback and message ends the TimeUpdater chain and also drops any
        // results that are still queued.
        handler.removeCallbacksAndMessages(null);
        playing = false;
        FileServerUtil.stopFileService();
    }


    /**
     * 按消息码处理DLNA回调结果，-1 为错误
     */
    private static class ServiceHandler extends Handler {
        /**
         * A weak reference means queued messages do not keep the service alive; once it has been
         * collected, messages are ignored.
         */
        private WeakReference<DLNAService> serviceRef;

        public ServiceHandler(DLNAService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            if (serviceRef.get() == null)
                return;
            switch (message.what) {
                case 1:
                    // Stop before a new URI succeeded, so the URI is sent now.
                    serviceRef.get().setUri((MediaCommand.MediaType) message.obj);
                    break;
                case 2:
                    // A full stop succeeded: listeners learn of it first, then local state is
                    // cleared.
                    RxBus.getInstance().post(new PlaybackEvent(
                            PlaybackEvent.PlaybackEventType.STOPPED));
                    serviceRef.get().stopService();
                    break;
                case 3:
                    // A photo needs no volume or time, so playback starts at once; audio and video
                    // go on to the volume step.
                    if ((MediaCommand.MediaType) (message.obj) == MediaCommand.MediaType.PHOTO) {
                        serviceRef.get().play();
                    } else {
                        serviceRef.get().getVolume();
                    }
                    break;
                case 4:
                    RxBus.getInstance().post(new PlaybackEvent(
                            PlaybackEvent.PlaybackEventType.UPDATE_VOLUME, message.obj));
                    // Code 5 marks the initial fetch; its position value is not posted.
                    serviceRef.get().getPositionInfo(5);
                    break;
                case 5:
                    // Final setup step: time updates start unless a PLAY command already started
                    // them, then Play is sent and the notification is shown.
                    if (!serviceRef.get().playing) {
                        serviceRef.get().playing = true;
                        serviceRef.get().scheduleTimeUpdates();
                    }
                    serviceRef.get().play();
                    serviceRef.get().showNotification();
                    break;
                case 6:
                    // A position that arrives after stopService is dropped and not rescheduled,
                    // which ends the update chain.
                    if (serviceRef.get().isPlaying()) {
                        RxBus.getInstance().post(new PlaybackEvent(
                                PlaybackEvent.PlaybackEventType.UPDATE_TIME, message.obj));
                        serviceRef.get().scheduleTimeUpdates();
                    }
                    break;
                case 7:
                    RxBus.getInstance().post(
                            new PlaybackEvent(PlaybackEvent.PlaybackEventType.PLAYED));
                    break;
                case 8:
                    RxBus.getInstance().post(
                            new PlaybackEvent(PlaybackEvent.PlaybackEventType.PAUSED));
                    break;
                case 9:
                    RxBus.getInstance().post(new PlaybackEvent(
                            PlaybackEvent.PlaybackEventType.UPDATE_VOLUME, message.obj));
                    break;
                case -1:
                    Logger2.warn("=== DLNA === Error ! Code : " + message.arg1);
                    // The object is the PlaybackCommand built in postError and is posted
                    // unchanged.
                    RxBus.getInstance().post(message.obj);
                    break;
                default:
                    break;
            }

        }
    }

    private static final String ACTION_DLNA_CANCEL = "com.wellelia.cloud.action.DLNA_CANCEL";

    /**
     * An inner class so that it can call stopService on this instance; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private class CancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_DLNA_CANCEL.equals(intent.getAction())) {
                // The STOP command goes through the same bus that this service observes, so the
                // renderer is also sent Stop; local cleanup does not wait for that request.
                RxBus.getInstance().post(new MediaCommand(
                        MediaCommand.CommandType.STOP, MediaCommand.MediaType.VIDEO));
                stopService();
            }
        }
    }

    private class TimeUpdater implements Runnable {
        @Override
        public void run() {
            // The position request is sent before the presence check, so its answer can arrive
            // after stopService; case 6 then drops it because playing is false.
            getPositionInfo(6);
            // If the renderer has left the device list, an error with code 500 is posted and
            // cleanup runs, which also ends the update chain.
            if (!upnpManager.getDeviceList().contains(device)) {
                PlaybackCommand cmd = new PlaybackCommand(500, "Device removed");
                cmd.setAction(PlaybackCommand.PlaybackAction.GET_TIME);
                RxBus.getInstance().post(cmd);
                stopService();
            }
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Returns this instance itself, so only clients in the same process can use it.
         */
        public DLNAService getService() {
            return DLNAService.this;
        }
    }

    public String getTitle() {
        // Returns an empty string when no media has been set.
        return media != null ? media.getTitle() : "";
    }

    public boolean isPlaying() {
        return playing;
    }

    public Bundle getPlaybackInfo() {
        Bundle b = new Bundle();
        // Reads media without a null check, so a URI must have been set first.
        b.putString("title", media.getTitle());
        b.putString("uri", media.getUrl());
        b.putString("device", DlnaDeviceUtils.getDeviceName(device));
        return b;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Created once and returned for every bind.
        if (binder == null) {
            binder = new LocalBinder();
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        subscribeEvents();

        upnpManager = DlnaManager.getInstance();

        // Lookup keys for the two UPnP services that the action methods need on the device.
        avTransportType = new UDAServiceType("AVTransport");
        renderingControlType = new UDAServiceType("RenderingControl");

        handler = new ServiceHandler(this);
        cancelReceiver = new CancelReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DLNA_CANCEL);
        registerReceiver(cancelReceiver, filter);
        // The application context is used for binding so the binding does not depend on this
        // service's context.
        upnpManager.bindUpnpService(getApplicationContext());
        Logger2.debug("=== DLNA === Service create! ");
    }

    @Override
    public void onDestroy() {
        // The order is: unbind UPnP, stop receiving commands, then clear queued work and local
        // state.
        upnpManager.unbindUpnpService(getApplicationContext());
        unsubscribeEvents();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            stopService();
        }
        unregisterReceiver(cancelReceiver);
        Logger2.debug("=== DLNA === Service destroy! ");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.debug("=== DLNA === Service start command! ");
        // Each start replaces the stored id, so only the latest start matters to onStopRequest.
        this.startId = startId;
        // START_NOT_STICKY: if the system kills the service, it is not restarted unless a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the user removes the app's task, the notification, time updates and file server are
        // stopped.
        stopService();
        super.onTaskRemoved(rootIntent);
    }
}
