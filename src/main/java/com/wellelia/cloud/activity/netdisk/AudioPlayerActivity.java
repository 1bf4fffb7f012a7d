/*
 * Plays a list of audio files through a separate play service and keeps this screen in step with
 * it through RxBus events. onCreate subscribes to progress, player-state and media-change events
 * before initViews reads the intent extras and calls loadPlaylist. That list is then handed to
 * PlayerManager, and playCurrent starts AudioPlayService with the current item. The play, seek and
 * cast controls post commands on RxBus, while previous and next move PlayerManager and restart the
 * service. A popup menu offers DLNA casting, deletion and sharing, each branching on the fromType
 * checks in AccessFlags.
 */
package com.wellelia.cloud.activity.netdisk;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dlna.DlnaDeviceUtils;
import com.wellelia.cloud.dlna.DlnaManager;
import com.wellelia.cloud.ui.AccessFlags;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.ui.FileActions3;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ItemListDialog;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.desktop.filemanager.FileDeleteDialog;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.UrlBean;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.event.EventSpec;
import com.wellelia.cloud.event.MediaChangedEvent;
import com.wellelia.cloud.event.PlayProgress;
import com.wellelia.cloud.event.MediaCommand;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.event.PlayerEvent;
import com.wellelia.cloud.event.circle.FileDeletedEvent;
import com.wellelia.cloud.ijkplayer.PlayerManager;
import com.wellelia.cloud.loader.FileManagerFileListLoader;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.service.AudioPlayService;
import com.wellelia.cloud.service.DLNAService;
import com.wellelia.cloud.view.CDView;
import com.rey.material.widget.ProgressView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.fourthline.cling.model.meta.Device;

/**
 * 播放音乐列表；
 */
public class AudioPlayerActivity extends BaseActivity implements View.OnClickListener, FileDeleteDialog.Callback {
    private CDView cdView;
    private ImageButton playButton, previousButton, nextButton;
    private SeekBar progressSeekBar;
    private TextView currentTimeView, totalTimeView;
    private ProgressView loadingBar;
    private TextView songNameView;
    /**
     * Item shown on screen. It starts as the "currentbean" extra, whose position in the loaded
     * list picks the start index, and is later replaced by PlayerManager.getCurrent() in
     * playCurrent and onMediaChanged.
     */
    private UrlBean currentBean;
    private ImageView playModeView;
    private PopupWindow morePopupWindow;
    /**
     * Intent value tested through the AccessFlags checks; it decides the playlist source, which
     * menu items appear, and which delete and share branch runs.
     */
    private int fromType;
    private int sourceMode;
    private String keyword;
    /**
     * When true, loadPlaylist builds no list and passes null, so PlayerManager is given no new
     * playlist here.
     */
    private boolean hasPlaylist;
    private String fromPath;
    /**
     * Result of indexOf on the loaded list, so it is -1 when currentBean is not found in it.
     */
    private int playlistIndex;
    /**
     * The background playlist load; it is disposed in onDestroy separately from the bus
     * subscriptions collected by addDisposables.
     */
    private Disposable disposable;
    private com.wellelia.cloud.cache.db.dao.MediaIndex mediaScanner;
    private int groupId;
    /**
     * Parcelable extra whose permissions gate delete and share for the isFlag0x2000 and
     * isFlag0x800 sources, and whose file id goes into FileDeletedEvent.
     */
    private FileList.DataBean rootBean;
    private DeviceBean.Device selectedDevice;
    /**
     * Written by the IP lookup started in initViews. It stays null until that lookup ends and
     * becomes "" on failure, and showDlnaDevices treats both the same through TextUtils.isEmpty.
     */
    private String deviceIp;
    private MediaTypes.MediaType mediaType = MediaTypes.MediaType.audio;
    /**
     * -1 means the length is not yet known; see the handling at the end of onPlayerStateChanged.
     */
    private long durationMillis = -1;
    /**
     * True while the user drags the seek bar, so onProgressUpdated ignores updates and does not
     * move the thumb under the finger.
     */
    private boolean seeking = false;
    /**
     * Mirrors the last PLAYING, PAUSED, STOP_PLAYBACK or ERROR event; castToDevice reads it to
     * decide whether to toggle local playback off.
     */
    private boolean playing = false;
    /**
     * Rebuilt on each showDlnaDevices call; castToDevice maps the picked position back to a device
     * through this name.
     */
    private List<String> deviceNames;
    private int selectedDeviceIndex = 0;

