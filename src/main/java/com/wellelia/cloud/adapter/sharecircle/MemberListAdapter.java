/*
 * Lists group members with icon and name, and passes a tapped member to a MemberClickListener. It
 * inflates the same row layout as the checkable member list but hides its check mark. Each bind
 * stores the member on the holder, so the click handler reports the member currently shown.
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

public class MemberListAdapter extends RecyclerView.Adapter {


    private List<GetGroupUser.DataBean> members;

    private GetGroupUser.DataBean getItem(int position) {
        return members.get(position);
    }

    public MemberViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
        return new MemberViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sharecircle_member_check, parent, false));
    }

    public void bindMemberViewHolder(MemberViewHolder holder, final int position) {
        GetGroupUser.DataBean member = getItem(position);
        holder.setMember(member);
        // The placeholder portrait goes on first, so a recycled row starts from it rather than
        // another member's picture before loadDefault.
        holder.icon.setImageResource(R.drawable.login_portrait);
        ImageLoader.getInstance().loadDefault(holder.itemView.getContext(), member.getIcon(), holder.icon);
        holder.name.setText(member.getName());
    }

    private MemberClickListener listener;

    public void setListener(MemberClickListener listener) {
        this.listener = listener;
    }

    public void setMembers(List<GetGroupUser.DataBean> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    /**
     * Requires an earlier setMembers call with a non-null list, since members starts as null.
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
        bindMemberViewHolder((MemberViewHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        if (members == null) {
            return 0;
        }
        return members.size();
    }

    class MemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        ImageView icon;
        GetGroupUser.DataBean member;

        public MemberViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon_iv);
            name = (TextView) itemView.findViewById(R.id.name_tv);
            // The shared layout has a check mark that this list doesn't use
            itemView.findViewById(R.id.check_iv).setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        public void setMember(GetGroupUser.DataBean member) {
            this.member = member;
        }

        /**
         * Ignores the tap when no listener is set or the holder has not been bound yet.
         */
        @Override
        public void onClick(View v) {
            if (listener != null && member != null) {
                listener.onMemberClick(member);
            }
        }
    }

    /**
     * Implemented by the caller to react to a tap; it receives the bound data object of that row.
     */
    public interface MemberClickListener {
        void onMemberClick(GetGroupUser.DataBean member);
    }

}
