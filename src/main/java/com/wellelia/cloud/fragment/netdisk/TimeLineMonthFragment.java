/*
 * Shows a list of month groups for one folder's photos or videos, where each row has a cover
 * image, a year-month title and a file count, and tapping a row opens
 * CategoryTimeLineDetailActivity for that month. When the view is ready, the arguments are read,
 * the adapter is filled from the TimeAxisHelper cache, and then a network request is made. That
 * request goes either through the local secure client or, for the share-group source, through
 * NetdiskFileApi using the first hardware entry's id and keys. Each successful reply replaces the
 * adapter rows, toggles the empty view and overwrites the cache on an io thread. The host activity
 * must be an AbstractTimeLineActivity, whose navigation bar loader is shown before a request and
 * hidden when it ends.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractTimeLineActivity;
import com.wellelia.cloud.activity.netdisk.CategoryTimeLineDetailActivity;
import com.wellelia.cloud.domain.netdisk.GetTimeAxis;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.localdb.TimeAxisHelper;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.client.NetdiskFileApi;
import com.wellelia.cloud.retrofit.file.request.TimeAxisRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.util.ViewUtil;

import io.reactivex.functions.Consumer;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

/**
 * 时间轴
 */

public class TimeLineMonthFragment extends BaseFragment{
    private RecyclerView list;
    private View emptyView;

    /**
     * Folder path used as the cache key, as the request path and as the detail screen's path
     * extra.
     */
    private String currentPath;
    /**
     * A value of 3 selects photo wording and 998 in local cover URLs; any other value selects
     * video wording and 999.
     */
    private int mediaType;
    private boolean autoDlna;
    private boolean isShare;

    private TimeLineMonthFragment.TimeLineAdapter adapter;
    /**
     * Read only when fromKey is 2, where its first hardware entry supplies the device id and keys
     * and its data expands entry paths.
     */
    private FileList.DataBean dataBean;
    private int fromKey;
    private int groupId;

    private boolean viewDestroyed = false;

