/*
 * Lists one file type under a path in a multi-choice recycler view, pages through results with an
 * endless-scroll listener and runs batch actions on the selection. loadData chooses a source: the
 * local secure Retrofit client, or NetdiskFileApi with the first hardware entry's keys when
 * fromSource is 2. It also chooses between a category listing and a keyword search. Listing pages
 * are cached through CloudFileUtils, and page 1 of a listing first shows that cache. RxBus events
 * switch the layout, end action mode and mark a refresh that onStart carries out. Selection
 * actions go to FileActions3 for source 2 and to FileActions2 otherwise.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.CategoryDocActivity;
import com.wellelia.cloud.adapter.netdisk.NetdiskFileAdapter;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.netdisk.FileRenameDialog;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.NetdiskSearch;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.event.FinishActionModeEvent;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.event.SelectionEvent;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.localdb.CloudFileUtils;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.client.NetdiskFileApi;
import com.wellelia.cloud.retrofit.request2.CategoryListRequest;
import com.wellelia.cloud.retrofit.file.request.CategoryFileListRequest;
import com.wellelia.cloud.retrofit.file.request.SearchRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.ui.FileActions3;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.view.SpaceItemDecoration;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

/**
 * onViewReady reads the arguments "search", "currentpath", "type", "bundle_key_from" and
 * "dataBean". The host must be a CategoryDocActivity, because several steps cast to it.
 */
