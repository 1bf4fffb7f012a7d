/*
 * Drives the backup center screen: it shows backed-up counts and status icons for the album,
 * music, file, contact, SMS and call-log rows, and turns one-key automatic backup on or off. In
 * onResume, loadBackupProgress builds the counts from local DAOs, stored preference counts and a
 * server request, and loadBackupCounts fetches the rest. backupListener is registered with the
 * task manager in onResume and detached in onDestroy, and it bumps counts and refreshes icons as
 * transfers report. Turning backup on requests permissions with code 2, and either result posts
 * backupRunnable. That runnable enables the per-type preferences and either starts the backup
 * services directly or first saves camera albums as photo backups. RxBus events for contacts, SMS
 * and call logs either reload one count or show a waiting icon.
 */
package com.wellelia.cloud.activity.backup;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.localdb.BackupRepository;
import com.wellelia.cloud.domain.BackupBean;
import com.wellelia.cloud.domain.backup.BackupCountBean;
import com.wellelia.cloud.domain.backup.BackupFileCount;
import com.wellelia.cloud.event.Channel;
import com.wellelia.cloud.event.Mode;
import com.wellelia.cloud.event.Priority;
import com.wellelia.cloud.event.RetryPolicy;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.permission.PermissionHelper;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.backup.BackupCountRequest;
import com.wellelia.cloud.retrofit.backup.BackupFileCountGetRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.service.BackupAlbumService;
import com.wellelia.cloud.service.BackupAudioService;
import com.wellelia.cloud.service.BackupFileService;
import com.wellelia.cloud.service.BackupMobileDataService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.db.DatabaseManager;
import com.wellelia.cloud.transfer.listener.StateListener;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.ViewUtil;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class BackupCenterActivity extends BaseActivity implements View.OnClickListener {

    // camera目录名称
    public static final String[] cameraFolderNames = {"camera", "相机", "dcim"};

    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, so a posted
     * backupRunnable runs there and can still be dropped by removeCallbacks before it runs.
     */
    private final Handler handler = new Handler();
    /**
     * Each type has its own bit so loadBackupCounts can test several at once; allFlags is 0x02 |
     * 0x04 | 0x08 = 0x0E, which selects all three requests.
     */
    private int smsFlag = 0x02;
    private int callLogFlag = 0x04;
    private int contactFlag = 0x08;
    private int allFlags = smsFlag | callLogFlag | contactFlag;
    /**
     * Holds the count and file-count requests so onDestroy can clear them; the RxBus subscriptions
     * go through addDisposables instead.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Index 0 counts album items, 1 music and 2 files. loadBackupProgress rebuilds them on an io
     * thread, backupListener increments them one at a time, and the update*Status methods pass
     * them as the finished count.
     */
    private final long[] backupCounts = new long[3];
    private View contactLayout;
    private View smsLayout;
    private View callLogLayout;
    private TextView latestTimeText;
    private TextView oneKeyButton;
    private TextView albumCountText, musicCountText, fileCountText, contactCountText,
            smsCountText, callLogCountText;
    /**
     * Posted once the permission request is settled, or directly on older platforms. It turns on
     * auto-backup for album, call, SMS and contact first, so the status views and the services see
     * those types as enabled before anything starts.
     */
    Runnable backupRunnable = new Runnable() {
        @Override
        public void run() {
            BackupPreferences.getInstance().setAutoBackupAlbum(true);
            BackupPreferences.getInstance().setAutoBackupCall(true);
            BackupPreferences.getInstance().setAutoBackupSms(true);
            BackupPreferences.getInstance().setAutoBackupContact(true);

            refreshStatusViews();

            // The repository check runs on an io thread, and with no observeOn after map the
            // choice below is made on that thread too. An existing photo backup entry means camera
            // albums were already registered, so services start at once; otherwise the media index
            // is scanned first.
            Flowable.just(0).observeOn(Schedulers.io()).map(new Function<Integer, Boolean>() {
                @Override
                public Boolean apply(Integer integer) throws Exception {
                    // 本地备份库中是否已有照片备份
                    return new BackupRepository().getBackups(BackupRepository.BackupType.photo).size() > 0;
                }
            }).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean b) throws Exception {
                    if (b) {
                        startBackupServices();
                    } else {
                        scanAndBackupPhotos();
                    }
                }
            });
        }
    };
    /**
     * Its start, pause and resume callbacks each add one to the album, music and file count
     * respectively and rewrite that row's label. For example, an onPause while the music count is
     * 9 makes it 10 and shows 已备份10项.
     */
    final StateListener backupListener = new StateListener() {
        @Override
        public void onStart() {
            backupCounts[0] += 1;
            albumCountText.setText("已备份" + backupCounts[0] + "项");
        }

        @Override
        public void onSize(int total, int current) {
            // Size and cancel updates redraw the rows only when the user is logged in and hasPcsId
            // is true; a cancel also refreshes the latest-time label.
            if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
                refreshStatusViews();
            }
        }

        @Override
        public void onResult(boolean success, int fileType) {
            refreshStatusViews();
        }

        @Override
        public void onPause() {
            backupCounts[1] += 1;
            musicCountText.setText("已备份" + backupCounts[1] + "项");
        }

        @Override
        public void onResume() {
            backupCounts[2] += 1;
            fileCountText.setText("已备份" + backupCounts[2] + "项");
        }

        @Override
        public void onCancel() {
            if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
                refreshStatusViews();
                refreshLatestBackupTime();
            }
        }
    };

    /**
     * Turns the asynchronous server request into a blocking call: the semaphore starts with no
     * permits, so acquire waits until one of the three callbacks releases it. It returns the
     * response data, or null after a failure, an error, an interrupt or empty data. Because it
     * blocks its caller it belongs on a background thread, and loadBackupProgress calls it from
     * io.
     */
    private BackupFileCount fetchBackupFileCount(final List<Map<String, Object>> finalMapList) {

        // A one-element array lets the anonymous callback store the result, since a captured local
        // must stay effectively final.
        final BackupFileCount[] result = {null};
        final Semaphore semaphore = new Semaphore(0);
        Disposable disposable = RetrofitClient.getBackupService().execute(null,
                new BackupFileCountGetRequest(finalMapList),
                new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        Logger2.log("获取备份总数:" + JsonUtils.toJson(finalMapList));
                        result[0] = (BackupFileCount) response.getData();
                        if (result[0] != null && result[0].getList() != null) {
                            for (BackupFileCount.ListBean listBean : result[0].getList()) {
                                Logger2.log("获取备份总数bean:" + listBean.getCnt());
                            }
                        }
                        // Released only after result[0] is set, so the waiting thread reads the
                        // stored data; each callback path releases exactly once.
                        semaphore.release();
                    }

                    @Override
                    public void onFailure(int errorno, String message) {
                        semaphore.release();
                        Logger2.log("获取备份总数失败:" + JsonUtils.toJson(finalMapList));
                    }

                    @Override
                    public void onError(Throwable e) {
                        semaphore.release();
                        Logger2.log("获取备份总数失败:" + JsonUtils.toJson(finalMapList));
                    }
                });

        try {
            // If interrupted, the wait ends early and result[0] may still be null, which the
            // caller treats the same as no server data.
            semaphore.acquire();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }

        disposables.add(disposable);


        return result[0];
    }

    /**
     * map is a bit set of smsFlag, callLogFlag and contactFlag, and each bit present sends one
     * count request. For example, map = 4 (callLogFlag) gives 2 & 4 = 0 and 8 & 4 = 0, so only the
     * call-log request goes out, while allFlags sends all three. Each success writes the row label
     * and, when auto-backup and that type's preference are on and the count is non-zero, shows the
     * done icon through updateBackupStatus with total 0. Failures and errors are ignored, leaving
     * the label as it was.
     */
    private void loadBackupCounts(int map) {

        // Read once when the requests are sent, so a toggle made before a response arrives is not
        // seen by the icon checks below.
        final boolean autoBackup = BackupPreferences.getInstance().isAutoBackup();

        if ((smsFlag & map) == smsFlag) {
            Disposable disposable = RetrofitClient.getBackupService().execute(this,
                    new BackupCountRequest(BackupCountRequest.smsType),
                    new BaseCallback() {
                        @Override
                        public void onSuccess(BaseResponse response) {
                            BackupCountBean backupCountBean = (BackupCountBean) response.getData();
                            smsCountText.setText("已备份" + backupCountBean.cnt + "项");
                            if (autoBackup && BackupPreferences.getInstance().isAutoBackupSms()) {
                                // A zero count skips the call and leaves the icon as it is, since
                                // updateBackupStatus(layout, 0, 0) would hide it.
                                if (backupCountBean.cnt != 0) {
                                    updateBackupStatus(smsLayout, backupCountBean.cnt, 0);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorno, String message) {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    });

            disposables.add(disposable);
        }

        if ((callLogFlag & map) == callLogFlag) {

            Disposable disposable = RetrofitClient.getBackupService().execute(this,
                    new BackupCountRequest(BackupCountRequest.callRecordType),
                    new BaseCallback() {
                        @Override
                        public void onSuccess(BaseResponse response) {
                            BackupCountBean backupCountBean = (BackupCountBean) response.getData();
                            callLogCountText.setText("已备份" + backupCountBean.cnt + "项");
                            if (autoBackup && BackupPreferences.getInstance().isAutoBackupCall()) {
                                if (backupCountBean.cnt != 0) {
                                    updateBackupStatus(callLogLayout, backupCountBean.cnt, 0);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorno, String message) {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    });

            disposables.add(disposable);
        }

        if ((map & contactFlag) == contactFlag) {
            Disposable disposable = RetrofitClient.getBackupService().execute(this,
                    new BackupCountRequest(BackupCountRequest.contacterType),
                    new BaseCallback() {
                        @Override
                        public void onSuccess(BaseResponse response) {
                            BackupCountBean backupCountBean = (BackupCountBean) response.getData();
                            contactCountText.setText("已备份" + backupCountBean.cnt + "项");
                            if (autoBackup && BackupPreferences.getInstance().isAutoBackupContact()) {
                                if (backupCountBean.cnt != 0) {
                                    updateBackupStatus(contactLayout, backupCountBean.cnt, 0);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorno, String message) {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    });

            disposables.add(disposable);
        }

    }

    // 状态显示
    private synchronized void showBackupProgress(View layout) {
        // Shows the spinner together with the in-progress icon; a later updateBackupStatus or
        // hideBackupStatus hides the spinner again.
        layout.findViewById(R.id.moonRotate).setVisibility(View.VISIBLE);
        ImageView iconImage = (ImageView) layout.findViewById(R.id.iconImage);
        iconImage.setVisibility(View.VISIBLE);
        iconImage.setImageResource(R.drawable.ic_backup_status_doing);
    }

    /**
     * finished and total choose the icon: both zero hides it, a positive total shows waiting, and
     * anything else shows done. For example, (5, 0) shows done, (5, 3) shows waiting, and (1, 1),
     * used by the contact, SMS and call-log events, shows waiting. The spinner is hidden in every
     * case.
     */
    private synchronized void updateBackupStatus(View layout, long finished, long total) {
        layout.findViewById(R.id.moonRotate).setVisibility(View.GONE);
        ImageView iconImage = (ImageView) layout.findViewById(R.id.iconImage);
        if (finished == 0 && total == 0) {
            iconImage.setVisibility(View.GONE);
        } else {
            iconImage.setVisibility(View.VISIBLE);
            iconImage.setImageResource(total > 0 ? R.drawable.ic_backup_status_waiting : R.drawable.ic_backup_status_done);
        }
    }

    /**
     * Flips the stored auto-backup flag and the button text together. When turning on, API 16 and
     * up requests call-log, contacts and SMS read permission with request code 2, whose grant and
     * deny handlers both post backupRunnable; older versions post it at once. When turning off, it
     * drops a pending backupRunnable, stops every transfer task and redraws the rows.
     */
    private void toggleOneKeyBackup(TextView view) {
        boolean autoBackup = !BackupPreferences.getInstance().isAutoBackup();
        BackupPreferences.getInstance().setAutoBackup(autoBackup);
        if (autoBackup) {
            view.setText(R.string.backup_center_one_key_stop_backup);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                MPermissions.requestPermissions(this, 2, "android.permission.READ_CALL_LOG",
                        "android.permission.READ_CONTACTS", "android.permission.READ_SMS");
            } else {
                handler.post(backupRunnable);
            }
        } else {
            view.setText(R.string.backup_center_one_key_begin_backup);
            handler.removeCallbacks(backupRunnable);
            Transmitter.getInstance().getTaskManager().stopAll();
            refreshStatusViews();
        }
    }

    /**
     * Call-log, contact and SMS events share one rule: level TWO reloads that type's count from
     * the server, which may show the done icon, and any other value shows the waiting icon through
     * updateBackupStatus(layout, 1, 1).
     */
    private void onCallLogEvent(Mode call) {
        if (call.level == Mode.TWO) {
            loadBackupCounts(callLogFlag);
        } else {
            updateBackupStatus(callLogLayout, 1, 1);
        }
    }

    private void onContactEvent(Priority contact) {
        if (contact.rank == Priority.TWO) {
            loadBackupCounts(contactFlag);
        } else {
            updateBackupStatus(contactLayout, 1, 1);
        }
    }

    private void onSmsEvent(Channel sms) {
        if (sms.index == Channel.TWO) {
            loadBackupCounts(smsFlag);
        } else {
            updateBackupStatus(smsLayout, 1, 1);
        }

    }

    /**
     * When running and album auto-backup is on, the unfinished count is read on an io thread and
     * the icon is set on the main thread from backupCounts[0] and that count; otherwise the status
     * is hidden. For example, 4 unfinished shows waiting, and 0 unfinished with 20 finished shows
     * done.
     */
    private void updateAlbumStatus(boolean running) {
        final View layout = findView(R.id.album_layout);
        if (running && BackupPreferences.getInstance().isAutoBackupAlbum()) {
            Flowable.just(0).observeOn(Schedulers.io()).map(new Function<Integer, Long>() {
                @Override
                public Long apply(Integer o) throws Exception {
                    return Transmitter.getInstance().getDataStore().getAlbumDao().countUnfinished();
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    updateBackupStatus(layout, backupCounts[0], aLong);
                }
            });
        } else {
            hideBackupStatus(layout);
        }
    }

    /**
     * Hides both spinner and icon, for a type that is not being backed up.
     */
    private synchronized void hideBackupStatus(View layout) {
        layout.findViewById(R.id.moonRotate).setVisibility(View.GONE);
        layout.findViewById(R.id.iconImage).setVisibility(View.GONE);
    }

    /**
     * Saves one photo backup entry for each album whose lowercased display name equals an entry of
     * cameraFolderNames, so those entries must be lowercase: "DCIM" becomes "dcim" and matches,
     * while "Screenshots" does not. Each entry starts with zeros in its numeric fields. The
     * RetryPolicy event is posted even when no album matched.
     */
    private void backupCameraPhotos(final List<AlbumModel> albumInfos) {
        // 默认备份照相和拍照相册
        final BackupRepository backupRepository = new BackupRepository();
        for (AlbumModel album : albumInfos) {
            for (String name : cameraFolderNames) {
                if (name.equals(album.displayName.toLowerCase())) {
                    BackupBean backup = new BackupBean(album.bucketId,
                            album.coverPath,
                            album.displayName,
                            "photo",
                            0L,
                            0L,
                            0L,
                            0);
                    backupRepository.saveBackup(backup);
                }
            }
        }
        RxBus.getInstance().post(new RetryPolicy(1, false));
    }

    /**
     * Same steps as updateAlbumStatus for the music row, using the music DAO, the music preference
     * and backupCounts[1].
     */
    private void updateMusicStatus(boolean running) {
        final View layout = findView(R.id.music_layout);
        if (running && BackupPreferences.getInstance().isAutoBackupMusic()) {
            Flowable.just(0).observeOn(Schedulers.io()).map(new Function<Integer, Long>() {
                @Override
                public Long apply(Integer o) throws Exception {
                    return Transmitter.getInstance().getDataStore().getMusicDao().countUnfinished();
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    updateBackupStatus(layout, backupCounts[1], aLong);
                }
            });
        } else {
            hideBackupStatus(layout);
        }
    }

    /**
     * Each subscription observes on the main thread because its handler touches views.
     */
    private void subscribeEvents() {
        addDisposables(
                RxBus.getInstance().observe(Priority.class).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Priority>() {
                            @Override
                            public void accept(Priority contact) throws Exception {
                                onContactEvent(contact);
                            }
                        }),

                RxBus.getInstance().observe(Channel.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Channel>() {
                    @Override
                    public void accept(Channel sms) throws Exception {
                        onSmsEvent(sms);
                    }
                }),

                RxBus.getInstance().observe(Mode.class).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Mode>() {
                            @Override
                            public void accept(Mode call) throws Exception {
                                onCallLogEvent(call);
                            }
                        })
        );
    }

    /**
     * Same steps as updateAlbumStatus for the file row, using the file DAO, the file preference
     * and backupCounts[2].
     */
    private void updateFileStatus(boolean running) {
        final View layout = findView(R.id.file_layout);
        if (running && BackupPreferences.getInstance().isAutoBackupFile()) {
            Flowable.just(0).observeOn(Schedulers.io()).map(new Function<Integer, Long>() {
                @Override
                public Long apply(Integer o) throws Exception {
                    return Transmitter.getInstance().getDataStore().getFileDao().countUnfinished();
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    updateBackupStatus(layout, backupCounts[2], aLong);
                }
            });
        } else {
            hideBackupStatus(layout);
        }
    }

    /**
     * Every row shares one item layout, so each row is set up by finding its title_txt, icon and
     * message_txt children. Every child of menu_layout gets a selectable background and this
     * activity as click listener, so onClick must handle each row id. The method ends by setting
     * the button text and the latest time from preferences.
     */
    private void initViews() {
        getNavigationBar().showBackButton();
        getNavigationBar().setTitle(R.string.backup_mobile);

        contactLayout = findView(R.id.contact_layout);
        smsLayout = findView(R.id.sms_layout);
        callLogLayout = findView(R.id.call_log_layout);

        ((TextView) findView(R.id.album_layout).findViewById(R.id.title_txt)).setText(R.string.album);
        ((TextView) findView(R.id.music_layout).findViewById(R.id.title_txt)).setText(R.string.ars_music);
        ((TextView) findView(R.id.file_layout).findViewById(R.id.title_txt)).setText(R.string.backup_center_file);

        ((TextView) contactLayout.findViewById(R.id.title_txt)).setText(R.string.contact);
        ((TextView) smsLayout.findViewById(R.id.title_txt)).setText(R.string.sms);
        ((TextView) callLogLayout.findViewById(R.id.title_txt)).setText(R.string.call_log);

        ((ImageView) findView(R.id.album_layout).findViewById(R.id.icon)).setImageResource(R.drawable.ic_backup_center_item_album);
        ((ImageView) findView(R.id.music_layout).findViewById(R.id.icon)).setImageResource(R.drawable.ic_backup_center_item_music);
        ((ImageView) findView(R.id.file_layout).findViewById(R.id.icon)).setImageResource(R.drawable.ic_backup_center_item_file);
        ((ImageView) contactLayout.findViewById(R.id.icon)).setImageResource(R.drawable.ic_backup_center_item_contact);
        ((ImageView) smsLayout.findViewById(R.id.icon)).setImageResource(R.drawable.ic_backup_center_item_sms);
        ((ImageView) callLogLayout.findViewById(R.id.icon)).setImageResource(R.drawable.ic_backup_center_item_call_log);

        latestTimeText = (TextView) findView(R.id.backup_center_backup_latest_time);
        albumCountText = (TextView) findChildView(findView(R.id.album_layout), R.id.message_txt);
        musicCountText = (TextView) findChildView(findView(R.id.music_layout), R.id.message_txt);
        fileCountText = (TextView) findChildView(findView(R.id.file_layout), R.id.message_txt);
        contactCountText = (TextView) findChildView(findView(R.id.contact_layout), R.id.message_txt);
        smsCountText = (TextView) findChildView(findView(R.id.sms_layout), R.id.message_txt);
        callLogCountText = (TextView) findChildView(findView(R.id.call_log_layout), R.id.message_txt);
        oneKeyButton = (TextView) findView(R.id.one_key_backup);

        oneKeyButton.setOnClickListener(this);
        findView(R.id.backup_center_look_backuped).setOnClickListener(this);

        LinearLayout layout = (LinearLayout) findView(R.id.menu_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            ViewUtil.setSelectableBackground(child);
            child.setOnClickListener(this);
        }
        refreshOneKeyButton();
        refreshLatestBackupTime();
    }

    private void refreshLatestBackupTime() {

        // A stored time of 0 means no backup yet, so the label is cleared instead of formatted.
        long time = BackupPreferences.getInstance().getBackupTime();
        if (time != 0) {
            latestTimeText.setText("最近备份时间：" + DateUtils2.formatTime(time));
        } else {
            latestTimeText.setText("");
        }
    }

    /**
     * Rebuilds the album, music and file totals on an io thread. Each total starts from its DAO's
     * completed count. A stored preference count is added directly, while -1 puts that type into
     * the server query instead. For example, photos completed 3 with a stored count of 12 gives
     * 15, and music completed 2 with a stored -1 gives 2 plus the server's music cnt, say 7, for
     * 9. The labels are then set on the main thread.
     */
    private void loadBackupProgress() {

        Flowable.just("").subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map(new Function<String, long[]>() {
            @Override
            public long[] apply(String str) throws Exception {
                // 初始化计数，以及服务器下载任务总数
                DatabaseManager db = Transmitter.getInstance().getDataStore();
                backupCounts[0] = db.getAlbumDao().countCompleted();
                backupCounts[1] = db.getMusicDao().countCompleted();
                backupCounts[2] = db.getFileDao().countCompleted();

                // 获取下载文件的总数
                int downloadPhotos = BackupPreferences.getInstance().getBackupPhotoCount();
                int downloadMusics = BackupPreferences.getInstance().getBackupMusicCount();
                int otherFiles = BackupPreferences.getInstance().getBackupFileCount();

                List<Map<String, Object>> list = new ArrayList<>();
                //-1 表示需要从服务器获取数目，否则直接相加
                if (downloadPhotos == -1) {
                    Map<String, Object> objectMap = new HashMap<>();
                    objectMap.put("type", "pic");
                    list.add(objectMap);
                } else {
                    backupCounts[0] = backupCounts[0] + downloadPhotos;
                }

                if (downloadMusics == -1) {
                    Map<String, Object> objectMap = new HashMap<>();
                    objectMap.put("type", "music");
                    list.add(objectMap);
                } else {
                    backupCounts[1] = backupCounts[1] + downloadMusics;
                }

                if (otherFiles == -1) {
                    Map<String, Object> objectMap = new HashMap<>();
                    objectMap.put("type", "other");
                    list.add(objectMap);
                } else {
                    backupCounts[2] = backupCounts[2] + otherFiles;
                }

                // Blocks this io thread until the server answers. The request is sent even when
                // every type had a stored count and the list is empty. A null result or an empty
                // list leaves the counts as they are.
                final BackupFileCount backupFileCount = fetchBackupFileCount(list);
                if (backupFileCount != null && backupFileCount.getList() != null && !backupFileCount.getList().isEmpty()) {
                    for (BackupFileCount.ListBean listBean : backupFileCount.getList()) {

                        String type = listBean.getType();
                        // Types are matched against the same strings sent above, pic, music and
                        // other; any other type is ignored.
                        switch (type) {

                            case "pic":
                                backupCounts[0] = backupCounts[0] + listBean.getCnt();
                                break;
                            case "music":
                                backupCounts[1] = backupCounts[1] + listBean.getCnt();

                                break;
                            case "other":
                                backupCounts[2] = backupCounts[2] + listBean.getCnt();

                                break;
                            default:
                                break;
                        }
                    }
                }
                // The field array itself is passed on, so the labels show the same values that
                // backupListener later increments.
                return backupCounts;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<long[]>() {
            @Override
            public void accept(long[] longs) throws Exception {
                albumCountText.setText("已备份" + longs[0] + "项");
                musicCountText.setText("已备份" + longs[1] + "项");
                fileCountText.setText("已备份" + longs[2] + "项");
            }
        });
    }

    private void scanAndBackupPhotos() {
        // Reads the media index on an io thread, then on the main thread registers camera albums
        // before starting the services, so the album service can see the new entries.
        Flowable.just("").subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map(new Function<String, List<AlbumModel>>() {
            @Override
            public List<AlbumModel> apply(String s) throws Exception {
                return new MediaIndex().getBuckets(15);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<AlbumModel>>() {
            @Override
            public void accept(List<AlbumModel> albums) throws Exception {
                // 备份照相和拍照目录的图片
                backupCameraPhotos(albums);

                // 服务启动
                startBackupServices();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Nothing is saved or started when the media index cannot be read.
            }
        });

    }

    private void startBackupServices() {
        // 保证已经登录或者已经选择设备后才能继续执行
        if (AppPreferences.getInstance().isLoggedIn()) {
            if (!AccountPreferences.getInstance().hasPcsId()) {
                return;
            }
            // SMS, contacts and call log each start BackupMobileDataService with their own action
            // only when that read permission is held, so a denied permission just skips that type.
            // The file, audio and album services below start regardless, and every intent carries
            // the stored hardware id.
            if (PermissionHelper.hasPermission("android.permission.READ_SMS", this)) {
                Intent intent = new Intent(getApplicationContext(), BackupMobileDataService.class);
                intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
                intent.setAction("com.wellelia.cloud.action.BACKUP_SMS");
                startService(intent);
            }
            if (PermissionHelper.hasPermission("android.permission.READ_CONTACTS", this)) {
                Intent intent = new Intent(getApplicationContext(), BackupMobileDataService.class);
                intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
                intent.setAction("com.wellelia.cloud.action.BACKUP_CONTACT");
                startService(intent);
            }
            if (PermissionHelper.hasPermission("android.permission.READ_CALL_LOG", this)) {
                Intent intent = new Intent(getApplicationContext(), BackupMobileDataService.class);
                intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
                intent.setAction("com.wellelia.cloud.action.BACKUP_CALLLOG");
                startService(intent);
            }
            Intent intent = new Intent(getApplicationContext(), BackupFileService.class);
            intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
            startService(intent);
            intent = new Intent(getApplicationContext(), BackupAudioService.class);
            intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
            startService(intent);
            intent = new Intent(getApplicationContext(), BackupAlbumService.class);
            intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
            startService(intent);
        }
    }

    /**
     * running needs both the auto-backup preference and a running task manager. The active count
     * picks which row gets the spinner: 0 for album, 1 for music, 2 for file; the other two rows
     * show their icons, and any other count changes nothing. When not running, each row is updated
     * with autoBackup, so turning backup off hides all three.
     */
    private void refreshStatusViews() {
        boolean autoBackup = BackupPreferences.getInstance().isAutoBackup();
        boolean running = autoBackup && Transmitter.getInstance().getTaskManager().isRunning();
        if (running) {
            switch (Transmitter.getInstance().getTaskManager().getActiveCount()) {
                case 0:
                    showBackupProgress(findView(R.id.album_layout));
                    updateMusicStatus(true);
                    updateFileStatus(true);
                    break;

                case 1:
                    updateAlbumStatus(true);
                    showBackupProgress(findView(R.id.music_layout));
                    updateFileStatus(true);
                    break;

                case 2:
                    updateAlbumStatus(true);
                    updateMusicStatus(true);
                    showBackupProgress(findView(R.id.file_layout));
                    break;
            }
        } else {
            updateAlbumStatus(autoBackup);
            updateMusicStatus(autoBackup);
            updateFileStatus(autoBackup);
        }
    }

    /**
     * Called from initViews and onResume so the text follows a preference that may have changed on
     * another screen.
     */
    public void refreshOneKeyButton() {
        boolean autoBackup = BackupPreferences.getInstance().isAutoBackup();
        oneKeyButton.setText(autoBackup ? R.string.backup_center_one_key_stop_backup : R.string.backup_center_one_key_begin_backup);
    }

    /**
     * Grant and deny both post backupRunnable, removing any pending copy first so it runs only
     * once. startBackupServices then checks each permission separately, so a denial only skips the
     * types it covers.
     */
    @PermissionGrant(2)
    public void onBackupPermissionGranted() {
        handler.removeCallbacks(backupRunnable);
        handler.post(backupRunnable);
    }

    @PermissionDenied(2)
    public void onBackupPermissionDenied() {
        handler.removeCallbacks(backupRunnable);
        handler.post(backupRunnable);
    }

    /**
     * Row ids open that type's detail screen. The one-key button toggles backup and returns, and
     * unknown ids return as well, so startActivity is reached only with an assigned intent. The
     * look-backed-up entry opens MainActivity at "/" plus the mobile backup folder from the
     * session bean.
     */
    @Override
    public void onClick(View view) {

        Intent intent;

        switch (view.getId()) {
            case R.id.contact_layout:
                intent = new Intent(this, BackupContactActivity.class);
                break;

            case R.id.sms_layout:
                intent = new Intent(this, BackupSmsActivity.class);
                break;

            case R.id.call_log_layout:
                intent = new Intent(this, BackupCallLogActivity.class);
                break;

            case R.id.album_layout:
                intent = new Intent(this, BackupAlbumActivity.class);
                break;

            case R.id.music_layout:
                intent = new Intent(this, BackupMusicActivity.class);
                break;

            case R.id.file_layout:
                intent = new Intent(this, BackupFileActivity.class);
                break;

            case R.id.one_key_backup:
                toggleOneKeyBackup((TextView) view);
                return;

            case R.id.backup_center_look_backuped:

                intent = new Intent(this, MainActivity.class);
                intent.putExtra("bundle_key_from_jump_to_path",
                        "/" + BackupPreferences.getInstance().getSessionBean().getLanguageinfo().getMobileinfo().getMobile_backup());
                break;
            default:
                return;
        }

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views. The transmitter is started
        // before onResume registers backupListener with its task manager.
        setContentView(R.layout.activity_backup_center);
        initViews();
        subscribeEvents();
        Transmitter.getInstance().start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases both the addDisposables subscriptions and the count requests held in the field.
        clearDisposables();
        disposables.clear();

        // peekInstance can return null, so it is checked before the listener is detached.
        Transmitter p = Transmitter.peekInstance();
        if (p != null) {
            p.getTaskManager().setListener((StateListener) null);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshOneKeyButton();

        // Counts are reloaded on every resume, so returning from a detail screen shows fresh
        // numbers; backupListener is attached last.
        loadBackupProgress();
        loadBackupCounts(allFlags);
        Transmitter.getInstance().getTaskManager().setListener(backupListener);
    }

}
