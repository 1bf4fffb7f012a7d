/*
 * Lists PCS devices in a RecyclerView whose position 0 is always a placeholder PcsInfo drawn as an
 * "add" row. The row whose hardware id matches BackupPreferences (when the account has a PCS id)
 * gets the current-device styling; the other rows show online, offline or a spinner from the
 * onlineStatus map, which setOnlineStatus fills and setItems clears. currentPcsId, read from
 * CcsUserStore, marks the default device and decides whether the menu offers setting it. Row taps
 * go to OnPcsActionListener, and each more button opens one shared bottom sheet whose choice goes
 * to OnItemMenuListener.
 */
package com.wellelia.cloud.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.cache.db.PcsInfo;
import com.wellelia.cloud.cache.db.dao.CcsUserStore;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PcsAdapter extends RecyclerView.Adapter<PcsAdapter.PcsViewHolder> {
    /**
     * Index 0 is always the placeholder; real devices start at index 1, and setItems re-adds the
     * placeholder to keep this so.
     */
    private List<PcsInfo> items = new ArrayList<>();
    private final int TYPE_ONLINE = 0;
    private final int TYPE_OFFLINE = 1;
    /**
     * onBindViewHolder and getItemId test the literals 1 and 2, which equal TYPE_OFFLINE and
     * TYPE_HEADER here.
     */
    private final int TYPE_HEADER = 2; // 空头部，用于在列表中显示默认的头部
    // 在线状态
    private Map<String, Boolean> onlineStatus = new HashMap<>();
    /**
     * Null until setItems or reloadCurrentPcs first reads the default PCS id.
     */
    private String currentPcsId;

    private OnPcsActionListener listener;
    private MoreMenuHandler moreMenu;

    public PcsAdapter(Context context) {
        moreMenu = new MoreMenuHandler(context);
        items.add(0, new PcsInfo());
    }

    public void setListener(OnPcsActionListener listener) {
        this.listener = listener;
    }

    // 设置更多按钮
    public void setMoreListener(OnItemMenuListener listener) {
        moreMenu.setListener(listener);
    }

    @Override
    public PcsViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_pcs, parent, false);
        // The type goes to the holder so its styling is fixed once at creation; RecyclerView
        // reuses a holder only for the same type, so that styling carries over.
        return new PcsViewHolder(view, type);
    }

    public void reloadCurrentPcs() {
        // A full refresh is used because the default icon can move from one row to another.
        currentPcsId = new CcsUserStore().getCcsUser(AccountPreferences.getInstance().getUsername()).getDefaultPcsId();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(PcsViewHolder holder, int position) {
        // The header row has no data to bind; its click handling was set in bindAdd when the
        // holder was built.
        if (holder.getItemViewType() == 2) return;
        holder.itemView.setOnClickListener(new ItemClickListener(position));
        PcsInfo info = items.get(position);
        bindTitle(info, holder.title);
        holder.defaultIcon.setVisibility(info.getId().equals(currentPcsId) ? View.VISIBLE : View.GONE);
        // Only non-current rows take the online state; the current row keeps the styling from
        // bindOnline.
        if (holder.getItemViewType() == 1) { // 未选择的PCS需要显示在线/离线状态
            updateStatus(holder, info.getHardwareId());
        }
        holder.moreButton.setOnClickListener(new ItemMoreClickListener(position, info));
    }

    /**
     * Only the first row with that hardware id is renamed, and then the whole list is refreshed.
     */
    public void renameItem(String pcsHardwardId, String remark) {
        for (PcsInfo info : items) {
            if (pcsHardwardId.equals(info.getHardwareId())) {
                info.setUserDeviceName(remark);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The status is stored even when no row matches, so it applies if such a row is bound before
     * the next setItems; only the first matching row is redrawn.
     */
    public synchronized void setOnlineStatus(String pcsHardwardId, boolean active) {
        onlineStatus.put(pcsHardwardId, active);
        for (int i = 0; i < items.size(); ++i) {
            if (pcsHardwardId.equals(items.get(i).getHardwareId())) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * A null list leaves just the placeholder; clearing onlineStatus puts every non-current row
     * back to the spinner until its status is reported again.
     */
    public void setItems(List<PcsInfo> infos) {
        currentPcsId = new CcsUserStore().getCcsUser(AccountPreferences.getInstance().getUsername()).getDefaultPcsId();
        if (infos != null) {
            items.clear();
            items.add(0, new PcsInfo());
            items.addAll(infos);
        } else {
            items.clear();
            items.add(0, new PcsInfo());
        }
        onlineStatus.clear();
        notifyDataSetChanged();
    }

    public boolean isCurrentItem(int position) {
        PcsInfo info = items.get(position);
        // True only when the account has a PCS id and this row's hardware id equals the backup
        // hardware id.
        return AccountPreferences.getInstance().hasPcsId()
                && BackupPreferences.getInstance().getHardwareId().equals(info.getHardwareId());
    }

    public boolean isOnline(String pcsHardwareId) {
        // An unknown status is reported as offline.
        if (!onlineStatus.containsKey(pcsHardwareId)) return false;
        else {
            return onlineStatus.get(pcsHardwareId);
        }
    }

    @Override
    public long getItemId(int position) {
        // Non-header ids come from the hardware id hash, so a row keeps its id when its position
        // changes.
        if (getItemViewType(position) != 2) {
            return items.get(position).getHardwareId().hashCode();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: items [placeholder, A, B] with B matching the backup hardware id give types 2,
        // 1, 0.
        if (position == 0) return TYPE_HEADER;
        if (isCurrentItem(position)) return TYPE_ONLINE;
        return TYPE_OFFLINE;
    }

    public PcsInfo getItem(int position) {
        return items.get(position);
    }

    public String getCurrentPcsId() {
        return currentPcsId;
    }

    @Override
    public int getItemCount() {
        if (items != null) return items.size();
        else return 0;
    }

    /**
     * 更新在线状态
     */
    private void updateStatus(PcsViewHolder viewHolder, String pcsHardwareId) {
        // Unknown status: spinner shown, offline icon and gray title.
        if (!onlineStatus.containsKey(pcsHardwareId)) {
            viewHolder.progress.setVisibility(View.VISIBLE);
            viewHolder.icon.setImageResource(R.drawable.ic_pcs_offline);
            viewHolder.title.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.text_gray));
        } else {
            // Known status: spinner hidden, and icon and title colour follow the stored value.
            viewHolder.progress.setVisibility(View.GONE);
            boolean active = onlineStatus.get(pcsHardwareId);
            viewHolder.icon.setImageResource(
                    active ? R.drawable.ic_pcs_online : R.drawable.ic_pcs_offline);
            viewHolder.title.setTextColor(active ?
                    viewHolder.itemView.getContext().getResources().getColor(R.color.text_black) :
                    viewHolder.itemView.getContext().getResources().getColor(R.color.text_gray));
        }
    }

    /**
     * 绑定标题
     */
    private void bindTitle(PcsInfo info, TextView title) {
        // With name "Office" and alias "PCS-1" the title reads "Office(PCS-1)"; a null or empty
        // name shows the alias alone.
        if (info.getUserDeviceName() != null && !"".equals(info.getUserDeviceName())) {
            title.setText(info.getUserDeviceName() + "(" + info.getAlias() + ")");
        } else {
            title.setText(info.getAlias());
        }
    }

    private class ItemMoreClickListener implements View.OnClickListener {
        private int position;
        private PcsInfo item;

        private ItemMoreClickListener(int position, PcsInfo item) {
            this.position = position;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // "Set default" is offered only for a non-default device; "remove" only when the
            // status is known and offline, so unknown or online devices hide it.
            boolean showDefault = !item.getId().equals(currentPcsId);
            boolean showRemove = onlineStatus.containsKey(item.getHardwareId())
                    && !onlineStatus.get(item.getHardwareId());
            moreMenu.show(item, showDefault, showRemove);
        }

    }

    private class ItemClickListener implements View.OnClickListener {
        private int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(position);
            }
        }
    }

    private class AddClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onAddClick();
            }
        }
    }

    private class MoreMenuHandler implements View.OnClickListener {
        private LinearBottomSheetDialog moreDialog;
        /**
         * One dialog serves all rows, so onClick acts on the item passed to the most recent show.
         */
        private PcsInfo item;

        private OnItemMenuListener listener;

        void setListener(OnItemMenuListener listener) {
            this.listener = listener;
        }

        public MoreMenuHandler(Context context) {
            moreDialog = new LinearBottomSheetDialog(context, R.layout.dialog_pcs_more);
            moreDialog.setClickListener(this);
        }

        public void show(PcsInfo item, boolean defaultVisible, boolean removeVisible) {
            this.item = item;
            if (defaultVisible) {
                moreDialog.showView(R.id.defaultItem);
            } else {
                moreDialog.hideView(R.id.defaultItem);
            }
            if (removeVisible) {
                moreDialog.showView(R.id.removeItem);
            } else {
                moreDialog.hideView(R.id.removeItem);
            }
            moreDialog.show();
        }

        @Override
        public void onClick(View v) {
            // The sheet is dismissed before the listener check, so it closes even when no listener
            // is set.
            moreDialog.dismiss();
            if (listener == null) return;
            switch (v.getId()) {
                case R.id.defaultItem:
                    listener.onDefaultSet(PcsAdapter.this, item);
                    break;
                case R.id.remarkItem:
                    listener.onRemarkEdit(PcsAdapter.this, item);
                    break;
                case R.id.removeItem:
                    // Remove and share pass only the hardware id (and alias) instead of the whole
                    // PcsInfo.
                    listener.onRemove(item.getHardwareId());
                    break;
                case R.id.shareItem:
                    listener.onShare(item.getHardwareId(), item.getAlias());
                    break;
            }
        }
    }

    public static interface OnItemMenuListener {

        void onDefaultSet(PcsAdapter pcsAdapter, PcsInfo pcs);

        void onRemarkEdit(PcsAdapter pcsAdapter, PcsInfo pcs);

        void onRemove(String pcsHardwareId);

        void onShare(String pcsHardwareId, String alias);
    }

    public static interface OnPcsActionListener {
        void onItemClick(int position);

        void onAddClick();
    }

    public class PcsViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView title;
        private ImageView moreButton;
        private ImageView currentIcon;
        private ImageView defaultIcon;
        private View progress;

        public PcsViewHolder(View view, int type) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            moreButton = (ImageView) view.findViewById(R.id.iv_pcs_list_item_more);
            currentIcon = (ImageView) view.findViewById(R.id.iv_pcs_current);
            defaultIcon = (ImageView) view.findViewById(R.id.iv_pcs_default);
            progress = view.findViewById(R.id.progress);

            View rippleView = view.findViewById(R.id.rippleView);
            rippleView.setBackgroundResource(R.drawable.selectable_background_app);
            ViewUtil.setSelectableBackground(rippleView, moreButton);

            switch (type) {
                case TYPE_ONLINE:
                    bindOnline();
                    break;
                case TYPE_OFFLINE:
                    // Offline-type rows hide the current marker; their icon and spinner are set on
                    // each bind by updateStatus.
                    currentIcon.setVisibility(View.GONE);
                    break;
                case TYPE_HEADER:
                    currentIcon.setVisibility(View.GONE);
                    bindAdd();
                    break;
            }
        }

        /**
         * The current row is styled once here and never passes through updateStatus, so
         * onlineStatus does not change its look.
         */
        private void bindOnline() {
            icon.setImageResource(R.drawable.ic_pcs_online);
            progress.setVisibility(View.GONE);
            title.setTextColor(itemView.getContext().getResources().getColor(R.color.theme_blue));
            moreButton.setImageResource(R.drawable.ic_action_more_blue_80);
            currentIcon.setVisibility(View.VISIBLE);
        }

        /**
         * The header hides the more button and default icon and routes its tap to onAddClick
         * instead of onItemClick.
         */
        private void bindAdd() {
            icon.setImageResource(R.drawable.ic_pcs_add);
            progress.setVisibility(View.GONE);
            title.setText(R.string.add_pcs);
            title.setTextColor(itemView.getContext().getResources().getColor(R.color.text_gray));
            moreButton.setVisibility(View.GONE);
            defaultIcon.setVisibility(View.GONE);
            itemView.setOnClickListener(new AddClickListener());
        }
    }
}
