/*
 * Shows share-circle files either as a linear list or as a grid, with a checkbox on every row.
 * setViewType stores the mode, getItemViewType maps it to 1 or 2, and onCreateViewHolder picks the
 * linear or grid holder from that number. Checked state lives in the base adapter through
 * isItemChecked and setItemChecked, which each row's checkbox listener updates before the row is
 * redrawn.
 */
package com.wellelia.cloud.adapter.sharecircle;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.base.BaseViewHolder;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;
import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends SelectableRecyclerAdapter {

    // Display mode for a linear list; any other mode shows a grid
    private static final int VIEW_TYPE_LIST = 16385;
    /**
     * Also the value getItemViewType returns for any mode other than VIEW_TYPE_LIST, and the only
     * view type createHolder treats as grid.
     */
    private static final int VIEW_TYPE_GRID = 2;

    /**
     * Starts in list mode.
     */
    private int viewType = VIEW_TYPE_LIST;

    private List<FileList.DataBean> items = new ArrayList<>();

    /**
     * Any view type but 2 gets the linear holder, so type 1 from getItemViewType yields a list
     * row.
     */
    public BaseViewHolder<FileList.DataBean> createHolder(ViewGroup viewHolder, int viewType) {
        if (viewType == VIEW_TYPE_GRID) {
            return new GridFileViewHolder(viewHolder.getContext(), viewHolder, R.layout.item_sharecircle_grid_file);
        }
        return new LinearFileViewHolder(viewHolder.getContext(), viewHolder, R.layout.item_sharecircle_linear_file);
    }

    public List<FileList.DataBean> getItems() {
        return items;
    }

    /**
     * No refresh happens here; rows keep their current holders until the adapter is notified.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void bindItem(BaseViewHolder<FileList.DataBean> holder, int position) {
        super.onBindViewHolder(holder, position);

        FileList.DataBean file = getItem(position);
        // Type 1 gets a fixed drawable; any other type loads a thumbnail keyed by the first
        // hardware entry's id, the edit time, the extension and the full path, so the hardware id
        // list needs at least one entry.
        if (file.getType() != 1) {
            String fileext = MediaTypes.getExtension(file.getFile_name());
            String hostid = file.getHardware_id().get(0).getHardware_id();
            FileIcons.loadThumbnail((ImageView) holder.findView(R.id.file_icon),
                    hostid, 1, file.getEdit_time(), fileext, file.getFullPath());
        } else {
            holder.setImageDrawable(R.id.file_icon, ResourcesCompat.getDrawable(holder.getContext().getResources(), R.drawable.ic_sharecircle_file, null));
        }
        holder.bind(file, position);
    }

    /**
     * Replaces the list by reference and ignores null; getItems returns this same list, so changes
     * made to it elsewhere show after the next refresh.
     */
    public void setItems(List<FileList.DataBean> items) {
        if (items == null) return;
        this.items = items;
        notifyDataSetChanged();
    }

    public FileList.DataBean getItem(int position) {
        return items.get(position);
    }

    public void addItems(List<FileList.DataBean> items) {
        if (items == null) return;
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // The file id serves as the item id.
        return getItem(position).getFile_id();
    }

    @Override
    public int getItemViewType(int position) {
        // Maps the stored mode to a view type: VIEW_TYPE_LIST gives 1, so setViewType(16385)
        // yields linear rows, while any other mode, such as 2, gives 2 and grid rows.
        return VIEW_TYPE_LIST == viewType ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder<FileList.DataBean>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    private class GridFileViewHolder extends BaseViewHolder<FileList.DataBean> {

        protected GridFileViewHolder(Context context, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);
        }

        @Override
        public void bind(FileList.DataBean data, int position) {
            setText(R.id.file_name, data.getFile_name());
            ((CheckBox) findView(R.id.file_check_box)).setOnCheckedChangeListener(null);
            ((CheckBox) findView(R.id.file_check_box)).setCheckedImmediately(isItemChecked(position));
            ((CheckBox) findView(R.id.file_check_box)).setOnCheckedChangeListener(new CheckChangeListener(position));

            // The border follows the check, as a toggle calls notifyItemChanged and so runs this
            // bind again.
            if (isItemChecked(position)) {
                findView(R.id.border).setBackgroundResource(R.drawable.bg_border_file_icon_grid_purple);
            } else {
                findView(R.id.border).setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private class LinearFileViewHolder extends BaseViewHolder<FileList.DataBean> {

        protected LinearFileViewHolder(Context context, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);
        }

        @Override
        public void bind(FileList.DataBean data, int position) {
            setText(R.id.file_name, data.getFile_name());
            // Only the linear row shows the edit time.
            setText(R.id.file_time, data.getEdit_time());
            ((CheckBox) findView(R.id.file_check_box)).setOnCheckedChangeListener(null);
            ((CheckBox) findView(R.id.file_check_box)).setCheckedImmediately(isItemChecked(position));
            ((CheckBox) findView(R.id.file_check_box)).setOnCheckedChangeListener(new CheckChangeListener(position));
        }
    }

    /**
     * Captures the position at bind time; each bind makes a new one.
     */
    private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        private int position;

        public CheckChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            setItemChecked(position, isChecked);
            // Rebinds the row so the checkbox and, in the grid, the border show the new state.
            notifyItemChanged(position);
        }
    }
}
