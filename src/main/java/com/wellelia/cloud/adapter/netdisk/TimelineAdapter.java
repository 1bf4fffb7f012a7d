/*
 * Shows image files as a timeline, one RecyclerView row per DayGroup produced by FileDateGrouper,
 * with up to three thumbnails per row and a date header only on the first row of each day.
 * setFiles regroups everything, appendFiles merges more files into the existing groups, and both
 * keep a flat copy of the files and a running totalCount. A long click enters selection mode;
 * clicks then toggle files in a shared set, call the selection listener and refresh, while outside
 * selection mode they go to the item click listener. refresh posts the notify to the main thread
 * when called from another thread.
 */
package com.wellelia.cloud.adapter.netdisk;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.FileDateGrouper;
import com.wellelia.cloud.util.UiUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TimelineAdapter extends RecyclerView.Adapter implements
        View.OnClickListener, View.OnLongClickListener {
    
    /**
     * Flat list of all files in the order they were set and appended; filled by copying, so the
     * lists callers pass in are not kept.
     */
    private List<GetFileList.CloudFileBean> files;
    
    private Activity activity;
    
    /* 单日联系分成的组 */
    private ArrayList<FileDateGrouper.DayGroup> groups;
    
    private final String searchKey;
    
    private boolean selectionMode;
    
    /**
     * HashSet membership relies on the bean's equals and hashCode; setFiles keeps it, and only
     * clearSelection or clearAll empty it.
     */
    private Set<GetFileList.CloudFileBean> selectedFiles;
    
    private FileList.DataBean hardwareInfo;
    
    /**
     * setFiles recomputes it from the groups, while appendFiles adds the size of the appended
     * list.
     */
    private int totalCount;
    
    public TimelineAdapter(String searchKey, Activity activity, FileList.DataBean hardwareInfo) {
        this.activity = activity;
        this.searchKey = searchKey;
        selectionMode = false;
        selectedFiles = new HashSet<GetFileList.CloudFileBean>();
        totalCount = 0;
        files = new ArrayList<>();
        this.hardwareInfo = hardwareInfo;
    }

    public TimelineViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_img_timeline,
                parent, false);
        return new TimelineViewHolder(view);
    }
    
    public Set<GetFileList.CloudFileBean> getSelectedFiles() {
        return selectedFiles;
    }

    public void bindImages(TimelineViewHolder holder, int position) {
        // Each adapter position is one group, that is one row.
        FileDateGrouper.DayGroup group = groups.get(position);
        
        // 时间线
        bindTimelineHeader(holder, group.partIndex == 0, group.files.get(0).getDay());
        
        // Every row has three cells built in applyTheme; cells past the group's size are hidden
        // whole, and filled cells are made visible again since a recycled row may have hidden
        // them.
        for (int i = 0; i < 3; ++i) {
            // 需要隐藏的控件
            View childView;
            
            if (i < group.files.size()) {
                RelativeLayout imageView = (RelativeLayout) holder.imageLinear.getChildAt(i);
                imageView.setVisibility(View.VISIBLE);
                ImageView thumbnailView = (ImageView) holder.imageLinear.getChildAt(i).findViewById(R.id.timeline_image_view);
                
                final GetFileList.CloudFileBean file = group.files.get(i);
                // The tag carries the bean to onClick and onLongClick, which this adapter handles
                // for every cell.
                imageView.setTag(R.id.timeline_tag_click, file);
                imageView.setOnClickListener(this);
                imageView.setOnLongClickListener(this);
                
                // With hardware info, the thumbnail is loaded with the first entry's hardware id
                // and the extension of the file name; otherwise the bean's own icon is shown in
                // mode 0.
                if (hardwareInfo != null) {
                    String mimeType = MediaTypes.getExtension(file.getName());
                    FileIcons.loadThumbnail(thumbnailView, hardwareInfo.getHardware_id().get(0).getHardware_id(), 1, file.getMtime(), mimeType, file.getFullPath());
                } else {
                    FileIcons.showCloudFileIconForMode(thumbnailView, file, 0);
                }
                
                /* 处于多选状态，显示选中效果 */
                if (selectionMode && selectedFiles.contains(file)) {
                    holder.imageLinear.getChildAt(i).findViewById(R.id.timeline_overlay_view).setVisibility(View.VISIBLE);
                    // Skips the hide below so the selection overlay stays on.
                    continue;
                }
                
                /* 未被选中，不显示选中效果 */
                childView = holder.imageLinear.getChildAt(i).findViewById(R.id.timeline_overlay_view);
            } else {
                /* 没有对应的文件，隐藏该格 */
                childView = holder.imageLinear.getChildAt(i);
            }
           
            // Hides either the overlay of an unselected file or a cell with no file.
            childView.setVisibility(View.GONE);
        }
        
    }
    
    private void bindTimelineHeader(TimelineViewHolder holder, boolean headHit, String day) {
        // Only the first part of a day (partIndex 0) gets a header; later rows of that day keep
        // the space with an invisible date and dot, and no duration or mystery icon.
        if (headHit) {
            // The day string needs three hyphen-separated parts: "YYYY-MM-DD" shows "DD日" above
            // "YYYY.MM".
            String[] dates = day.split("-");
            // 年份为0000、月份为00的当做日期缺失的图片处理
            if ("0000".equals(dates[0]) && "00".equals(dates[1])) {
                // A missing date hides the time layout but still shows the dot, with the mystery
                // icon in place of the date.
                holder.timeLayout.setVisibility(View.INVISIBLE);
                holder.mysteryIcon.setVisibility(View.VISIBLE);
                holder.dotView.setVisibility(View.VISIBLE);
            } else {
                ((View) holder.dateText.getParent()).setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.VISIBLE);
                holder.dotView.setVisibility(View.VISIBLE);
                holder.mysteryIcon.setVisibility(View.GONE);
                holder.dateText.setText(dates[2] + "日");
                holder.monthText.setText(dates[0] + "." + dates[1]);
            }
        } else {
            ((View) holder.dateText.getParent()).setVisibility(View.INVISIBLE);
            holder.dotView.setVisibility(View.INVISIBLE);
            holder.durationText.setVisibility(View.GONE);
            holder.mysteryIcon.setVisibility(View.GONE);
        }
    }
    
    public void setSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionListener = listener;
    }
    
    public void setSelectionModeListener(OnSelectionModeListener listener) {
        this.selectionModeListener = listener;
    }
    
    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }
    
    private OnSelectionChangedListener selectionListener;
    
    private OnSelectionModeListener selectionModeListener;

    private OnItemClickListener clickListener;
    
    public void setFiles(List<GetFileList.CloudFileBean> files) {
        // Groups are rebuilt from the new list, while the current selection set is kept as is.
        groups = FileDateGrouper.groupByDay(files);
        this.files.clear();
        this.files.addAll(files);
        refresh();
        // Recounted from the groups rather than taken from the list size.
        totalCount = 0;
        for (FileDateGrouper.DayGroup group : groups) {
            totalCount += group.files.size();
        }
           
    }
    
    public void setSelectionMode(boolean enable) {
        this.selectionMode = enable;
        refresh();
    }
    
    public void selectAll() {
        // Adds every grouped file without calling the selection listener or turning on selection
        // mode; overlays appear only while selection mode is on.
        for (FileDateGrouper.DayGroup group : groups) {
            for (GetFileList.CloudFileBean file : group.files) {
                selectedFiles.add(file);
            }
        }
        
        refresh();
    }
    
    public void appendFiles(List<GetFileList.CloudFileBean> files) {
        // With no groups yet there is nothing to extend, so the first batch goes through setFiles.
        if (groups == null) {
            setFiles(files);
            return;
        }
        // New files are merged into the existing groups rather than regrouped with the earlier
        // ones.
        FileDateGrouper.appendGroupedByDay(groups, files);
        this.files.addAll(files);
        refresh();
        totalCount += files.size();
    }
    
    public void clearSelection() {
        selectedFiles.clear();
        refresh();
    }

    public int getTotalCount() {
        return totalCount;
    }
    
    public void clearAll() {
        // Selection is cleared last, and its refresh redraws the now empty list.
        groups.clear();
        this.files.clear();
        totalCount = 0;
        clearSelection();
    }
    public List<GetFileList.CloudFileBean> getFiles(){
        return this.files;
    }
    public void refresh() {
        // UI线程里面刷新
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            notifyDataSetChanged();
        } else {
            // 非UI线程里面刷新
            ArsCloudApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }
    
    @Override
    public int getItemCount() {
        return groups == null ? 0 : groups.size();
    }
    
    @Override
    public long getItemId(int position) {
        FileDateGrouper.DayGroup group = groups.get(position);
        // Example: dayIndex 2 and partIndex 1 give "group:2-row:1", whose hash is the id, so the
        // same row of the same day keeps its id across refreshes.
        return new StringBuilder().append("group:").append(group.dayIndex).append("-row:")
                .append(group.partIndex).toString().hashCode();
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindImages((TimelineViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onClick(View v) {
        GetFileList.CloudFileBean file = (GetFileList.CloudFileBean) v.getTag(R.id.timeline_tag_click);
        if (file != null) {
            
            //处于多选模式下操作不同
            if (selectionMode) {
                // Either branch calls the listener after the set has changed, so it sees the new
                // selection.
                if (selectedFiles.contains(file)) {
                    /* 文件之前被选中 --> 取消选中 */
                    selectedFiles.remove(file);
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged();
                    }
                } else {
                    /* 文件之前没有被选中 --> 选中 */
                    selectedFiles.add(file);
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged();
                    }
                }
                refresh();
            } else {
                // Outside selection mode a click only forwards the file.
                if (clickListener != null) {
                    clickListener.onItemClick(file);
                }
            }
         
            
        }
        
    }

    @Override
    public boolean onLongClick(View v) {
        
        GetFileList.CloudFileBean file = (GetFileList.CloudFileBean) v.getTag(R.id.timeline_tag_click);
        
        // Only a long click outside selection mode starts selection, with the pressed file already
        // in the set; during selection it returns false and leaves the event unconsumed.
        if (file != null && !selectionMode) {
            selectionMode = true;
            selectedFiles.add(file);
            if (selectionModeListener != null) {
                selectionModeListener.onSelectionModeChanged(true);
            }
            refresh();
            return true;
        } else {
            return false;
        }

    }  
    
    class TimelineViewHolder extends RecyclerView.ViewHolder{

        private TextView dateText;
        private TextView monthText;
        private ImageView dotView;
        private TextView durationText;
        private LinearLayout imageLinear;
        private View timeLayout;
        private ImageView mysteryIcon;

        private ImageView dividerView;
        TimelineViewHolder(View v) {
            super(v);
            this.dateText = (TextView) v.findViewById(R.id.dateTv);
            this.monthText = (TextView) v.findViewById(R.id.monthTv);
            this.dotView = (ImageView) v.findViewById(R.id.dotIv);
            this.durationText = (TextView) v.findViewById(R.id.durationTv);
            this.imageLinear = (LinearLayout) v.findViewById(R.id.imgLinear);
            this.timeLayout = v.findViewById(R.id.time_layout);
            this.mysteryIcon = (ImageView) v.findViewById(R.id.time_line_mistery_icon);
            this.dividerView = (ImageView) v.findViewById(R.id.time_line_divider);

            // Runs once per holder, because the three cells are added to imageLinear here and not
            // during binding.
            applyTheme();
        }

        /**
         * 根据主题修改相应控件的样式，并创建每行的三个图片格子
         */
        private void applyTheme() {
            // 如果是分享圈搜索, 则修改部分控件
            if (activity.getIntent().hasExtra("searchThemeColor")) {
                dateText.setTextColor(activity.getResources().
                        getColor(R.color.theme_purple));
                monthText.setTextColor(activity.getResources().
                        getColor(R.color.theme_purple));
                dotView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.ic_dot_timeline_purple));
                mysteryIcon.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.ic_time_line_mistery_purple));
                dividerView.setImageDrawable(activity.getResources().
                        getDrawable(R.drawable.ic_divider_timeline_purple));
            }

            Context context = imageLinear.getContext();

            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            final int marginLeft = UiUtil.dp2px(68.0f);
            final int marginRight = UiUtil.dp2px(3.0f);
            // Cell side is the screen width minus dp2px(68) and four dp2px(3) gaps, split three
            // ways; for 1080 px with dp2px giving 204 and 9, (1080 − 204 − 36) / 3 = 280.
            final int marginDes = (screenWidth - marginLeft - marginRight * 4) / 3;

            LinearLayout.LayoutParams relativeParams =
                    new LinearLayout.LayoutParams(marginDes, marginDes);

            // Left and bottom margins of one gap each; this one params object is shared by all
            // three cells.
            relativeParams.setMargins(marginRight, 0, 0, marginRight);

            for (int i = 0; i < 3; i++) {
                RelativeLayout relativeLayout = new RelativeLayout(context);
                relativeLayout.setLayoutParams(relativeParams);
                imageLinear.addView(relativeLayout);

                LinearLayout.LayoutParams imageParams =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ImageView imageView = new ImageView(context);
                // These ids let bindImages find the image and the overlay inside each cell.
                imageView.setId(R.id.timeline_image_view);
                imageView.setLayoutParams(imageParams);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                relativeLayout.addView(imageView);

                View overlay = new View(context);
                overlay.setId(R.id.timeline_overlay_view);
                overlay.setLayoutParams(imageParams);
                overlay.setBackgroundResource(
                    activity.getIntent().hasExtra("searchThemeColor") ?
                            R.drawable.bg_image_choice_overlay_purple :
                            R.drawable.bg_image_choice_overlay);
                // Added after the image so it draws on top; bindImages only toggles its
                // visibility.
                relativeLayout.addView(overlay);
            }
        }
    }
    
    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }
    
    public interface OnSelectionModeListener {
        void onSelectionModeChanged(boolean enable);
    }
    
    public interface OnItemClickListener {
        void onItemClick(GetFileList.CloudFileBean file);
    }
}
