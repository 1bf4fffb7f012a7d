/*
 * Adapts a list of cloud file beans to a selectable RecyclerView, with an optional home folder
 * pinned at position zero ahead of the list. getFile maps adapter positions to beans, and every
 * count, id, view type and selection check goes through it. getItemViewType picks one of four
 * holder layouts from the view mode and each bean's permission, createHolder builds the matching
 * holder, and bindHolder sets the icon before the holder fills its own views. Only beans with
 * permission 2 are selectable; checkbox changes write back through setItemChecked and rebind the
 * row.
 */
package com.wellelia.cloud.adapter.netdisk;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.base.BaseViewHolder;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;
import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

public class NetdiskFileAdapter extends SelectableRecyclerAdapter {

    /**
     * Replaced by reference in setFiles, so addFiles and removeFiles then also change the list the
     * caller passed in.
     */
    private List<GetFileList.CloudFileBean> files;

    /**
     * No method resets it, so once setHomeFolder runs every later position is shifted by one.
     */
    private boolean hasHomeFolder = false;

    private GetFileList.CloudFileBean homeFolder;

    /**
     * 16401 selects the linear layouts in getItemViewType; any other value makes every row use the
     * grid holder.
     */
    private int viewMode = 16401;

    private Activity activity;

    private String hardwareId;

    public NetdiskFileAdapter(Activity activity) {
        files = new ArrayList<>();
        this.activity = activity;
    }

