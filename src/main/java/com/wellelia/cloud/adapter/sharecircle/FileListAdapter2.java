/*
 * Feeds a RecyclerView with the cloud file entries of one share, as list rows or grid cells, each
 * with a checkbox. setFiles replaces the data and addFiles extends it, and both refresh the whole
 * list. getItemViewType turns layoutMode into view type 1 or 2, and createFileViewHolder maps that
 * to a linear or grid holder. Binding sets the icon, then the holder fills in text and checkbox.
 * The checkbox listener writes the checked state back through the base adapter's selection and
 * rebinds that row.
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
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;
import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter2 extends SelectableRecyclerAdapter {

    /**
     * Starts empty rather than null. setFiles may keep the caller's own list object, so later
     * addFiles calls append to that same object.
     */
    private List<GetFileList.CloudFileBean> files = new ArrayList<>();

    // 16385 selects the linear layout, anything else the grid
    private int layoutMode = 16385;

    /**
     * Passed to FileIcons.loadThumbnail with each file's time, extension and path when a thumbnail
     * is loaded.
     */
    private String shareId;

    public FileListAdapter2(String shareId) {
        this.shareId = shareId;
    }

    /**
     * View type 2 gives the grid holder; any other value, including 1, gives the linear holder.
     */
    public BaseViewHolder<GetFileList.CloudFileBean> createFileViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            return new GridFileViewHolder(parent.getContext(), parent, R.layout.item_sharecircle_grid_file);
        }

        return new LinearFileViewHolder(parent.getContext(), parent, R.layout.item_sharecircle_linear_file);
    }

    public List<GetFileList.CloudFileBean> getFiles() {
        return files;
    }

    /**
     * Doesn't notify the RecyclerView, so the new view type is used only after the caller
     * refreshes the adapter.
     */
    public void setLayoutMode(int mode) {
        this.layoutMode = mode;
    }

    /**
     * Runs the superclass binding first, then sets the icon. A file whose category isn't 1 gets a
     * thumbnail looked up from the extension of its full path; category 1 gets the fixed drawable.
     * The holder's bind then fills in the text and checkbox.
     */
    public void bindFileViewHolder(BaseViewHolder<GetFileList.CloudFileBean> viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        GetFileList.CloudFileBean file = getFile(position);
        if (file.getCategory() != 1) {
            String suffix = MediaTypes.getExtension(file.getFullPath());
            FileIcons.loadThumbnail((ImageView) viewHolder.findView(R.id.file_icon),
                    shareId, 1,
                    file.getMtime(), suffix, file.getFullPath());
        } else {
            viewHolder.setImageDrawable(R.id.file_icon,
                    ResourcesCompat.getDrawable(viewHolder.getContext().getResources(), R.drawable.ic_sharecircle_file, null));
        }
        viewHolder.bind(file, position);
    }


    /**
     * A null argument empties the current list in place instead of storing null, so getFile and
     * getItemCount keep working.
     */
    public void setFiles(List<GetFileList.CloudFileBean> files) {
        if (files == null) {
            this.files.clear();
        } else {
            this.files = files;
        }
        notifyDataSetChanged();
    }

    public GetFileList.CloudFileBean getFile(int position) {
        return files.get(position);
    }

    /**
     * Null is ignored and no refresh is sent.
     */
    public void addFiles(List<GetFileList.CloudFileBean> files) {
        if (files == null) {
            return;
        }
        this.files.addAll(files);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createFileViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindFileViewHolder((BaseViewHolder<GetFileList.CloudFileBean>) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        if (files == null) {
            return 0;
        }
        return files.size();
    }

    /**
     * Taken from the hash of the full path, so the id follows the file rather than its position; a
     * file keeps its id after addFiles appends rows behind it.
     */
    @Override
    public long getItemId(int position) {
        return getFile(position).getFullPath().hashCode();
    }

    /**
     * Gives the view type that createFileViewHolder switches on.
     */
    @Override
    public int getItemViewType(int position) {
        if (16385 == layoutMode) {
            return 1;
        }
        return 2;
    }

    /**
     * Holds the adapter position it was made for. bind creates a new listener on every binding, so
     * the position matches the row's current data.
     */
    private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        private int position;

        public CheckChangeListener(int position) {
            this.position = position;
        }

        /**
         * Stores the new state through setItemChecked, then rebinds the row so the grid border
         * follows the check state.
         */
        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
            setItemChecked(position, checked);
            notifyItemChanged(position);

        }
    }


    private class LinearFileViewHolder extends BaseViewHolder<GetFileList.CloudFileBean> {

        protected LinearFileViewHolder(Context context, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);
        }

        /**
         * The checkbox listener is cleared before setCheckedImmediately and a new one attached
         * after it. This way, restoring the saved state doesn't trigger a listener left from an
         * earlier binding with its old position.
         */
        @Override
        public void bind(GetFileList.CloudFileBean cloudFile, final int position) {
            setText(R.id.file_name, cloudFile.getName());
            setText(R.id.file_time, cloudFile.getMtime());
            ((CheckBox) findView(R.id.file_check_box)).setOnCheckedChangeListener(null);
            ((CheckBox) findView(R.id.file_check_box)).setCheckedImmediately(isItemChecked(position));
            ((CheckBox) findView(R.id.file_check_box)).setOnCheckedChangeListener(new CheckChangeListener(position));
        }
    }

    private class GridFileViewHolder extends BaseViewHolder<GetFileList.CloudFileBean> {

        protected GridFileViewHolder(Context context, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);
        }

        /**
         * Same checkbox sequence as the linear holder, without the time text.
         */
        @Override
        public void bind(GetFileList.CloudFileBean cloudFile, final int position) {
            setText(R.id.file_name, cloudFile.getName());
            ((CheckBox) findView(R.id.file_check_box)).setOnCheckedChangeListener(null);
            ((CheckBox) findView(R.id.file_check_box)).setCheckedImmediately(isItemChecked(position));
            ((CheckBox) findView(R.id.file_check_box)).setOnCheckedChangeListener(new CheckChangeListener(position));
            // Checked cells get the purple border drawable. Unchecked ones are reset to
            // transparent, since a reused view may still carry the border.
            if (isItemChecked(position)) {
                (findView(R.id.border)).setBackgroundResource(R.drawable.bg_border_file_icon_grid_purple);
            } else {
                (findView(R.id.border)).setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }


}
