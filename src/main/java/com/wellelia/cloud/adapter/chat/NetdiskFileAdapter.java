/*
 * Lists local files and folders and lets the user tick files to pick, keeping the picks as
 * absolute paths in a SelectedFileSet. Ticking the checkbox and tapping a file row both go through
 * the same limits, a size cap per file and at most ten picks, and then redraw that row so its
 * checkbox matches the set. Tapping a folder instead hands its position to the ResultCallback, and
 * getSelectedPaths returns the picks in the order they were made.
 */
package com.wellelia.cloud.adapter.chat;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.callback.ResultCallback;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;
import com.rey.material.widget.CheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NetdiskFileAdapter
        extends RecyclerView.Adapter
{

    /**
     * The caller's list is kept as given, not copied, so the caller must notify the adapter after
     * changing it.
     */
    private List<File> files;
    private SelectedFileSet selection;
    private ResultCallback fileSelectionListener;

    private class SelectedFileSet
    {

        /**
         * A LinkedHashSet drops duplicate paths and keeps the order of selection.
         */
        private Set<String> selectedPaths = new LinkedHashSet<String>();

        public void clear()
        {
            selectedPaths.clear();
        }

        public boolean isSelected(String path)
        {
            return selectedPaths.contains(path);
        }

        public Set<String> getSelectedPaths()
        {
            // Returns the live set; the adapter's getSelectedPaths copies it before handing it
            // out.
            return selectedPaths;
        }

        public void select(String path)
        {
            selectedPaths.add(path);
        }

        public void deselect(String path)
        {
            selectedPaths.remove(path);
        }

    }

    public NetdiskFileAdapter(List<File> files)
    {
        this.files = files;
        this.selection = new SelectedFileSet();
    }


    public class FileViewHolder
            extends RecyclerView.ViewHolder
    {
        ImageView iconView;
        TextView sizeView;
        TextView nameView;
        TextView timeView;
        CheckBox checkBox;

        public FileViewHolder(View itemView)
        {
            super(itemView);

            ViewUtil.setSelectableBackground(itemView);

            iconView = (ImageView)itemView.findViewById(R.id.iv_file_list_item);
            sizeView = (TextView)itemView.findViewById(R.id.tv_file_list_item_filesize);
            nameView = (TextView)itemView.findViewById(R.id.tv_file_list_item);
            timeView = (TextView)itemView.findViewById(R.id.tv_file_list_item_filetime);
            checkBox = (CheckBox)itemView.findViewById(R.id.cb_file_list_item);
        }

    }

    public FileViewHolder createFileViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.item_list_file_netdisk, parent, false);
        return new FileViewHolder(view);
    }

    public List<String> getSelectedPaths()
    {
        // A fresh list, so callers can change it without touching the selection; e.g. picking b
        // then a returns [b, a].
        List<String> result = new ArrayList<String>();
        Set<String> paths = selection.getSelectedPaths();

        for (String str : paths)
        {
            result.add(str);
        }

        return result;
    }

    public void bindFileViewHolder(FileViewHolder holder, int position)
    {
        final File file = files.get(position);

        //文件图标
        FileIcons.showLocalFileIcon(holder.iconView, file);
        //文件名字
        holder.nameView.setText(file.getName());
        //时间
        holder.timeView.setText(DateUtils2.formatTime(file.lastModified()));

        //文件大小
        if (file.isDirectory())
        {
            // Folders show no size and no checkbox, so they can't be ticked; they are only opened
            // by a tap.
            holder.sizeView.setText("");
            holder.checkBox.setVisibility(View.GONE);
        }
        else
        {
            holder.sizeView.setText(FileSizeFormatter.formatBytes(file.length()));
            holder.checkBox.setVisibility(View.VISIBLE);
        }

        //是否选中
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setCheckedImmediately(selection.isSelected(file.getAbsolutePath()));
        // The position is fixed at bind time; after the list shifts, rows must be rebound for the
        // listeners to point at the right file.
        holder.checkBox.setOnCheckedChangeListener(new FileCheckListener(position));

        //点击事件
        holder.itemView.setOnClickListener(new FileClickListener(position));
    }

    public void setFileSelectionListener(ResultCallback listener)
    {
        fileSelectionListener = listener;
    }


    private class FileCheckListener
            implements CompoundButton.OnCheckedChangeListener
    {

        private int position;

        public FileCheckListener(int position)
        {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            final File file = files.get(position);

            if (isChecked)
            {
                //单个文件不能超过10M
                if (file.length() > 10485760L)
                {
                    // The cap is 10485760 bytes (10 MiB): a file of exactly that size passes, one
                    // byte more is refused.
                    UiUtil.showShortToastRes(R.string.file_size_exceeds);
                }
                else
                {
                    //最多选择10个文件
                    if (selection.getSelectedPaths().size() >= 10)
                    {
                        // With ten paths already picked the eleventh is refused; a refused tick
                        // leaves the path out of the set.
                        UiUtil.showShortToastRes(R.string.file_count_exceeds);
                    }
                    else
                    {
                        selection.select(file.getAbsolutePath());
                    }
                }
            }
            else
            {
                selection.deselect(file.getAbsolutePath());
            }

            // Always rebinds the row, so a refused tick is undone: the path isn't in the set and
            // the checkbox is set back to unchecked.
            notifyItemChanged(position);

        }
    }

    public void clearSelection()
    {
        // Does not notify, so visible checkboxes keep their state until their rows are rebound.
        selection.clear();
    }

    @Override
    public long getItemId(int position)
    {
        File file = files.get(position);
        // The id follows the absolute path, so it stays with a file when its position changes.
        return file.getAbsolutePath().hashCode();
    }


    private class FileClickListener
            implements View.OnClickListener
    {

        private int position;

        public FileClickListener(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            final File file = files.get(position);

            if (file.isDirectory())
            {
                //子目录操作
                if (fileSelectionListener != null)
                {
                    // Reports the folder's position in the list for the callback to resolve.
                    fileSelectionListener.onResult(position);
                }
            }
            else
            {
                // A tap on a file toggles it; unticking is never limited, while ticking checks the
                // size cap before the count cap, as the checkbox listener does.
                if (selection.isSelected(file.getAbsolutePath()))
                {
                    selection.deselect(file.getAbsolutePath());
                }
                else
                {
                    //单个文件不能超过10M
                    if (file.length() > 10485760L)
                    {
                        UiUtil.showShortToastRes(R.string.file_size_exceeds);
                        // Returns without notifyItemChanged since neither the selection nor the
                        // row changed.
                        return;
                    }

                    //最多选择10个文件
                    if (selection.getSelectedPaths().size() >= 10)
                    {
                        UiUtil.showShortToastRes(R.string.file_count_exceeds);
                        return;
                    }

                    selection.select(file.getAbsolutePath());
                }

                notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindFileViewHolder((FileViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createFileViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount()
    {
        if (files != null)
        {
            return files.size();
        }
        return 0;
    }

}