    /**
     * Keys 1 to 3 are the stored loop-mode values. SparseIntArray keeps keys sorted, so indexes 0,
     * 1 and 2 line up with modes 1, 2 and 3, and the mode cycling in onClick depends on that.
     */
    private static SparseIntArray PLAY_MODE_ICONS = new SparseIntArray();
    /**
     * Toast text for each loop mode, keyed by the same mode values as PLAY_MODE_ICONS.
     */
    private static SparseIntArray PLAY_MODE_TEXTS = new SparseIntArray();

    static {
        PLAY_MODE_ICONS.put(1, R.drawable.ic_audio_palymode_single);
        PLAY_MODE_ICONS.put(2, R.drawable.ic_audio_palymode_order);
        PLAY_MODE_ICONS.put(3, R.drawable.ic_audio_palymoderandom);

        PLAY_MODE_TEXTS.put(1, R.string.audio_loop_mode_single);
        PLAY_MODE_TEXTS.put(2, R.string.audio_loop_mode_list);
        PLAY_MODE_TEXTS.put(3, R.string.audio_loop_mode_random);
    }

    @Override @SuppressWarnings("all") protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        getTitleBar().showBackButton();
        getTitleBar().hideDivider();
        getTitleBar().setLightMode();
        getTitleBar().setRightButton1(R.drawable.ic_action_more_black_80, this);

