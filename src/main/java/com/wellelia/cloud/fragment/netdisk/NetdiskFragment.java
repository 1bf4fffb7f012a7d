/*
 * Shows one cloud-drive folder as a list or grid. Rows are always read from the local
 * CloudFileHelper cache, and the cache is refilled from the server only when needed. When the view
 * is ready, the fragment draws the cached rows and asks the server for the folder's info. If its
 * mtime differs from the stored value, loadPath pages the remote listing into the cache on an io
 * thread, and loadLocalData then copies the cache into the adapter in chunks. Fields such as
 * listFinished, dataLoaded and the disposables are shared between these flows and the lifecycle
 * callbacks that cancel them.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.netdisk.CategoryActivity;
import com.wellelia.cloud.activity.netdisk.CategoryDocActivity;
import com.wellelia.cloud.activity.netdisk.CategoryTimeLineActivity;
import com.wellelia.cloud.activity.netdisk.SearchResultActivity;
import com.wellelia.cloud.activity.netdisk.TransmissionActivity;
import com.wellelia.cloud.adapter.netdisk.NetdiskFileAdapter;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.SearchViewDialog;
import com.wellelia.cloud.dialog.netdisk.CreateFolderDialog;
import com.wellelia.cloud.dialog.netdisk.FileRenameDialog;
import com.wellelia.cloud.dialog.task.UploadTypeDialog;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.event.ClearSelectionEvent;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.event.StorageChangedEvent;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.localdb.CloudFileHelper;
import com.wellelia.cloud.localdb.CloudOperationHelper;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.error.ApiException;
import com.wellelia.cloud.retrofit.error.ErrorHandler;
import com.wellelia.cloud.retrofit.file.request.FileInfoRequest;
import com.wellelia.cloud.retrofit.file.request.PathListRequest;
import com.wellelia.cloud.retrofit.file.request.SystemPathRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.ZeroItemDecoration;
import com.wellelia.cloud.widget.SortBar;
import com.wellelia.cloud.widget.TypeFilterPanel;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The host activity must be MainActivity and the parent fragment must be NetdiskContainerFragment,
 * because both are cast without checks. onCreate also needs non-null arguments and a non-null
 * parent fragment.
 */
public class NetdiskFragment extends BaseFragment implements View.OnClickListener {
    private Bundle arguments;
    private String title;
    /**
     * The folder this instance shows, taken from the "currentpath" argument. "/" marks the root,
     * which alone gets the home folder entry, the system path request and the refreshIfStale
     * checks.
     */
    private String currentPath;
    /**
     * A copy of the stored show-by preference. 16385 selects the linear layout and any other value
     * selects the 4-column grid. onStart compares this copy with the preference to catch changes
     * made while the page was hidden.
     */
    private int viewMode;
    private View emptyView;
    private MultiChoiceRecyclerView listView;
    private PtrClassicFrameLayout ptrFrame;
    private NetdiskFileAdapter adapter;

    /**
     * Created in initRecyclerView, so it stays null until the view exists. onClearSelection checks
     * for that before ending the action mode.
     */
    private MainActivity.FileSelectionListener selectionHelper;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;

    /**
     * The names are crossed: menuPopup is the SortBar opened by the right nav button, and
     * sortPopup is the TypeFilterPanel opened by the header sort button.
     */
    private SortBar menuPopup;
    private TypeFilterPanel sortPopup;

    /**
     * Used here only to store submitted search keywords.
     */
    private CloudOperationHelper fileCacheStore;

    private io.reactivex.disposables.Disposable loadDisposable;
    private io.reactivex.disposables.Disposable eventDisposable;
    /**
     * pathDisposable owns the whole paging loop and pageDisposable the request for the page being
     * fetched. systemPathDisposable owns the root-only system request and cloudTimeDisposable the
     * folder info check.
     */
    private io.reactivex.disposables.Disposable pathDisposable, systemPathDisposable,  cloudTimeDisposable, pageDisposable;