public class CategoryDocFragment
        extends BaseFragment {
    /**
     * Created in onViewReady as an inner object of the host activity. It receives the recycler
     * view's multi-choice callbacks and is refreshed after each loaded page while action mode is
     * on.
     */
    private CategoryDocActivity.DocActionModeCallback selectionHelper;

    /**
     * The given bundle is copied, so the caller's bundle is left unchanged. Its other keys, such
     * as "currentpath", "bundle_key_from" and "dataBean", pass through to onViewReady. "search"
     * and "type" replace any values already in it.
     */
    public static CategoryDocFragment newInstance(String search, Bundle bundle, int type) {
        CategoryDocFragment fragment = new CategoryDocFragment();
        Bundle arguments;
        if (bundle == null) {
            arguments = new Bundle();
        } else {
            arguments = new Bundle(bundle);
        }
        arguments.putString("search", search);
        arguments.putInt("type", type);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Only 16385 selects the linear manager with view mode 16401; every other value selects the
     * grid with 16402. The adapter is set again so that rows bind in the new mode. The list
     * scrolls to the first visible position read from the other manager.
     */
    private void switchLayoutManager(int showBy) {
        int position;
        if (showBy == 16385) {
            position = this.gridLayoutManager.findFirstVisibleItemPosition();
            this.adapter.setViewMode(16401);
            this.recyclerView.setLayoutManager(this.linearLayoutManager);
            this.recyclerView.setAdapter(this.adapter);
            this.linearLayoutManager.scrollToPositionWithOffset(position, 0);
            // loadMoreListener is created only in onViewReady; once it exists it must follow the
            // new manager, because it reads scroll positions from that manager.
            if (this.loadMoreListener == null) {
                return;
            }
            this.loadMoreListener.setLayoutManager(this.linearLayoutManager);
            return;
        }
        position = this.linearLayoutManager.findFirstVisibleItemPosition();
        this.adapter.setViewMode(16402);
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        this.recyclerView.setAdapter(this.adapter);
        this.gridLayoutManager.scrollToPositionWithOffset(position, 0);
        if (this.loadMoreListener == null) {
            return;
        }
        this.loadMoreListener.setLayoutManager(this.gridLayoutManager);
    }

    private LinearLayoutManager linearLayoutManager;
    private MultiChoiceRecyclerView recyclerView;
    private NetdiskFileAdapter adapter;
    private GridLayoutManager gridLayoutManager;
    private SpaceItemDecoration spacingDecoration;
    private String currentPath;
    private int fileType;
    private View emptyView;
    private int fromSource;
    private String searchKeyword;
    private FileList.DataBean dataBean;
    /**
     * Set after each response from records > page_size * page. For example, records 45 and
     * page_size 20 give 45 > 40 true on page 2, but 45 > 60 false on page 3. While it is false,
     * onLoadMore requests nothing.
     */
    private boolean hasMore = false;
    /**
     * The 1-based page to request next. Each response sets it to the server's page plus one, and
     * reload sets it back to 1.
     */
    private int page = 1;
    private EndlessScrollListener loadMoreListener;
    /**
     * Set in onDestroyView. When the view is built again on the same instance, onViewReady sees it
     * and skips loadData.
     */
    private boolean viewDestroyed = false;

    /**
     * Replaces the adapter's contents with the rows cached for currentPath and fileType, using the
     * same constant 6 that cacheFileList uses to save and delete them.
     */
    void loadLocalFiles() {
        this.adapter.setFiles(CloudFileUtils.loadFileList(this.currentPath, this.fileType, 6));
        if (this.adapter.getItemCount() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
            return;
        }
        this.emptyView.setVisibility(View.GONE);
    }

    /**
     * Four routes: an empty keyword lists files and a non-empty one searches, each in a source-2
     * form and a local form. The spinner is shown only when the fragment has the user-visible
     * hint. The callbacks hide it only when isVisible is true.
     */
    private void loadData() {
        if ((getHostActivity() != null) && (getUserVisibleHint())) {
            ((BaseActivity) getHostActivity()).getNavigationBar().showLoading();
        }
        if (TextUtils.isEmpty(this.searchKeyword)) {
            // On page 1 of a listing, the cached rows are shown at once; the network result then
            // replaces them through setFiles.
            if (this.page == 1) {
                loadLocalFiles();
            }
            if (this.fromSource == 2) {
                loadCloudFileList();
                return;
            }
            loadFileList();
            return;
        }
        if (this.fromSource == 2) {
            loadCloudSearch();
            return;
        }
        loadSearch();
    }

    /**
     * Reads the keys from element 0 of dataBean's hardware list, so dataBean must be present with
     * at least one entry. The request carries one file type and the current page.
     */
    private void loadCloudSearch() {
        String hardwareId = this.dataBean.getHardware_id().get(0).getHardware_id();
        String pubkey = this.dataBean.getHardware_id().get(0).getPubkey();
        String prikey = this.dataBean.getHardware_id().get(0).getPrikey();
        com.wellelia.cloud.retrofit.request2.SearchRequest request = new com.wellelia.cloud.retrofit.request2.SearchRequest(
                hardwareId,
                pubkey,
                prikey,
                this.currentPath,
                this.searchKeyword,
                this.page,
                new int[]{this.fileType},
                null
        );

        NetdiskFileApi.getInstance().searchNetdisk(request)
                .flatMap(new Function<NetdiskSearch, org.reactivestreams.Publisher<NetdiskSearch>>() {
                    @Override
                    public org.reactivestreams.Publisher<NetdiskSearch> apply(final NetdiskSearch search)
                            throws Exception {
                        // An empty or null list is passed on unchanged, because buffer needs a
                        // count above zero.
                        if ((search.getList() == null) || (search.getList().isEmpty())) {
                            return Flowable.just(search);
                        }
                        // Each file's path is rewritten by UrlBuilder.buildFullPath. buffer with
                        // the list's own size then gathers the files back into one list, which is
                        // set on the same NetdiskSearch so it is emitted once.
                        return Flowable.fromIterable(search.getList()).map(new Function<GetFileList.CloudFileBean,
                                GetFileList.CloudFileBean>() {
                            @Override
                            public GetFileList.CloudFileBean apply(GetFileList.CloudFileBean file)
                                    throws Exception {
                                file.setPath(UrlBuilder.buildFullPath(CategoryDocFragment.this.dataBean, file.getPath()));
                                return file;
                            }
                        }).buffer(search.getList().size()).flatMap(new Function<List<GetFileList.CloudFileBean>,
                                org.reactivestreams.Publisher<NetdiskSearch>>() {
                            @Override
                            public org.reactivestreams.Publisher<NetdiskSearch> apply(List<GetFileList.CloudFileBean> files)
                                    throws Exception {
                                search.setList(files);
                                return Flowable.just(search);
                            }
                        });
                    }
                })
                .as(bindLifecycle()).subscribe(new Consumer<NetdiskSearch>() {
            @Override
            public void accept(NetdiskSearch search)
                    throws Exception {
                // Search results are always appended, even on page 1. A search fragment never
                // loads the local cache, and reload clears the adapter first.
                CategoryDocFragment.this.adapter.addFiles(search.getList());
                CategoryDocFragment.this.hasMore = (search.getRecords() > search.getPage_size() * search.getPage());
                CategoryDocFragment.this.page = (search.getPage() + 1);
                // Recomputes the action-mode selection against the larger list whenever the host
                // activity is in action mode.
                if ((CategoryDocFragment.this.getBaseActivity() != null) && (((CategoryDocActivity) CategoryDocFragment.this.getBaseActivity()).inActionMode)) {
                    CategoryDocFragment.this.selectionHelper.refreshSelection();
                }
                if (CategoryDocFragment.this.adapter.getItemCount() == 0) {
                    CategoryDocFragment.this.emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                CategoryDocFragment.this.emptyView.setVisibility(View.GONE);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable)
                    throws Exception {
                // On error the adapter, page and hasMore stay unchanged, so the next load-more
                // call asks for the same page again. Only the loading flag and the spinner are
                // reset.
                if (CategoryDocFragment.this.loadMoreListener != null) {
                    CategoryDocFragment.this.loadMoreListener.finishLoading();
                }
                if ((CategoryDocFragment.this.getHostActivity() != null) && (CategoryDocFragment.this.isVisible())) {
                    ((BaseActivity) CategoryDocFragment.this.getHostActivity()).getNavigationBar().dismissLoading();
                }
            }
        }, new io.reactivex.functions.Action() {
            // After a successful emission the completion action runs, so the listener's loading
            // state and the spinner are reset after success as well as after failure.
            @Override
            public void run()
                    throws Exception {
                if (CategoryDocFragment.this.loadMoreListener != null) {
                    CategoryDocFragment.this.loadMoreListener.finishLoading();
                }
                if ((CategoryDocFragment.this.getHostActivity() != null) && (CategoryDocFragment.this.isVisible())) {
                    ((BaseActivity) CategoryDocFragment.this.getHostActivity()).getNavigationBar().dismissLoading();
                }
            }
        });
    }

    /**
     * This is the local counterpart of loadCloudSearch, sent through
     * RetrofitClient.getLocalSecure() with the fragment passed as the first argument. It uses the
     * same paging and empty-view handling.
     */
    private void loadSearch() {
        SearchRequest searchRequest = new SearchRequest(this.currentPath, this.searchKeyword, new int[]{this.fileType}, this.page);
        RetrofitClient.getLocalSecure().enqueue(this, searchRequest, new BaseCallback() {
            @Override
            public void onFinish() {
                if (CategoryDocFragment.this.loadMoreListener != null) {
                    CategoryDocFragment.this.loadMoreListener.finishLoading();
                }
                if ((CategoryDocFragment.this.getHostActivity() != null) && (CategoryDocFragment.this.isVisible())) {
                    ((BaseActivity) CategoryDocFragment.this.getHostActivity()).getNavigationBar().dismissLoading();
                }
            }
            @Override
            public void onSuccess(BaseResponse baseResponse) {
                // The cast assumes the search request's response data is a NetdiskSearch.
                NetdiskSearch search = (NetdiskSearch) baseResponse.getData();
                CategoryDocFragment.this.adapter.addFiles(search.getList());
                CategoryDocFragment.this.hasMore = (search.getRecords() > search.getPage_size() * search.getPage());
                CategoryDocFragment.this.page = (search.getPage() + 1);
                if ((CategoryDocFragment.this.getBaseActivity() != null) && (((CategoryDocActivity) CategoryDocFragment.this.getBaseActivity()).inActionMode)) {
                    CategoryDocFragment.this.selectionHelper.refreshSelection();
                }
                if (CategoryDocFragment.this.adapter.getItemCount() == 0) {
                    CategoryDocFragment.this.emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                CategoryDocFragment.this.emptyView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Lists one category page from NetdiskFileApi with the first hardware entry's keys. Its paths
     * are rewritten as in loadCloudSearch, and it is cached the same way as loadFileList.
     */
    private void loadCloudFileList() {
        String hardwareId = this.dataBean.getHardware_id().get(0).getHardware_id();
        String pubkey = this.dataBean.getHardware_id().get(0).getPubkey();
        String prikey = this.dataBean.getHardware_id().get(0).getPrikey();
        CategoryListRequest request = new CategoryListRequest(
                new int[]{this.fileType},
                this.currentPath,
                hardwareId, pubkey, prikey, this.page, true);

        NetdiskFileApi.getInstance().getFileList(request)
                .flatMap(new Function<GetFileList, org.reactivestreams.Publisher<GetFileList>>() {
                    @Override
                    public org.reactivestreams.Publisher<GetFileList> apply(final GetFileList fileList)
                            throws Exception {
                        if ((fileList.getList() == null) || (fileList.getList().isEmpty())) {
                            return Flowable.just(fileList);
                        }
                        return Flowable.fromIterable(fileList.getList()).map(new Function<GetFileList.CloudFileBean, GetFileList.CloudFileBean>() {
                            @Override
                            public GetFileList.CloudFileBean apply(GetFileList.CloudFileBean file)
                                    throws Exception {
                                file.setPath(UrlBuilder.buildFullPath(CategoryDocFragment.this.dataBean, file.getPath()));
                                return file;
                            }
                        }).buffer(fileList.getList().size()).flatMap(new Function<List<GetFileList.CloudFileBean>,
                                org.reactivestreams.Publisher<GetFileList>>() {
                            @Override
                            public org.reactivestreams.Publisher<GetFileList> apply(List<GetFileList.CloudFileBean> files)
                                    throws Exception {
                                fileList.setList(files);
                                return Flowable.just(fileList);
                            }
                        });
                    }
                })
                .as(bindLifecycle()).subscribe(new Consumer<GetFileList>() {
            @Override
            public void accept(GetFileList fileList)
                    throws Exception {
                // Page 1 replaces everything, including the cached rows from loadLocalFiles. A
                // null list becomes an empty list, so stale cached rows disappear. Later pages
                // append.
                if (CategoryDocFragment.this.page == 1) {
                    CategoryDocFragment.this.adapter.setFiles(fileList.getList() != null ?
                            fileList.getList() : new ArrayList());
                } else {
                    CategoryDocFragment.this.adapter.addFiles(fileList.getList());
                }
                // Gets the page number before it is advanced below. Page 1 must arrive as 1 so
                // that the old cache for this path and type is deleted first.
                CategoryDocFragment.this.cacheFileList(fileList.getList(), CategoryDocFragment.this.page);
                CategoryDocFragment.this.hasMore = (fileList.getRecords() > fileList.getPage_size() * fileList.getPage());
                CategoryDocFragment.this.page = (fileList.getPage() + 1);
                if ((CategoryDocFragment.this.getBaseActivity() != null) && (((CategoryDocActivity) CategoryDocFragment.this.getBaseActivity()).inActionMode)) {
                    CategoryDocFragment.this.selectionHelper.refreshSelection();
                }
                if (CategoryDocFragment.this.adapter.getItemCount() == 0) {
                    CategoryDocFragment.this.emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                CategoryDocFragment.this.emptyView.setVisibility(View.GONE);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable)
                    throws Exception {
                if (CategoryDocFragment.this.loadMoreListener != null) {
                    CategoryDocFragment.this.loadMoreListener.finishLoading();
                }
                if ((CategoryDocFragment.this.getHostActivity() != null) && (CategoryDocFragment.this.isVisible())) {
                    ((BaseActivity) CategoryDocFragment.this.getHostActivity()).getNavigationBar().dismissLoading();
                }
            }
        }, new io.reactivex.functions.Action() {
            @Override
            public void run()
                    throws Exception {
                if (CategoryDocFragment.this.loadMoreListener != null) {
                    CategoryDocFragment.this.loadMoreListener.finishLoading();
                }
                if ((CategoryDocFragment.this.getHostActivity() != null) && (CategoryDocFragment.this.isVisible())) {
                    ((BaseActivity) CategoryDocFragment.this.getHostActivity()).getNavigationBar().dismissLoading();
                }
            }
        });
    }

    /**
     * The local listing request. The response handling below matches loadCloudFileList's consumer
     * step for step.
     */
    private void loadFileList() {
        CategoryFileListRequest categoryFileListRequest = new CategoryFileListRequest(new int[]{this.fileType}, this.currentPath, this.page, true);
        RetrofitClient.getLocalSecure().enqueue(this, categoryFileListRequest, new BaseCallback() {
            @Override
            public void onFinish() {
                if (CategoryDocFragment.this.loadMoreListener != null) {
                    CategoryDocFragment.this.loadMoreListener.finishLoading();
                }
                if ((CategoryDocFragment.this.getHostActivity() != null) && (CategoryDocFragment.this.isVisible())) {
                    ((BaseActivity) CategoryDocFragment.this.getHostActivity()).getNavigationBar().dismissLoading();
                }
            }
            @Override
            public void onSuccess(BaseResponse baseResponse) {
                // The cast assumes the listing request's response data is a GetFileList.
                GetFileList fileList = (GetFileList) baseResponse.getData();
                if (CategoryDocFragment.this.page == 1) {
                    CategoryDocFragment.this.adapter.setFiles(fileList.getList() != null ?
                            fileList.getList() : new ArrayList());
                } else {
                    CategoryDocFragment.this.adapter.addFiles(fileList.getList());
                }
                // Caching follows the adapter update and uses the page as it was requested.
                CategoryDocFragment.this.cacheFileList(fileList.getList(), CategoryDocFragment.this.page);
                CategoryDocFragment.this.hasMore = (fileList.getRecords() > fileList.getPage_size() * fileList.getPage());
                CategoryDocFragment.this.page = (fileList.getPage() + 1);
                if ((CategoryDocFragment.this.getBaseActivity() != null) && (((CategoryDocActivity) CategoryDocFragment.this.getBaseActivity()).inActionMode)) {
                    CategoryDocFragment.this.selectionHelper.refreshSelection();
                }
                if (CategoryDocFragment.this.adapter.getItemCount() == 0) {
                    CategoryDocFragment.this.emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                CategoryDocFragment.this.emptyView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Set by a Flag event and consumed in onStart.
     */
    private boolean needRefresh = false;

    /**
     * Copies the flag's state, so a later disabled flag cancels a pending refresh before onStart
     * runs.
     */
    private void handleRefreshEvent(Flag flag) {
        this.needRefresh = flag.isEnabled();
    }

    /**
     * selectionHelper is null until onViewReady; events received earlier are ignored.
     */
    private void handleSelectionEvent(FinishActionModeEvent event) {
        if (this.selectionHelper != null) {
            this.selectionHelper.finishActionMode();
        }
    }

    /**
     * Events that arrive while no view exists are dropped; onStart applies the stored choice again
     * later. The fragment whose type matches the event switches at once, and the others switch 250
     * ms later on the main handler.
     */
    private void handleViewTypeEvent(final SelectionEvent event) {
        if (this.recyclerView == null) {
            return;
        }
        if (event.getFileType() == this.fileType) {
            switchLayoutManager(event.getShowBy());
            return;
        }
        ArsCloudApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CategoryDocFragment.this.switchLayoutManager(event.getShowBy());
            }
        }, 250L);
    }

    /**
     * Runs outside the caller on a separate scheduler. Page 1 first calls
     * CloudFileUtils.deleteFileList for this path and type; every page then saves its files. A null
     * list saves nothing.
     */
    void cacheFileList(final List<GetFileList.CloudFileBean> files, final int loadedPage) {
        // Flowable.empty() completes at once. With subscribeOn(io) the completion action runs on
        // an io thread. currentPath and fileType are read when the action runs. The subscription
        // is not added to the fragment's disposables.
        Flowable.empty().subscribeOn(io.reactivex.schedulers.Schedulers.io()).doOnComplete(new io.reactivex.functions.Action() {
            @Override
            public void run()
                    throws Exception {
                // Deleting only on page 1 lets the cache rebuild from the first page, then grow as
                // later pages are saved.
                if (loadedPage == 1) {
                    CloudFileUtils.deleteFileList(CategoryDocFragment.this.currentPath, CategoryDocFragment.this.fileType, 6);
                }
                if (files != null) {
                    CloudFileUtils.saveFiles(files, 6);
                }
            }
        }).subscribe();
    }

    /**
     * Opens the delete-file dialog for all selected positions. The box source needs permission
     * value 2 and shows a toast otherwise. On confirmation the selection ends, and fewer than 50
     * files are removed from the adapter in place. 50 or more cause a full reload from page 1.
     */
    public void deleteSelected() {
        // Each file comes from a key of getSelectedPositions, which is read again on each pass of
        // the loop.
        List<GetFileList.CloudFileBean> selected = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < this.recyclerView.getSelectedPositions().size(); i++) {
            selected.add(this.adapter.getFile(this.recyclerView.getSelectedPositions().keyAt(i)));
        }

        if (fromSource == 2) {
            if (!FileActions3.hasPermission(dataBean, 2)) {
                UiUtil.showShortToast("没有文件修改权限");
                return;
            }
            // Both listeners have the same body, so either button clears the choices and then
            // removes the files or reloads.
            FileActions3.showDeleteFileDialog(getChildFragmentManager(), dataBean, selected,
                    currentPath,
                    new OnDialogFragmentButtonClickListener() {
                        @Override
                        public boolean onButtonClick(View view) {
                            recyclerView.clearChoices();
                            if (selected.size() < 50) {
                                adapter.removeFiles(selected);
                            } else {
                                reload();
                            }
                            return true;
                        }
                    },
                    new OnDialogFragmentButtonClickListener() {
                        @Override
                        public boolean onButtonClick(View view) {
                            recyclerView.clearChoices();
                            if (selected.size() < 50) {
                                adapter.removeFiles(selected);
                            } else {
                                reload();
                            }
                            return true;
                        }
                    });
        } else {
            // The second argument is passed as null for sources other than 2.
            FileActions2.showDeleteDialog((FragmentActivity) getHostActivity(), null, selected, new OnDialogFragmentButtonClickListener() {
                @Override
                public boolean onButtonClick(View view) {
                    recyclerView.clearChoices();
                    if (selected.size() < 50) {
                        adapter.removeFiles(selected);
                    } else {
                        reload();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Source 2 needs permission value 8 and shows a short toast otherwise. Denial returns early,
     * so action mode stays open.
     */
    public void downloadSelected() {
        List<GetFileList.CloudFileBean> selected = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            selected.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }

        if (fromSource == 2) {
            if (!FileActions3.hasPermission(dataBean, 8)) {
                UiUtil.showShortToast("没有文件下载权限");
                return;
            }
            FileActions3.downloadCloudFiles((BaseActivity) getHostActivity(), dataBean, selected);
        } else {
            FileActions2.downloadFiles((FragmentActivity) getHostActivity(), selected);
        }

        // Every subscribed fragment receives this event, and handleSelectionEvent ends its action
        // mode.
        RxBus.getInstance().post(new FinishActionModeEvent());
    }

    /**
     * Works on the first key of the selection, so at least one item must be selected. A successful
     * rename changes the bean in place and rebinds the whole list, because its position is not
     * tracked.
     */
    public void renameSelected() {
        //1.判断当前打开方式
        //2.如果是box->根据对应的硬件账户判断是只有只读、只写、读写
        //3.显示对应的视图
        final GetFileList.CloudFileBean file = adapter.getFile(recyclerView.getSelectedPositions().keyAt(0));
        // Rename uses the same permission value, 2, as delete.
        if (fromSource == 2) {
            if (!FileActions3.hasPermission(dataBean, 2)) {
                UiUtil.showShortToast("没有文件修改权限");
                return;
            }

            FileActions3.showRenameDialog(getChildFragmentManager(), file, dataBean, new FileRenameDialog.OnRenameListener() {
                @Override
                public void onRenamed(String newName) {
                    file.setName(newName);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure() {
                    super.onFailure();
                }
            });
        } else {
            FileActions2.showRenameDialog((FragmentActivity) getHostActivity(), file, new FileRenameDialog.OnRenameListener() {
                @Override
                public void onRenamed(String newName) {
                    file.setName(newName);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure() {
                }
            });
        }
    }

    /**
     * Sharing in source 2 checks the download permission value, 8. Unlike download, it posts no
     * FinishActionModeEvent.
     */
    public void shareSelected() {
        List<GetFileList.CloudFileBean> selected = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            selected.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }
        if (fromSource == 2) {
            if (!FileActions3.hasPermission(dataBean, 8)) {
                UiUtil.showShortToast("没有文件下载权限");
                return;
            }
            FileActions3.showShareCloudFileDialog(getChildFragmentManager(), selected, dataBean);
        } else {
            FileActions2.shareFiles((FragmentActivity) getHostActivity(), selected);
        }
    }

    /**
     * Uses the first selected item and needs no permission.
     */
    public void showProperties() {
        final GetFileList.CloudFileBean selected = adapter.getFile(recyclerView.getSelectedPositions().keyAt(0));

        if (fromSource == 2) {
            FileActions3.showFileProperty(getChildFragmentManager(), selected);
        } else {
            FileActions2.showFileProperty((BaseActivity) getHostActivity(), selected);
        }
    }

    /**
     * Always goes through FileActions2 with a null second argument, whatever fromSource is.
     */
    public void moveSelected() {
        List<GetFileList.CloudFileBean> selected = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            selected.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }

        FileActions2.openMovePage(getBaseActivity(), null, selected);
    }

    /**
     * Always goes through FileActions2 with a null second argument, the same as moving.
     */
    public void copySelected() {
        List<GetFileList.CloudFileBean> selected = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            selected.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }

        FileActions2.openCopyPage(getBaseActivity(), null, selected);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflateLayout(R.layout.fragment_category_doc, container);
    }

    /**
     * The layout manager, the adapter view mode and the load-more listener's manager all come from
     * the same stored preference, so they start out consistent. switchLayoutManager later keeps
     * them in step.
     */
    @Override
    public void onViewReady() {
        Bundle arguments = getArguments();
        this.searchKeyword = arguments.getString("search", "");
        this.currentPath = arguments.getString("currentpath", "/");
        // The defaults are an empty keyword, "/", type 2 and source 0.
        this.fileType = arguments.getInt("type", 2);
        this.fromSource = arguments.getInt("bundle_key_from", 0);
        this.dataBean = arguments.getParcelable("dataBean");
        this.recyclerView = ((MultiChoiceRecyclerView) findView(R.id.list));
        this.linearLayoutManager = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);
        // The grid shows four columns.
        this.gridLayoutManager = new GridLayoutManager(getBaseActivity(), 4);
        this.spacingDecoration = new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_view_grid_spacing));
        this.emptyView = findView(R.id.emptyView);
        this.adapter = new NetdiskFileAdapter(getHostActivity());
        adapter.setViewMode(AccountPreferences.getInstance().getFileShowBy() ==
                16385 ? 16401 : 16402);
        // Stable ids depend on the ids that NetdiskFileAdapter returns for its items.
        this.adapter.setHasStableIds(true);

        this.adapter.setOnItemClickListener(new ItemClickHandler(adapter));
        // Inner-class creation needs the host activity's instance, so this throws
        // ClassCastException under any other host.
        selectionHelper = ((CategoryDocActivity) getHostActivity()).new DocActionModeCallback
                ((CategoryDocActivity) getBaseActivity(), this.recyclerView);
        this.recyclerView.setLayoutManager(AccountPreferences.getInstance().getFileShowBy() ==
                16385 ? this.linearLayoutManager : this.gridLayoutManager);
        this.recyclerView.addItemDecoration(this.spacingDecoration);
        this.recyclerView.setMultiChoiceListener(getBaseActivity(), this.selectionHelper);
        this.recyclerView.setMultiChoiceEnable(true);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(this.adapter);
        this.loadMoreListener = new EndlessScrollListener(
                AccountPreferences.getInstance().getFileShowBy() ==
                        16385 ? this.linearLayoutManager : this.gridLayoutManager) {
            @Override
            public void onLoadMore() {
                // Nothing is requested once the last response reported no further records.
                if (CategoryDocFragment.this.hasMore) {
                    CategoryDocFragment.this.loadData();
                }
            }
        };
        this.recyclerView.addOnScrollListener(this.loadMoreListener);
        // Only the first view loads data; a view built again just clears the listener's loading
        // flag.
        if (!this.viewDestroyed) {
            loadData();
            return;
        }
        this.loadMoreListener.finishLoading();
    }

    /**
     * Page 1 and an empty adapter must be set before loadData, so that the listing branch loads
     * the cache and replaces the list.
     */
    private void reload() {
        page = 1;
        adapter.clearFiles();
        loadData();
    }

    public int getType() {
        return this.fileType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribing in onCreate and disposing in onDestroy keeps the events arriving while the
        // view is destroyed, so the handlers check their view fields for null.
        subscribeEvents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeAll();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.viewDestroyed = true;
    }

    /**
     * Three bus subscriptions, each delivered on the Android main thread and registered through
     * addDisposables.
     */
    private void subscribeEvents() {
        RxBus rxBus = RxBus.getInstance();
        addDisposables(rxBus.observe(SelectionEvent.class)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<SelectionEvent>() {
                    @Override
                    public void accept(SelectionEvent event)
                            throws Exception {
                        CategoryDocFragment.this.handleViewTypeEvent(event);
                    }
                }), rxBus.observe(FinishActionModeEvent.class).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FinishActionModeEvent>() {
                    @Override
                    public void accept(FinishActionModeEvent event)
                            throws Exception {
                        CategoryDocFragment.this.handleSelectionEvent(event);
                    }
                }), rxBus.observe(Flag.class).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Flag>() {
                    @Override
                    public void accept(Flag flag)
                            throws Exception {
                        CategoryDocFragment.this.handleRefreshEvent(flag);
                    }
                }));
    }

    /**
     * Reapplies the stored layout choice on every start. A pending refresh reloads from page 1
     * and then clears needRefresh here only, so other subscribers still reload when they start.
     */
    @Override
    public void onStart() {
        super.onStart();
        switchLayoutManager(AccountPreferences.getInstance().getFileShowBy());
        if (this.needRefresh) {
            reload();
            this.needRefresh = false;
        }
    }

    /**
     * Holds the adapter passed in, which onViewReady sets to the fragment's own adapter.
     */
    private class ItemClickHandler
            implements SelectableRecyclerAdapter.ItemClickListener {
        private NetdiskFileAdapter adapter;

        public ItemClickHandler(NetdiskFileAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Box files open with the first hardware entry's id. All other sources open through
         * FileActions2.
         */
        @Override
        public void onItemClick(int position) {
            GetFileList.CloudFileBean cloudFile = adapter.getFile(position);
            if (CategoryDocFragment.this.fromSource == 2) {
                FileActions3.openCloudDocument((BaseActivity) CategoryDocFragment.this.getHostActivity(),
                        CategoryDocFragment.this.dataBean.getHardware_id().get(0).getHardware_id(),
                        cloudFile);
            } else {
                FileActions2.openFile(CategoryDocFragment.this.getBaseActivity(), cloudFile);
            }
        }
    }

    /**
     * A dialog button listener that ends action mode through the bus rather than through a direct
     * call on selectionHelper.
     */
    static class FinishActionModeListener extends OnDialogFragmentButtonClickListener {
        @Override
        public boolean onButtonClick(View view) {
            RxBus.getInstance().post(new FinishActionModeEvent());
            return true;
        }
    }
}