        // Subscriptions are made before initViews starts the play service through loadPlaylist.
        bindEvents();
        // Must exist before loadPlaylist, whose background mapping queries it for the local
        // category, search and backed-up sources.
        mediaScanner = new com.wellelia.cloud.cache.db.dao.MediaIndex();
        // This must run before initViews, because the IP lookup started there reads
        // selectedDevice.hardware_id.
        selectedDevice = com.wellelia.cloud.settings.BackupPreferences.getInstance().getDevice();
        initViews();
    }

    /**
     * Reads the extras, builds the popup menu and seek bar, then loads the playlist. Transport
     * buttons stay disabled until updateControls runs after the load.
     */
    private void initViews() {
        // 界面控件属性设置；
        cdView = (CDView) findView(R.id.cdView);
        playButton = (ImageButton) findView(R.id.play_btn);
        previousButton = (ImageButton) findView(R.id.pre_btn);
        nextButton = (ImageButton) findView(R.id.next_btn);
        progressSeekBar = (SeekBar) findView(R.id.audio_seek_bar);
        currentTimeView = (TextView) findView(R.id.time_current);
        totalTimeView = (TextView) findView(R.id.time_total);
        loadingBar = (ProgressView) findView(R.id.loading_bar);
        songNameView = (TextView) findView(R.id.audio_song_name);
        playModeView = (ImageView) findView(R.id.audio_play_mode);

        cdView.loadAvatar();
        ViewUtil.setSelectableBorderlessBackground(playButton, previousButton, nextButton);
        // 设置菜单弹出展示；
        View moreView = LayoutInflater.from(asFragmentActivity()).inflate(R.layout.popup_more_list_video_audio, null);
        morePopupWindow = new PopupWindow(moreView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so that touches outside dismiss the popup. A fully
        // transparent color keeps the inflated layout's own look.
        morePopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        morePopupWindow.setTouchable(true);
        morePopupWindow.setOutsideTouchable(true);
        moreView.findViewById(R.id.dlna_item).setOnClickListener(this);
        moreView.findViewById(R.id.delete_item).setOnClickListener(this);

        // The extras bundle is used directly, so the starting intent must carry extras or this
        // throws.
        currentBean = getIntent().getExtras().getParcelable("currentbean");
        fromPath = getIntent().getExtras().getString("file_from_path", "");
        sourceMode = AccountPreferences.getInstance().getFileSortBy();
        fromType = getIntent().getExtras().getInt("file_from_type");
        keyword = getIntent().getExtras().getString("file_from_keyword", "");
        hasPlaylist = getIntent().getExtras().getBoolean("has_playlist", false);
        groupId = getIntent().getIntExtra("groupId", -1);
        rootBean = getIntent().getParcelableExtra("rootBean");
        // For isFlag2 sources the share entry is hidden; otherwise it gets this activity as its
        // click listener.
        if (!AccessFlags.isFlag2(fromType)) {
            moreView.findViewById(R.id.share_item).setOnClickListener(this);
        } else {
            moreView.findViewById(R.id.share_item).setVisibility(View.GONE);
        }
        if (AccessFlags.isAnyModifiedFlag(fromType)) {
            moreView.findViewById(R.id.dlna_item).setVisibility(View.GONE);
        }

        // SparseIntArray.get returns 0 for a missing key, so a stored mode outside 1 to 3 leaves
        // the image empty.
        playModeView.setImageResource(PLAY_MODE_ICONS.get(AppPreferences.getInstance().getAudioPlayLoopMode()));

        playButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playModeView.setOnClickListener(this);

        // Disabled until onPlaylistLoaded calls updateControls, so no command is posted before
        // PlayerManager has a playlist.
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
        playButton.setEnabled(false);

        // Permille scale: onProgressUpdated maps position onto 0 to 1000, and SeekBarListener maps
        // a drag back to milliseconds.
        progressSeekBar.setMax(1000);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
        currentTimeView.setText(getString(R.string.start_play_time));

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.start();
        // For the sources that build no list, this calls onPlaylistLoaded synchronously, so
        // playback starts before the service setup below runs.
        loadPlaylist();

        // 启动服务；
        if (AccessFlags.isFlag0x100(fromType) || AccessFlags.isFlag0x40(fromType)) {
            getTitleBar().hideRightButton1();
        } else if (AccessFlags.isAnyModifiedFlag(fromType)) {
            moreView.findViewById(R.id.dlna_item).setVisibility(View.GONE);
        } else {
            startService(new Intent(this, DLNAService.class));
            if (!AccessFlags.isFlag2(fromType)) {
                // getLocalIp runs on an IO thread, and because no observeOn follows, deviceIp is
                // assigned on that thread too.
                Flowable.just(0)
                    .subscribeOn(Schedulers.io())
                    .map(new Function<Integer, String>() {
                        @Override public String apply(Integer integer) throws Exception {
                            return ArsPipeClient.getInstance().getLocalIp(selectedDevice.hardware_id);
                        }
                    })
                    .subscribe(new Consumer<String>() {
                        @Override public void accept(String s) throws Exception {
                            deviceIp = s;
                        }
                    }, new Consumer<Throwable>() {
                        @Override public void accept(Throwable throwable) throws Exception {
                            deviceIp = "";
                        }
                    });
            }
        }
    }

    // region 播放器；
    private void onPlayerStateChanged(com.wellelia.cloud.event.PlayerEvent event) {
        // Updates buttons, spinner and disc rotation from a player state event. ERROR, PAUSED and
        // STOP_PLAYBACK clear playing, and PLAYING sets it.
        switch (event.getType()) {
            case ERROR:
                playing = false;
                // ERROR events must carry an Integer payload; any other payload type, or null,
                // throws here.
                int errorCode = (int) event.getPayload();
                String errorMessage;
                // Maps the standard MediaPlayer error codes to messages. Any other code, including
                // vendor-specific ones, gets the unknown-error text.
                switch (errorCode) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                        errorMessage = getString(R.string.message_media_error_io);
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        errorMessage = getString(R.string.message_media_error_malformed);
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        errorMessage = getString(R.string.message_media_error_unsupported);
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        errorMessage = getString(R.string.message_media_error_server_died);
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        errorMessage = getString(R.string.message_media_error_timeout);
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    default:
                        errorMessage = getString(R.string.message_media_error_unknown);
                        break;
                }
                new AlertDialog.Builder(asFragmentActivity())
                    .setTitle(R.string.message_error_play)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .create()
                    .show();
                cdView.stopRotation();
                break;
            case PLAYING:
                playing = true;
                playButton.setImageResource(R.drawable.ic_audio_pause);
                loadingBar.setVisibility(View.GONE);
                loadingBar.stop();
                cdView.startRotation();
                break;
            // Buffering events only show or hide the spinner and leave playing and the disc
            // untouched.
            case BUFFER_START:
                loadingBar.start();
                loadingBar.setVisibility(View.VISIBLE);
                break;
            case BUFFER_END:
                loadingBar.setVisibility(View.GONE);
                loadingBar.stop();
                break;
            // Stop and pause are handled the same way, so the button offers play again in both
            // cases.
            case STOP_PLAYBACK:
            case PAUSED:
                playing = false;
                playButton.setImageResource(R.drawable.ic_audio_play);
                loadingBar.setVisibility(View.GONE);
                loadingBar.stop();
                cdView.stopRotation();
                break;
        }
        // -1 marks an unknown length. The first player event sets a provisional value, and
        // onProgressUpdated keeps it current. The drag preview in SeekBarListener relies on this value.
        if (durationMillis == -1) {
            durationMillis = event.getPosition();
            totalTimeView.setText(formatTime(durationMillis));
        }
    }

    private void onMediaChanged(MediaChangedEvent event) {
        // The track is read back from PlayerManager rather than from the event, so this screen
        // always shows what PlayerManager considers current.
        currentBean = PlayerManager.getInstance().getCurrent();
        if (currentBean == null) {
            return;
        }
        songNameView.setText(currentBean.getTitle());
        getTitleBar().setTitle((CharSequence) currentBean.getTitle());
        // Disc art is loaded from the file only for isFlag2 sources; other sources keep whatever
        // image the disc already shows.
        if (AccessFlags.isFlag2(fromType)) {
            Logger2.d("Play audio from local path -- > " + currentBean.getUrl());
            cdView.loadFile(new File(currentBean.getPath()));
        }
    }

    /**
     * Moves the time labels and seek bar from a service progress report; it also keeps
     * durationMillis current for the drag preview.
     */
    private void onProgressUpdated(PlayProgress progress) {
        if (seeking) {
            return;
        }
        // A zero length would divide by zero in the permille step below, so such reports are
        // dropped before any label or duration changes.
        if (progress.getDuration() == 0) {
            return;
        }
        durationMillis = progress.getDuration();

        String duration = formatTime(progress.getPosition());
        String time = formatTime(progress.getDuration());
        currentTimeView.setText(duration);
        totalTimeView.setText(time);

        long percent = progress.getBufferPercent();
        // The seek bar runs on a 0..1000 scale (setMax(1000) in initViews). Example: position
        // 90,000 ms of 180,000 ms gives 90,000 * 1000 / 180,000 = 500, the midpoint.
        long progressPercent = progress.getPosition() * 1000 / progress.getDuration();
        progressSeekBar.setProgress((int) progressPercent);
        // Buffer percent is 0 to 100, so multiplying by 10 puts it on the same 0 to 1000 scale.
        // For example, 45 percent becomes 450.
        progressSeekBar.setSecondaryProgress((int) (percent * 10));
    }

    /**
     * A null list means keep PlayerManager's current playlist; otherwise the list and start index
     * are installed first. Either way, the current item is then played and the buttons enabled.
     */
    private void onPlaylistLoaded(List<UrlBean> resBeanList) {
        if (resBeanList != null) {
            playlistIndex = resBeanList.indexOf(currentBean);
            PlayerManager.getInstance().setPlaylist(resBeanList, playlistIndex);
        }
        playCurrent();
        updateControls();
    }

    /**
     * Example: 3,725,000 ms is 3,725 s, which gives 5 s, 62 % 60 = 2 min and 1 h, shown as
     * "01:02:05". 65,000 ms has no hours and shows as "01:05". Hours do not wrap.
     */
    private static String formatTime(long milliseconds) {
        int seconds = (int) (milliseconds / 1000) % 60;
        int minutes = (int) ((milliseconds / 1000) / 60) % 60;
        int hours = (int) (((milliseconds / 1000) / 60) / 60);
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }
    // endregion

    private void bindEvents() {
        // Each handler touches views, so every stream is moved to the main thread. The three
        // disposables are held by the base class and released through clearDisposables in
        // onDestroy.
        addDisposables(
            RxBus.getInstance()
                .observe(PlayProgress.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PlayProgress>() {
                    @Override
                    public void accept(PlayProgress playProgress) throws Exception {
                        onProgressUpdated(playProgress);
                    }
                }),
            RxBus.getInstance()
                .observe(com.wellelia.cloud.event.PlayerEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<com.wellelia.cloud.event.PlayerEvent>() {
                    @Override
                    public void accept(com.wellelia.cloud.event.PlayerEvent event) throws Exception {
                        onPlayerStateChanged(event);
                    }
                }),
            RxBus.getInstance()
                .observe(MediaChangedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MediaChangedEvent>() {
                    @Override
                    public void accept(MediaChangedEvent event) throws Exception {
                        onMediaChanged(event);
                    }
                })
        );
    }

    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Programmatic setProgress calls from onProgressUpdated arrive with fromUser false and are
         * filtered out, so only a finger drag rewrites the current-time label.
         */
        @Override
        @SuppressWarnings("all")
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            // This maps the 0..1000 thumb value back to milliseconds using the length from the
            // latest progress update. Example: durationMillis 180,000 and progress 250 give
            // 45,000 ms, shown as "00:45".
            String duration = formatTime(durationMillis * progress / 1000);
            currentTimeView.setText(duration);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The SEEK payload is the raw 0 to 1000 thumb value, not milliseconds. seeking is
            // cleared only after posting, so progress updates resume afterwards.
            EventSpec event = new EventSpec(PlayerEvent.EventType.SEEK, seekBar.getProgress());
            RxBus.getInstance().post(event);
            seeking = false;
        }
    }

    /**
     * isFlag1, isFlag4 and modified sources, or an intent saying a playlist exists, skip list
     * building. All other sources build a list from local storage off the main thread.
     */
    private void loadPlaylist() {
        if (AccessFlags.isFlag1(fromType) ||
            AccessFlags.isFlag4(fromType) ||
            AccessFlags.isAnyModifiedFlag(fromType) ||
            hasPlaylist) {
            onPlaylistLoaded(null);
            loadingBar.setVisibility(View.GONE);
        } else {
            disposable = Flowable.just(fromType)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<Integer, List<UrlBean>>() {
                    // Only isFlag2 types add entries. Any other type returns an empty list, which
                    // onPlaylistLoaded still installs, with start index -1.
                    @Override
                    public List<UrlBean> apply(Integer type) throws Exception {
                        List<UrlBean> urls = new ArrayList<>();
                        if (AccessFlags.isFlag2(type)) {
                            // Directory listing keeps only files MediaTypes classifies as audio,
                            // so the playlist follows the listing order of fromPath.
                            if (AccessFlags.isFlag8(type) || AccessFlags.isFlag0x400(type)) { // 本地|普通目录
                                Logger2.d("AudioPlayerActivity ====>> 本地|普通目录");
                                for (File file : FileManagerFileListLoader.listFiles(fromPath)) {
                                    if (MediaTypes.getMediaType(file.getAbsolutePath()) == MediaTypes.MediaType.audio) {
                                        urls.add(UrlBean.newInstanceTypeAudio(file));
                                    }
                                }
                            } else if (AccessFlags.isFlag0x10(type)) { //本地|分类
                                Logger2.d("AudioPlayerActivity ====>> 本地|分类");
                                // Unlike the directory and search branches, this category query
                                // adds every returned path without re-checking the media type.
                                for (MediaModel item : mediaScanner.queryMediaByBucket(null, 16)) {
                                    urls.add(UrlBean.newInstanceTypeAudio(new File(item.path)));
                                }
                            } else if (AccessFlags.isFlag0x20(type)) { // 本地|搜索结果
                                Logger2.d("AudioPlayerActivity ====>> 本地|搜索结果");
                                for (MediaModel item : mediaScanner.searchMediaByPath(keyword, fromPath)) {
                                    if (MediaTypes.getMediaType(item.path) == MediaTypes.MediaType.audio) {
                                        urls.add(UrlBean.newInstanceTypeAudio(new File(item.path)));
                                    }
                                }
                            } else if (AccessFlags.isFlag0x40(type)) { // 本地|传输列表
                                Logger2.d("AudioPlayerActivity ====>> 本地|传输列表");
                                // Transfer-list and chat sources play just the one item the screen
                                // was opened with.
                                urls.add(currentBean);
                            } else if (AccessFlags.isFlag0x100(type)) { // 本地|聊天
                                Logger2.d("AudioPlayerActivity ====>> 本地|聊天");
                                urls.add(currentBean);
                            } else if (AccessFlags.isFlag0x200(type)) { // 本地|已备份的数据
                                Logger2.d("AudioPlayerActivity ====>> 本地|已备份的数据");
                                for (MediaModel item : mediaScanner.getMediaFiles(16)) {
                                    if (MediaTypes.getMediaType(item.path) == MediaTypes.MediaType.audio) {
                                        urls.add(UrlBean.newInstanceTypeAudio(new File(item.path)));
                                    }
                                }
                            }
                        }
                        // The list may be empty when nothing matches, and it is then passed on
                        // like any other.
                        return urls;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<UrlBean>>() {
                    // Runs on the main thread because of the observeOn above, since
                    // onPlaylistLoaded updates views and starts the service.
                    @Override
                    public void accept(List<UrlBean> fileBeen) throws Exception {
                        onPlaylistLoaded(fileBeen);
                    }
                }, new Consumer<Throwable>() {
                    // On error only the stack trace is printed. onPlaylistLoaded is not called,
                    // and the completion action below does not run, because Rx ends with either
                    // error or completion.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        loadingBar.setVisibility(View.GONE);
                    }
                });
        }
    }

    /**
     * Starts AudioPlayService for whatever PlayerManager holds as current; each call sends a fresh
     * start intent. Returns without starting anything when the playlist has no current item.
     */
    @SuppressWarnings("all")
    private void playCurrent() {
        currentBean = PlayerManager.getInstance().getCurrent();
        if (currentBean == null) {
            return;
        }

        songNameView.setText(currentBean.getTitle());
        getTitleBar().setTitle((CharSequence) currentBean.getTitle());

        Intent intent = new Intent(this, AudioPlayService.class);
        if (AccessFlags.isFlag2(fromType)) {
            Logger2.d("Play audio from local path -- > " + currentBean.getUrl());
            // Both source kinds pass the item's URL as "uri"; the isFlag2 branch also loads the
            // disc art from the file path.
            intent.putExtra("uri", currentBean.getUrl());
            cdView.loadFile(new File(currentBean.getPath()));
        } else {
            Logger2.d((AccessFlags.isFlag0x100(fromType) ? "" : "") + "Play audio from network -- > " + currentBean.getUrl());
            intent.putExtra("uri", currentBean.getUrl());
        }
        // The source extras are passed on so the service receives the same fromType, fromPath and
        // keyword context as this screen.
        intent.putExtra("title", currentBean.getTitle());
        intent.putExtra("currentbean", currentBean);
        intent.putExtra("file_from_path", fromPath);
        intent.putExtra("file_from_type", fromType);
        intent.putExtra("file_from_keyword", keyword);
        startService(intent);
    }

    private void updateControls() {
        // Skip buttons follow PlayerManager.canSkip, while play is enabled whenever a load has
        // finished, even with an empty playlist.
        if (PlayerManager.getInstance().canSkip()) {
            previousButton.setEnabled(true);
            nextButton.setEnabled(true);
        } else {
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
        playButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Play posts a toggle instead of reading playing, and the resulting PlayerEvent updates
        // the button icon. Skip moves PlayerManager first, then restarts the service with the new
        // item.
        switch (v.getId()) {
            case R.id.play_btn:
                RxBus.getInstance().post(new com.wellelia.cloud.event.EventSpec(PlayerEvent.EventType.PLAY_OR_PAUSE));
                break;
            case R.id.pre_btn:
                // 播放列表上一曲；
                PlayerManager.getInstance().previous();
                playCurrent();
                break;
            case R.id.next_btn:
                // 播放列表下一曲；
                PlayerManager.getInstance().next();
                playCurrent();
                break;
            case R.id.audio_play_mode://修改播放器模式
                // Advances to the next key in sorted order and wraps at the end. Example: stored 2
                // is index 1, so the new index is 2 and the mode becomes 3; stored 3 is index 2,
                // equal to size - 1, so it wraps to index 0 and mode 1.
                int newMode = PLAY_MODE_ICONS.indexOfKey(AppPreferences.getInstance().getAudioPlayLoopMode()) == PLAY_MODE_ICONS.size() - 1 ? 0 : PLAY_MODE_ICONS.indexOfKey(AppPreferences.getInstance().getAudioPlayLoopMode()) + 1;
                AppPreferences.getInstance().setAudioPlayLoopMode(PLAY_MODE_ICONS.keyAt(newMode));
                playModeView.setImageResource(PLAY_MODE_ICONS.valueAt(newMode));
                UiUtil.showShortToastRes(PLAY_MODE_TEXTS.get(PLAY_MODE_ICONS.keyAt(newMode)));
                break;
            // The DLNA picker is opened before the popup is dismissed, whereas delete and share
            // dismiss first.
            case R.id.dlna_item:
                showDlnaDevices();
                morePopupWindow.dismiss();
                break;
            case R.id.delete_item:
                morePopupWindow.dismiss();
                deleteCurrent();
                break;
            case R.id.share_item:
                morePopupWindow.dismiss();
                shareCurrent();
                break;
            // The title bar's more button, whose listener was set in onCreate, opens the popup
            // below itself.
            case R.id.rightBtn1:
                morePopupWindow.showAsDropDown(getTitleBar().getRightButton1());
                break;
            default:
                break;
        }
    }

    private void showDlnaDevices() {
        // Non-isFlag2 sources are cast through a URL built from deviceIp, so without a LAN address
        // the toast explains casting is unavailable. isFlag2 sources are served by the local file
        // server instead.
        if (!AccessFlags.isFlag2(fromType) &&
            TextUtils.isEmpty(deviceIp)) {
            showToast("私有云不在局域网内，无法投屏");
        } else {
            List<Device> deviceList = DlnaManager.getInstance().getDeviceList();
            if (deviceList.isEmpty()) {
                showToast("没有搜索到DLNA设备");
            } else {
                // The list object is reused and cleared so it always matches the device list
                // snapshot taken just above. The index is reset so a stale choice is not reused.
                if (deviceNames == null) {
                    deviceNames = new ArrayList<>();
                } else {
                    deviceNames.clear();
                }
                for (int i = 0; i < deviceList.size(); i++) {
                    deviceNames.add(DlnaDeviceUtils.getDeviceName(deviceList.get(i)));
                }
                selectedDeviceIndex = 0;
                ItemListDialog dialog = new ItemListDialog(
                    AudioPlayerActivity.this,
                    deviceNames,
                    new ItemListDialog.ItemClickListener() {
                        @Override public void onItemClick(int position) {
                            selectedDeviceIndex = position;
                            castToDevice();
                        }
                    }
                );
                dialog.show();
            }
        }
    }

    private void castToDevice() {
        // The picked position indexes deviceNames, and the device is then found again by name
        // through DlnaManager.
        String deviceName = deviceNames.get(selectedDeviceIndex);
        Device device = DlnaManager.getInstance().getDevice(deviceName);
        // The target device is posted before the URI, and this happens even if the current-item
        // check below then returns early.
        RxBus.getInstance().post(new MediaCommand(MediaCommand.CommandType.SET_DEVICE, MediaCommand.MediaType.AUDIO, device));

        UrlBean bean = PlayerManager.getInstance().getCurrent();
        if (bean == null) {
            return;
        }
        String url;
        // Local files need the file server running before a URL for them is built; other sources
        // use the private cloud's LAN address from deviceIp.
        if (AccessFlags.isFlag2(fromType)) {
            com.wellelia.cloud.fileserver.FileServerUtil.startFileService();
            url = com.wellelia.cloud.fileserver.FileServerUtil.buildVideoUrl(bean.getPath());
        } else {
            url = UrlBuilder.buildShowUrl(deviceIp, bean.getPath());
        }
        Logger2.d("audio dlna url -- > " + url);
        UrlBean initPlayUrl = new UrlBean(bean.getTitle(), url, "");
        // A fresh UrlBean with only title and cast URL is posted, so the receiver gets the network
        // address rather than the local path.
        RxBus.getInstance().post(new MediaCommand(MediaCommand.CommandType.SET_URI, MediaCommand.MediaType.AUDIO, initPlayUrl));

        Intent intent = new Intent(this, DLNAControllerActivity.class);
        intent.putExtra("uri", url);
        intent.putExtra("title", bean.getTitle());
        intent.putExtra("device", deviceName);
        startActivity(intent);

        // Playback is toggled only when playing, so local audio pauses once the controller opens
        // instead of resuming a paused track.
        if (playing) {
            RxBus.getInstance().post(new com.wellelia.cloud.event.EventSpec(PlayerEvent.EventType.PLAY_OR_PAUSE));
        }
    }

    /**
     * Each branch that can show a dialog returns after it; reaching the end means a permission
     * check failed, and the no-modify-permission toast is shown. Permission code 2 is used here,
     * and share uses 8.
     */
    private void deleteCurrent() {
        final UrlBean bean = PlayerManager.getInstance().getCurrent();
        if (bean == null) {
            return;
        }
        // Local deletions use FileDeleteDialog with this activity as callback, so the outcome
        // arrives in onConfirmed or onCanceled.
        if (AccessFlags.isFlag2(fromType)) {
            List<File> files = new ArrayList<>();
            files.add(new File(bean.getPath()));
            FileActions.showDeleteDialog(this, files, this);
            return;
        } else {
            // For isFlag0x1000 the item's own resource bean is checked, while the isFlag0x2000 and
            // isFlag0x800 sources check rootBean instead.
            if (AccessFlags.isFlag0x1000(fromType)) {
                if (FileActions3.hasPermission((FileList.DataBean) bean.getResBean(), 2)) {
                    FileActions3.showDeleteDialog(getSupportFragmentManager(), this);
                    return;
                }
            } else if (AccessFlags.isFlag0x2000(fromType) || AccessFlags.isFlag0x800(fromType)) {
                if (FileActions3.hasPermission(rootBean, 2)) {
                    final GetFileList.CloudFileBean cloudFile = (GetFileList.CloudFileBean) bean.getResBean();
                    List<GetFileList.CloudFileBean> fileBeen = new ArrayList<>();
                    fileBeen.add(cloudFile);
                    FileActions3.showDeleteFileDialog(getSupportFragmentManager(),
                        rootBean, fileBeen,
                        cloudFile.getPath(),
                        new OnDialogFragmentButtonClickListener() {
                            @Override public boolean onButtonClick(View view) {
                                // Sends the group, root file id, path and name of the deleted
                                // entry, then closes the player.
                                RxBus.getInstance().post(new FileDeletedEvent(groupId, rootBean.getFile_id(), cloudFile.getPath(), cloudFile.getName()));
                                finish();
                                return true;
                            }
                        }, new OnDialogFragmentButtonClickListener() {
                            @Override public boolean onButtonClick(View view) {
                                return true;
                            }
                        });
                    return;
                }
            } else {
                // Other network sources get a CloudFileBean built from the title and parent path
                // with category 4; no permission check is made, so this branch always shows its
                // dialog.
                GetFileList.CloudFileBean cloudFile = new GetFileList.CloudFileBean();
                cloudFile.setCategory(4);
                cloudFile.setName(bean.getTitle());
                cloudFile.setPath(bean.getParent());
                List<GetFileList.CloudFileBean> fileBeen = new ArrayList<>();
                fileBeen.add(cloudFile);
                FileActions2
                    .showDeleteDialogWithDismiss(
                        this,
                        bean.getParent(),
                        fileBeen,
                        new OnDialogFragmentButtonClickListener() {
                            @Override public boolean onButtonClick(View view) {
                                // The first listener stops playback, and the second posts
                                // Flag(true) and closes this screen.
                                RxBus.getInstance().post(new com.wellelia.cloud.event.EventSpec(PlayerEvent.EventType.STOP_PLAYBACK));
                                return true;
                            }
                        },
                        new OnDialogFragmentButtonClickListener() {
                            @Override public boolean onButtonClick(View view) {
                                RxBus.getInstance().post(new Flag(true));
                                finish();
                                return true;
                            }
                        }
                    );
                return;
            }
        }
        UiUtil.showShortToast("没有文件修改权限");
    }

    private void shareCurrent() {
        UrlBean bean = PlayerManager.getInstance().getCurrent();
        if (bean == null) {
            return;
        }
        // Mirrors deleteCurrent's structure with permission code 8. Local files are shared by path
        // with mode 3, and falling through shows the no-download-permission toast.
        if (AccessFlags.isFlag2(fromType)) {
            List<String> fileNames = new ArrayList<>();
            fileNames.add(bean.getPath());
            FileActions.shareLocalFiles(this, 3, fileNames);
            return;
        } else {
            if (AccessFlags.isFlag0x1000(fromType)) {
                FileList.DataBean resBean = (FileList.DataBean) bean.getResBean();
                if (FileActions3.hasPermission(resBean, 8)) {
                    List<FileList.DataBean> fileBeen = new ArrayList<>();
                    fileBeen.add(resBean);
                    FileActions3.showShareDialog(getSupportFragmentManager(), fileBeen);
                    return;
                }
            } else if (AccessFlags.isFlag0x2000(fromType) || AccessFlags.isFlag0x800(fromType)) {
                if (FileActions3.hasPermission(rootBean, 8)) {
                    // Uses a raw List because getResBean's type is passed through unchecked for
                    // the cloud-file dialog.
                    List fileBeen = new ArrayList<>();
                    fileBeen.add(bean.getResBean());
                    FileActions3.showShareCloudFileDialog(getSupportFragmentManager(), fileBeen, rootBean);
                    return;
                }
            } else {
                // The parent directory is the path up to the last slash. For example,
                // "/music/a.mp3" gives "/music".
                String path = bean.getPath().substring(0, bean.getPath().lastIndexOf("/"));
                GetFileList.CloudFileBean cloudFile = new GetFileList.CloudFileBean();
                cloudFile.setCategory(4);
                cloudFile.setName(bean.getTitle());
                cloudFile.setPath(path);
                // A missing or non-numeric size string leaves the size unset, and sharing goes
                // ahead anyway.
                try {
                    cloudFile.setSize(Long.parseLong(bean.getFileSize()));
                } catch (NumberFormatException ignore) {
                }
                List<GetFileList.CloudFileBean> fileBeen = new ArrayList<>();
                fileBeen.add(cloudFile);
                FileActions2.shareFiles(this, true, fileBeen);
                return;
            }
        }
        UiUtil.showShortToast("没有文件下载权限");
    }

    /**
     * Called by FileDeleteDialog for local files; it stops playback and leaves the screen open.
     */
    @Override
    public void onConfirmed() {
        RxBus.getInstance().post(new com.wellelia.cloud.event.EventSpec(PlayerEvent.EventType.STOP_PLAYBACK));
    }

    /**
     * Posts Flag(true) and closes the player, matching the second listener used for network
     * deletes.
     */
    @Override
    public void onCanceled() {
        RxBus.getInstance().post(new Flag(true));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the three bus subscriptions and any running playlist load, so no callback
        // touches views after destruction.
        clearDisposables();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
    }
}
