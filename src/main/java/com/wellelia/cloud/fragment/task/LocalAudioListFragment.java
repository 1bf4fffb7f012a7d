/*
 * Lists audio from the device's media index and sends a tapped file to DLNA playback. onViewReady
 * sets up the list, then queries the index on an IO thread and hands the result to the adapter on
 * the main thread. Each row reads its name, modification time and size from the file system when
 * it is bound.
 */
package com.wellelia.cloud.fragment.task;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.ViewUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.List;

public class LocalAudioListFragment extends BaseFragment {
    private LocalFileAdapter adapter;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_dlna_audio_list, container, false);
    }

    @Override
    public void onViewReady() {
        RecyclerView fileList = (RecyclerView) findView(R.id.list);

        fileList.setHasFixedSize(true);
        fileList.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false));
        fileList.setItemAnimator(new DefaultItemAnimator());
        adapter = new LocalFileAdapter();
        adapter.setHasStableIds(true);
        fileList.setAdapter(adapter);

        // The value 16 is the type argument passed to getMediaByType. The query runs on an IO
        // thread, and the adapter is updated on the main thread.
        Flowable.just(16)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new Function<Integer, List<MediaModel>>() {
                    @Override
                    public List<MediaModel> apply(Integer type) throws Exception {
                        return new MediaIndex().getMediaByType(type);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<MediaModel>>() {
                    @Override
                    public void accept(List<MediaModel> mediaList) throws Exception {
                        adapter.setItems(mediaList);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The list stays empty when the media index cannot be read.
                    }
                });
    }

    private class LocalFileAdapter extends RecyclerView.Adapter<LocalFileAdapter.LocalFileViewHolder> {
        private List<MediaModel> items;

        @Override
        public LocalFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LocalFileViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_local_file_linear_file, parent, false));
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the path's hash, which keeps them stable for the item animator.
            return items.get(position).path.hashCode();
        }

        @Override
        public void onBindViewHolder(LocalFileViewHolder holder, int position) {
            // A File is built from the stored path on each bind. If the file no longer exists,
            // java.io.File.lastModified returns 0, and that value is what gets formatted.
            File itemFile = new File(items.get(position).path);
            FileIcons.showLocalFileIcon(holder.iconView, itemFile);
            holder.nameView.setText(itemFile.getName());

            holder.timeView.setText(DateUtils2.formatTime(itemFile.lastModified()));
            holder.sizeView.setText(FileSizeFormatter.formatBytes(FileUtils.folderSize(itemFile)));
        }

        public void setItems(List<MediaModel> items) {
            // Replaces the list with the one given, unlike the cloud adapter, which appends. The
            // query runs only once, so one call fills the whole list.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }

            return items.size();
        }

        class LocalFileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView iconView;
            TextView nameView;
            TextView timeView;
            TextView sizeView;

            public LocalFileViewHolder(View itemView) {
                super(itemView);

                final View rippleView = itemView.findViewById(R.id.local_file_ripple_view);
                if (rippleView != null) {
                    ViewUtil.setSelectableBackground(rippleView);
                }

                iconView = (ImageView) itemView.findViewById(R.id.local_file_file_icon);
                nameView = (TextView) itemView.findViewById(R.id.local_file_file_name);
                timeView = (TextView) itemView.findViewById(R.id.local_file_file_time);
                sizeView = (TextView) itemView.findViewById(R.id.local_file_file_size);
                // This list does not use the checkbox from the shared row layout, so it is hidden.
                itemView.findViewById(R.id.local_file_file_check_box).setVisibility(View.GONE);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // A fresh File is built from the row's path at click time and passed to the DLNA
                // cast action.
                FileActions.castToDlna(getBaseActivity(), new File(items.get(getAdapterPosition()).path), false);
            }
        }
    }
}
