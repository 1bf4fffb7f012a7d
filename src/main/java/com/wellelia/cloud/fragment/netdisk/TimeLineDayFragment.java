/*
 * Shows one row per day from a time axis for the given media type and path. The list is first
 * filled from the local TimeAxisHelper store. It is then requested either through NetdiskFileApi
 * for shared hardware (fromSource 2) or through RetrofitClient for the local device. The reply
 * replaces the adapter contents and is written back to the store on an io thread. The fields read
 * from the arguments in onViewReady are shared by the requests, the row binding and the click
 * listener, so onViewReady must run before any of them. Each row loads a thumbnail, formats its
 * date string into a title, and on click opens CategoryTimeLineDetailActivity with those values
 * forwarded.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.content.Intent;
import android.content.res.Resources;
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
import com.wellelia.cloud.retrofit.file.request.TimeAxisRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.client.NetdiskFileApi;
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

public class TimeLineDayFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private TimeLineDayAdapter adapter;
    private View emptyView;

    /**
     * Value 3 selects the photo wording and local thumbnail type 998; any other value selects the
     * video wording and 999.
     */
    private int mediaType;
    private String currentPath;
    private boolean autoDlna;
    private boolean isShared;

    /**
     * Read only through its first hardware_id entry, and only when fromSource is 2; it is
     * otherwise just forwarded on click.
     */
    private FileList.DataBean fileData;
    /**
     * Value 2 selects the shared-hardware branch everywhere: the secure request, share thumbnail
     * URLs and the purple theme extra on click.
     */
    private int fromSource;
    private int groupId;

    // Set once the view has been destroyed; onViewReady clears it, so a recreated view refreshes.
    private boolean destroyed = false;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_time_line_date, container, false);
    }

    @Override
    public void onViewReady() {
        destroyed = false;
        // TimeLineFragment passes its own arguments bundle to every tab child, so these keys are
        // read from the same bundle; a missing int reads as 0 and a missing boolean as false.
        fromSource = getArguments().getInt("bundle_key_from", 0);
        groupId = getArguments().getInt("groupId");
        fileData = getArguments().getParcelable("dataBean");
        currentPath = getArguments().getString("currentPath");
        mediaType = getArguments().getInt("type");
        autoDlna = getArguments().getBoolean("auto_dlna", false);
        isShared = getArguments().getBoolean("timeline_is_share", false);

        recyclerView = (RecyclerView) findView(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        emptyView = findView(R.id.emptyView);

        adapter = new TimeLineDayAdapter();
        // Ids come from the hash of each entry's date string (see getItemId), so a row keeps its
        // id across reloads.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // Cached rows show at once, and the network result later replaces them as a whole through
        // setTimeAxes.
        loadLocalTimeAxis();

        if (!destroyed) {
            requestTimeAxis();
        }
    }

    /**
     * The 1 passed here is the same 1 used by the save, the delete and both requests, so cache
     * reads and writes address the same entries the day request fills.
     */
    private void loadLocalTimeAxis() {
        List<GetTimeAxis.TimeAxisBean> list = TimeAxisHelper.loadTimeAxis(currentPath, 1, mediaType);
        adapter.setTimeAxes(list);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void saveTimeAxis(final List<GetTimeAxis.TimeAxisBean> timeAxes) {
        // An empty Flowable subscribed on the io scheduler completes at once on an io thread, so
        // doOnComplete runs the database work off the main thread without emitting any item.
        Flowable.empty().subscribeOn(Schedulers.io()).doOnComplete(new Action() {
            @Override
            public void run() throws Exception {
                // The delete runs first so that a null or empty reply still clears the old cache,
                // while the save runs only for a non-null list.
                TimeAxisHelper.deleteTimeAxis(currentPath, 1, mediaType);
                if (timeAxes != null) {
                    TimeAxisHelper.saveTimeAxis(currentPath, timeAxes, 1, mediaType);
                }
            }
        }).subscribe();
    }

    private void requestTimeAxis() {
        // The cast assumes the host activity is an AbstractTimeLineActivity, and the indicator is
        // shown only while this tab is visible.
        if (this.getActivity() != null && getUserVisibleHint()) {
            ((AbstractTimeLineActivity) this.getActivity()).getNavigationBar().showLoading();
        }

        if (fromSource == 2) {
            requestSecureTimeAxis();
        } else {
            requestTimeAxisFromServer();
        }
    }

    private void requestTimeAxisFromServer() {
        TimeAxisRequest timeAxisRequest = new TimeAxisRequest(mediaType, 1, currentPath);
        RetrofitClient.getLocalSecure().sendRequest(this, timeAxisRequest, new BaseCallback() {
            @Override
            public void onStart() {
                super.onStart();

                // The indicator is hidden as soon as the request starts, under the same activity
                // and visibility check that showed it.
                if (getActivity() != null && getUserVisibleHint()) {
                    ((AbstractTimeLineActivity) getActivity()).getNavigationBar().hideLoading();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                GetTimeAxis timeAxis = (GetTimeAxis) response.getData();

                // A null list and an empty list both end as an empty adapter and a visible empty
                // view, but the raw, possibly null, list is what gets cached.
                if (timeAxis.getTimeaxis() != null && timeAxis.getTimeaxis().size() > 0) {
                    adapter.setTimeAxes(timeAxis.getTimeaxis());
                } else {
                    adapter.setTimeAxes(new ArrayList<GetTimeAxis.TimeAxisBean>());
                }
                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

                saveTimeAxis(timeAxis.getTimeaxis());
            }
        });
    }

    private void requestSecureTimeAxis() {
        // Only the first hardware entry supplies the id and keys, so fileData must hold at least
        // one entry here.
        String hardwareId = fileData.getHardware_id().get(0).getHardware_id();
        String pubkey = fileData.getHardware_id().get(0).getPubkey();
        String prikey = fileData.getHardware_id().get(0).getPrikey();
        // Fully qualified because the imported TimeAxisRequest of the same simple name is a
        // different class used by the other request.
        final com.wellelia.cloud.retrofit.request2.TimeAxisRequest timeAxisRequest = new com.wellelia.cloud.retrofit.request2.TimeAxisRequest(hardwareId, pubkey, prikey, mediaType, 1, currentPath);
        NetdiskFileApi.getInstance().getTimeAxis(timeAxisRequest)
                .flatMap(new Function<GetTimeAxis, Publisher<GetTimeAxis>>() {
                    @Override
                    public Publisher<GetTimeAxis> apply(final GetTimeAxis timeAxis) throws Exception {
                        // Null or empty lists pass through unchanged, which also keeps buffer
                        // below from receiving a size of 0, a count RxJava rejects.
                        if (timeAxis.getTimeaxis() == null || timeAxis.getTimeaxis().isEmpty()) {
                            return Flowable.just(timeAxis);
                        }
                        // Resolve each entry's path against the shared device before delivering the result.
                        return Flowable.fromIterable(timeAxis.getTimeaxis()).map(new Function<GetTimeAxis.TimeAxisBean, GetTimeAxis.TimeAxisBean>() {
                            @Override
                            public GetTimeAxis.TimeAxisBean apply(GetTimeAxis.TimeAxisBean bean) throws Exception {
                                // Each bean is changed in place, so cached rows are saved with the
                                // already expanded path.
                                bean.setPath(UrlBuilder.buildFullPath(fileData, bean.getPath()));
                                return bean;
                            }
                        }).buffer(timeAxis.getTimeaxis().size()).flatMap(new Function<List<GetTimeAxis.TimeAxisBean>, Publisher<GetTimeAxis>>() {
                            @Override
                            public Publisher<GetTimeAxis> apply(List<GetTimeAxis.TimeAxisBean> timeAxisBeen) throws Exception {
                                // The same bean objects go back into the original response, which
                                // is then delivered to the subscriber.
                                timeAxis.setTimeaxis(timeAxisBeen);
                                return Flowable.just(timeAxis);
                            }
                        });
                    }
                })
                .as(bindLifecycle())
                .subscribe(new Consumer<GetTimeAxis>() {
                    @Override
                    public void accept(GetTimeAxis timeAxis) throws Exception {
                        // Same handling as onSuccess in requestTimeAxisFromServer: empty view when
                        // nothing came back, then the result is cached.
                        if (timeAxis.getTimeaxis() != null && timeAxis.getTimeaxis().size() > 0) {
                            adapter.setTimeAxes(timeAxis.getTimeaxis());
                        } else {
                            adapter.setTimeAxes(new ArrayList<GetTimeAxis.TimeAxisBean>());
                        }
                        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

                        saveTimeAxis(timeAxis.getTimeaxis());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On error only the loading indicator is hidden, so whatever rows are
                        // already shown, such as cached ones, stay on screen.
                        if (getActivity() != null && getUserVisibleHint()) {
                            ((AbstractTimeLineActivity) getActivity()).getNavigationBar().hideLoading();
                        }
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        // Completion also hides the indicator, so it is hidden whether the stream
                        // ends normally or with an error.
                        if (getActivity() != null && getUserVisibleHint()) {
                            ((AbstractTimeLineActivity) getActivity()).getNavigationBar().hideLoading();
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view may be recreated while the fragment instance survives. onViewReady then clears
        // the flag and requests the axis again.
        destroyed = true;
    }

    class TimeLineDayAdapter extends RecyclerView.Adapter<TimeLineDayAdapter.ItemViewHolder> {
        /**
         * This one list is cleared and refilled in place, so the click listeners always read its
         * current contents.
         */
        private List<GetTimeAxis.TimeAxisBean> timeAxisList = new ArrayList<>();

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_time_line_group, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final GetTimeAxis.TimeAxisBean data = timeAxisList.get(position);
            String imageUrl;
            // In the shared branch data.getPath() was already expanded by requestSecureTimeAxis
            // before being shown or cached.
            if (fromSource == 2) {
                FileList.DataBean.HardwareIdBean hardwareIdBean = fileData.getHardware_id().get(0);
                String hardwareId = hardwareIdBean.getHardware_id();
                imageUrl = UrlBuilder.buildShareImageListUrl(hardwareId, data.getPath(), "", mediaType);
            } else {
                // With no path, the thumbnail is located by the entry's date string and
                // currentPath instead: type 998 for photos (mediaType 3) and 999 for anything
                // else.
                if (TextUtils.isEmpty(data.getPath())) {
                    int type = mediaType == 3 ? 998 : 999;
                    imageUrl = UrlBuilder.buildDeviceLocalImageUrl(BackupPreferences.getInstance().getDevice(), data.getTimeaxis(), currentPath, type);
                } else {
                    imageUrl = UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), data.getPath(), "", mediaType);
                }
            }
            ImageLoader.getInstance().loadCached(holder.itemView.getContext(), imageUrl, holder.icon);

            // The date string must have at least 10 characters, with the year at 0 to 3, the month
            // at 5 and 6 and the day at 8 and 9; characters 4 and 7 are skipped, and a shorter
            // string throws here.
            String date = data.getTimeaxis();
            String year = date.substring(0, 4);
            String month = date.substring(5, 7);
            String day = date.substring(8, 10);
            // Entries without a known date
            if ("0000".equals(year) && "00".equals(month)) {
                holder.titleView.setText("神秘时间");
            } else {
                // In the title, 年 sits at index 4, 月 at 7 and 日 at 10, so monthIndex is 8 and
                // dayIndex is 10; the size and colour spans therefore cover only the two day
                // digits.
                String title = year + "年" + month + "月" + day + "日";
                int monthIndex = title.indexOf("月") + 1;
                int dayIndex = title.indexOf("日");
                CharSequence text = new SpannableString(title);

                Resources res = holder.itemView.getResources();
                int fontSize = UiUtil.sp2px(17.3f);
                ((SpannableString) text).setSpan(new AbsoluteSizeSpan(fontSize), monthIndex, dayIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((SpannableString) text).setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(res, R.color.text_black, null)), monthIndex, dayIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.titleView.setText(text);
            }

            // The file count takes the photo wording when mediaType is 3 and the video wording
            // otherwise.
            holder.countView.setText(data.getFile_num() + (mediaType == 3 ? "张照片" : "个视频"));

            // The listener captures the position at bind time, and notifyDataSetChanged in
            // setTimeAxes rebinds every row so the captured positions are refreshed.
            holder.itemView.setOnClickListener(new ItemClickListener(position));
        }

        /**
         * The argument must be non-null, since addAll is called on it directly; its items are
         * copied into the held list.
         */
        public void setTimeAxes(List<GetTimeAxis.TimeAxisBean> timeAxes) {
            this.timeAxisList.clear();
            this.timeAxisList.addAll(timeAxes);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return timeAxisList == null ? 0 : timeAxisList.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are the hash of the date string, so the same day keeps the same id whenever the
            // list is reloaded.
            return timeAxisList.get(position).getTimeaxis().hashCode();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView titleView;
            public TextView countView;

            ItemViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                titleView = (TextView) itemView.findViewById(R.id.title_tv);
                countView = (TextView) itemView.findViewById(R.id.count_tv);
                ViewUtil.setSelectableBackground(itemView.findViewById(R.id.ripple_view));
            }
        }

        class ItemClickListener implements View.OnClickListener {
            private int position;

            public ItemClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // Reads from the adapter's live list at the position captured when the row was
                // bound.
                GetTimeAxis.TimeAxisBean data = timeAxisList.get(position);
                String date = data.getTimeaxis();
                // Built from the same substrings as the row title, but without the fixed-title
                // case, so a 0000 year still gives a numeric title here.
                String title = date.substring(0, 4) + "年"
                        + date.substring(5, 7) + "月"
                        + date.substring(8, 10) + "日";
                Intent intent = new Intent(getBaseActivity(), CategoryTimeLineDetailActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("media_type", mediaType);
                intent.putExtra("currentpath", currentPath);
                intent.putExtra("time", data.getTimeaxis());
                intent.putExtra("auto_dlna", autoDlna);
                intent.putExtra("timeline_is_share", isShared);
                intent.putExtra("mode", 2);
                intent.putExtra("bundle_key_from", fromSource);
                intent.putExtra("groupId", groupId);
                // The source, group and hardware data are forwarded so the detail screen makes the
                // same shared-or-local choice as this list.
                intent.putExtra("dataBean", fileData);
                if (fromSource == 2) {
                    // TimeLineFragment checks its activity's intent for this extra and switches
                    // its tabs to purple backgrounds.
                    intent.putExtra("searchThemeColor", getResources().getColor(R.color.theme_purple));
                }
                startActivity(intent);
            }
        }
    }
}