    /**
     * The random suffix keeps apart the log lines of several instances of this fragment held in
     * the back stack.
     */
    private String tag = NetdiskFragment.class.getName() + UUID.randomUUID();
    /**
     * Set from Flag events. That subscription lives from onCreate to onDestroy, so events keep
     * arriving while the view is destroyed. onStart consumes the flag once.
     */
    private boolean reloadRequested = false;
    /**
     * Stop signal for the paging loop, checked before each page. It is set by the last-page test,
     * by any page error, by a new loadPath call and by onDestroyView.
     */
    private AtomicBoolean listFinished = new AtomicBoolean(false);
    /**
     * Minimum gap between refreshIfStale checks: 10 * 1000 = 10000 ms.
     */
    private long refreshIntervalMillis = 10 * 1000;
    private long lastRefreshTime = 0;
    /**
     * False while a cloud check or remote load is pending. This keeps the empty view hidden until
     * a server answer or failure arrives.
     */
    private boolean dataLoaded = false;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Both bus subscriptions go through addDisposables, and onDestroyView calls disposeAll, so
        // they last only as long as the view. The Flag subscription made in onCreate lasts longer.
        addDisposables(
                RxBus.getInstance().observe(ClearSelectionEvent.class)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer<ClearSelectionEvent>() {
                            @Override
                            public void accept(ClearSelectionEvent event) throws Exception {
                                onClearSelection(event);
                            }
                        }),
                RxBus.getInstance().observe(StorageChangedEvent.class)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer<StorageChangedEvent>() {
                            @Override
                            public void accept(StorageChangedEvent modeEvent) throws Exception {
                                onModeChanged(modeEvent);
                            }
                        })
        );
        Logger2.error(tag + "--------initView");
        return inflater.inflate(R.layout.fragment_netdisk, container, false);
    }

    private void onModeChanged(StorageChangedEvent event) {
        // Keeps the nav bar badge in line with the storage mode after the view is built.
        // setupActionBar applies the same rule at build time.
        if (ArsCloudApplication.isLocalStorage()) {
            getNavigationBar().showLocalBadge();
        } else {
            getNavigationBar().hideLocalBadge();
        }
    }

    private void onReloadFlagChanged(Flag flag) {
        reloadRequested = flag.isEnabled();
    }

    private void onClearSelection(ClearSelectionEvent event) {
        // The event comes over RxBus, for example from shareToFamily. Before initRecyclerView has
        // run there is no action mode to end.
        if (selectionHelper != null) {
            selectionHelper.finishActionMode();
        }
    }

    // 远程获取数据
    private void loadPath(String path) {
        // Refetches one folder from the server into the local cache and then redraws from the
        // cache; no network result is handed to the adapter directly. At the root a separate
        // system path request runs alongside. Paging runs on an io thread and blocks per page, so
        // each page is saved before the next is requested.
        RetrofitClient retrofitClient = RetrofitClient.getDefault();
        // Setting the flag first makes a paging loop started by an earlier call stop at its next
        // check. Its disposable is then disposed below.
        listFinished.set(true);
        if (pathDisposable != null && !pathDisposable.isDisposed()) {
            pathDisposable.dispose();
        }
        if (systemPathDisposable != null && !systemPathDisposable.isDisposed()) {
            systemPathDisposable.dispose();
        }

        // 系统分类只在根目录请求
        if ("/".equals(path)) {
            // Retry delay for the system request, grown by 3% per error. 2000 ms becomes 2060,
            // then 2121, because 61.8 is truncated to 61. Retries end once the grown delay reaches
            // 6000 ms.
            AtomicLong delay = new AtomicLong(2000);
            systemPathDisposable = retrofitClient.call(new SystemPathRequest())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .map(new Function<BaseResponse, List<GetFileList.CloudFileBean>>() {
                        @Override
                        public List<GetFileList.CloudFileBean> apply(
                                BaseResponse baseResponse) throws Exception {
                            // A null response, null data or null list yields an empty list instead
                            // of an error, so no retry is triggered.
                            if (baseResponse != null) {
                                GetFileList systemPathData = (GetFileList) baseResponse.getData();
                                if (systemPathData != null) {
                                    List<GetFileList.CloudFileBean> systemListData =
                                            systemPathData.getList();
                                    if (systemListData != null) {
                                        for (GetFileList.CloudFileBean item : systemListData) {
                                            item.setPermission(1); // 系统分区都可读
                                        }
                                        // Results reach the cache here, inside map, so the empty
                                        // success consumer below has nothing left to do.
                                        CloudFileHelper.updateFiles(systemListData);
                                        return systemListData;
                                    }
                                }
                            }
                            return new ArrayList<>();
                        }
                    }).retryWhen(new Function<Flowable<Throwable>, org.reactivestreams.Publisher<?>>() {
                        @Override
                        public org.reactivestreams.Publisher<?> apply(Flowable<Throwable> errors) throws Exception {
                            return errors.flatMap(new Function<Throwable, org.reactivestreams.Publisher<?>>() {
                                @Override
                                public org.reactivestreams.Publisher<?> apply(Throwable throwable) throws Exception {
                                    ErrorHandler.handle(throwable, "pathSystem");
                                    long t = delay.addAndGet((long) (delay.get() * 0.03));
                                    // Only an ApiException whose shouldReport() is true is
                                    // retried. Any other error, or a delay that has reached 6000
                                    // ms, is passed on to the error consumer.
                                    boolean retry = (throwable instanceof ApiException) &&
                                            ((ApiException) throwable).shouldReport() && t < 6000;
                                    if (retry) {
                                        return Flowable.just(0)
                                                .delay(t, TimeUnit.MILLISECONDS);
                                    } else {
                                        return Flowable.error(throwable);
                                    }
                                }
                            });
                        }
                    })
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer<List<GetFileList.CloudFileBean>>() {
                        @Override
                        public void accept(List<GetFileList.CloudFileBean> cloudFileBeans) throws Exception {
                        }
                    }, new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Only code 5 gets user feedback. A sub-code inside the business error
                            // range, other than TOKEN_EXPIRED_ERROR_CODE, logs the user out and
                            // opens the PCS list. Any other code 5 shows the server's message, and
                            // other errors are silent.
                            if (throwable instanceof ApiException) {
                                if (((ApiException) throwable).getCode() == 5) {
                                    int code = ((ApiException) throwable).getSubCode();
                                    if (code >= RetrofitClient.MIN_BUSINESS_ERROR_CODE && code
                                            <= RetrofitClient.MAX_BUSINESS_ERROR_CODE && code
                                            != RetrofitClient.TOKEN_EXPIRED_ERROR_CODE) {
                                        UiUtil.showLongToast(getString(R.string.login_timeout));

                                        // 登出
                                        PcsLoginNavigator.logout(false);
                                        PcsLoginNavigator.launchPcsList(getHostActivity());
                                        return;
                                    }

                                    UiUtil.showShortToast(throwable.getMessage());
                                }
                            }
                        }
                    }, new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                        }
                    });
        }

        // 路径分类
        AtomicLong tid = new AtomicLong(0); // 翻页关联
        // The tid returned with each page is sent with the next page request, and pageCount counts
        // saved pages. retryDelay is a single retry budget for the whole listing, so retries spent
        // on earlier pages leave fewer for later ones.
        AtomicInteger pageCount = new AtomicInteger(0);
        AtomicLong retryDelay = new AtomicLong(2000);
        // Single.just only carries the work. subscribeOn runs doOnSubscribe on the main thread so
        // the nav bar progress can be shown, and observeOn moves the paging loop to an io thread.
        pathDisposable = Single.just(0)
                .doOnSubscribe(new io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>() {
                    @Override
                    public void accept(io.reactivex.disposables.Disposable disposable) throws Exception {
                        Logger2.debug("netdiskFragment---doOnSubscribe" + Thread.currentThread().getName());
                        getNavigationBar().showProgress();
                    }
                })
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer integer) throws Exception {
                        Logger2.debug("netdiskFragment---observeOn" + Thread.currentThread().getName());
                        // The semaphore starts with no permits. After each page subscription,
                        // acquire blocks this io thread until that page's success or error
                        // consumer releases a permit on the main thread.
                        final Semaphore semaphore = new Semaphore(0);
                        // Clears the stop signal set at the top of loadPath so this loop can run.
                        listFinished.set(false);
                        // Pages are numbered from 1. The loop ends only through listFinished,
                        // which is checked before each request.
                        for (int page = 1; page < Integer.MAX_VALUE; page++) {
                            if (!listFinished.get()) {
                                pageDisposable = retrofitClient.call(
                                        new PathListRequest(path, page, tid.get()))
                                        .filter(new Predicate<BaseResponse>() {
                                            @Override
                                            public boolean test(
                                                    BaseResponse baseResponse) throws Exception {
                                                GetFileList data = (GetFileList) baseResponse.getData();
                                                if (data == null) {
                                                    return true;
                                                }
                                                // Marks the last page once all records fit in the
                                                // pages fetched so far. With records 250 and
                                                // page_size 100, page 1 tests 250 <= 100, page 2
                                                // tests 250 <= 200, and page 3 tests 250 <= 300 and
                                                // sets the flag, so the loop stops before page 4.
                                                // The filter always passes the response on.
                                                if (data.getRecords() <= data.getPage_size() * data.getPage()) {
                                                    listFinished.set(true);
                                                }
                                                return true;
                                            }
                                        })
                                        .map(new Function<BaseResponse,
                                                List<GetFileList.CloudFileBean>>() {
                                            @Override
                                            public List<GetFileList.CloudFileBean> apply(
                                                    BaseResponse baseResponse) throws Exception {
                                                GetFileList data = (GetFileList) baseResponse.getData();
                                                // Kept for the next PathListRequest, linking the
                                                // pages of one listing.
                                                tid.set(data.getTid());
                                                List<GetFileList.CloudFileBean> list = new ArrayList<>();
                                                list = data.getList();
                                                // Only the first saved page is stored as the first
                                                // page; both branches save under currentPath.
                                                // Counting happens here, after a successful
                                                // response, so a retried request is not counted
                                                // twice.
                                                int count = pageCount.incrementAndGet();
                                                boolean isFirstPage = true;
                                                String filePath = null;
                                                if (count == 1) {
                                                    filePath = currentPath;

                                                } else {
                                                    filePath = currentPath;
                                                    isFirstPage = false;
                                                }
                                                // 网络数据保存
                                                CloudFileHelper.saveFileList(
                                                        filePath,
                                                        list,
                                                        isFirstPage);
                                                return list;
                                            }
                                        })
                                        .retryWhen(new Function<Flowable<Throwable>, org.reactivestreams.Publisher<?>>() {
                                            @Override
                                            public org.reactivestreams.Publisher<?> apply(Flowable<Throwable> errors) throws Exception {
                                                Logger2.info("retryWhen GetFileListRequest:" + listFinished.get());
                                                return errors.flatMap(new Function<Throwable, org.reactivestreams.Publisher<?>>() {
                                                    @Override
                                                    public org.reactivestreams.Publisher<?> apply(Throwable throwable) throws Exception {
                                                        ErrorHandler.handle(throwable, "pathList");
                                                        long t = retryDelay.addAndGet(
                                                                (long) (retryDelay.get() * 0.03));
                                                        boolean retry = (throwable instanceof ApiException) &&
                                                                ((ApiException) throwable).shouldReport() &&
                                                                t < 6000;
                                                        if (retry) {
                                                            return Flowable.just(0)
                                                                    .delay(t, TimeUnit.MILLISECONDS);
                                                        } else {
                                                            return Flowable.error(throwable);
                                                        }
                                                    }
                                                });
                                            }
                                        })
                                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                        .subscribe(new io.reactivex.functions.Consumer<List<GetFileList.CloudFileBean>>() {
                                            @Override
                                            public void accept(
                                                    List<GetFileList.CloudFileBean> cloudFileBeans) throws Exception {
                                                Logger2.info("subscribe GetFileListRequest:" + listFinished.get());
                                                // Redraws from the cache after the 2nd page and
                                                // after every 5th page (5, 10, 15, ...), so long
                                                // listings show partial results while paging
                                                // continues. A single-page listing is drawn only by
                                                // the final consumer.
                                                if (pageCount.get() == 2 ||
                                                        pageCount.get() % 5 == 0) {
                                                    loadLocalData(false);
                                                    Logger2.info("加载了5次数据，开始刷新本地");
                                                }
                                                // Releasing the permit lets the io loop continue to
                                                // the next page, or to its listFinished check.
                                                semaphore.release();
                                            }
                                        }, new io.reactivex.functions.Consumer<Throwable>() {
                                            @Override
                                            public void accept(
                                                    Throwable throwable) throws Exception {
                                                // Any error ends paging. The loop must also be
                                                // released here, or it would stay blocked in
                                                // acquire.
                                                listFinished.set(true);
                                                semaphore.release();
                                                if (throwable instanceof ApiException) {
                                                    // Same handling as the system request's error
                                                    // consumer. The permit has already been released
                                                    // above, so the loop resumes even when this branch
                                                    // logs the user out.
                                                    if (((ApiException) throwable).getCode() == 5) {
                                                        int code = ((ApiException) throwable).getSubCode();
                                                        if (code >= RetrofitClient.MIN_BUSINESS_ERROR_CODE && code
                                                                <= RetrofitClient.MAX_BUSINESS_ERROR_CODE && code
                                                                != RetrofitClient.TOKEN_EXPIRED_ERROR_CODE) {
                                                            UiUtil.showLongToast(getString(R.string.login_timeout));

                                                            // 登出
                                                            PcsLoginNavigator.logout(false);
                                                            PcsLoginNavigator.launchPcsList(getHostActivity());
                                                            return;
                                                        }
                                                        UiUtil.showShortToast(throwable.getMessage());
                                                    }
                                                }

                                            }
                                        });
                                // Waits for this page's consumer. The listFinished check at the
                                // top of the next iteration then decides whether to fetch again.
                                semaphore.acquire();
                            } else {
                                // Reached after the last page or after an error. Any page
                                // subscription still held is dropped before leaving the loop.
                                if (pageDisposable != null && !pageDisposable.isDisposed()) {
                                    pageDisposable.dispose();
                                }
                                break;
                            }
                        }
                        // The Boolean value is ignored; the consumer only needs the signal that
                        // paging ended.
                        return true;
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // Set before redrawing, so the empty view may now show for a folder that
                        // came back empty.
                        dataLoaded = true;
                        // 刷新
                        loadLocalData(false);
                        getNavigationBar().hideProgress();
                        // Finishes a pull-to-refresh that started this load through reload.
                        if (ptrFrame != null && ptrFrame.isRefreshing()) {
                            ptrFrame.refreshComplete();
                        }

                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The error path also redraws from the cache, so any pages saved before
                        // the failure still show.
                        dataLoaded = true;
                        if (throwable instanceof ApiException) {
                            if (((ApiException) throwable).getCode() == 5) {
                                UiUtil.showShortToast(throwable.getMessage());
                            }
                        }
                        // 刷新
                        loadLocalData(false);
                        getNavigationBar().hideProgress();
                        if (ptrFrame != null && ptrFrame.isRefreshing()) {
                            ptrFrame.refreshComplete();
                        }
                    }
                });
    }

    private void openFolder(String filepath, String title) {
        // Opens a child folder as a new NetdiskFragment in the parent container. "currentpath" and
        // "title" are the keys onCreate reads back.
        Bundle b = new Bundle();
        b.putString("currentpath", filepath);
        b.putString("title", title);
        NetdiskContainerFragment fragment = (NetdiskContainerFragment) getParentFragment();
        fragment.showFragment(new NetdiskFragment(), b, true);
    }

    // 本地加载
    private void loadLocalData(boolean isFirstTime) {
        // Fills the adapter with the cached rows of currentPath, read chunk by chunk on an io
        // thread. Cancelling the previous load first stops two loads from interleaving setFiles
        // and addFiles calls on the same adapter.
        cancelLoad();
        // Marks the first delivered chunk, which replaces the adapter's list; later chunks are
        // appended.
        final AtomicBoolean first = new AtomicBoolean(true);
        // Each index 0, 1, 2, ... is passed to loadFiles as the chunk number. The range is bounded
        // only by takeUntil.
        loadDisposable = Flowable.range(0, Integer.MAX_VALUE)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(new Function<Integer, org.reactivestreams.Publisher<List<GetFileList.CloudFileBean>>>() {
                    @Override
                    public org.reactivestreams.Publisher<List<GetFileList.CloudFileBean>> apply(Integer integer) throws Exception {
                        return Flowable.just(
                                CloudFileHelper.loadFiles(currentPath, integer));
                    }
                })
                .takeUntil(new Predicate<List<GetFileList.CloudFileBean>>() {
                    @Override
                    public boolean test(List<GetFileList.CloudFileBean> cloudFileBeans) throws Exception {
                        Logger2.info("刷新本地数据-----------takeUntil " + cloudFileBeans.size());
                        // Stops after the first chunk shorter than 10000, and that chunk is still
                        // delivered. Chunk sizes 10000, 10000, 3000 give three deliveries. An
                        // empty first chunk ends the load at once with an empty list. A final
                        // chunk of exactly 10000 costs one more query, which returns fewer rows.
                        return cloudFileBeans.size() < 10000;
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<List<GetFileList.CloudFileBean>>() {
                    @Override
                    public void accept(List<GetFileList.CloudFileBean> list) throws Exception {
                        // 本地数据更新
                        if (first.get()) {
                            adapter.setFiles(list);
                            first.set(false);
                        } else {
                            adapter.addFiles(list);
                        }
                        if (ptrFrame != null && ptrFrame.isRefreshing()) {
                            ptrFrame.refreshComplete();
                        }

                        // Rows may have shifted under the new data, so the selection is recomputed
                        // while the action mode is open.
                        if (((MainActivity) getBaseActivity()).inActionMode) {
                            selectionHelper.refreshSelection();
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (ptrFrame.isRefreshing()) {
                            ptrFrame.refreshComplete();
                        }
                        Logger2.error(throwable.getMessage());
                    }
                }, new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs after the final chunk, so the empty-view decision sees the complete
                        // adapter count.
                        updateEmptyView();
                        if (ptrFrame.isRefreshing()) {
                            ptrFrame.refreshComplete();
                        }
                        Logger2.info("load data finish----------------");
                    }
                });
    }

    public void refreshIfStale() {
        // Checks the server at most once per 10000 ms, and only for the root; other folders check
        // in onResume. lastRefreshTime starts at 0, so the first call always passes. A call
        // exactly 10000 ms after the last one is still skipped.
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastRefreshTime <= refreshIntervalMillis) {
            return;
        }

        // 更新刷新时间
        lastRefreshTime = currentTime;

        if ("/".equals(currentPath)) {
            checkCloudUpdate();
        }
    }

    // 搜索关键字
    private void startSearch(String keyword) {
        // Opens SearchResultActivity scoped to this folder. The keyword is passed untrimmed.
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(getBaseActivity(), R.string.message_keyword_null, Toast.LENGTH_SHORT).show();
        } else {
            Bundle mBundle = new Bundle();
            Intent intent = new Intent(getHostActivity(), SearchResultActivity.class);
            mBundle.putString("title", getString(R.string.title_activity_search_result));
            mBundle.putBoolean("issrcpage", true);
            mBundle.putString("keyword", keyword);
            mBundle.putString("currentpath", currentPath);
            intent.putExtras(mBundle);
            startActivity(intent);
        }
    }

    // 搜索提交监听器
    private class SearchSubmitListener extends SearchViewDialog.OnSearchSubmitListener {

        @Override
        public void onSubmit(String keyword) {
            // Rejects null, empty and whitespace-only input. An accepted keyword is saved through
            // fileCacheStore before the search starts.
            if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(keyword.trim())) {
                UiUtil.showShortToast("请输入搜索关键字");
            } else {
                fileCacheStore.saveKeyword(keyword);
                startSearch(keyword);
            }
        }
    }

    // 重新加载
    @Override
    public void onResume() {
        super.onResume();

        // Non-root folders re-check the server on every resume. The root relies on onViewReady and
        // refreshIfStale instead.
        if (!"/".equals(currentPath)) {
            checkCloudUpdate();
        }
    }

    // 开始时切换模式
    @Override
    public void onStart() {
        // Catches a show-by change made while this page was hidden. If the view is not built yet,
        // switchViewMode only stores the new value.
        if (viewMode != AccountPreferences.getInstance().getFileShowBy()) {
            switchViewMode();
        }
        // Only this fragment's reloadRequested is cleared, so the reload runs once and pages in
        // the back stack still reload when they start.
        if (reloadRequested) {
            reload();
            reloadRequested = false;
        }

        super.onStart();
    }

    private void setupActionBar() {
        // Both right buttons report to this fragment's onClick. The root gets only its title and
        // clears the application's pendingPaths; every other folder also gets a back button wired
        // to onClick.
        getNavigationBar().setRightButton1(R.drawable.ic_orderby_white,
                this);
        getNavigationBar().setRightButton2(R.drawable.ic_search_white,
                this);
        if (ArsCloudApplication.isLocalStorage()) {
            getNavigationBar().showLocalBadge();
        } else {
            getNavigationBar().hideLocalBadge();
        }
        if ("/".equalsIgnoreCase(currentPath)) {
            getNavigationBar().setTitle((CharSequence) title);
            ArsCloudApplication.getInstance().pendingPaths.clear();
        } else {
            getNavigationBar().setTitle((CharSequence) title);
            getNavigationBar().setBackButton(this);
        }
    }


    private void initRecyclerView() {
        // empty view
        emptyView = findView(R.id.emptyView);
        // listview
        listView = (MultiChoiceRecyclerView) findView(R.id.list);
        // refresh listview
        ptrFrame =
                (PtrClassicFrameLayout) findView(R.id.list_view_with_empty_view_fragment_ptr_frame);
        // Setup refresh ui
        ptrFrame.setLastUpdateTimeRelateObject(this);
        // Keeps the header visible during a refresh. The other values tune the pull resistance,
        // the trigger distance as a ratio of header height, and the close animation times in
        // milliseconds.
        ptrFrame.setKeepHeaderWhenRefresh(true);
        ptrFrame.setResistance(1.7f);
        ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrame.setDurationToClose(200);
        ptrFrame.setDurationToCloseHeader(1000);
        ptrFrame.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                reload();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh is refused while items are being selected, so a reload cannot
                // replace rows under an open selection.
                if (!listView.isChoiceMode() && !((MainActivity) getBaseActivity()).inActionMode) {
                    return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
                }
                return false;
            }
        });
        // listview layoutmanagers
        linearLayoutManager = new LinearLayoutManager(getBaseActivity(),
                LinearLayoutManager.VERTICAL,
                false);
        // Four columns in grid mode. Both managers are kept so switchViewMode can swap them
        // without rebuilding.
        gridLayoutManager = new GridLayoutManager(getBaseActivity(), 4);
        // Setup list view
        adapter.setViewMode(viewMode == 16385 ? 16401 : 16402);
        adapter.setOnItemClickListener(new ItemClickListener());
        // An inner class of MainActivity, so the host must be that activity. It receives the
        // multi-choice callbacks from listView.
        selectionHelper = ((MainActivity) getBaseActivity()).new FileSelectionListener(
                ((MainActivity) getBaseActivity()),
                listView);
        listView.setLayoutManager(viewMode == 16385 ? linearLayoutManager :
                gridLayoutManager);
        listView.addItemDecoration(new ZeroItemDecoration());
        listView.setMultiChoiceListener(getBaseActivity(), selectionHelper);
        listView.setMultiChoiceEnable(true);
        listView.setHasFixedSize(true);
        listView.setAdapter(adapter);
    }

    // 头部监听器
    private void initHeaderButtons() {
        // All four header views are dispatched through this fragment's onClick by view id.
        ViewUtil.setSelectableBorderlessBackground(
                findView(R.id.ll_listview_header_create),
                findView(R.id.ll_listview_header_upload),
                findView(R.id.ll_listview_header_trans),
                findView(R.id.ll_listview_header_sort));
        findView(R.id.ll_listview_header_create).setOnClickListener(this);
        findView(R.id.ll_listview_header_upload).setOnClickListener(this);
        findView(R.id.ll_listview_header_trans).setOnClickListener(this);
        findView(R.id.ll_listview_header_sort).setOnClickListener(this);
    }

    @Override
    public void onViewReady() {
        Logger2.error(tag + "--------initData");
        // Order matters: the nav bar, list and adapter wiring must exist before the popups and the
        // first local load. That load draws the cached rows at once while the root's cloud check
        // runs.
        setupActionBar();
        initRecyclerView();
        initHeaderButtons();

        // list refresh listener
        menuPopup = new SortBar(((MainActivity) getBaseActivity()).getSortFrame(),
                new RefreshListener());
        // 显示分类
        sortPopup = new TypeFilterPanel(((MainActivity) getBaseActivity()).getCategoryFrame(),
                new CategoryClickListener());
        if ("/".equals(currentPath)) { // 根目录判断是否需要更新
            checkCloudUpdate();
        }
        // entrance(first time)
        loadLocalData(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.error(tag + "------onCreate");
        if (savedInstanceState != null) { //配置变化时候
            Logger2.error(tag + "------get mBundle from savedInstanceState");
        }
        Logger2.error(tag + "------onCreate backStackCount:" +
                getParentFragment().getChildFragmentManager().getBackStackEntryCount());
        // getArguments() must not be null. Missing keys fall back to the netdisk title and the
        // root path.
        arguments = getArguments();
        title = arguments.getString("title", getString(R.string.netdisk));
        currentPath = arguments.getString("currentpath", "/");
        // 模式
        viewMode = AccountPreferences.getInstance().getFileShowBy();
        fileCacheStore = new CloudOperationHelper(getBaseActivity());
        // 数据源
        boolean isHome = "/".equalsIgnoreCase(currentPath);
        adapter = new NetdiskFileAdapter(getHostActivity());
        // Stable ids let the RecyclerView match rows across the setFiles and addFiles redraws.
        adapter.setHasStableIds(true);
        if (isHome) {
            adapter.setHomeFolder(new GetFileList.CloudFileBean(1,
                    null,
                    "*public*",
                    "/",
                    0,
                    0));
        }
        // This subscription outlives the view, so a Flag posted while this page is in the back
        // stack still marks it for reload in onStart.
        eventDisposable = RxBus.getInstance().observe(Flag.class)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Flag>() {
                    @Override
                    public void accept(Flag flag) throws Exception {
                        onReloadFlagChanged(flag);
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the Flag subscription started in onCreate.
        RxBus.getInstance().dispose(eventDisposable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger2.error(tag + "--------onSaveInstanceState");
    }

    @Override
    public void onDestroyView() {
        // Stops every flow that would touch the views: the bus subscriptions, the local load, the
        // paging loop with its page request, the system request and the cloud check. It then hides
        // the panels that live in the activity.
        disposeAll();

        cancelLoad();
        // Setting the flag as well as disposing makes a loop that is between pages stop instead of
        // requesting another page.
        listFinished.set(true);
        if (pathDisposable != null && !pathDisposable.isDisposed()) {
            pathDisposable.dispose();
        }
        if (systemPathDisposable != null && !systemPathDisposable.isDisposed()) {
            systemPathDisposable.dispose();
        }
        if (cloudTimeDisposable != null && !cloudTimeDisposable.isDisposed()) {
            cloudTimeDisposable.dispose();
        }
        if (pageDisposable != null && !pageDisposable.isDisposed()) {
            pageDisposable.dispose();
        }
        if (menuPopup != null) {
            menuPopup.hide();
        }
        if (sortPopup != null) {
            sortPopup.hide();
        }
        super.onDestroyView();
        Logger2.error(tag + "--------onDestroyView");
    }


    private void cancelLoad() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
    }

    // 检查网络是否更新本地数据
    private void checkCloudUpdate() {
        // Asks the server for this folder's info. The listing is refetched only when the remote
        // mtime differs from the string CloudFileHelper stores for the path, so an unchanged
        // folder is served from the cache. dataLoaded stays false until one of the outcomes below.
        dataLoaded = false;
        cloudTimeDisposable = RetrofitClient.getDefault().enqueue(
                this, new FileInfoRequest(currentPath), new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        GetFileList.CloudFileBean remote =
                                (GetFileList.CloudFileBean) response.getData();
                        String local = CloudFileHelper.getFilePath(currentPath);
                        Logger2.debug("文件时间：" + currentPath + " : " + local);
                        if (remote != null) {
                            Logger2.debug("云文件时间：" + remote.getMtime());
                        }
                        // A missing remote entry also forces a full loadPath. Equal values only
                        // settle the empty view, since the cached rows are already drawn.
                        if (remote == null || !remote.getMtime().equals(local)) {
                            loadPath(currentPath);
                        } else {
                            dataLoaded = true;
                            updateEmptyView();
                        }
                        // 保存文件
                        CloudFileHelper.saveFile(remote);
                    }

                    @Override
                    public void onFailure(int action, String rawData) {
                        // On failure the cached rows stay as they are, and the empty view may now
                        // show.
                        dataLoaded = true;
                        updateEmptyView();
                    }
                });
    }

    private void updateEmptyView() {
        // Visible only when a server answer or failure has arrived and the adapter holds no rows.
        emptyView.setVisibility(dataLoaded && adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    // 切换list图标和网格图标的方式
    private void switchViewMode() {
        // Reads the preference even when the view is missing, so initRecyclerView later picks the
        // right layout.
        viewMode = AccountPreferences.getInstance().getFileShowBy();
        if (listView == null) return;
        if (viewMode == 16385) {
            // The first visible position is read from the manager being replaced and restored on
            // the new one, so the scroll place survives the switch. Setting the adapter again
            // makes the rows rebind with the new item layout.
            int position = gridLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewMode(16401);
            listView.setLayoutManager(linearLayoutManager);
            listView.setAdapter(adapter);
            linearLayoutManager.scrollToPositionWithOffset(position, 0);
        } else {
            int position = linearLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewMode(16402);
            listView.setLayoutManager(gridLayoutManager);
            listView.setAdapter(adapter);
            gridLayoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    // 重新刷新数据
    public void reload() {
        // Always refetches from the server, skipping the mtime comparison in checkCloudUpdate. It
        // is used by pull-to-refresh, by the onStart flag and after creating, renaming or
        // deleting.
        loadPath(currentPath);
    }

    private class ItemClickListener implements SelectableRecyclerAdapter.ItemClickListener {

        @Override
        public void onItemClick(int position) {
            // -1 means the click has no adapter position, so it is ignored.
            if (position == -1) return;
            GetFileList.CloudFileBean fileBean = adapter.getFile(position);
            if (MediaTypes.fromCategory(fileBean.getCategory()) == MediaTypes.MediaType.folder) {
                String filepath = fileBean.getPath() + fileBean.getName() + "/";
                openFolder(filepath, "/*public*/".equalsIgnoreCase(filepath) ? "家庭圈" : fileBean.getName());
                Logger2.error("filepath:------" + fileBean.getPath() + fileBean.getName());
            } else {
                // actions
                FileActions2.openByCategory(getBaseActivity(), fileBean, adapter.getFiles(), 8);
            }
        }
    }

    private class CategoryClickListener implements TypeFilterPanel.OnTypeSelectedListener {

        @Override
        public void onTypeSelected(int id, String title) {
            // Ids 2, 3 and 5 get their own screens; every other id goes to CategoryActivity. The
            // bundle keys differ between targets: "categoryTitle" and "currentPath" versus
            // "cagtegorytitle" and "currentpath". Each target activity must read the exact
            // spelling sent here.
            switch (id) {
                case 2: {
                    Intent i = new Intent(getBaseActivity(), CategoryDocActivity.class);
                    i.putExtra("currentpath", currentPath);
                    startActivity(i);
                    break;
                }
                case 3:
                case 5: {
                    Intent i = new Intent(getBaseActivity(), CategoryTimeLineActivity.class);
                    Bundle b = new Bundle();
                    b.putString("categoryTitle", title);
                    b.putSerializable("type", id);
                    b.putString("currentPath", currentPath);
                    i.putExtras(b);
                    startActivity(i);
                    break;
                }
                default: {
                    Intent i = new Intent(getBaseActivity(), CategoryActivity.class);
                    Bundle b = new Bundle();
                    b.putString("cagtegorytitle", title);
                    b.putSerializable("type", id);
                    b.putString("currentpath", currentPath);
                    i.putExtras(b);
                    startActivity(i);
                    break;
                }
            }
        }
    }

    private class RefreshListener implements SortBar.SortChangeListener {
        @Override
        public void onSortChanged() {
            // A sort change reloads from the cache without a server call.
            loadLocalData(false);
        }

        @Override
        public void onShowModeChanged() {
            switchViewMode();
        }
    }

    public void copySelected() {
        List<GetFileList.CloudFileBean> fileBeans = new ArrayList<>();
        // getSelectedPositions() is keyed by adapter position, so keyAt(i) gives the i-th selected
        // row. Each multi-item action below builds its file list the same way.
        for (int i = 0; i < listView.getSelectedPositions().size(); i++) {
            fileBeans.add(adapter.getFile(listView.getSelectedPositions().keyAt(i)));
        }

        // The current folder is passed as the source for the copy page.
        FileActions2.openCopyPage(getBaseActivity(), currentPath, fileBeans);
    }

    public void moveSelected() {

        List<GetFileList.CloudFileBean> fileBeans = new ArrayList<>();
        for (int i = 0; i < listView.getSelectedPositions().size(); i++) {
            fileBeans.add(adapter.getFile(listView.getSelectedPositions().keyAt(i)));
        }

        FileActions2.openMovePage(getBaseActivity(), currentPath, fileBeans);
    }

    public void shareSelected() {
        List<GetFileList.CloudFileBean> fileBeans = new ArrayList<>();
        for (int i = 0; i < listView.getSelectedPositions().size(); i++) {
            fileBeans.add(adapter.getFile(listView.getSelectedPositions().keyAt(i)));
        }

        FileActions2.shareFiles((FragmentActivity) getHostActivity(), fileBeans);
    }

    public void shareToFamily() {
        List<GetFileList.CloudFileBean> fileBeans = new ArrayList<>();
        for (int i = 0; i < listView.getSelectedPositions().size(); i++) {
            fileBeans.add(adapter.getFile(listView.getSelectedPositions().keyAt(i)));
        }
        FileActions2.showShareToFamilyDialog((FragmentActivity) getHostActivity(), currentPath, fileBeans,
                new OnDialogFragmentButtonClickListener() {
                    @Override
                    public boolean onButtonClick(View view) {
                        // Posting on the bus ends the action mode through onClearSelection in
                        // every subscribed page, not only this one.
                        RxBus.getInstance().post(new ClearSelectionEvent());
                        return true;
                    }
                });
    }

    public void showProperties() {
        // Uses only the first selected key, so at least one item must be selected. showMoreMenu
        // offers this button only for a single selection.
        GetFileList.CloudFileBean fileBean = adapter.getFile(listView.getSelectedPositions().keyAt(0));
        FileActions2.showFileProperty(getBaseActivity(), fileBean);
    }

    public void openWithOtherApp() {
        GetFileList.CloudFileBean fileBean = adapter.getFile(listView.getSelectedPositions().keyAt(0));
        // showMoreMenu offers this action only when exactly one video is selected.
        FileActions2.openWithExternalApp(getHostActivity(), fileBean);
    }

    // 重命名文件
    public void renameSelected() {
        // Takes the first selected item; the rename dialog works on a single file.
        final GetFileList.CloudFileBean file = adapter.getFile(listView.getSelectedPositions().keyAt(0));
        FileActions2.showRenameDialog((FragmentActivity) getHostActivity(), file, new FileRenameDialog.OnRenameListener() {
            @Override
            public void onRenamed(String newName) {
                // Refetches the listing so the new name shows.
                reload();
                if (MediaTypes.fromCategory(file.getCategory()) == MediaTypes.MediaType.folder) {
                    // 删除该文件夹在本地的缓存记录
                    CloudFileHelper.deleteFile(file.getPath());
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    // 删除文件
    public void deleteSelected() {
        List<GetFileList.CloudFileBean> fileBeans = new ArrayList<>();
        for (int i = 0; i < listView.getSelectedPositions().size(); i++) {
            fileBeans.add(adapter.getFile(listView.getSelectedPositions().keyAt(i)));
        }

        FileActions2.showDeleteDialog((FragmentActivity) getHostActivity(), currentPath, fileBeans,
                new OnDialogFragmentButtonClickListener() {
                    @Override
                    public boolean onButtonClick(View view) {
                        // The folder is refetched from the server after the dialog's button is
                        // pressed.
                        reload();
                        return true;
                    }
                });
    }

    // 下载文件
    public void downloadSelected() {
        List<GetFileList.CloudFileBean> fileBeans = new ArrayList<>();
        for (int i = 0; i < listView.getSelectedPositions().size(); i++) {
            fileBeans.add(adapter.getFile(listView.getSelectedPositions().keyAt(i)));
        }

        // All selected items, files and folders alike, are handed over in one call.
        FileActions2.downloadFiles((FragmentActivity) getHostActivity(), fileBeans);
    }

    // 显示更多操作
    public void showMoreMenu(View.OnClickListener listener) {
        boolean showFamilyShare = !currentPath.startsWith("/*public*");

        boolean showFolderShare = false;
        for (int i = 0; i < listView.getSelectedPositions().size(); i++) {
            GetFileList.CloudFileBean item = adapter.getFile(listView.getSelectedPositions().keyAt(i));
            if (MediaTypes.fromCategory(item.getCategory()) == MediaTypes.MediaType.folder) {
                showFolderShare = true;
                break;
            }
        }
        LinearBottomSheetDialog dialog = new LinearBottomSheetDialog(getBaseActivity()
                , R.layout.dialog_netdisk_more);

        dialog.findViewById(R.id.share_btn).setVisibility(showFolderShare ?
                View.GONE : View.VISIBLE);
        dialog.findViewById(R.id.share_family_btn).setVisibility(showFamilyShare ?
                View.VISIBLE : View.GONE);
        dialog.setClickListener(listener);
        // The properties button shows only for exactly one selection, and open-with-other-app only
        // when that single item is a video.
        if (listView.getSelectedPositions().size() == 1) {
            dialog.findViewById(R.id.file_property_btn).setVisibility(View.VISIBLE);
            if (MediaTypes.fromCategory(adapter.getFile(listView.getSelectedPositions().keyAt(0))
                    .getCategory()) == MediaTypes.MediaType.video) {
                dialog.findViewById(R.id.open_by_other_btn).setVisibility(View.VISIBLE);
            } else {
                dialog.findViewById(R.id.open_by_other_btn).setVisibility(View.GONE);
            }
        } else {
            dialog.findViewById(R.id.file_property_btn).setVisibility(View.GONE);
            dialog.findViewById(R.id.open_by_other_btn).setVisibility(View.GONE);
        }
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Shared by the nav bar buttons and the four header views. leftBtn2 and the title layout
        // do nothing.
        switch (v.getId()) {
            case R.id.leftBtn1: {
                getHostActivity().onBackPressed();
                break;
            }
            case R.id.leftBtn2:
            case R.id.nav_title_layout: {
                break;
            }
            case R.id.rightBtn1: {
                // The type panel is closed before the SortBar opens, so only one panel is open at
                // a time.
                if (sortPopup != null) {
                    sortPopup.hide();
                }
                if (menuPopup != null) {
                    menuPopup.show();
                }
                break;
            }
            case R.id.rightBtn2: {
                // Both panels are closed before the search dialog opens.
                if (sortPopup != null) {
                    sortPopup.hide();
                }
                if (menuPopup != null) {
                    menuPopup.hide();
                }

                // 显示搜索框
                SearchViewDialog searchfrag = new SearchViewDialog();
                // The dialog lives in this fragment's child manager and reports back through
                // SearchSubmitListener.
                searchfrag.setSubmitListener(new SearchSubmitListener());
                searchfrag.show(getChildFragmentManager(), "dialog_netdisk_search");
                break;
            }
            // header create folder, upload, transmission, category
            case R.id.ll_listview_header_create: {
                FileActions2.createFolder(getBaseActivity(), currentPath,
                        new CreateFolderDialog.OnCreateFolderListener() {
                            @Override
                            public void onSuccess() {
                                // The new folder shows only after the listing is refetched.
                                reload();
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                break;
            }
            case R.id.ll_listview_header_upload: {
                // Uses the fragment's own manager, not the child manager used for the search
                // dialog.
                UploadTypeDialog.newInstance(currentPath).show(getFragmentManager(), "dialog_upload_type");
                break;
            }
            case R.id.ll_listview_header_trans: {
                Intent intent = new Intent(getHostActivity(), TransmissionActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.ll_listview_header_sort: {
                if (sortPopup != null) {
                    // Opens the TypeFilterPanel, whose choices lead to CategoryClickListener.
                    sortPopup.show();
                }
                break;
            }
        }
    }
}
