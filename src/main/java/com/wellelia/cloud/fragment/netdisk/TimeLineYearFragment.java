/*
 * Shows a vertical list of years from a media time axis, each row with a cover image, the year as
 * a styled title and a file count, and opens a detail screen for the tapped year. onViewReady
 * reads its arguments, shows the cached axis at once, then requests a fresh one, either from the
 * standard endpoint or, when fromSource is 2, from a hardware endpoint whose id and keys come from
 * dataBean. Each successful response replaces the adapter items, toggles the empty view and
 * rewrites the cache on an io thread. The navigation bar loading indicator is shown before a
 * request and hidden when it ends, in both cases only while a host activity exists and the
 * fragment is visible.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.content.Intent;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.wellelia.cloud.localdb.TimeAxisHelper;
import com.wellelia.cloud.domain.netdisk.GetTimeAxis;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.client.NetdiskFileApi;
import com.wellelia.cloud.retrofit.file.request.TimeAxisRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.util.ViewUtil;

import io.reactivex.Flowable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TimeLineYearFragment extends BaseFragment {

    private RecyclerView listView;

    private TimeAxisAdapter adapter;

    /**
     * Path whose time axis is listed; it keys the cache, goes into both requests and the image
     * URLs, and is forwarded to the detail screen.
     */
    private String currentPath;
    /**
     * Media type from the arguments; 3 selects the photo count label and the 998 image URL
     * argument, any other value the video label and 999.
     */
    private int mediaType;
    private boolean autoDlna;
    private boolean timelineIsShare;
    private View emptyView;
    /**
     * Source of the screen; 2 routes loading to requestHardwareTimeAxis and adds a theme color
     * extra when a row is tapped.
     */
    private int fromSource;
    private int groupId;
    /**
     * Holds the hardware entries whose first id and keys go into the hardware request, is used to
     * build full item paths, and is forwarded to the detail screen.
     */
    private FileList.DataBean dataBean;
    private boolean viewDestroyed = false;  // 视图是否已经销毁。在视图销毁后，不应进行网络请求并刷新UI。

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_time_line_date, container, false);
    }

    @Override
    public void onViewReady() {
        viewDestroyed = false;
        // All arguments are read again on every view creation; getArguments() must be non-null or
        // these calls throw.
        fromSource = getArguments().getInt("bundle_key_from", 0);
        groupId = getArguments().getInt("groupId");
        dataBean = (FileList.DataBean) getArguments().getParcelable("dataBean");

        currentPath = getArguments().getString("currentPath");
        mediaType = getArguments().getInt("type");
        autoDlna = getArguments().getBoolean("auto_dlna", false);
        timelineIsShare = getArguments().getBoolean("timeline_is_share", false);

        listView = (RecyclerView) findView(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false));
        listView.setHasFixedSize(true);
        emptyView = findView(R.id.emptyView);

        // The adapter must be attached before loadCachedTimeAxis, which fills it and reads its
        // count.
        adapter = new TimeAxisAdapter();
        // Stable ids come from getItemId, the hash of each row's time axis string.
        adapter.setHasStableIds(true);
        listView.setAdapter(adapter);

        // Cached rows appear immediately; the network result replaces them when it arrives.
        loadCachedTimeAxis();
        // onViewReady clears the flag first, so every new view requests the axis again.
        if (!viewDestroyed) {
            loadTimeAxis();
        }
    }

    /**
     * 加载缓存的时间轴信息
     */
    private void loadCachedTimeAxis() {
        // Reads the rows stored under this path and media type with the same constant 3 that
        // cacheTimeAxis and both requests use, so reads and writes address the same entries.
        List<GetTimeAxis.TimeAxisBean> timeAxisBeans = TimeAxisHelper.loadTimeAxis(currentPath, 3, mediaType);
        adapter.setItems(timeAxisBeans);
        // An empty cache shows the empty view until a request answers.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 缓存时间轴信息
     */
    private void cacheTimeAxis(final List<GetTimeAxis.TimeAxisBean> timeAxisList) {
        // Flowable.empty completes right after subscription, which subscribeOn moves to an io
        // thread, so doOnComplete runs the database work off the main thread; nothing is emitted
        // and no result is observed.
        Flowable.empty().subscribeOn(Schedulers.io()).doOnComplete(new Action() {
            @Override
            public void run() throws Exception {
                // Old rows are deleted first so the cache holds only the latest response; a null
                // list leaves the cache empty, while an empty list is passed to saveTimeAxis as it
                // is.
                TimeAxisHelper.deleteTimeAxis(currentPath, 3, mediaType);

                if (timeAxisList != null) {
                    TimeAxisHelper.saveTimeAxis(currentPath, timeAxisList, 3, mediaType);
                }
            }
        }).subscribe();
    }

    private void loadTimeAxis() {
        // The indicator is only touched when a host exists and the fragment is visible; the host
        // is cast to AbstractTimeLineActivity, so it must be one.
        if (getHostActivity() != null && getUserVisibleHint()) {
            ((AbstractTimeLineActivity) getHostActivity()).getNavigationBar().showLoading();
        }

        if (fromSource == 2) {
            requestHardwareTimeAxis();
        } else {
            requestTimeAxis();
        }
    }

    /**
     * 请求时间轴信息
     */
    private void requestTimeAxis() {
        // Built from the media type, the constant 3 and the path, the same parts that key the
        // cache.
        TimeAxisRequest request = new TimeAxisRequest(mediaType, 3, currentPath);
        RetrofitClient.getLocalSecure().enqueue(TimeLineYearFragment.this, request, new BaseCallback() {

            @Override
            public void onFinish() {
                // In this branch the indicator is hidden in onFinish, not in onSuccess.
                super.onFinish();
                if (getHostActivity() != null && getUserVisibleHint()) {
                    ((AbstractTimeLineActivity) getHostActivity()).getNavigationBar().hideLoading();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                GetTimeAxis data = (GetTimeAxis) response.getData();
                // A null or empty axis becomes a new empty list, because setItems copies with
                // addAll and needs a non-null list.
                adapter.setItems(data.getTimeaxis() == null || data.getTimeaxis().size() <= 0 ? new ArrayList<GetTimeAxis.TimeAxisBean>() : data.getTimeaxis());
                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                // The raw list, possibly null, is cached; cacheTimeAxis treats null and empty
                // differently.
                cacheTimeAxis(data.getTimeaxis());
            }

        });
    }

    /**
     * 请求设备的时间轴信息
     */
    private void requestHardwareTimeAxis() {
        // Only the first hardware entry is used; dataBean and its hardware list must be non-null
        // and non-empty here.
        String hardwareId = dataBean.getHardware_id().get(0).getHardware_id();
        String pubkey = dataBean.getHardware_id().get(0).getPubkey();
        String prikey = dataBean.getHardware_id().get(0).getPrikey();
        com.wellelia.cloud.retrofit.request2.TimeAxisRequest request = new com.wellelia.cloud.retrofit.request2.TimeAxisRequest(hardwareId, pubkey, prikey, mediaType, 3, currentPath);
        // flatMap rewrites every item path to a full path before the UI sees it, and emits the
        // same GetTimeAxis object once.
        NetdiskFileApi.getInstance().getTimeAxis(request)
                .flatMap(new Function<GetTimeAxis, Publisher<GetTimeAxis>>() {

                    @Override
                    public Publisher<GetTimeAxis> apply(final GetTimeAxis result) throws Exception {
                        if (result.getTimeaxis() != null && !result.getTimeaxis().isEmpty()) {
                            return Flowable.fromIterable(result.getTimeaxis())
                                    .map(new Function<GetTimeAxis.TimeAxisBean, GetTimeAxis.TimeAxisBean>() {
                                        @Override
                                        public GetTimeAxis.TimeAxisBean apply(GetTimeAxis.TimeAxisBean timeAxisBean) throws Exception {
                                            // Each bean is changed in place, so the beans in the
                                            // response carry the new paths too.
                                            timeAxisBean.setPath(UrlBuilder.buildFullPath(dataBean, timeAxisBean.getPath()));
                                            return timeAxisBean;
                                        }
                                    })
                                    .buffer(result.getTimeaxis().size())
                                    .flatMap(new Function<List<GetTimeAxis.TimeAxisBean>, Publisher<GetTimeAxis>>() {
                                        @Override
                                        public Publisher<GetTimeAxis> apply(List<GetTimeAxis.TimeAxisBean> timeAxisBeans) throws Exception {
                                            result.setTimeaxis(timeAxisBeans);
                                            return Flowable.just(result);
                                        }
                                    });
                        } else {
                            // A null or empty axis passes through unchanged.
                            return Flowable.just(result);
                        }
                    }
                })
                .as(bindLifecycle())
                .subscribe(new Consumer<GetTimeAxis>() {
                    @Override
                    public void accept(GetTimeAxis axis) throws Exception {
                        // Same empty-list handling as the standard request.
                        adapter.setItems(axis.getTimeaxis() == null || axis.getTimeaxis().size() <= 0 ? new ArrayList<GetTimeAxis.TimeAxisBean>() : axis.getTimeaxis());
                        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        cacheTimeAxis(axis.getTimeaxis());
                    }
                }, new Consumer<Throwable>() {
                    // Unlike the standard request, the indicator is hidden here on error and again
                    // on completion, not when the item arrives.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (getHostActivity() != null && getUserVisibleHint()) {
                            ((AbstractTimeLineActivity) getHostActivity()).getNavigationBar().hideLoading();
                        }
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        if (getHostActivity() != null && getUserVisibleHint()) {
                            ((AbstractTimeLineActivity) getHostActivity()).getNavigationBar().hideLoading();
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDestroyed = true;
    }


    /**
     * Adapter for the year rows; it keeps its own copy of the items and uses one view type.
     */
    class TimeAxisAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<GetTimeAxis.TimeAxisBean> items = new ArrayList<>();   // 年份列表

        public void setItems(List<GetTimeAxis.TimeAxisBean> items) {
            // Clears and copies instead of keeping the caller's list, so later changes to that
            // list do not reach the adapter; the argument must not be null.
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * @return the number of items in this adapter.
         */
        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            // Uses the hash of the time axis string as the stable id, so rows with equal time axis
            // strings get the same id.
            return items.get(position).getTimeaxis().hashCode();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createYearViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only YearViewHolder is ever created, so this cast holds for every row.
            bindYearViewHolder((YearViewHolder) holder, position);
        }

        public YearViewHolder createYearViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_time_line_group, parent, false);
            return new YearViewHolder(view);
        }

        public void bindYearViewHolder(YearViewHolder holder, int position) {
            GetTimeAxis.TimeAxisBean axisBean = items.get(position);

            // Rows without a path get a device-local image URL built from the time axis, the
            // current path and 998 for media type 3 or 999 otherwise; rows with a path get an
            // image list URL for that path.
            String url = TextUtils.isEmpty(axisBean.getPath()) ? UrlBuilder.buildDeviceLocalImageUrl(
                    BackupPreferences.getInstance().getDevice(), axisBean.getTimeaxis(), currentPath, mediaType == 3 ? 998 : 999) :
                    UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), axisBean.getPath(), "", mediaType);
            ImageLoader.getInstance().loadCached(holder.itemView.getContext(), url, holder.icon);
            // The first four characters form the year, so a time axis starting with 2019 gives the
            // title 2019年; the time axis must have at least four characters or substring throws.
            String title = axisBean.getTimeaxis().substring(0, 4) + "年";
            // A year of 0000 gets a fixed label instead of the styled year.
            if ("0000".equals(axisBean.getTimeaxis().substring(0, 4))) {
                holder.titleView.setText("神秘时间");
            } else {
                // 设置时间轴年份标题的大小和颜色
                int indexOf = title.indexOf("年");
                SpannableString spannableString = new SpannableString(title);
                spannableString.setSpan(new AbsoluteSizeSpan(UiUtil.sp2px(17.3f)), 0, indexOf, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(holder.itemView.getResources(), R.color.text_black, null)),
                        0, indexOf, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.titleView.setText(spannableString);
            }
            // The suffix depends only on mediaType: 3 gives the photo label, anything else the
            // video label.
            holder.countView.setText(axisBean.getFile_num() + (mediaType == 3 ? "张照片" : "个视频"));
            // A new listener per bind captures the row's position at bind time.
            holder.itemView.setOnClickListener(new TimeAxisClickListener(position));
        }


        class TimeAxisClickListener implements View.OnClickListener {
            private int position;

            public TimeAxisClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // The position captured at bind indexes the adapter's items as they are at click
                // time.
                GetTimeAxis.TimeAxisBean axisBean = items.get(position);

                // Unlike the row title, this title uses the whole time axis string, not just its
                // first four characters.
                String title = axisBean.getTimeaxis() + "年";
                Intent intent = new Intent(getBaseActivity(), CategoryTimeLineDetailActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("media_type", mediaType);
                intent.putExtra("currentpath", currentPath);
                intent.putExtra("time", axisBean.getTimeaxis());
                intent.putExtra("auto_dlna", autoDlna);
                intent.putExtra("timeline_is_share", timelineIsShare);
                intent.putExtra("mode", 4);
                intent.putExtra("bundle_key_from", fromSource);
                intent.putExtra("groupId", groupId);
                intent.putExtra("dataBean", dataBean);
                if (fromSource == 2) {
                    // 设置进入具体时间轴后标题的颜色
                    int searchThemeColor = getResources().getColor(R.color.theme_purple);
                    intent.putExtra("searchThemeColor", searchThemeColor);
                }
                startActivity(intent);
            }

        }

        class YearViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;

            public TextView titleView;

            public TextView countView;

            YearViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                titleView = itemView.findViewById(R.id.title_tv);
                countView = itemView.findViewById(R.id.count_tv);
                // Only the ripple_view child gets the selectable background; the click listener
                // sits on itemView.
                ViewUtil.setSelectableBackground(itemView.findViewById(R.id.ripple_view));
            }
        }

    }


}
