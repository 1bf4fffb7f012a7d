/*
 * Runs background audio playback on an ijkplayer wrapper and keeps a notification, broadcast
 * receivers and an RxBus event stream in step with the player. Start intents carry the track URI
 * and its context extras, while bus EventSpec commands, notification buttons and audio-focus
 * changes all end in the same start, pause, stop or seek calls on the player. Each state change is
 * posted as a PlayerEvent, and the service listens to its own PlayerEvents so that the
 * headphone-unplug receiver is registered only while playing. A handler loop posts PlayProgress
 * about once a second, and on completion the loop mode decides whether to replay, advance, pick a
 * random track or stop.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.AudioPlayerActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.domain.UrlBean;
import com.wellelia.cloud.event.EventSpec;
import com.wellelia.cloud.event.MediaChangedEvent;
import com.wellelia.cloud.event.PlayProgress;
import com.wellelia.cloud.event.PlayerEvent;
import com.wellelia.cloud.ijkplayer.IjkPlayerWrapper;
import com.wellelia.cloud.ijkplayer.PlayerManager;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.Logger2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class AudioPlayService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * True after a stop has released the player; play requests then reload the URL through
     * startPlayback instead of resuming, and startPlayback clears it again.
     */
    private boolean stopped = false;

    /**
     * Set when the user or a headphone unplug paused playback; a later audio-focus gain does not
     * resume while it is true.
     */
    private boolean pausedByUser = false;

    /**
     * Keeps handleState from registering noisyReceiver twice or unregistering it while it is not
     * registered, which would throw.
     */
    private boolean noisyRegistered = false;

    private IjkPlayerWrapper player;

    /**
     * Drives the progress loop together with progressRunnable; created in onCreate, cleared and
     * set to null in onDestroy.
     */
    private PlayerHandler handler;  // handler for get progress

    private ActionReceiver actionReceiver;

    private NoisyReceiver noisyReceiver;

    private IntentFilter noisyFilter;

    /**
     * Opened in onCreate through subscribeEvents and disposed in onDestroy.
     */
    private Disposable commandSubscription;

    private Disposable stateSubscription;

    /**
     * URI of the loaded track; onStartCommand compares the incoming uri with it to choose between
     * loading a new track and resuming this one.
     */
    private String url;

    private String title;

    private UrlBean currentBean;

    /**
     * Where the track was opened from; handed back to AudioPlayerActivity through the notification
     * intent and getStateBundle.
     */
    private String fileFromPath;

    private int fileFromType;

    private String fileFromKeyword;

    /**
     * Latest start id from onStartCommand; stopSelf(startId) ends the service only if no newer
     * start request has arrived since.
     */
    private int startId;

    private LocalBinder binder;

    /**
     * Lets bound clients in the same process call the service directly, for example getTitle or
     * getStateBundle.
     */
    public class LocalBinder extends Binder {
        public AudioPlayService getService() {
            return AudioPlayService.this;
        }
    }

    /**
     * Static with a weak reference so a pending message does not keep a destroyed service alive;
     * each message 1 posts a progress snapshot and schedules the next one a second later.
     */
    private static class PlayerHandler extends Handler {

        WeakReference<AudioPlayService> serviceRef;

        public PlayerHandler(AudioPlayService service) {
            super();
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the service was collected is dropped, which ends the
            // loop.
            if (this.serviceRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    PlayProgress playProgress = new PlayProgress();
                    playProgress.setCurrentPosition(this.serviceRef.get().player.getCurrentPosition());
                    playProgress.setBufferPercentage(this.serviceRef.get().player.getBufferPercentage());
                    playProgress.setDuration(this.serviceRef.get().player.getDuration());
                    RxBus.getInstance().post(playProgress);
                    // Removing first leaves a single pending runnable, so the loop cannot double
                    // up when message 1 comes from more than one place.
                    removeCallbacks(this.serviceRef.get().progressRunnable);
                    postDelayed(this.serviceRef.get().progressRunnable, 1000);
                    break;
                default: break;
            }
        }
    }

    // POST INFO UPDATE MESSAGE TO HANDLER
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(1);
        }
    };

    // state: 1 paused, 2 playing, 3 stopped
    private void updateNotification(int state) {
        // All states share the fixed id 8208, so each call replaces the previous notification and
        // state 3 removes it.
        NotificationManager notifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (state == 3) {
            notifyManager.cancel(8208);
            return;
        }

        // Tapping the notification reopens AudioPlayerActivity with the same extras that
        // getStateBundle returns; FLAG_UPDATE_CURRENT refreshes the extras of the existing
        // PendingIntent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Intent intent = new Intent(this, AudioPlayerActivity.class);
        intent.putExtra("currentbean", currentBean);
        intent.putExtra("file_from_path", fileFromPath);
        intent.putExtra("file_from_type", fileFromType);
        intent.putExtra("file_from_keyword", fileFromKeyword);
        PendingIntent pi = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setWhen(System.currentTimeMillis())
                .setPriority(0)
                .setOngoing(true)
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.ic_main_disk_selected);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification_audio_play);
        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setImageViewResource(R.id.cancel_btn, R.drawable.ic_notification_clear);
        // The close button broadcasts AUDIO_STOP to ActionReceiver, which releases the player and
        // stops the service.
        remoteViews.setOnClickPendingIntent(R.id.cancel_btn, PendingIntent.getBroadcast(this, 3,
                new Intent("com.wellelia.cloud.action.AUDIO_STOP"), PendingIntent.FLAG_UPDATE_CURRENT)
        );

        // While paused the button shows play and sends AUDIO_PLAY; while playing it shows pause
        // and sends AUDIO_PAUSE, so each tap asks for the opposite state. Any other state returns
        // without posting.
        switch (state) {
            case 1:
                remoteViews.setImageViewResource(R.id.play_pause_btn, R.drawable.ic_notification_play);
                remoteViews.setOnClickPendingIntent(R.id.play_pause_btn, PendingIntent.getBroadcast(this, 1,
                        new Intent("com.wellelia.cloud.action.AUDIO_PLAY"), PendingIntent.FLAG_UPDATE_CURRENT)
                );
                break;
            case 2:
                remoteViews.setImageViewResource(R.id.play_pause_btn, R.drawable.ic_notification_pause);
                remoteViews.setOnClickPendingIntent(R.id.play_pause_btn, PendingIntent.getBroadcast(this, 2,
                        new Intent("com.wellelia.cloud.action.AUDIO_PAUSE"), PendingIntent.FLAG_UPDATE_CURRENT)
                );
                break;
            default: return;
        }

        builder.setContent(remoteViews);

        Notification notification = builder.build();
        // ongoing: the notification stays until it is cancelled
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // use notifyId, can update notification when need modify
        notifyManager.notify(8208, notification);
    }

    /**
     * PLAY_OR_PAUSE toggles the player, STOP_PLAYBACK releases it and ends the service, and SEEK
     * jumps to a fraction of the duration.
     */
    private void handleCommand(EventSpec spec) {
        PlayerEvent.EventType type = spec.getEventType();
        switch (type) {
            case PLAY_OR_PAUSE:
                if (this.player != null) {
                    // A released player cannot resume, so the stored url is loaded again.
                    if (stopped) {
                        pausedByUser = false;
                        startPlayback(url);
                        return;
                    }
                    if (this.player.isPlaying()) {
                        this.player.pause();
                        updateNotification(1);
                        pausedByUser = true;
                    } else {
                        this.player.start();
                        updateNotification(2);
                        pausedByUser = false;
                    }
                    // The type is read after the toggle, so the event reports the new state; like
                    // every PlayerEvent posted here it carries the duration in its position field.
                    PlayerEvent evt = new PlayerEvent(player.isPlaying() ?
                            PlayerEvent.EventType.PLAYING : PlayerEvent.EventType.PAUSED);
                    evt.setPosition(this.player.getDuration());
                    RxBus.getInstance().post(evt);
                }
                break;
            case STOP_PLAYBACK:
                this.player.release();
                stopped = true;
                pausedByUser = false;
                updateNotification(3);
                PlayerEvent evt = new PlayerEvent(PlayerEvent.EventType.STOP_PLAYBACK);
                evt.setPosition(this.player.getDuration());
                RxBus.getInstance().post(evt);
                // Ends the service only if no later start request came in; onDestroy then cancels
                // the progress loop and the subscriptions.
                stopSelf(startId);
                break;
            case SEEK:
                // The value is in thousandths of the duration: with a 200000 ms track and value
                // 250, msec = 200000 * 250 / 1000 = 50000, so playback moves to 50 s; start comes
                // before seekTo so a paused track resumes at the new place.
                if (player != null) {
                    // while do seek, if paused, then start play
                    long msec = this.player.getDuration() * spec.getValue() / 1000;
                    this.player.start();
                    this.player.seekTo((int) msec);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reacts to the PlayerEvents this service posts itself, so the unplug receiver is active only
     * between a PLAYING event and the next pause, stop or error.
     */
    private void handleState(PlayerEvent evt) {
        switch (evt.getType()) {
            case PAUSED:
            case STOP_PLAYBACK:
            case ERROR:
                if (noisyRegistered) {
                    Logger2.debug("AudioPlayService --- > Paused, Unregister Noisy Receiver");
                    if(noisyReceiver != null)
                        unregisterReceiver(noisyReceiver);
                    noisyRegistered = false;
                }
                break;
            case PLAYING:
                if (!noisyRegistered) {
                    Logger2.debug("AudioPlayService --- > Playing, Register Noisy Receiver");
                    registerReceiver(noisyReceiver, noisyFilter);
                    noisyRegistered = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * http URIs are sent with the session cookie from BackupPreferences; anything else goes to the
     * player as a plain string. The three listeners are attached again on every load.
     */
    private void startPlayback(String uri) {
        if (uri.startsWith("http://")) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Cookie", "PHPSESSID=" + BackupPreferences.getInstance().getUserSession());
            player.setDataSource(Uri.parse(uri), headers);
        } else {
            player.setDataSource(uri);
        }

        player.setOnInfoListener(new InfoListener());
        player.setOnCompletionListener(new CompletionListener());
        player.setOnErrorListener(new ErrorListener());

        // Clearing any pending tick keeps a single progress loop across replays and track changes;
        // the first tick comes 500 ms after start.
        handler.removeCallbacks(progressRunnable);
        player.start();
        handler.postDelayed(progressRunnable, 500);
        updateNotification(2);
        PlayerEvent evt = new PlayerEvent(PlayerEvent.EventType.PLAYING);
        evt.setPosition(this.player.getDuration());
        RxBus.getInstance().post(evt);
        stopped = false;
    }

    /**
     * Both streams deliver on the main thread, the same thread the broadcast receivers and the
     * handler use, so the service state is not touched from two threads by these paths.
     */
    private void subscribeEvents() {
        commandSubscription = RxBus.getInstance().observe(EventSpec.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EventSpec>() {
                    @Override
                    public void accept(EventSpec transportEvent) throws Exception {
                        handleCommand(transportEvent);
                    }
                });
        stateSubscription = RxBus.getInstance().observe(PlayerEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PlayerEvent>() {
                    @Override
                    public void accept(PlayerEvent playerEvent) throws Exception {
                        handleState(playerEvent);
                    }
                });
    }

    private void unsubscribeEvents() {
        RxBus.getInstance().dispose(commandSubscription);
        RxBus.getInstance().dispose(stateSubscription);
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Uses the same keys as the notification intent and the start intent read in onStartCommand,
     * so a caller can reopen the player screen for the current track.
     */
    public Bundle getStateBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("currentbean", currentBean);
        bundle.putString("file_from_path", fileFromPath);
        bundle.putInt("file_from_type", fileFromType);
        bundle.putString("file_from_keyword", fileFromKeyword);
        return  bundle;
    }

    /**
     * Mode 1 replays url, modes 2 and 3 ask PlayerManager for the next or a random bean, and any
     * other mode leaves playback ended. Returns true only for modes 2 and 3, after PlayerManager
     * has moved.
     */
    public boolean playNext() {
        int loopMode = AppPreferences.getInstance().getAudioPlayLoopMode();
        boolean isNext = false;

        // mode 1 replays the current track
        if(1 == loopMode) {
            startPlayback(url);
            return isNext;
        } else if(2 == loopMode) {
            PlayerManager.getInstance().moveToNext();
        } else if(3 == loopMode) {
            PlayerManager.getInstance().moveToRandom();
        } else {
            return isNext;
        }

        isNext = true;
        // Refreshing url and title makes later start intents and notifications compare against the
        // new track.
        currentBean = PlayerManager.getInstance().getCurrentBean();
        url = currentBean.getUrl();
        title = currentBean.getTitle();
        startPlayback(url);
        return isNext;
    }

    /**
     * Creates one LocalBinder on first bind and returns it to every client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new LocalBinder();
        }
        return binder;
    }

    /**
     * Turns focus changes into the broadcasts the notification sends, so ActionReceiver is the
     * single place that acts on them. Transient loss pauses with pause_by_user false so a later
     * gain can resume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Intent intent;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback
                Logger2.debug("AudioPlayService --- > Audio Focus Loss");
                intent = new Intent("com.wellelia.cloud.action.AUDIO_STOP");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time: pause playback, it is likely to resume
                Logger2.debug("AudioPlayService --- > Audio Focus Loss Transient");
                if (player.isPlaying()) {
                    intent = new Intent("com.wellelia.cloud.action.AUDIO_PAUSE");
                    intent.putExtra("pause_by_user", false);
                } else {
                    return;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Gained focus: start playing
                Logger2.debug("AudioPlayService --- > Audio Focus Gain");
                if (player == null) {
                    return;
                }

                // Gain resumes only when the track is not stopped, not paused by the user and not
                // already playing, so a deliberate pause survives a focus round trip.
                if (stopped) return;
                if (pausedByUser) return;
                if (player.isPlaying()) return;

                intent = new Intent("com.wellelia.cloud.action.AUDIO_PLAY");
                break;
            default:
                return;
        }
        sendBroadcast(intent);
    }

    /**
     * Native libraries are loaded before the player wrapper is built. The noisy receiver is only
     * created here; handleState registers it once playback starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.debug("AudioPlayService onCreate");
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        subscribeEvents();
        this.actionReceiver = new ActionReceiver();
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("com.wellelia.cloud.action.AUDIO_PLAY");
        actionFilter.addAction("com.wellelia.cloud.action.AUDIO_PAUSE");
        actionFilter.addAction("com.wellelia.cloud.action.AUDIO_STOP");
        this.noisyReceiver = new NoisyReceiver();
        this.noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(actionReceiver, actionFilter);
        player = new IjkPlayerWrapper(this);
        player.setOnAudioFocusChangeListener(this);
        handler = new PlayerHandler(this);
    }

    @Override
    public void onDestroy() {
        Logger2.debug("AudioPlayService onDestroy");
        unregisterReceiver(actionReceiver);

        if(player != null)
            player.release();
        // Pending progress ticks are removed before the handler is dropped, which ends the loop.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        unsubscribeEvents();
        updateNotification(3);
        IjkMediaPlayer.native_profileEnd();
        player = null;
        super.onDestroy();
    }

    /**
     * An intent whose uri differs from url loads a new track; the same uri resumes the current
     * one. With START_NOT_STICKY the system does not restart the service with a null intent, and a
     * null intent is ignored anyway.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String uri = intent.getStringExtra("uri");
        // Same URI: resume if paused, reload if stopped, and post PLAYING either way so the
        // calling screen syncs.
        if (url == null || !url.equals(uri)) {
            // new audio to play
            url = uri;
            title = intent.getStringExtra("title");

            // String extras default to empty strings when absent.
            currentBean = intent.getExtras().getParcelable("currentbean");
            fileFromPath = intent.getExtras().getString("file_from_path", "");
            fileFromType = intent.getExtras().getInt("file_from_type");
            fileFromKeyword = intent.getExtras().getString("file_from_keyword", "");

            startPlayback(url);
        } else {
            PlayerEvent evt;
            if (player != null && !player.isPlaying()) {
                if (stopped) {
                    startPlayback(url);
                    return START_NOT_STICKY;
                }
                player.start();
                updateNotification(2);
                evt = new PlayerEvent(PlayerEvent.EventType.PLAYING);
            } else {
                evt = new PlayerEvent(PlayerEvent.EventType.PLAYING);
            }
            evt.setPosition(this.player.getDuration());
            RxBus.getInstance().post(evt);
        }
        return START_NOT_STICKY;
    }

    /**
     * Removing the app task stops the service, which runs onDestroy and releases the player.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    /**
     * Carries out the actions sent by the notification buttons, onAudioFocusChange, NoisyReceiver
     * and ErrorListener. Play and pause post their event at the end; stop posts its own and
     * returns.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerEvent evt;
            if ("com.wellelia.cloud.action.AUDIO_PLAY".equals(intent.getAction())) {
                player.start();
                updateNotification(2);
                pausedByUser = false;
                evt = new PlayerEvent(PlayerEvent.EventType.PLAYING);
            } else if ("com.wellelia.cloud.action.AUDIO_PAUSE".equals(intent.getAction())) {
                player.pause();
                updateNotification(1);
                // A missing extra, as from the notification button, counts as a user pause; a
                // transient focus loss sends false so focus gain can resume.
                pausedByUser = intent.getBooleanExtra("pause_by_user", true);

                evt = new PlayerEvent(PlayerEvent.EventType.PAUSED);
            } else if ("com.wellelia.cloud.action.AUDIO_STOP".equals(intent.getAction())) {
                player.release();
                stopped = true;
                pausedByUser = false;
                updateNotification(3);
                evt = new PlayerEvent(PlayerEvent.EventType.STOP_PLAYBACK);
                evt.setPosition(player.getDuration());
                RxBus.getInstance().post(evt);
                // Stop follows the same release, flag and stopSelf steps as the STOP_PLAYBACK bus
                // command.
                stopSelf(startId);
                return;
            } else {
                return;
            }
            evt.setPosition(player.getDuration());
            RxBus.getInstance().post(evt);
        }
    }

    // Noisy: Headphone is plug off, should be set paused
    private class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-sent as a user pause so a later focus gain does not start audio again on the
            // speaker.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                intent = new Intent("com.wellelia.cloud.action.AUDIO_PAUSE");
                intent.putExtra("pause_by_user", true);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * BUFFERING_START posts BUFFER_START; BUFFERING_END restarts the player, shows the playing
     * notification and posts PLAYING. Other codes are ignored, and returning true marks the info
     * as handled.
     */
    private class InfoListener implements IMediaPlayer.OnInfoListener {
        @Override
        public boolean onInfo(IMediaPlayer mediaPlayer, int errCode, int i1) {
            if (player == null) {
                return true;
            }
            PlayerEvent evt;
            switch (errCode) {
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    evt = new PlayerEvent(PlayerEvent.EventType.BUFFER_START);
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    player.start();
                    updateNotification(2);
                    evt = new PlayerEvent(PlayerEvent.EventType.PLAYING);
                    break;
                default:
                    return true;
            }
            evt.setPosition(player.getDuration());
            RxBus.getInstance().post(evt);
            return true;
        }
    }

    /**
     * Posts ERROR with the error code, then sends AUDIO_STOP so ActionReceiver releases the player
     * and ends the service; returning true marks the error as handled.
     */
    private class ErrorListener implements IMediaPlayer.OnErrorListener {
        @Override
        public boolean onError(IMediaPlayer mediaPlayer, int errCode, int i1) {
            PlayerEvent evt = new PlayerEvent(PlayerEvent.EventType.ERROR);
            evt.setValue(errCode);
            RxBus.getInstance().post(evt);
            sendBroadcast(new Intent("com.wellelia.cloud.action.AUDIO_STOP"));
            return true;
        }
    }

    /**
     * Shows the paused notification first; when playNext starts a track, startPlayback replaces it
     * with the playing one, and MediaChangedEvent is posted only after PlayerManager moved.
     */
    private class CompletionListener implements IMediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            updateNotification(1);
            boolean isNext = playNext();
            if(isNext) {
                MediaChangedEvent evt = new MediaChangedEvent();
                RxBus.getInstance().post(evt);
            }
        }
    }

}