    /**
     * Reads the cache synchronously on the calling thread so rows appear before the network reply;
     * an empty cache shows the empty view.
     */
    private void loadCachedTimeAxis() {
        List<GetTimeAxis.TimeAxisBean> beans = TimeAxisHelper.loadTimeAxis(currentPath, 2, mediaType);
        adapter.setData(beans);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    // Replaces the cached month entries on a background thread
    private void saveTimeAxis(final List<GetTimeAxis.TimeAxisBean> timeAxisList) {
        // Flowable.empty completes as soon as it is subscribed, and subscribeOn moves that
        // subscription to an io thread, so the database work in doOnComplete runs off the main
        // thread; the Disposable is discarded.
        Flowable.empty().subscribeOn(io.reactivex.schedulers.Schedulers.io()).doOnComplete(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                // The delete always runs first, so a null list from the server leaves the cache
                // empty rather than stale.
                TimeAxisHelper.deleteTimeAxis(currentPath, 2, mediaType);
                if (timeAxisList != null) {
                    TimeAxisHelper.saveTimeAxis(currentPath, timeAxisList, 2, mediaType);
                }
            }
        }).subscribe();
    }

    private void loadTimeAxis() {
        // The cast requires the host to be an AbstractTimeLineActivity; the visibility check keeps
        // a hidden fragment from changing the shared navigation bar.
        if(getActivity() != null && getUserVisibleHint()){
            ((AbstractTimeLineActivity) getActivity()).getNavigationBar().showLoading();
        }

        // source 2: opened from a share group
        if (fromKey == 2) {
            requestShareTimeAxis();
        } else {
            requestTimeAxis();
        }
    }

    private void requestTimeAxis() {
        // Same cache key triple (mediaType, 2, currentPath) that loadCachedTimeAxis and
        // saveTimeAxis use.
        TimeAxisRequest body = new TimeAxisRequest(mediaType, 2, currentPath);
        RetrofitClient.getLocalSecure().enqueue(this, body, new BaseCallback() {

            @Override
            public void onFinish() {
                super.onFinish();
                // Same guard as when the loader was shown in loadTimeAxis.
                if(getActivity() != null && getUserVisibleHint()){
                    ((AbstractTimeLineActivity) getActivity()).getNavigationBar().hideLoading();
                }
            }

            @Override
            public void onSuccess(BaseResponse baseResponse) {
                // Assumes the response data is a non-null GetTimeAxis.
                GetTimeAxis data = (GetTimeAxis) baseResponse.getData();

                // A null list is replaced by an empty one because setData calls addAll, which
                // needs a non-null collection.
                if (data.getTimeaxis() == null || data.getTimeaxis().size() <= 0) {
                    adapter.setData(new ArrayList<GetTimeAxis.TimeAxisBean>());
                } else {
                    adapter.setData(data.getTimeaxis());
                }

                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                // Passes the raw list, possibly null, which saveTimeAxis treats as "clear the
                // cache only".
                saveTimeAxis(data.getTimeaxis());
            }

        });
    }

    private void requestShareTimeAxis() {
        // Needs at least one hardware entry, otherwise get(0) throws before any request is made.
        String hardwareId = dataBean.getHardware_id().get(0).getHardware_id();
        String pubkey = dataBean.getHardware_id().get(0).getPubkey();
        String prikey = dataBean.getHardware_id().get(0).getPrikey();

        com.wellelia.cloud.retrofit.request2.TimeAxisRequest body = new com.wellelia.cloud.retrofit.request2.TimeAxisRequest(hardwareId, pubkey, prikey, mediaType,
                2,
                currentPath);

        NetdiskFileApi.getInstance().getTimeAxis(body)
                .flatMap(new io.reactivex.functions.Function<GetTimeAxis, org.reactivestreams.Publisher<GetTimeAxis>>() {
                    @Override
                    public org.reactivestreams.Publisher<GetTimeAxis> apply(GetTimeAxis getTimeAxis) throws Exception {
                        // The empty case is returned unchanged, which also keeps buffer from being
                        // called with a count of 0, a value RxJava rejects.
                        if (getTimeAxis.getTimeaxis() == null || getTimeAxis.getTimeaxis().isEmpty()) {
                            return Flowable.just(getTimeAxis);
                        }
                        // Expand every entry's path to the full path of the shared device
                        return Flowable.fromIterable(getTimeAxis.getTimeaxis())
                                .map(new io.reactivex.functions.Function<GetTimeAxis.TimeAxisBean, GetTimeAxis.TimeAxisBean>() {
                                    @Override
                                    public GetTimeAxis.TimeAxisBean apply(GetTimeAxis.TimeAxisBean timeAxisBean) throws Exception {
                                        // Rewrites each bean's path in place, so both the adapter
                                        // and the cache receive the expanded path.
                                        String fullPath = UrlBuilder.buildFullPath(dataBean, timeAxisBean.getPath());
                                        timeAxisBean.setPath(fullPath);
                                        return timeAxisBean;
                                    }
                                })
                                .buffer(getTimeAxis.getTimeaxis().size())
                                .flatMap(new io.reactivex.functions.Function<List<GetTimeAxis.TimeAxisBean>, org.reactivestreams.Publisher<GetTimeAxis>>() {
                                    @Override
                                    public org.reactivestreams.Publisher<GetTimeAxis> apply(List<GetTimeAxis.TimeAxisBean> list) throws Exception {
                                        // Puts the expanded list back on the same response object,
                                        // so one GetTimeAxis reaches the subscriber.
                                        getTimeAxis.setTimeaxis(list);
                                        return Flowable.just(getTimeAxis);
                                    }
                                });

                    }
                })
                .as(this.bindLifecycle())
                .subscribe(new Consumer<GetTimeAxis>() {
                    @Override
                    public void accept(GetTimeAxis data) throws Exception {
                        // Same handling as the local path: an empty fallback list, an empty-view
                        // toggle and a cache overwrite.
                        if (data.getTimeaxis() == null || data.getTimeaxis().size() <= 0) {
                            adapter.setData(new ArrayList<GetTimeAxis.TimeAxisBean>());
                        } else {
                            adapter.setData(data.getTimeaxis());
                        }

                        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        saveTimeAxis(data.getTimeaxis());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On error the loader is only hidden, and the rows loaded from the cache
                        // stay on screen.
                        if(getActivity() != null && getUserVisibleHint()){
                            ((AbstractTimeLineActivity) getActivity()).getNavigationBar().hideLoading();
                        }
                    }
                }, new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        if(getActivity() != null && getUserVisibleHint()){
                            ((AbstractTimeLineActivity) getActivity()).getNavigationBar().hideLoading();
                        }
                    }
                });
    }


    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_time_line_date, container, false);
    }

    @Override
    public void onViewReady() {
        viewDestroyed = false;
        // getArguments must be non-null; fromKey falls back to 0, which selects the local request
        // path.
        fromKey = getArguments().getInt("bundle_key_from", 0);
        groupId = getArguments().getInt("groupId");
        dataBean = getArguments().getParcelable("dataBean");
        currentPath = getArguments().getString("currentPath");
        mediaType = getArguments().getInt("type");
        autoDlna = getArguments().getBoolean("auto_dlna", false);
        isShare = getArguments().getBoolean("timeline_is_share", false);

        list = (RecyclerView) findView(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false));
        list.setHasFixedSize(true);
        emptyView = findView(R.id.emptyView);

        adapter = new TimeLineMonthFragment.TimeLineAdapter();
        // Stable ids come from getItemId, which hashes each month string.
        adapter.setHasStableIds(true);
        list.setAdapter(adapter);

        // viewDestroyed is cleared at the start of onViewReady, so a recreated view shows the
        // cached data and then refreshes it.
        loadCachedTimeAxis();
        if(!viewDestroyed) {
            loadTimeAxis();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Read again in onViewReady, which resets it to false.
        viewDestroyed = true;

    }

    class TimeLineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Owned by the adapter and never null, because setData copies into it instead of replacing
         * it.
         */
        private List<GetTimeAxis.TimeAxisBean> timeAxisList = new ArrayList<>();

        @Override
        public int getItemCount() {
            if (timeAxisList == null) return 0;
            return timeAxisList.size();
        }

        @Override
        public long getItemId(int position) {
            // Entries with equal month strings, or with strings whose hashes collide, share an id.
            return timeAxisList.get(position).getTimeaxis().hashCode();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int position) {
            // Only one view type is created, so this cast always matches.
            bindGroupHolder((GroupViewHolder) recyclerViewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGroupHolder(parent, viewType);
        }

        public GroupViewHolder createGroupHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_time_line_group, parent, false);
            return new GroupViewHolder(itemView);
        }

        public void bindGroupHolder(GroupViewHolder holder, int position) {
            GetTimeAxis.TimeAxisBean item = timeAxisList.get(position);
            String url;
            // Covers come from one of three URL builders: the share-device URL, the device-local
            // URL built from the month when the path is empty, or the image-list URL.
            if (fromKey == 2) {
                String hardwareId = dataBean.getHardware_id().get(0).getHardware_id();
                url = UrlBuilder.buildShareImageListUrl(hardwareId, item.getPath(), "", mediaType);
            } else {
                if (TextUtils.isEmpty(item.getPath())) {
                    url = UrlBuilder.buildDeviceLocalImageUrl(BackupPreferences.getInstance().getDevice(), item.getTimeaxis(), currentPath, mediaType == 3 ? 998 : 999);
                } else {
                    url = UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), item.getPath(), "", mediaType);
                }


            }
            ImageLoader.getInstance().loadCached(holder.itemView.getContext(), url, holder.icon);

            String title = item.getTimeaxis();
            // The month string must be at least 7 characters, with the year at indices 0-3 and the
            // month at 5-6; for example, "2021-08" gives "2021年08月".
            String year = title.substring(0, 4);
            String month = title.substring(5, 7);
            title = year + "年" + month + "月";
            // A year of "0000" with month "00" shows a fixed label instead of a formatted date.
            if ("0000".equals(year) && "00".equals(month)) {
                holder.titleTv.setText("神秘时间");
            } else {
                // In "2021年08月", 年 sits at index 4 and 月 at index 7, so the span runs from 5 to 7
                // and covers "08", which is enlarged to 17.3sp and coloured text_black.
                int pos = title.indexOf("年");
                int start = pos + 1;
                int end = title.indexOf("月");
                final SpannableString sp = new SpannableString(title);
                sp.setSpan(new AbsoluteSizeSpan(UiUtil.sp2px(17.3f)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new ForegroundColorSpan(android.support.v4.content.res.ResourcesCompat.getColor(holder.itemView.getResources(), R.color.text_black, null)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.titleTv.setText(sp);
            }
            // The count is followed by the photo suffix when mediaType is 3 and by the video
            // suffix otherwise.
            holder.countTv.setText(item.getFile_num() + (mediaType == 3 ? "张照片" : "个视频"));

            // A new listener captures the bound position on every bind; notifyDataSetChanged in
            // setData rebinds all rows, so the positions stay current.
            holder.itemView.setOnClickListener(new ItemClickListener(position));
        }

        /**
         * The contents are copied, so the caller's list, such as the one saveTimeAxis writes on an
         * io thread, is not shared with the adapter; a null argument throws.
         */
        public void setData(List<GetTimeAxis.TimeAxisBean> timeAxisList) {
            this.timeAxisList.clear();
            this.timeAxisList.addAll(timeAxisList);
            notifyDataSetChanged();
        }

        class ItemClickListener implements View.OnClickListener {
            private int position;

            public ItemClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                GetTimeAxis.TimeAxisBean item = timeAxisList.get(position);
                String time = item.getTimeaxis();
                // Uses the same slicing as the row title but without the placeholder case, so
                // "0000-00" passes on as "0000年00月".
                String title = time.substring(0, 4) + "年" + time.substring(5, 7) + "月";

                Intent intent = new Intent(getBaseActivity(), CategoryTimeLineDetailActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("media_type", mediaType);
                intent.putExtra("currentpath", currentPath);
                intent.putExtra("time", item.getTimeaxis());
                intent.putExtra("auto_dlna", autoDlna);
                intent.putExtra("timeline_is_share", isShare);
                intent.putExtra("mode", 3);
                intent.putExtra("bundle_key_from", fromKey);
                intent.putExtra("groupId", groupId);
                intent.putExtra("dataBean", dataBean);
                // Only the share-group source passes a purple search theme colour.
                if (fromKey == 2) {
                    intent.putExtra("searchThemeColor", getResources().getColor(R.color.theme_purple));
                }
                startActivity(intent);
            }
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView titleTv;
            public TextView countTv;

            GroupViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                titleTv = (TextView) itemView.findViewById(R.id.title_tv);
                countTv = (TextView) itemView.findViewById(R.id.count_tv);

                // Applies the selectable background to the row's ripple view rather than to the
                // row itself.
                ViewUtil.setSelectableBackground(itemView.findViewById(R.id.ripple_view));
            }
        }
    }
}