    public NetdiskFileAdapter(Activity activity, String hardwareId){
        files = new ArrayList<>();
        this.activity = activity;
        this.hardwareId = hardwareId;
    }
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        // Case values match those returned by getItemViewType; an unknown type falls back to the
        // normal linear row.
        switch (viewType) {
            case 1000:
                return new HomeFolderViewHolder(parent.getContext(), parent,
                    R.layout.item_netdisk_linear_home_file);
            case 1001:
                return new SystemFileViewHolder(parent.getContext(), parent,
                    R.layout.item_netdisk_linear_system_file);
            case 1002:
                return new LinearFileViewHolder(parent.getContext(), parent,
                    R.layout.item_netdisk_linear_normal_file);
            case 1003:
                return new GridFileViewHolder(parent.getContext(), parent,
                    R.layout.item_netdisk_grid_file);
            default:
                return new LinearFileViewHolder(parent.getContext(), parent,
                    R.layout.item_netdisk_linear_normal_file);
        }
    }

    public void clearFiles() {
        files.clear();
        notifyDataSetChanged();
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public void bindHolder(BaseViewHolder holder, int position) {
        // Runs the base class's binding first, then loads the icon, then lets the holder fill its
        // text and checkbox.
        super.onBindViewHolder(holder, position);
        GetFileList.CloudFileBean file = getFile(position);

        //若为分享圈搜索的图片文件，要去自己的邦盟取出缩略图
        if(activity.getIntent().hasExtra("searchThemeColor")){
            // With the searchThemeColor extra present, files not of category 1 get a thumbnail
            // fetched with hardwareId and the extension of the full path, while category 1 gets
            // the fixed share-circle drawable.
            if(file.getCategory() != 1){
                String mimeType = MediaTypes.getExtension(file.getFullPath());
                FileIcons.loadThumbnail((ImageView)holder.findView(R.id.netdisk_file_icon),hardwareId, 1,file.getMtime(), mimeType, file.getFullPath());
            }else{
                //加载分享文件的图标
                holder.setImageDrawable(R.id.netdisk_file_icon,
                    ResourcesCompat.getDrawable(holder.getContext().getResources(), R.drawable.ic_sharecircle_file, null));
            }
        }else {
            // Outside that search the icon is chosen from the bean itself.
            FileIcons.showCloudFileIcon((ImageView)holder.findView(R.id.netdisk_file_icon), file);
        }

        holder.bind(file, position);
    }

    public void setHomeFolder(GetFileList.CloudFileBean folder) {
        // Changes the item count and positions but does not notify, so the list updates only on
        // the next notify call.
        hasHomeFolder = true;
        this.homeFolder = folder;
    }

    public void setFiles(List<GetFileList.CloudFileBean> files) {
        // A null list is ignored and the current contents stay.
        if(files==null)
            return;
        this.files = files;
        notifyDataSetChanged();
    }

    public GetFileList.CloudFileBean getFile(int position) {
        if (hasHomeFolder) {
            // Example: with a home folder and three files there are four items; position 0 is the
            // home folder and position 3 is files.get(2).
            if (position == 0) {
                return homeFolder;
            }
            return files.get(position - 1);
        }
        return files.get(position);
    }

    public List<GetFileList.CloudFileBean> getFiles(){
        return files;
    }
    public void addFiles(List<GetFileList.CloudFileBean> files) {
        if(files==null)
            return;
        this.files.addAll(files);
        notifyDataSetChanged();
    }
    public void removeFiles(List<GetFileList.CloudFileBean> _files) {
        // removeAll matches by equals, so every entry equal to one in the given list is removed,
        // not only the same instances.
        this.files.removeAll(_files);
        notifyDataSetChanged();
    }
    @Override
    public int count() {
        // Counts over adapter positions, so the home folder is included if its permission is 2.
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (isSelectable(i)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isSelectable(int position) {
        // In linear mode, beans with permission 0 or 1 go to the home-folder and system holders,
        // which have no checkbox, and are never counted as selectable.
        return 2 == getFile(position).getPermission();
    }
    @Override
    public int getItemCount() {
        if (files != null) {
            return hasHomeFolder ? files.size() + 1 : files.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of the full path, so rows with the same path share an id.
        return getFile(position).getFullPath().hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: in linear mode a bean with permission 1 gets 1001 and a SystemFileViewHolder;
        // in any other mode every bean gets 1003 and a grid cell.
        if (viewMode == 16401) {
            GetFileList.CloudFileBean file = getFile(position);

            if (file.getPermission() == 0) {
                return 1000;
            } else if (file.getPermission() == 1) {
                return 1001;
            } else {
                return 1002;
            }
        } else {
            return 1003;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    private class LinearFileViewHolder extends
            BaseViewHolder<GetFileList.CloudFileBean> {

        public LinearFileViewHolder(Context context, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);
            // Set once at creation, since a recycled holder keeps its views.
            ViewUtil.setSelectableBackground(findView(R.id.netdisk_ripple_view));

            //搜索分享圈时, 合理显示checkbox
            if(activity.getIntent().hasExtra("searchThemeColor")){
                ((CheckBox) findView(R.id.netdisk_file_check_box)).
                        applyStyle(R.style.ShareCircle_linear_CheckBoxDrawable);
            }
        }

        /**
         * The listener is removed before the checked state is restored, so restoring a recycled
         * row does not fire the previous listener, whose position belongs to another row.
         */
        @Override
        public void bind(GetFileList.CloudFileBean file, int position) {
            setText(R.id.netdisk_file_name, file.getName());
            setText(R.id.netdisk_file_time, file.getMtime());
            // Folders show an empty size; every other category shows the formatted byte count.
            setText(R.id.netdisk_file_size,
                    MediaTypes.fromCategory(file.getCategory()) == MediaTypes.MediaType.folder ?
                    "" : FileSizeFormatter.formatBytes(file.getSize()));

            // 要先附加一个空监听器,因为有多选监听
            ((CheckBox) findView(R.id.netdisk_file_check_box)).setOnCheckedChangeListener(null);
            ((CheckBox) findView(R.id.netdisk_file_check_box)).
            setCheckedImmediately(isItemChecked(position));

            ((CheckBox) findView(R.id.netdisk_file_check_box)).
                    setOnCheckedChangeListener(new CheckChangeListener(position));

        }
    }

    private class GridFileViewHolder extends
            BaseViewHolder<GetFileList.CloudFileBean> {

        GridFileViewHolder(Context context, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);

            //搜索分享圈时, 合理显示checkbox
            if(activity.getIntent().hasExtra("searchThemeColor")){
                ((CheckBox) findView(R.id.netdisk_file_check_box)).
                        applyStyle(R.style.ShareCircle_grid_CheckBoxDrawable);
            }
        }

        @Override
        public void bind(GetFileList.CloudFileBean file, int position) {
            // Permission 0 shows the home-folder string instead of the bean's name, as
            // HomeFolderViewHolder does in linear mode.
            setText(R.id.netdisk_file_name,
                    file.getPermission() == 0 ?
                            getContext().getString(R.string.home_folder) : file.getName());
            // Non-selectable cells hide the checkbox; selectable ones reset listener and state in
            // the same order as the linear row.
            if(!isSelectable(position)){
                findView(R.id.netdisk_file_check_box).setVisibility(View.GONE);
            }else{
                findView(R.id.netdisk_file_check_box).setVisibility(View.VISIBLE);
                ((CheckBox) findView(R.id.netdisk_file_check_box)).setOnCheckedChangeListener(null);
                ((CheckBox) findView(R.id.netdisk_file_check_box)).
                        setCheckedImmediately(isItemChecked(position));
                ((CheckBox) findView(R.id.netdisk_file_check_box)).
                        setOnCheckedChangeListener(new CheckChangeListener(position));
            }
            // A checked cell gets a border drawable, purple in share-circle search; an unchecked
            // one is cleared to transparent so a recycled cell drops the previous border.
            if (isItemChecked(position)) {
                if(activity.getIntent().hasExtra("searchThemeColor")){
                    findView(R.id.netdisk_grid_border).
                            setBackgroundResource(R.drawable.bg_border_file_icon_grid_purple);
                }else{
                    findView(R.id.netdisk_grid_border).
                            setBackgroundResource(R.drawable.bg_relatly_line);
                }
            } else {
                findView(R.id.netdisk_grid_border).setBackgroundColor(0);
            }
        }
    }

    private class SystemFileViewHolder extends
        BaseViewHolder<GetFileList.CloudFileBean> {
        public SystemFileViewHolder(Context context, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);
            ViewUtil.setSelectableBackground(findView(R.id.netdisk_ripple_view));
        }

        @Override
        public void bind(GetFileList.CloudFileBean file, int position) {
            // System rows show only the name, with no checkbox, size or time.
            setText(R.id.netdisk_file_name, file.getName());
        }
    }

    private class HomeFolderViewHolder extends
        BaseViewHolder<GetFileList.CloudFileBean> {
        public HomeFolderViewHolder(Context context, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);
            ViewUtil.setSelectableBackground(findView(R.id.netdisk_ripple_view));
        }

        @Override
        public void bind(GetFileList.CloudFileBean file, int position) {
            // The bean's name is ignored; the label always comes from the home_folder string.
            setText(R.id.netdisk_file_name, getContext().getString(R.string.home_folder));
        }
    }

    private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Fixed at bind time; notifyItemChanged rebinds the row, which replaces this listener with
         * one for the current position.
         */
        private int position;

        public CheckChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Stores the state in the base class, then rebinds the row so the grid border follows
            // the new state.
            setItemChecked(position, isChecked);
            notifyItemChanged(position);

        }
    }

}
