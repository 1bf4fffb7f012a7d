/*
 * Lists applicants in a RecyclerView with name, account and avatar, and turns a tap on a row into
 * an agree or reject choice. Binding installs a click listener that remembers the row's position.
 * The click opens the holder's popup menu, and the chosen item is passed, with that position, to
 * the ActionListener set by the caller. The constructor's list is held by reference, so the caller
 * must notify the adapter after changing it.
 */
package com.wellelia.cloud.adapter.item;

import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.domain.UserInfo;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.util.ViewUtil;

import java.util.List;

public class ApplicantAdapter extends RecyclerView.Adapter {
    private List<UserInfo> users;
    private ActionListener listener;

    public ApplicantAdapter(List<UserInfo> users) {
        this.users = users;
    }

    public ApplicantHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_user_manager, parent, false);
        return new ApplicantHolder(itemView);
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    public void bindHolder(ApplicantHolder holder, int position) {
        UserInfo model = users.get(position);
        // When the nickname is null or empty, falls back to the R.string.user text followed by the
        // id; for id 42 the row shows that label plus "42".
        String nickName = (model.nick_name == null || "".equals(model.nick_name))
                ? holder.itemView.getContext().getString(R.string.user) + model.id : model.nick_name;
        holder.name.setText(nickName);
        holder.phone.setText(model.accout);
        ImageLoader.getInstance().loadDefault(holder.itemView.getContext(), model.avatar, holder.avatar);
        // The whole row is the click target, and each bind sets a new listener so it carries the
        // current position.
        holder.itemView.setOnClickListener(new MoreClickListener(holder, position));
    }

    @Override
    public int getItemCount() {
        if (users != null) {
            return users.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder comes from onCreateViewHolder, so this cast always holds.
        bindHolder((ApplicantHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Both callbacks receive the adapter position captured when the row was last bound.
     */
    public interface ActionListener {
        void onAgree(int position);

        void onReject(int position);

    }

    public class ApplicantHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView name;
        private TextView phone;
        private ImageView moreButton;
        /**
         * Created on the first tap and then reused for the life of this holder.
         */
        private PopupMenu popupMenu;

        public ApplicantHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            phone = (TextView) itemView.findViewById(R.id.telephone);
            moreButton = (ImageView) itemView.findViewById(R.id.more_image);
            ViewUtil.setSelectableBackground(itemView.findViewById(R.id.inner));
        }
    }

    private class MoreClickListener implements View.OnClickListener {
        private ApplicantHolder holder;
        private int position;

        public MoreClickListener(ApplicantHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (holder.popupMenu == null) {
                // The menu anchors to the more button at its end edge, even though the tap comes
                // from the row.
                holder.popupMenu = new PopupMenu(holder.itemView.getContext(), holder.moreButton, Gravity.END,
                        R.attr.popupMenuStyle, R.style.PopupMenuStyle);
                holder.popupMenu.getMenuInflater().inflate(R.menu.menu_pcs_applicant_list, holder.popupMenu.getMenu());
            }
            // Replaced on every tap so the menu reports the position from this holder's latest
            // bind.
            holder.popupMenu.setOnMenuItemClickListener(new ApplicantMenuListener(position));

            holder.popupMenu.show();
        }
    }

    private class ApplicantMenuListener implements PopupMenu.OnMenuItemClickListener {
        private int position;

        public ApplicantMenuListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_agree) {
                if (listener != null) {
                    listener.onAgree(position);
                }
            } else if (itemId == R.id.menu_reject) {
                if (listener != null) {
                    listener.onReject(position);
                }
            }
            // Returns true for every item, marking the tap handled even when no listener is set or
            // the id matches neither action.
            return true;
        }
    }
}
