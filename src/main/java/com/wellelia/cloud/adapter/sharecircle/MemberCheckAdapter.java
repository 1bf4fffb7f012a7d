/*
 * Shows group members as rows that toggle a selection when tapped, keyed by user id. setMembers
 * supplies the list. A tap in CheckableMemberViewHolder adds or removes the member's id in
 * selectedIds and has that row rebound. bindMemberViewHolder then picks the checked or unchecked
 * image from the set. getSelectedIds hands out the set object itself, so callers see later taps.
 */
package com.wellelia.cloud.adapter.sharecircle;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.domain.sharecircle.GetGroupUser;
import com.wellelia.cloud.image.ImageLoader;

import java.util.HashSet;
import java.util.List;

public class MemberCheckAdapter extends RecyclerView.Adapter {


    private List<GetGroupUser.DataBean> members;

    /**
     * Keyed by user id rather than position, so a selection stays with the member when the list is
     * replaced or extended.
     */
    private HashSet<Integer> selectedIds = new HashSet<Integer>();


    private GetGroupUser.DataBean getItem(int position) {
        return members.get(position);
    }

    public CheckableMemberViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
        final CheckableMemberViewHolder holder = new CheckableMemberViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sharecircle_member_check, parent, false));

        return holder;
    }

    public HashSet<Integer> getSelectedIds() {
        return selectedIds;
    }

    /**
     * The portrait drawable is set before loadDefault, so a reused row starts from it rather than
     * from the previous member's picture.
     */
    public void bindMemberViewHolder(CheckableMemberViewHolder holder, final int position) {
        GetGroupUser.DataBean member = getItem(position);
        holder.setMember(member);
        holder.icon.setImageResource(R.drawable.login_portrait);
        ImageLoader.getInstance().loadDefault(holder.itemView.getContext(), member.getIcon(), holder.icon);
        holder.name.setText(member.getName());
        holder.checkBox.setImageResource(selectedIds.contains(member.getUser_id()) ? R.drawable.checkbox_purple_checked : R.drawable.checkbox_purple_unchecked);
    }


    public void setMembers(List<GetGroupUser.DataBean> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    /**
     * Appends to the list given to setMembers, so setMembers must first have been called with a
     * non-null list.
     */
    public void addMembers(List<GetGroupUser.DataBean> members) {
        this.members.addAll(members);
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createMemberViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindMemberViewHolder((CheckableMemberViewHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        if (members == null) {
            return 0;
        }
        return members.size();
    }

    class CheckableMemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        ImageView icon;
        ImageView checkBox;
        /**
         * Set on every bind, so the click handler acts on the member currently shown in this row.
         */
        GetGroupUser.DataBean member;

        public CheckableMemberViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon_iv);
            checkBox = (ImageView) itemView.findViewById(R.id.check_iv);
            name = (TextView) itemView.findViewById(R.id.name_tv);
            itemView.setOnClickListener(this);
        }

        public void setMember(GetGroupUser.DataBean member) {
            this.member = member;
        }

        /**
         * Toggles the user id: a tap on an unselected id 7 adds 7, and a second tap removes it.
         * notifyItemChanged then rebinds the row at its current adapter position to redraw the
         * check image.
         */
        @Override
        public void onClick(View v) {
            if (member != null) {
                if (selectedIds.contains(member.getUser_id())) {
                    selectedIds.remove(member.getUser_id());
                } else {
                    selectedIds.add(member.getUser_id());
                }
                notifyItemChanged(getAdapterPosition());
            }
        }
    }

}
