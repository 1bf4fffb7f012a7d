/*
 * Lists audio files from the cloud drive one page at a time, and sends a tapped file to DLNA
 * playback. onViewReady sets up the list and an endless-scroll listener and then loads the first
 * page. Each successful response appends its items to the adapter and works out whether another
 * page exists. The page and hasMore fields are shared by the scroll listener and the request
 * callback, so a later page is asked for only after a response has set them.
 */
package com.wellelia.cloud.fragment.task;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.file.request.CategoryFileListRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

public class CloudAudioListFragment extends BaseFragment {
    /**
     * The next page to request. It starts at 1 and afterwards follows the page number the server
     * reports, plus one.
     */
    private int page = 1;
    private View emptyView;
    /**
     * Stays false until a response shows more records, so scrolling triggers no request before the
     * first page arrives.
     */
    private boolean hasMore = false;
    private CloudFileAdapter adapter;
    private EndlessScrollListener loadMoreListener;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_dlna_audio_list, container, false);
    }

    @Override
    public void onViewReady() {
        RecyclerView fileList = (RecyclerView) findView(R.id.list);
        emptyView = findView(R.id.emptyView);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);
        fileList.setHasFixedSize(true);
        fileList.setLayoutManager(layoutManager);
        fileList.setItemAnimator(new DefaultItemAnimator());
        adapter = new CloudFileAdapter();
        adapter.setHasStableIds(true);
        fileList.setAdapter(adapter);

        // onLoadMore fires on scrolling but does nothing unless the last response reported more
        // pages.
        loadMoreListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    loadFiles();
                }
            }
        };
        fileList.addOnScrollListener(loadMoreListener);

        loadFiles();
    }

    /**
     * Fires the request for the current value of page. Results are appended, so calling it twice
     * for the same page would add that page's items twice.
     */
    private void loadFiles() {
        // Progress is shown only when there is a host and the fragment is visible. Hiding it in
        // onFinish uses the same check.
        if (getHostActivity() != null && getUserVisibleHint()) {
            ((BaseActivity) getHostActivity()).getNavigationBar().showProgress();
        }

        // The category filter, the root path "/" and the current page number go into the request.
        CategoryFileListRequest request = new CategoryFileListRequest(new int[]{4}, "/", page, true);

        RetrofitClient.getLocalSecure().enqueue(this, request,
                new BaseCallback() {
                    @Override
                    public void onFinish() {
                        if (loadMoreListener != null) {
                            // Tells the scroll listener that this load has ended, so a later
                            // scroll can ask for more.
                            loadMoreListener.finishLoading();
                        }
                        if (getHostActivity() != null && getUserVisibleHint()) {
                            ((BaseActivity) getHostActivity()).getNavigationBar().hideProgress();
                        }
                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        GetFileList getFileList = (GetFileList) response.getData();

                        // setItems appends rather than replaces, so the list grows by one page per
                        // response.
                        adapter.setItems(getFileList.getList());

                        // More pages remain while the loaded pages cover fewer than all records
                        hasMore = getFileList.getRecords() > getFileList.getPage_size() * getFileList.getPage();

                        page = getFileList.getPage() + 1;

                        // The check uses the adapter's running total, so the empty view shows only
                        // when nothing has been loaded across all pages.
                        if (adapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private class CloudFileAdapter extends RecyclerView.Adapter<CloudFileAdapter.CloudFileViewHolder> {
        /**
         * Created lazily on the first setItems and then only grown. getItemCount treats null as
         * zero rows.
         */
        private List<GetFileList.CloudFileBean> items;

        @Override
        public CloudFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CloudFileViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_local_file_linear_file, parent, false));
        }

        @Override
        public long getItemId(int position) {
            // Stable ids come from the hash of the full path, so the item animator can match rows
            // across notifyDataSetChanged.
            return items.get(position).getFullPath().hashCode();
        }

        @Override
        public void onBindViewHolder(CloudFileViewHolder holder, int position) {
            GetFileList.CloudFileBean fileBean = items.get(position);
            FileIcons.showCloudFileIcon(holder.iconView, fileBean);
            holder.nameView.setText(fileBean.getName());

            holder.timeView.setText(fileBean.getMtime());
            holder.sizeView.setText(FileSizeFormatter.formatBytes(fileBean.getSize()));
        }

        public void setItems(List<GetFileList.CloudFileBean> items) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }

            return items.size();
        }

        class CloudFileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView iconView;
            TextView nameView;
            TextView timeView;
            TextView sizeView;

            public CloudFileViewHolder(View itemView) {
                super(itemView);

                final View rippleView = itemView.findViewById(R.id.local_file_ripple_view);
                if (rippleView != null) {
                    ViewUtil.setSelectableBackground(rippleView);
                }

                iconView = (ImageView) itemView.findViewById(R.id.local_file_file_icon);
                nameView = (TextView) itemView.findViewById(R.id.local_file_file_name);
                timeView = (TextView) itemView.findViewById(R.id.local_file_file_time);
                sizeView = (TextView) itemView.findViewById(R.id.local_file_file_size);
                // The shared row layout has a checkbox that this list does not use, so it is
                // hidden.
                itemView.findViewById(R.id.local_file_file_check_box).setVisibility(View.GONE);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Uses the bean at the row's current adapter position, so the item matches what is
                // shown even after the list has grown.
                FileActions2.castToDlna(getBaseActivity(), items.get(getAdapterPosition()), false);
            }
        }
    }
}
