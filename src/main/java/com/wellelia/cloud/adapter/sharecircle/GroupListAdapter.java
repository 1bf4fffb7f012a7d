/*
 * Shows the user's share-circle groups as list or card rows and reports which group is tapped. The
 * display mode doubles as the item view type, so setViewType refreshes every row and createHolder
 * inflates the matching layout. setGroupStatus and setGroupName change a group in place by id and
 * redraw only its row. Each holder keeps the group it last bound, and its click handler passes
 * that group to the listener set through setSelectListener.
 */
package com.wellelia.cloud.adapter.sharecircle;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.domain.sharecircle.UsersGroup;
import com.wellelia.cloud.image.ImageLoader;

import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter {

    // Display modes, also used as the item view types
    private static final int MODE_LIST = 16401;
    private static final int MODE_CARD = 16403;

    /**
     * Starts in card mode.
     */
    private int viewType = MODE_CARD;

    /**
     * Null until setGroups; getGroupCount then reports zero rows.
     */
    private List<UsersGroup.DataBean> groups;

    private GroupSelectListener selectListener;

    private UsersGroup.DataBean getGroup(int position) {
        return groups.get(position);
    }

    public int getGroupCount() {
        if (groups == null) return 0;
        return groups.size();
    }

    /**
     * Only MODE_LIST and MODE_CARD inflate a layout; with any other mode the view stays null.
     */
    public GroupViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case MODE_LIST:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_list_sharecircle, parent, false);
                break;
            case MODE_CARD:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_card_sharecircle, parent, false);
                break;
        }
        return new GroupViewHolder(view);
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
        notifyDataSetChanged();
    }

    /**
     * Updates only the first group whose id matches and redraws just that row; with no match
     * nothing changes.
     */
    public void setGroupStatus(int groupId, int status) {
        for (int i = 0; i < groups.size(); i++) {
            if (groupId == groups.get(i).getGroup_id()) {
                groups.get(i).setStatus(status);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Same lookup as setGroupStatus, applied to the name.
     */
    public void setGroupName(int groupId, String name) {
        for (int i = 0; i < groups.size(); i++) {
            if (groupId == groups.get(i).getGroup_id()) {
                groups.get(i).setName(name);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void bindItem(GroupViewHolder holder, int position) {
        UsersGroup.DataBean group = getGroup(position);
        // The holder takes the group first, so a tap on a recycled row refers to the group it now
        // shows.
        holder.bindGroup(group);
        holder.nameView.setText(group.getName());
        ImageLoader.getInstance().loadWithPlaceholders(holder.itemView.getContext(),
                group.getIcon(), holder.iconView, R.color.text_purple, R.color.text_purple);
    }

    public void setSelectListener(GroupSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Replaces the list by reference; null is accepted and shows no rows.
     */
    public void setGroups(List<UsersGroup.DataBean> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    /**
     * Null or empty input is ignored; otherwise groups are appended to the current list, which
     * setGroups must have set to a non-null list.
     */
    public void addGroups(List<UsersGroup.DataBean> data) {
        if (data == null || data.isEmpty()) return;
        groups.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return getGroupCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row gets the current mode as its type, so after a mode change the view creates
        // holders with the other layout.
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((GroupViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Inner class, so its click handler reads the adapter's current listener, which can be set or
     * changed after rows are bound.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        UsersGroup.DataBean group;
        ImageView iconView;
        TextView nameView;

        public GroupViewHolder(View view) {
            super(view);
            iconView = (ImageView) itemView.findViewById(R.id.icon_iv);
            nameView = (TextView) itemView.findViewById(R.id.name_tv);
            view.setOnClickListener(this);
        }

        public void bindGroup(UsersGroup.DataBean group) {
            this.group = group;
        }

        @Override
        public void onClick(View v) {
            // Ignored when no listener is set or the holder has not been bound yet.
            if (selectListener != null && group != null) {
                selectListener.onGroupSelected(group);
            }
        }
    }

    public interface GroupSelectListener {
        void onGroupSelected(UsersGroup.DataBean group);
    }
}
