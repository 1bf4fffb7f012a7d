/*
 * Shows cloud files as a recycled list where the user ticks files to choose them. Ticked rows are
 * kept in a map from row position to true, written by each row's checkbox listener and read back
 * when the row is bound; getCheckedFiles turns those positions back into files. setFiles replaces
 * the list and clears the ticks, while addFiles appends and keeps them. Files in the selectable
 * list, and files with permission 0, show an open marker instead of a checkbox.
 */
package com.wellelia.cloud.adapter.sharecircle;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.base.BaseViewHolder;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;
import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

public class CloudFileAdapter extends SelectableRecyclerAdapter {

    /**
     * Checked with contains to decide whether a row shows the open marker instead of the checkbox;
     * starts empty and setSelectableFiles replaces it by reference.
     */
    private List<GetFileList.CloudFileBean> selectableFiles = new ArrayList<>();
    /**
     * Holds only checked positions, so its size equals the number of checked rows.
     */
    private SparseBooleanArray checkedPositions = new SparseBooleanArray();

    private List<GetFileList.CloudFileBean> files = new ArrayList<>();
    private String label;

    public CloudFileAdapter() {
        this.label = label;
    }

    /**
     * Unchecking deletes the key instead of storing false, which keeps the map's keys limited to
     * checked rows.
     */
    private void setChecked(int position, boolean isChecked) {
        if (isChecked)
            this.checkedPositions.put(position, true);
        else
            this.checkedPositions.delete(position);
    }

    private boolean isChecked(int position) {
        return this.checkedPositions.get(position, false);
    }

    public BaseViewHolder<GetFileList.CloudFileBean> createHolder(ViewGroup parent, int viewType) {
        return new CloudFileViewHolder(parent.getContext(), parent, R.layout.item_sharecircle_add);
    }

    public GetFileList.CloudFileBean getFile(int position) {
        return files.get(position);
    }

    /**
     * Walks the checked keys in ascending order, as SparseBooleanArray keeps them sorted, so
     * results follow list order: with positions 4 and 1 checked it returns file 1 then file 4.
     * Each key must still be a valid index into files.
     */
    public List<GetFileList.CloudFileBean> getCheckedFiles() {
        List<GetFileList.CloudFileBean> results = new ArrayList<>();
        for (int i = 0 ; i < this.checkedPositions.size(); i++) {
            results.add(files.get(this.checkedPositions.keyAt(i)));
        }
        return results;
    }

    /**
     * Runs the base class binding first, then sets the icon: category 1 gets a fixed drawable and
     * every other category goes through FileIcons. The holder then fills name, marker and
     * checkbox.
     */
    public void bindItem(BaseViewHolder<GetFileList.CloudFileBean> holder, int position) {
        super.onBindViewHolder(holder, position);
        GetFileList.CloudFileBean file = getFile(position);

        if (file.getCategory() != 1) {
            FileIcons.showCloudFileIcon((ImageView) holder.findView(R.id.file_icon), file);
        } else {
            holder.setImageDrawable(R.id.file_icon, ResourcesCompat.getDrawable(holder.getContext().getResources(), R.drawable.ic_sharecircle_file, null));
        }

        holder.bind(file, position);
    }

    public void setSelectableFiles(List<GetFileList.CloudFileBean> selectableFiles) {
        this.selectableFiles = selectableFiles;
    }

    /**
     * Replaces the list by reference and ignores null; checked positions are cleared, as they
     * belonged to the old list.
     */
    public void setFiles(List<GetFileList.CloudFileBean> items) {
        if (items == null) return;
        this.files = items;
        this.checkedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends without clearing checks, since the existing rows keep their positions.
     */
    public void addFiles(List<GetFileList.CloudFileBean> items) {
        if (items == null) return;
        this.files.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of the full path, so two files with the same path get the same id.
        return getFile(position).getFullPath().hashCode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder<GetFileList.CloudFileBean>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    private class CloudFileViewHolder extends BaseViewHolder<GetFileList.CloudFileBean> {

        protected CloudFileViewHolder(Context context, ViewGroup parent, int layoutId) {
            super(context, parent, layoutId);
        }

        @Override
        public void bind(GetFileList.CloudFileBean data, int position) {
            // Permission 0 shows a fixed label in place of the file name.
            setText(R.id.file_name, data.getPermission() == 0 ? "家庭圈" : data.getName());

            // Files that are already selectable, and the family circle, are opened instead of checked
            if (selectableFiles.contains(data) || data.getPermission() == 0) {
                findView(R.id.file_into).setVisibility(View.VISIBLE);
                findView(R.id.file_check_box).setVisibility(View.GONE);
            } else {
                findView(R.id.file_into).setVisibility(View.GONE);
                findView(R.id.file_check_box).setVisibility(View.VISIBLE);
            }
            ((CheckBox) findView(R.id.file_check_box)).setOnCheckedChangeListener(null);
            ((CheckBox) findView(R.id.file_check_box)).setCheckedImmediately(isChecked(position));
            ((CheckBox) findView(R.id.file_check_box)).setOnCheckedChangeListener(new CheckChangeListener(position));
        }
    }

    /**
     * Remembers the row position at bind time; each bind creates a new one, so the captured
     * position matches the row.
     */
    private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        private int position;

        public CheckChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            setChecked(position, isChecked);
            // Rebinding the row attaches a fresh listener and redraws it from the stored state.
            notifyItemChanged(position);
        }
    }
}
