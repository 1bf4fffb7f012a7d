/*
 * Shows a full-screen dialog that lists running background work as a horizontal carousel of cards:
 * audio playback, transfers, backup, DLNA casting, and remote copy, move and delete jobs.
 * onCreateView builds the local cards first (initTaskList), then listens for FileOperation events
 * on the bus and requests remote tasks and the join status over the network, all of which feed the
 * same TaskAdapter list. Bound service connections fill in card titles and playback bundles later
 * and refresh the adapter. Swiping a removable card up stops or cancels its work through
 * onDismissed, and tapping a card opens the matching screen or dialog. onDestroyView unbinds the
 * services and disposes the subscriptions.
 */
package com.wellelia.cloud.dialog.task;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.backup.BackupCenterActivity;
import com.wellelia.cloud.activity.netdisk.AudioPlayerActivity;
import com.wellelia.cloud.activity.netdisk.DLNAControllerActivity;
import com.wellelia.cloud.activity.netdisk.TransmissionActivity;
import com.wellelia.cloud.activity.task.WaterWebActivity;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.FullScreenDialogFragment;
import com.wellelia.cloud.dialog.netdisk.FileCopyDialog;
import com.wellelia.cloud.dialog.netdisk.FileDeleteDialog;
import com.wellelia.cloud.dialog.netdisk.FileMoveDialog;
import com.wellelia.cloud.domain.WaterStatusBean;
import com.wellelia.cloud.domain.netdisk.TaskList;
import com.wellelia.cloud.event.FileOperation;
import com.wellelia.cloud.event.MediaCommand;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.base.CheckUserJoinRequest;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.file.request.PathCopyRequest;
import com.wellelia.cloud.retrofit.file.request.PathDeleteRequest;
import com.wellelia.cloud.retrofit.file.request.PathMoveRequest;
import com.wellelia.cloud.retrofit.tasklist.TaskListApi;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.service.AudioPlayService;
import com.wellelia.cloud.service.DLNAService;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.task.TaskRecyclerView;
import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.azoft.carousellayoutmanager.ItemTransformation;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Serves the DragItemHelper callbacks (drag hint, canDismiss, onDismissed) and handles button
 * clicks. TaskSwipeCallback also calls canDismiss and onDismissed directly, so swipe rules live in
 * one place.
 */
public class TaskCenterDialog extends FullScreenDialogFragment implements View.OnClickListener, TaskRecyclerView.DragItemHelper {

    /**
     * Assigned in onCreateView before loadWaterStatus runs, so applyWaterStatus can write to it
     * when the response arrives.
     */
    private TextView recommendAppView;
    /**
     * Stays false until DlnaServiceConnection reports that playback is running; onClick uses it to
     * choose between the controller screen and the DLNA type dialog.
     */
    private boolean dlnaConnected = false;
    /**
     * Both stay null until the matching service connection delivers its state, and the card click
     * handler ignores taps on audio or DLNA cards while they are null.
     */
    private Bundle audioBundle, dlnaBundle;
    /**
     * Kept separately from the other disposables so onDestroyView can hand it to RxBus.dispose.
     */
    private Disposable loadSubscription;
    private TaskAdapter taskAdapter;
    private DlnaServiceConnection dlnaConnection;
    private AudioServiceConnection audioConnection;
    /**
     * Holds the adapter position captured by onSelectedChanged when a swipe starts.
     * getSwipeVelocityThreshold needs it because that callback receives no view holder.
     */
    private int dragPosition = 0;

