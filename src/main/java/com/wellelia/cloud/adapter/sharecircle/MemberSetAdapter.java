/*
 * Presents group members in a grid followed by action cells: one "add" cell, plus a "remove" cell
 * when editable. getItemCount sizes the grid from the member count and the mode.
 * bindMemberViewHolder and the click handler both find the action cells by their distance from the
 * end, so all three must agree on this layout. Taps go to a MemberSetListener as add, remove or
 * member taps; action cells carry no member.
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

import java.util.List;

public class MemberSetAdapter extends RecyclerView.Adapter {


    private List<GetGroupUser.DataBean> members;


    private GetGroupUser.DataBean getItem(int position) {
        return members.get(position);
    }

    /**
     * Counts only real members; a null list counts as zero, which leaves just the action cells.
     */
    public int getMemberCount() {
        if (members == null) {
            return 0;
        }
        return members.size();
    }


    public MemberSetViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
        return new MemberSetViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_sharecircle_set_member, parent, false));
    }

    /**
     * Example: with 3 members and editable, getItemCount is 5, so positions 0 to 2 are members, 3
     * is add and 4 is remove. When not editable the count is 4 and position 3 is add. Action cells
     * clear the holder's member and name so nothing from an earlier binding remains.
     */
    public void bindMemberViewHolder(MemberSetViewHolder holder, final int position) {
        if (editable) {
            if (position == getItemCount() - 2) {
                holder.setMember(null);
                holder.icon.setImageResource(R.drawable.ic_sharecircle_member_add);
                holder.name.setText("");
            } else if (position == getItemCount() - 1) {
                holder.setMember(null);
                holder.icon.setImageResource(R.drawable.ic_sharecircle_member_remove);
                holder.name.setText("");
            } else {
                GetGroupUser.DataBean member = getItem(position);
                holder.setMember(member);
                holder.icon.setImageResource(R.drawable.login_portrait);
                ImageLoader.getInstance().loadDefault(holder.itemView.getContext(), member.getIcon(), holder.icon);
                holder.name.setText(member.getName());
            }
        } else {
            if (position == getItemCount() - 1) {
                holder.setMember(null);
                holder.icon.setImageResource(R.drawable.ic_sharecircle_member_add);
                holder.name.setText("");
            } else {
                GetGroupUser.DataBean member = getItem(position);
                holder.setMember(member);
                holder.icon.setImageResource(R.drawable.login_portrait);
                ImageLoader.getInstance().loadDefault(holder.itemView.getContext(), member.getIcon(), holder.icon);
                holder.name.setText(member.getName());
            }
        }

    }

    private MemberSetListener listener;

    public void setListener(MemberSetListener listener) {
        this.listener = listener;
    }

    public void setMembers(List<GetGroupUser.DataBean> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    private boolean editable;

    /**
     * Refreshes everything, because the mode changes both the item count and which positions are
     * action cells.
     */
    public void setEditable(boolean isEditable) {
        this.editable = isEditable;
        notifyDataSetChanged();
    }

    /**
     * Needs an earlier setMembers call with a non-null list, since members starts as null.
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
        bindMemberViewHolder((MemberSetViewHolder) viewHolder, i);
    }

    // Members, then an "add" slot, then a "remove" slot when editable
    @Override
    public int getItemCount() {
        // With no members this still returns 1, or 2 when editable, so the action cells always
        // show.
        int count = getMemberCount();
        count++;
        if (editable) {
            count++;
        }
        return count;
    }

    class MemberSetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        ImageView icon;
        GetGroupUser.DataBean member;

        public MemberSetViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon_iv);
            name = (TextView) itemView.findViewById(R.id.name_tv);
            itemView.setOnClickListener(this);
        }

        public void setMember(GetGroupUser.DataBean member) {
            this.member = member;
        }

        /**
         * Action positions are checked first and return early. Only other positions fall through
         * to the member tap, which the null member of an action cell would also block. Nothing
         * happens without a listener.
         */
        @Override
        public void onClick(View v) {
            if (listener != null) {
                if (editable) {
                    if (getAdapterPosition() == getItemCount() - 2) {
                        listener.onAddClick();
                        return;
                    } else if (getAdapterPosition() == getItemCount() - 1) {
                        listener.onRemoveClick();
                        return;
                    }
                } else {
                    if (getAdapterPosition() == getItemCount() - 1) {
                        listener.onAddClick();
                        return;
                    }
                }

                if (member != null) {
                    listener.onMemberClick(member);
                }
            }
        }
    }


    /**
     * Receives three kinds of tap: a member cell, the add cell and, in editable mode, the remove
     * cell.
     */
    public interface MemberSetListener {
        void onMemberClick(GetGroupUser.DataBean member);

        void onAddClick();

        void onRemoveClick();
    }

}
