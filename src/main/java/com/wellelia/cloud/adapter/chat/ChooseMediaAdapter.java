/*
 * Lists media entries as checkable rows and keeps the picked ones in a separate selected list,
 * which callers read through getSelected. Each row is built by MusicViewHolder, which marks its
 * checkbox from that list and toggles the entry on click. Every change from a row click, selectAll
 * or deselectAll is reported to the context's RefreshCallback. The mode bit flags from
 * ChooseFileCommonFragment.ChooseFlags decide whether rows read name, time and size from the file
 * on disk, and whether a size limit applies when a row is picked.
 */
package com.wellelia.cloud.adapter.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.base.BaseViewHolder;
import com.wellelia.cloud.callback.RefreshCallback;
import com.wellelia.cloud.fragment.chat.ChooseFileCommonFragment;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;
import com.rey.material.widget.CheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseMediaAdapter extends RecyclerView.Adapter {

    private Context context;
    List<MediaModel> items;
    /**
     * Holds the same MediaModel objects as items; contains and remove match them with the model's
     * equals.
     */
    private List<MediaModel> selected;
    private RefreshCallback listener;
    private int mode; // 工作模式

    /**
     * The context must implement RefreshCallback, or this throws IllegalArgumentException. It is
     * told about every selection change through onSelectionChanged().
     */
    public ChooseMediaAdapter(Context context, int mode) {
        this.items = new ArrayList<>();
        this.selected = new ArrayList<>();
        this.context = context;
        this.mode = mode;
        if (context instanceof RefreshCallback) {
            this.listener = (RefreshCallback) context;
        } else {
            throw new IllegalArgumentException("activity 必须实现 ChatChooseMediaListener接口");
        }
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_chat_choose_file_music, parent, false);
        return new MusicViewHolder(context, itemView);
    }

    public void clearAll() {
        items.clear();
        selected.clear();
        notifyDataSetChanged();
    }

    public void bindHolder(BaseViewHolder baseHolder, int position) {
        if (baseHolder instanceof MusicViewHolder) {
            MusicViewHolder holder = (MusicViewHolder) baseHolder;
            MediaModel item = items.get(position);
            holder.bind(item, position);
        }
    }

    /**
     * Replacing the items also clears the selection, so no pick from the old list stays selected;
     * a null list leaves both unchanged, and no selection callback is sent here.
     */
    public void setItems(List<MediaModel> items) {
        if (items != null) {
            this.items.clear();
            this.selected.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    public List<MediaModel> getSelected() {    // 返回 get，方便获取选中项
        return selected;
    }

    /**
     * Appends without touching the selection, so earlier picks remain selected; null is ignored.
     */
    public void addItems(List<MediaModel> items) {
        if (items != null) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    public void selectAll() {
        selected.clear();
        selected.addAll(items);
        listener.onSelectionChanged();
        notifyDataSetChanged();
    }

    public void deselectAll() {
        selected.clear();
        listener.onSelectionChanged();
        notifyDataSetChanged();
    }

    /**
     * An empty selection never counts as all selected, because its size must be above zero;
     * otherwise only the counts are compared, e.g. 3 selected of 3 items gives true.
     */
    public boolean isAllSelected() {
        if (selected.size() > 0 && selected.size() == items.size()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the model's hashCode, so two models with the same hash get the same id.
        return items.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    private class MusicViewHolder extends BaseViewHolder<MediaModel> {

        MusicViewHolder(Context context, View itemView) {
            super(context, itemView);
        }

        @Override
        public void bind(MediaModel item, int position) {
            ViewUtil.setSelectableBackground(findView(R.id.chat_choose_file_music_ripple_view));
            CheckBox checkBox = (CheckBox) findView(R.id.chat_choose_file_music_check_box);
            // The checkbox only shows the state; it is made unclickable so that taps are handled
            // by itemView's listener, which does the toggling.
            checkBox.setCheckedImmediately(selected.contains(item));
            checkBox.setClickable(false);

            long size;
            // With bit one of mode set, name and time come from the File at item.path and the size
            // is FileUtils.folderSize of that file; otherwise the three fields show the model's
            // displayName, thumbnailPath and dateAdded.
            if (ChooseFileCommonFragment.ChooseFlags.isBitOneSet(mode)) {
                File file = new File(item.path);
                setText(R.id.chat_choose_file_music_name, file.getName());
                setText(R.id.chat_choose_file_music_time, DateUtils2.formatTime(file.lastModified()));
                size = FileUtils.folderSize(file);
            } else {
                setText(R.id.chat_choose_file_music_name, item.displayName);
                setText(R.id.chat_choose_file_music_time, item.thumbnailPath);
                size = item.dateAdded;
            }
            setText(R.id.chat_choose_file_music_size, FileSizeFormatter.formatBytes(size));

            // The extension is the text after the last dot, e.g. "a/b.mp3" gives "mp3"; with no
            // dot, lastIndexOf gives -1 and the whole path is used.
            int cur = item.path.lastIndexOf(".");
            String ext = item.path.substring(cur + 1);
            FileIcons.loadIconByPath((ImageView) findView(R.id.chat_choose_file_music_icon), ext, item.path);

            itemView.setOnClickListener(new View.OnClickListener() {
                // The size limit applies only when bits four and one are both set. 10485760 bytes
                // is 10 × 1024 × 1024, and a larger file shows a toast and leaves the selection
                // unchanged.
                @Override
                public void onClick(View v) {
                    //文件大小已经超过10m 给出提示 返回
                    if (ChooseFileCommonFragment.ChooseFlags.isBitFourSet(mode) && ChooseFileCommonFragment.ChooseFlags.isBitOneSet(mode) &&
                            FileUtils.folderSize(new File(item.path)) > 10485760L) {
                        UiUtil.showShortToastRes(R.string.chat_file_max_length);
                        return;
                    }
                    if (!selected.contains(item))
                        selected.add(item);
                    else
                        selected.remove(item);
                    // The position captured at bind time is redrawn, and then the listener is
                    // notified of the new selection.
                    notifyItemChanged(position);
                    listener.onSelectionChanged();    // 主动更新
                }
            });
        }
    }
}
