/*
 * Lists the files of one cloud-drive folder so the user can pick files to add to the family
 * circle, one fragment per folder. Data is loaded page by page through RetrofitClient and fed into
 * a CloudFileAdapter, and an endless-scroll listener asks for the next page while the last
 * response said more exist. At the root path "/", the system paths are fetched first and set as
 * the adapter's selectable files, and only then is the folder listing requested. Tapping a folder
 * asks the host activity to replace this fragment with one for that folder's path, and getItems
 * returns the checked files.
 */
package com.wellelia.cloud.fragment.sharecircle;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.sharecircle.ShareCircleAddActivity;
import com.wellelia.cloud.adapter.sharecircle.CloudFileAdapter;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.file.request.PathListRequest;
import com.wellelia.cloud.retrofit.file.request.SystemPathRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.view.ZeroItemDecoration;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 向家庭圈添加文件
 */
public class ShareCircleAddFragment extends BaseFragment {

    private MultiChoiceRecyclerView recyclerView;

    private CloudFileAdapter adapter;

    private EndlessScrollListener loadMoreListener;

    private String title;

    private String path;

    /**
     * Set from each list response; onLoadMore requests another page only while this is true.
     */
    private boolean hasMore;

    /**
     * Next page to request, starting at 1; it grows after each successful response and is set back
     * to 1 by resetPage.
     */
    private int page = 1;

    public static ShareCircleAddFragment newInstance(Bundle args) {
        ShareCircleAddFragment fragment = new ShareCircleAddFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    private void initRecyclerView() {
        recyclerView = (MultiChoiceRecyclerView) findView(R.id.list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity(),
                LinearLayoutManager.VERTICAL, false);
        // Fires near the end of the list; finishLoading in loadFileList's onComplete lets it fire
        // again for the next page.
        loadMoreListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    loadData();
                }
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ZeroItemDecoration());
        // Multi-choice is enabled without a choice callback; the picked files are read back
        // through getItems.
        recyclerView.setMultiChoiceListener((AppCompatActivity) getHostActivity(), null);
        recyclerView.setMultiChoiceEnable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(loadMoreListener);
        // The first load starts only after the adapter is attached, since every response writes
        // into adapter.
        loadData();
    }

    private void loadFileList() {
        RetrofitClient.getLocalSecure().execute(ShareCircleAddFragment.this, new PathListRequest(path, page), new BaseCallback() {

            @Override
            public void onComplete() {
                super.onComplete();
                if (loadMoreListener != null) {
                    loadMoreListener.finishLoading();
                }
            }

            @Override
            public void onSuccess(BaseResponse baseResponse) {
                GetFileList fileList = (GetFileList) baseResponse.getData();
                // Page 1 replaces the adapter contents and later pages append to them.
                if (page == 1) {
                    if ("/".equals(path)) {
                        // On the root's first page an extra category-1 entry named "*public*" is
                        // put at position 0; tapping it opens a folder titled with the fixed
                        // circle name instead of its own name.
                        fileList.getList().add(0, new GetFileList.CloudFileBean(1, null, "*public*", "/", 0, 0L));
                    }
                    adapter.setFiles(fileList.getList());
                } else {
                    adapter.addFiles(fileList.getList());
                }
                // The page field advances before hasMore is computed, but hasMore uses the page
                // number echoed in the response.
                page++;
                // Example: 45 records with page size 20 and response page 2 gives 45 > 40, so more
                // remain; page 3 gives 45 > 60, so loading stops.
                hasMore = fileList.getRecords() > (fileList.getPage_size() * fileList.getPage());
            }
        });
    }

    private void loadRootList() {
        final List fileList = new ArrayList();
        RetrofitClient.getLocalSecure().execute(ShareCircleAddFragment.this, new SystemPathRequest(), new BaseCallback() {

            @Override
            public void onSuccess(BaseResponse baseResponse) {
                GetFileList fileList = (GetFileList) baseResponse.getData();
                // System paths become the adapter's selectable set before the root listing is
                // requested, so the listing is fetched only after this call succeeds.
                adapter.setSelectableFiles(fileList.getList());
                loadFileList();
            }
        });
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_share_circle_add, parent, false);
    }

    public String getPath() {
        return path;
    }

    public List<GetFileList.CloudFileBean> getItems() {
        return adapter.getCheckedFiles();
    }

    /**
     * Starting again at page 1 makes the next response replace the list; at the root it also
     * fetches the system paths again.
     */
    public void resetPage() {
        page = 1;
        loadData();
    }

    /**
     * The root "/" goes through loadRootList, and any other path, including null when no arguments
     * were given, goes straight to loadFileList.
     */
    public void loadData() {
        if ("/".equals(path)) {
            loadRootList();
        } else {
            loadFileList();
        }
    }

    @Override
    public void onViewReady() {
        super.onViewReady();
        ((ShareCircleAddActivity) getHostActivity()).getNavigationBar().setTitle(title);
        initRecyclerView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing "path" argument falls back to the root "/".
            this.path = getArguments().getString("path", "/");
            this.title = getArguments().getString("title");
        }
        adapter = new CloudFileAdapter();
        adapter.setHasStableIds(true);
        // Only category-1 entries react to taps; the new fragment inherits all current arguments,
        // with path and title overwritten.
        adapter.setOnItemClickListener(position -> {
            GetFileList.CloudFileBean file = adapter.getFile(position);
            if (1 == file.getCategory()) {
                Bundle args = new Bundle(getArguments());
                args.putString("path", file.getFullPath());
                args.putString("title", "*public*".equals(file.getName()) ? "家庭圈" : file.getName());
                ((ShareCircleAddActivity) getHostActivity()).replaceFragment(args);
            }
        });
    }
}
