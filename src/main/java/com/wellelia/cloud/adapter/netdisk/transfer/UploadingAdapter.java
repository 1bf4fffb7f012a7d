/*
 * Shows uploads still in progress and keeps them in step with the shared sync controller. The
 * constructor registers a TaskEventListener. Most of its callbacks find the row whose getKind
 * equals the event's task id, update that item's state, sizes, path or error text, and refresh the
 * row; onSuccess matches by getId instead. Pause and resume clicks coming from TransmissionAdapter
 * are forwarded to the same controller. Call unregisterListener when the adapter is discarded.
 */
package com.wellelia.cloud.adapter.netdisk.transfer;

import android.support.v7.widget.RecyclerView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.listener.TaskEventListener;
import com.wellelia.cloud.transfer.model.LocalFileItem;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.UiUtil;

import java.io.File;

public class UploadingAdapter extends TransmissionAdapter<LocalFileItem> {

    public UploadingAdapter() {
        Transmitter.getInstance().getSyncController().addListener(taskListener);

        setListener(new TransmissionListener<LocalFileItem>() {

            @Override
            public void openTask(BaseActivity activity, LocalFileItem item) {
                File localFile = item.getFile();
                if (localFile.exists()) {
                    FileActions.openMediaFile(activity, localFile, 66, localFile.getParent());
                } else {
                    UiUtil.showShortToastRes(R.string.local_file_not_exist);
                }
            }

            @Override
            public void pauseTask(LocalFileItem item) {
                // Pausing passes the item id together with getTotalSize, the amount that
                // bindTransmission shows as transferred.
                Transmitter.getInstance().getSyncController().updateTask(item.getId(),item.getTotalSize());
            }

            @Override
            public void resumeTask(LocalFileItem item) {
                Transmitter.getInstance().getSyncController().resumeTask(item);
            }

        });
    }

    public void bindUploadItem(TransmissionViewHolder<LocalFileItem> holder, int position) {
        if (position == 0) {
            // Only position 0 shows the section header.
            setHeaderTitle(holder.titleText, R.string.uploading);
        } else {
            hideHeader(holder.titleText);
        }

        LocalFileItem item = getItem(position);

        holder.setItem(item);
        bindCheckbox(holder, item);
        // R.string.retry_later becomes the status text for items in state -1.
        bindTransmission(holder, item, R.string.retry_later);
        FileIcons.showLocalFileIcon(holder.imageView, item.getFile());
        holder.titleTv.setText(item.getDisplayName());
    }

    private TaskEventListener taskListener = new TaskEventListener() {
        @Override
        public void onStart() {
            // A start event resets every item to state 0, so all rows show the waiting icon and
            // text until progress arrives.
            for (int index=0;index<items.size();++index) {
                items.get(index).setState(0);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onStatus(int taskId) {

        }

        @Override
        public void onError(int taskId,int state,String error) {
            for (int index2=0;index2<items.size();++index2) {
                // Rows are matched by getKind against the task id, and only the first match is
                // updated.
                if(taskId==items.get(index2).getKind())
                {
                    // The stored state and message drive bindTransmission: state -99 shows this
                    // message and state -1 shows the retry text.
                    items.get(index2).setState(state);
                    items.get(index2).setSource(error);
                    notifyItemChanged(index2);
                    break;
                }
            }
        }

        @Override
        public void onProgress(int taskId,long total, long progress, long speed) {
            for (int index2=0;index2<items.size();++index2) {
                if(taskId==items.get(index2).getKind())
                {
                    // A paused item keeps its state, so the row still shows paused when progress
                    // arrives late; the sizes are updated either way.
                    if(!items.get(index2).isPaused())
                    {
                        items.get(index2).setState(11);
                    }
                    // progress is stored as getSize, which sizeTv shows as the total. The
                    // parameter named total is stored in lastModified, which is shown as the speed
                    // while the state is 11.
                    items.get(index2).setSize(progress);
                    items.get(index2).setLastModified(total);
                    notifyItemChanged(index2);
                    break;
                }
            }
        }

        @Override
        public void onRange(final int taskId, long taskGet, final LocalFileItem localFileItem, LocalFileItem pcsFileItem) {
            // totalCount is not allowed to go below zero.
            if (totalCount > 0) totalCount--;
            for (int index=0;index<items.size();++index) {
                if(taskId==items.get(index).getKind())
                {
                    LocalFileItem removedItem = items.get(index);
                    // The matched row is removed, and pcsFileItem is appended at the end when one
                    // is given. A full refresh is used because list positions shift.
                    if(items.remove(removedItem)){
                        if(pcsFileItem!=null){
                            items.add(pcsFileItem);
                            Logger2.log("moveTaskToCompleted","未完成显示移除"+removedItem.getDisplayName()+"并添加"+pcsFileItem.getDisplayName());
                        }
                        notifyDataSetChanged();
                    }
                    break;
                }
            }
        }

        @Override
        public void onMessage(int taskId, String message) {
            for (int index2=0;index2<items.size();++index2) {
                if(taskId==items.get(index2).getKind())
                {
                    // The message text is stored as the item's path.
                    items.get(index2).setPath(message);
                    notifyItemChanged(index2);
                    break;
                }
            }
        }

        @Override
        public void onSuccess(String id,int tag) {
            for (int index=0;index<items.size();++index) {
                // Success events carry a string id, so this callback matches on getId rather than
                // getKind.
                if(items.get(index).getId().equals(id))
                {
                    items.get(index).setTransferred(tag);
                    // State 11 makes the row show the speed text and a pause icon.
                    items.get(index).setState(11);
                    notifyItemChanged(index);
                    break;
                }
            }
        }
    };

    public void unregisterListener() {
        Transmitter transmitter = Transmitter.peekInstance();
        if (transmitter != null)
            transmitter.getSyncController().removeListener(taskListener);
    }

    @Override
    public void onBindViewHolder(CheckableHolder holder, int position) {
        // The cast assumes every holder comes from inflateViewHolder.
        bindUploadItem((TransmissionViewHolder<LocalFileItem>) (holder), position);
    }

}
