/*
 * Shows a selectable list or grid of java.io.File entries; the SelectableRecyclerAdapter base
 * keeps the selection through isItemChecked and setItemChecked. viewMode picks both the inflated
 * layout and the fields bindItemView fills: list rows get modification time and size, while grid
 * cells get a border when checked. Toggling a checkbox records the choice and rebinds that row, so
 * the checkbox and border are redrawn from the stored selection.
 */
package com.wellelia.cloud.adapter.desktop.filemanager;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;
import com.rey.material.widget.CheckBox;

import java.io.File;
import java.util.List;

public class FileListAdapter extends SelectableRecyclerAdapter {
    private List<File> files;
    // 16401 is the list layout; any other value selects the grid layout
    private int viewMode = 16401;

    public FileListAdapter(List<File> files) {
        super();
        this.files = files;
    }

    /**
     * viewType is ignored; the layout depends only on viewMode at the moment a holder is created.
     */
    public FileViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                viewMode == 16401 ?
                        R.layout.item_local_file_linear_file :
                        R.layout.item_local_file_grid_file
                , parent, false);
        return new FileViewHolder(v);
    }

    /**
     * Bind logic follows the new mode at once, but holders already inflated keep their old layout.
     * Existing holders must be discarded, for example by setting the adapter on the RecyclerView
     * again, before rows are rebound.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public void bindItemView(FileViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        File f = files.get(position);
        FileIcons.showLocalFileIcon(holder.icon, f);
        holder.name.setText(f.getName());
        // The old listener is removed before the state is set. Otherwise this programmatic change
        // would fire a listener that a recycled holder may still carry for another position.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setCheckedImmediately(isItemChecked(position));
        holder.checkBox.setOnCheckedChangeListener(new FileCheckListener(position));
        if (viewMode == 16401){
            holder.time.setText(DateUtils2.formatTime(f.lastModified()));
            // INVISIBLE keeps the size view's space so directory rows line up with file rows. The
            // VISIBLE branch is needed because a recycled holder may last have shown a directory.
            if (f.isDirectory()) {
                holder.size.setVisibility(View.INVISIBLE);
            } else {
                holder.size.setVisibility(View.VISIBLE);
                holder.size.setText(FileSizeFormatter.formatBytes(FileUtils.folderSize(f)));
            }
        }else {
            if (isItemChecked(position)){
                holder.border.setBackgroundResource(R.drawable.bg_relatly_line);
            }else {
                // A color of 0 is fully transparent, which clears the highlight a recycled cell
                // may still carry.
                holder.border.setBackgroundColor(0);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (files != null) {
            return files.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        return files.get(position).getAbsolutePath().hashCode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((FileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        CheckBox checkBox;
        TextView time;
        TextView size;
        LinearLayout listItem;
        RelativeLayout border;
        /**
         * findViewById returns null for ids missing from the inflated layout, so some fields may
         * be null. Bind reads time and size only in list mode and border only in grid mode.
         */
        public FileViewHolder(View itemView) {
            super(itemView);
            if (itemView.findViewById(R.id.local_file_ripple_view)!=null) {ViewUtil.setSelectableBackground(itemView.findViewById(R.id.local_file_ripple_view));}
            icon = (ImageView) itemView.findViewById(R.id.local_file_file_icon);
            name = (TextView) itemView.findViewById(R.id.local_file_file_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.local_file_file_check_box);
            time = (TextView) itemView.findViewById(R.id.local_file_file_time);
            size = (TextView) itemView.findViewById(R.id.local_file_file_size);
            listItem = (LinearLayout) itemView.findViewById(R.id.ll_file_list_item);
            border = (RelativeLayout) itemView.findViewById(R.id.local_file_grid_border);
        }
    }

    /**
     * Holds the position captured at bind time. Each bind installs a new instance, so the position
     * matches the row the holder currently shows.
     */
    private class FileCheckListener implements CheckBox.OnCheckedChangeListener {
        private int position;

        public FileCheckListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setItemChecked(position, isChecked);
            notifyItemChanged(position);
        }
    }
}