    /**
     * Requests the join status through the default client. Only the success path is handled here,
     * and the response data is cast to WaterStatusBean.
     */
    private void loadWaterStatus() {
        CheckUserJoinRequest request = new CheckUserJoinRequest();
        RetrofitClient.getDefault().execute(this, request, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                WaterStatusBean data = (WaterStatusBean) response.getData();
                applyWaterStatus(data);
            }
        });
    }

    /**
     * Only an is_join value of "1" changes the recommend label's text and colour. Any other value
     * leaves the label as the layout defined it.
     */
    private void applyWaterStatus(WaterStatusBean bean) {
        //1 已加入
        switch (bean.is_join) {
            case "1":
                recommendAppView.setText(R.string.im_ars_water);
                recommendAppView.setTextColor(getResources().getColor(R.color.theme_blue));
                break;
            default:
        }
    }

    /**
     * 拖动列表使得viewHolder对应phView显示的样式，定制你想要的
     *
     * @param viewHolder
     */
    @Override
    public void onDragProgress(View viewHolder, boolean closeToDismiss) {
        // The hint view comes from item_task and is visible only on swipeable cards (see
        // bindItem). The text switches depending on whether the drag is near the dismiss point.
        TextView dragStatusView = (TextView) viewHolder.findViewById(R.id.dragStatusTv);
        String text = closeToDismiss ? "松开手指，结束后台进程" : "向上滑动，结束后台进程";
        dragStatusView.setText(text);
    }

    /**
     * 相关子项是否可以被移除
     *
     * @param position
     * @return
     */
    @Override
    public boolean canDismiss(int position) {
        // Delegates to TaskItem.isSwipeable, so transfer (type 1) and backup (type 2) cards can
        // never be removed. The position must be a valid index into the adapter list.
        return taskAdapter.getItem(position).isSwipeable();
    }

    /**
     * 子项被移除的回调
     *
     * @param position
     */
    @Override
    public void onDismissed(int position) {
        // Runs the stop or cancel step for the card's type first, then always removes the card.
        // Types without a case (1 and 2) are never swipeable, so they do not reach this method
        // through a swipe.
        TaskItem item = taskAdapter.getItem(position);
        switch (item.type) {
            case 0://audio
                // 停止AudioPlayService
                Intent handleIntent = new Intent("com.wellelia.cloud.action.AUDIO_STOP");
                getContext().sendBroadcast(handleIntent);
                break;
            case 3://dlna
                // Casting is stopped by posting a STOP command for video on the bus, not by
                // calling the bound DLNA service.
                RxBus.getInstance().post(new MediaCommand(MediaCommand.CommandType.STOP, MediaCommand.MediaType.VIDEO));
                break;
            case 4://复制
                cancelRemoteTask(FileOperation.OperationType.COPY, item.getUuid());
                break;
            case 5://移动
                cancelRemoteTask(FileOperation.OperationType.MOVE, item.getUuid());
                break;
            case 6://删除
                cancelRemoteTask(FileOperation.OperationType.DELETE, item.getUuid());
                break;
        }
        // Removal comes last because item was read from this position above. removeItemAt then
        // shifts the positions of the cards after it.
        taskAdapter.removeItemAt(position);
    }

    /**
     * Picks the request class from the operation type, and any type other than DELETE or COPY is
     * sent as a move. Each request carries the task uuid and the constant 2. It uses the same
     * getLocalSecure client as loadTaskList. The result is only logged, and the card has already
     * been dropped whatever the outcome.
     */
    private void cancelRemoteTask(FileOperation.OperationType type, final String uuid) {
        final DeviceRequest request;
        final String action;
        if (type == FileOperation.OperationType.DELETE) {
            request = new PathDeleteRequest(uuid, 2);
            action = "delete";
        } else if (type == FileOperation.OperationType.COPY) {
            request = new PathCopyRequest(uuid, 2);
            action = "copy";
        } else {
            request = new PathMoveRequest(uuid, 2);
            action = "move";
        }

        RetrofitClient.getLocalSecure().execute(this, request, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                // The action word and uuid are captured as finals so all three callbacks can build
                // the same log prefix.
                Logger2.info(action + " cancel \"" + uuid + "\" success");
            }

            @Override
            public void onFailure(int code, String message) {
                Logger2.error(action + " cancel \"" + uuid + "\" error: [" + code + "]" + message);
            }

            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
                Logger2.error(action + " cancel \"" + uuid + "\" error: " + t.getMessage());
            }
        });
    }

    /* ***************************************
     *              Adapter(Start)
     *****************************************/
    private static class TaskAdapter extends RecyclerView.Adapter {

        /**
         * This is the same list initTaskList builds, held by reference; the add and remove methods
         * below mutate it and then notify.
         */
        private final ArrayList<TaskItem> items;
        /**
         * May be null, in which case clicks on cards are ignored.
         */
        private TaskClickListener clickListener;

        public interface TaskClickListener {
            void onItemClick(int position);
        }

        /**
         * Caches the four child views of item_task once per holder, so bindItem only sets values.
         */
        class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView badgeView;
            ImageView iconView;
            TextView titleView;
            TextView dragStatusView;

            TaskViewHolder(View itemView) {
                super(itemView);
                // The badge view's colour and visibility are driven by getAccentColor.
                badgeView = (TextView) itemView.findViewById(R.id.moonRotate);
                iconView = (ImageView) itemView.findViewById(R.id.iconImage);
                titleView = (TextView) itemView.findViewById(R.id.titleTv);
                dragStatusView = (TextView) itemView.findViewById(R.id.dragStatusTv);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The current adapter position is passed to the listener unchecked. The listener
                // in initTaskList uses it to index the list.
                if (clickListener != null)
                    clickListener.onItemClick(getAdapterPosition());
            }
        }

        TaskAdapter(ArrayList<TaskItem> items) {
            this.items = items;
        }

        /**
         * viewType is ignored: every card uses the single item_task layout.
         */
        public TaskViewHolder createItemHolder(ViewGroup parent, int viewType) {
            int itemLayout = R.layout.item_task;
            View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            return new TaskViewHolder(itemView);
        }

        public TaskItem getItem(int position) {
            return items.get(position);
        }

        public void setClickListener(TaskClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * getAccentColor returns -1 to mean no badge. For example, an audio card (type 0) hides
         * the badge, while a copy card (type 4) shows it in its fixed colour. The drag hint is
         * shown only on cards that can be swiped away.
         */
        public void bindItem(TaskViewHolder holder, int position) {
            TaskItem item = items.get(position);
            int count = item.getAccentColor();
            if (count == -1) {
                holder.badgeView.setVisibility(View.GONE);
            } else {
                holder.badgeView.setTextColor(count);
                holder.badgeView.setVisibility(View.VISIBLE);
            }
            holder.iconView.setImageResource(item.getIconRes());
            holder.titleView.setText(item.getTitle());
            holder.dragStatusView.setVisibility(item.isSwipeable() ? View.VISIBLE : View.GONE);
        }

        /**
         * Null is ignored. Equality is not checked, so an item whose uuid is already listed is
         * appended a second time.
         */
        public void addItem(TaskItem item) {
            if (item == null) return;
            items.add(item);
            notifyDataSetChanged();
        }

        /**
         * Appends the whole batch and notifies once, instead of once per item.
         */
        public void addItems(List<TaskItem> itemList) {
            if (itemList == null) return;
            items.addAll(itemList);
            notifyDataSetChanged();
        }

        /**
         * notifyItemRemoved animates the removal, and the range change rebinds the cards that
         * moved down. For example, removing position 0 from three cards leaves two, and notifies
         * the range (0, 2).
         */
        public void removeItemAt(int position) {
            items.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, items.size());
        }

        /**
         * ArrayList.remove(Object) uses TaskItem.equals, which compares uuids only. So a freshly
         * built item with the same uuid removes the first matching card, and null is ignored.
         */
        public void removeItem(TaskItem taskItem) {
            if (taskItem == null) return;
            items.remove(taskItem);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Reports 0 if the adapter was built with a null list.
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((TaskViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }
    }

    //创建数据对象TaskItem,里面包括drawable,标题
    private static class TaskItem {
        int type; //0:audio 1:trans 2:backup 3:dlna 4:copy 5:move 6:delete
        /**
         * Sole identity for equals and hashCode. Local cards use fixed names, remote tasks use the
         * server uuid, and bus events use the file path.
         */
        String uuid;
        /**
         * Null until set, either at creation for file operations or when a service connects for
         * audio and DLNA. getTitle substitutes a placeholder for types 0 and 3.
         */
        String subtitle;

        TaskItem(int type, String uuid) {
            this.type = type;
            this.uuid = uuid;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        /**
         * Every type except 1 and 2 can be swiped away, including unknown types.
         */
        public boolean isSwipeable() {
            switch (type) {
                case 1:
                case 2:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * -1 is the "no badge" sentinel, returned for types 0 and 3 and for unknown types. Types
         * 1, 2 and 4 to 6 get fixed ARGB values that bindItem passes to setTextColor.
         */
        public int getAccentColor() {
            int color;
            switch (type) {
                case 0:
                    color = -1;
                    break;
                case 1:
                    color = 0xff8e44ad;
                    break;
                case 2:
                    color = 0xffe67e22;
                    break;
                case 3:
                    color = -1;
                    break;
                case 4:
                case 5:
                case 6:
                    color = 0xff007ee6;
                    break;
                default:
                    color = -1;
            }
            return color;
        }

        //铺设 DrawableRes
        public int getIconRes() {
            int resId;
            switch (type) {
                case 0:
                    resId = R.drawable.ic_task_pager_music;
                    break;
                case 1:
                    resId = R.drawable.ic_task_pager_trans;
                    break;
                case 2:
                    resId = R.drawable.ic_task_pager_backup;
                    break;
                case 3:
                    resId = R.drawable.ic_task_pager_dlna;
                    break;
                case 4:
                    resId = R.drawable.ic_task_pager_copy;
                    break;
                case 5:
                    resId = R.drawable.ic_task_pager_move;
                    break;
                default:
                    resId = R.drawable.ic_task_pager_delete;
            }
            return resId;
        }

        //drawable对应的内容
        public String getTitle() {
            String title;
            switch (type) {
                case 0:
                    title = subtitle == null ? "读取中..." : subtitle;
                    break;
                case 1:
                    int count = Transmitter.getInstance().getUploadManager().getActiveCount() + Transmitter.getInstance().getSyncController().getActiveCount();
                    title = count + "个任务正在运行";
                    break;
                case 2:
                    title = "正在备份...";
                    break;
                case 3:
                    if (subtitle == null) {
                        subtitle = "读取中...";
                    }
                    title = "正在投屏:" + subtitle;
                    break;
                default:
                    title = subtitle;
            }
            return title;
        }

        public String getUuid() {
            return uuid;
        }

        /**
         * Items are equal when they are the same class with equal uuids. The uuid of the item
         * being compared against must be non-null.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (obj.getClass() != this.getClass()) {
                return false;
            }
            TaskItem that = (TaskItem) obj;
            return this.uuid.equals(that.uuid);
        }

        @Override
        public int hashCode() {
            // Matches equals, so items with equal uuids hash alike.
            return uuid.hashCode();
        }
    }


    //滑动客户端放大效果+位移效果
    private class CarouselTransformer implements CarouselLayoutManager.PostLayoutListener {
        /**
         * Cards shrink by 0.25 per unit of distance from the centre: 1 at the centre, 0.75 at
         * distance 1, 0.5 at distance 2. The outer abs keeps the value positive beyond distance 4,
         * so distance 5 gives 0.25. Each card is also shifted by 0.75 of its width per unit; for
         * example, a card 400 px wide at distance 1 moves 300 px, which pulls neighbours inward.
         */
        @Override
        public ItemTransformation transformChild(View child, float itemPositionToCenterDiff, int orientation) {
            float scale = Math.abs(1f - Math.abs(0.25f * itemPositionToCenterDiff));
            float translateXBy = child.getMeasuredWidth() * itemPositionToCenterDiff * 0.75f;
            return new ItemTransformation(scale, scale, translateXBy, 0f);
        }
    }

    /**
     * Connects ItemTouchHelper to the dialog's dismiss rules: only upward swipes, and no
     * reordering.
     */
    private class TaskSwipeCallback extends ItemTouchHelper.Callback {
        /**
         * 向上滑动的移除阈值，不可移除的子项返回1
         *
         * @param viewHolder
         * @return
         */
        @Override
        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            // A threshold of 1.0 means the card would have to travel its full height, so locked
            // cards do not pass the distance test.
            if (!canDismiss(viewHolder.getAdapterPosition()))
                return 1.0f;
            return super.getSwipeThreshold(viewHolder);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // No drag directions are set, so cards cannot be reordered, and UP is the only swipe
            // direction.
            return makeMovementFlags(0, ItemTouchHelper.UP);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Locked cards follow the finger at 30%; for example, a dY of -100 is drawn as -30. A
            // negative position (the holder is no longer bound) skips canDismiss, so the list is
            // never read at index -1.
            dY = (viewHolder.getAdapterPosition() < 0 || canDismiss(viewHolder.getAdapterPosition())) ? dY : dY * 0.3f;
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public float getSwipeVelocityThreshold(float defaultValue) {
            // Capping the measured fling speed at zero means a fling cannot remove a locked card.
            // The position comes from dragPosition because this callback has no holder.
            if (!canDismiss(dragPosition))
                return 0f;
            return defaultValue;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false rejects every move, although getMovementFlags already allows none.
            return false;
        }

        /**
         * 滑动超过阈值后移除该子项
         *
         * @param viewHolder
         * @param direction
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The position is read before onDismissed changes the list.
            int position = viewHolder.getAdapterPosition();
            onDismissed(position);
        }

        /**
         * 开始滑动时记录当前ViewHolder的position
         *
         * @param viewHolder
         * @param actionState
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Records the position only when a swipe starts. The idle callback, which has a null
            // holder, leaves the last value in place.
            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_SWIPE)//拖拽我们想要被移除的adapter中的item
            {
                dragPosition = viewHolder.getAdapterPosition();
            }
            // The superclass call is still needed so ItemTouchHelper keeps its own selection
            // state.
            super.onSelectedChanged(viewHolder, actionState);
        }
    }
    /*****************************************
     *              Adapter(End)
     ******************************************/

    /* ***************************************
      *              Listeners
      *****************************************/

    @Override
    public void onClick(View v) {
        // Upload, share, DLNA and close all break out to dismiss(). The recommend link opens its
        // page and returns, leaving the dialog open. Share shows a toast and returns when in debug
        // mode, and unknown ids return without closing.
        switch (v.getId()) {
            case R.id.upload_btn:
                UploadTypeDialog typeDialog = UploadTypeDialog.newInstance("/");
                typeDialog.show(getFragmentManager(), "dialog_upload_type");
                break;
            case R.id.share_btn:
                if (ArsCloudApplication.isDebugMode) {
                    UiUtil.showShortToastRes(R.string.offline_mode_tip);
                    return;
                }
                ShareTypeDialog shareDialog = ShareTypeDialog.newInstance("/");
                shareDialog.show(getFragmentManager(), "dialog_share_type");
                break;
            case R.id.dlna_btn:
                // dlnaConnected is true only after the connection saw playback running and stored
                // dlnaBundle, so the extras are present here.
                if (dlnaConnected) {
                    Intent intent = new Intent(getContext(), DLNAControllerActivity.class);
                    intent.putExtras(dlnaBundle);
                    startActivity(intent);
                } else {
                    DLNATypeDialog.newInstance().show(getFragmentManager(), "dialog_dlna_type");
                }
                break;
            case R.id.recommendApp:
                Intent intent = new Intent(getContext(), WaterWebActivity.class);
                startActivity(intent);
                return;
            case R.id.close_btn:
                break;
            default:
                return;
        }
        dismiss();
    }
    /*****************************************
     *              Listeners (End)
     ******************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here. initTaskList creates taskAdapter before the bus subscription and
        // network loads that write to it, and recommendAppView is assigned before loadWaterStatus.
        setFullScreen(true);
        View rootView = inflater.inflate(R.layout.activity_task, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        initTaskList(rootView);

        View uploadBtn = rootView.findViewById(R.id.upload_btn);
        View dlnaBtn = rootView.findViewById(R.id.dlna_btn);
        View shareBtn = rootView.findViewById(R.id.share_btn);
        recommendAppView = (TextView) rootView.findViewById(R.id.recommendApp);
        View closeView = rootView.findViewById(R.id.close_btn);
        uploadBtn.setOnClickListener(this);
        dlnaBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        recommendAppView.setOnClickListener(this);
        closeView.setOnClickListener(this);

        // 启动Transmitter
        Transmitter.getInstance().start();

        // 设置背景
        ViewUtil.setSelectableBackground(recommendAppView);
        ViewUtil.setSelectableBorderlessBackground(closeView);

        // Events are delivered on the main thread because handleTaskEvent changes the adapter.
        // Registering the disposable lets clearDisposables in onDestroyView stop it.
        Disposable disposable = RxBus.getInstance().observe(FileOperation.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FileOperation>() {
                    @Override
                    public void accept(FileOperation fileOperation) throws Exception {
                        handleTaskEvent(fileOperation);
                    }
                });
        addDisposables(disposable);

        // Remote tasks are appended after the local cards built in initTaskList.
        loadTaskList();
        loadWaterStatus();

        return rootView;
    }

    /**
     * Adds local cards in a fixed order (audio, transfer, backup, DLNA), each only if its source
     * is active. The audio and DLNA services are bound only when already running. Each connection
     * keeps its card so it can fill in the title after binding.
     */
    private void initTaskList(View container) {
        ArrayList<TaskItem> taskData = new ArrayList<>();

        // 后台音乐播放服务
        boolean running = isServiceRunning(AudioPlayService.class.getName());
        if (running) {
            // The fixed uuid strings keep the local cards distinct under equals.
            TaskItem audioTask = new TaskItem(0, "task_item_music");
            taskData.add(audioTask);
            audioConnection = new AudioServiceConnection();
            audioConnection.setPendingItem(audioTask);
            Intent startIntent = new Intent(getContext(), AudioPlayService.class);
            getHostActivity().bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // 有在运行的传输任务
        if (Transmitter.getInstance().isTransferring()) {
            taskData.add(new TaskItem(1, "task_item_trans"));
        }

        // 备份服务在运行
        if (Transmitter.getInstance().getTaskManager().isRunning()) {
            taskData.add(new TaskItem(2, "task_item_backup"));
        }

        // DLNA服务是否在运行
        boolean dlnaServiceRunning = isServiceRunning(DLNAService.class.getName());
        if (dlnaServiceRunning) {
            TaskItem dlnaTask = new TaskItem(3, "task_item_dlna");
            taskData.add(dlnaTask);
            dlnaConnection = new DlnaServiceConnection();
            dlnaConnection.setPendingItem(dlnaTask);
            Intent startIntent = new Intent(getContext(), DLNAService.class);
            getHostActivity().bindService(startIntent, dlnaConnection, Context.BIND_AUTO_CREATE);
        }

        Logger2.print("isServiceRunning", "audio running = " + running + " && DLNA running = " + dlnaServiceRunning);

        // List View
        taskAdapter = new TaskAdapter(taskData);
        taskAdapter.setClickListener(new TaskAdapter.TaskClickListener() {
            @Override
            public void onItemClick(int position) {
                // Audio and DLNA cards need the bundle from their service connection, otherwise
                // the tap is ignored. Transfer and backup cards open an activity and close this
                // dialog. Copy, move and delete cards open their dialog on top, keeping this one
                // open.
                TaskItem item = taskAdapter.getItem(position);
                Intent intent;
                switch (item.type) {
                    case 0:
                        if (audioBundle != null) {
                            intent = new Intent(getContext(), AudioPlayerActivity.class);
                            intent.putExtras(audioBundle);
                        } else {
                            return;
                        }
                        break;
                    case 1:
                        intent = new Intent(getContext(), TransmissionActivity.class);
                        break;
                    case 2:
                        intent = new Intent(getContext(), BackupCenterActivity.class);
                        break;
                    case 3:
                        if (dlnaBundle != null) {
                            intent = new Intent(getContext(), DLNAControllerActivity.class);
                            intent.putExtras(dlnaBundle);
                        } else {
                            return;
                        }
                        break;
                    case 4:
                        FileCopyDialog copyDialog = new FileCopyDialog();
                        copyDialog.setUuid(item.getUuid());
                        copyDialog.show(getFragmentManager(), "dialog_copy");
                        return;
                    case 5:
                        FileMoveDialog moveDialog = new FileMoveDialog();
                        moveDialog.setUuid(item.getUuid());
                        moveDialog.show(getFragmentManager(), "dialog_move");
                        return;
                    case 6:
                        FileDeleteDialog deleteDialog = new FileDeleteDialog();
                        deleteDialog.setUuid(item.getUuid());
                        deleteDialog.show(getFragmentManager(), "dialog_delete");
                        return;
                    default:
                        return;
                }
                // Reached only by the activity branches. Each of them either assigned intent or
                // returned first.
                startActivity(intent);
                dismiss();
            }
        });

        RecyclerView taskList = (RecyclerView) container.findViewById(R.id.recyclerView);
        // A horizontal carousel with one fully visible item. CarouselTransformer scales and shifts
        // the neighbouring cards, and CenterScrollListener settles scrolling on a centred card.
        CarouselLayoutManager carouselLayoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, false);
        carouselLayoutManager.setMaxVisibleItems(1);
        carouselLayoutManager.setPostLayoutListener(new CarouselTransformer());
        taskList.setLayoutManager(carouselLayoutManager);
        taskList.setHasFixedSize(true);
        taskList.addOnScrollListener(new CenterScrollListener());
        taskList.setAdapter(taskAdapter);

        //滑动移除代码
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new TaskSwipeCallback());
        //跟recyclerview关联
        itemTouchHelper.attachToRecyclerView(taskList);
    }

    // 根据文件操作事件添加或移除任务
    private void handleTaskEvent(FileOperation fileOperation) {
        // The file path becomes the uuid, so a later event for the same path builds an equal item
        // and removes that card. The priority value is formatted into the subtitle. isRecursive
        // chooses between adding and removing. For an operation type not listed here, item stays
        // null, and both addItem and removeItem ignore null.
        TaskItem item = null;
        switch (fileOperation.getOperation()) {
            case COPY:
                item = new TaskItem(4, fileOperation.getPath());
                item.setSubtitle(getString(R.string.task_copy_doing, String.valueOf(fileOperation.getPriority())));
                break;
            case MOVE:
                item = new TaskItem(5, fileOperation.getPath());
                item.setSubtitle(getString(R.string.task_move_doing, String.valueOf(fileOperation.getPriority())));
                break;
            case DELETE:
                item = new TaskItem(6, fileOperation.getPath());
                item.setSubtitle(getString(R.string.task_delete_doing, String.valueOf(fileOperation.getPriority())));
                break;
        }
        if (fileOperation.isRecursive()) {
            taskAdapter.addItem(item);
        } else {
            taskAdapter.removeItem(item);
        }
    }

    /**
     * Scans the running services for an exact class-name match. An empty list returns false at
     * once.
     */
    private boolean isServiceRunning(final String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (className.equals(serviceList.get(i).service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    //服务的连接
    private class AudioServiceConnection implements ServiceConnection {

        /**
         * The card whose title is filled in once the service binds. A null value makes
         * onServiceConnected do nothing.
         */
        private TaskItem pendingItem;

        public void setPendingItem(TaskItem pendingItem) {
            this.pendingItem = pendingItem;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (pendingItem == null) return;
            // The cast requires the service to return its LocalBinder, meaning it runs in this
            // process.
            AudioPlayService audioPlayService = ((AudioPlayService.LocalBinder) service).getService();
            audioBundle = audioPlayService.getStateBundle();
            pendingItem.setSubtitle(audioPlayService.getTitle());
            // A full refresh rebinds every card, which also recomputes the live transfer count.
            taskAdapter.notifyDataSetChanged();
        }

        /**
         * A disconnect leaves the stored bundle and title as they were.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    //服务的连接
    private class DlnaServiceConnection implements ServiceConnection {

        private TaskItem pendingItem;

        public void setPendingItem(TaskItem pendingItem) {
            this.pendingItem = pendingItem;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the service is bound but not playing, the card is removed. dlnaBundle then stays
            // null and dlnaConnected false, so the DLNA button opens the type dialog instead.
            DLNAService dlnaService = ((DLNAService.LocalBinder) service).getService();
            dlnaConnected = dlnaService.isPlaying();
            if (dlnaConnected) {
                dlnaBundle = dlnaService.getPlaybackInfo();
                pendingItem.setSubtitle(dlnaService.getTitle());
                taskAdapter.notifyDataSetChanged();
            } else {
                taskAdapter.removeItem(pendingItem);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    //任务管理 http请求
    private void loadTaskList() {
        // Keeps only entries with code 0 and maps the commands CP, MV and RM (case-insensitive) to
        // types 4, 5 and 6. Other commands are skipped. The total comes from the entry's data, or
        // 0 when data is missing. For example, {code 0, cmd "mv", total 12} becomes a move card
        // whose subtitle is formatted with "12". Failures and errors are ignored.
        loadSubscription = RetrofitClient.getLocalSecure().execute(this, new TaskListApi(), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                if (response.getData() == null)
                    return;
                List<TaskList> taskList = (List<TaskList>) response.getData();
                List<TaskItem> itemList = new ArrayList<>();
                for (TaskList taskInfo : taskList) {
                    //获取成功
                    if (taskInfo.getCode() == 0) {
                        TaskItem item;
                        if (taskInfo.getCmd().equalsIgnoreCase("CP")) {
                            long size = 0;
                            if (taskInfo.getData() != null) {
                                size = taskInfo.getData().getTotal();
                            }
                            item = new TaskItem(4, taskInfo.getUuid());
                            item.setSubtitle(getString(R.string.task_copy_doing, String.valueOf(size)));
                        } else if (taskInfo.getCmd().equalsIgnoreCase("MV")) {
                            long size = 0;
                            if (taskInfo.getData() != null) {
                                size = taskInfo.getData().getTotal();
                            }
                            item = new TaskItem(5, taskInfo.getUuid());
                            item.setSubtitle(getString(R.string.task_move_doing, String.valueOf(size)));
                        } else if (taskInfo.getCmd().equalsIgnoreCase("RM")) {
                            long size = 0;
                            if (taskInfo.getData() != null) {
                                size = taskInfo.getData().getTotal();
                            }
                            item = new TaskItem(6, taskInfo.getUuid());
                            item.setSubtitle(getString(R.string.task_delete_doing, String.valueOf(size)));
                        } else {
                            continue;
                        }
                        itemList.add(item);
                    }
                }
                // Added in one batch so the adapter is notified once, and only if at least one
                // entry matched.
                if (!itemList.isEmpty()) taskAdapter.addItems(itemList);
            }

            @Override
            public void onFailure(int code, String msg) {
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }
    /*****************************************
     *              Service (End)
     ******************************************/

    @Override
    public void onDestroyView() {
        // Only connections that were created are unbound, since each service was bound only if it
        // was running. The bus subscription and the task-list request are then disposed so their
        // callbacks stop touching the adapter.
        super.onDestroyView();
        if (audioConnection != null)
            getHostActivity().unbindService(audioConnection);
        if (dlnaConnection != null)
            getHostActivity().unbindService(dlnaConnection);
        clearDisposables();
        RxBus.getInstance().dispose(loadSubscription);
    }
}
