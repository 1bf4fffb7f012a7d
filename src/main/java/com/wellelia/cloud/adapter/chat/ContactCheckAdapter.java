/*
 * Shows friends as checkable contact rows grouped under sticky letter headers, and records the ids
 * of ticked friends in checkedIds for callers to read. Friend data, headerLayoutId and getFriend
 * come from BaseFriendAdapter. When headerLayoutId is non-zero, the first adapter position belongs
 * to that header, so every friend lookup subtracts one. getHeaderId groups rows by the first
 * character of each friend's letter, and onBindHeaderViewHolder draws that letter.
 */
package com.wellelia.cloud.adapter.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.ui.ServerConfig;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.HashSet;
import java.util.Set;

public class ContactCheckAdapter extends BaseFriendAdapter<RecyclerView.ViewHolder>
        implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    private HashSet<String> checkedIds = new HashSet<>();

    // 有头部布局时，去掉头部占用的位置
    public int toDataPosition(RecyclerView.ViewHolder holder) {
        // Uses the layout position, so with a header at 0 the row at layout position 3 maps to
        // friend 2.
        int position = holder.getLayoutPosition();
        if (headerLayoutId != 0) {
            position--;
        }
        return position;
    }

    @Override
    public long getHeaderId(int position) {
        // Header ids are the char code of the letter's first character, e.g. "B" gives 66, so
        // neighbouring friends with the same letter share a header. An empty letter gives the
        // fixed id 35, and the header row itself (data position below zero) gets -1.
        int dataPos = headerLayoutId != 0 ? position - 1 : position;
        if (dataPos < 0) {
            return -1;
        }
        String s = getFriend(dataPos).getLetter();
        return TextUtils.isEmpty(s) ? 35 : s.charAt(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact_list_slider, parent, false)
        ) {
        };
        return holder;
    }

    /**
     * Returns the live set, so changes callers make to it affect the checkmarks drawn on the next
     * bind.
     */
    public Set<String> getCheckedIds() {
        return checkedIds;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView tv = (TextView) holder.itemView;
        int dataPos = headerLayoutId != 0 ? position - 1 : position;
        tv.setText(String.valueOf(getFriend(dataPos).getLetter()));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        View view = holder.itemView;
        // Friend lookups, header ids and header binding all use the header-adjusted position.
        int position = toDataPosition(holder);
        Context context = view.getContext();
        FriendBean.FriendData f = getFriend(position);
        ImageView ivCheck = (ImageView) view.findViewById(R.id.iv_check);
        ImageView ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
        TextView tvNickname = (TextView) view.findViewById(R.id.tv_nickname);

        ivCheck.setImageResource(
                checkedIds.contains(f.getId()) ?
                        R.drawable.checkbox_purple_checked :
                        R.drawable.checkbox_purple_unchecked
        );

        // A friend whose account equals ServerConfig.getKefuAccount() shows the bundled
        // login_portrait drawable instead of a loaded avatar.
        if (ServerConfig.getKefuAccount().equals(f.getAccout())) {
            ImageLoader.getInstance().loadResource(context, R.drawable.login_portrait, ivAvatar);
        } else {
            ImageLoader.getInstance().loadDefault(context, f.getAvatar(), ivAvatar);
        }
        tvNickname.setText(TextUtils.isEmpty(f.getFname()) ? f.getNick_name() : (f.getFname() + "(" + f.getNick_name() + ")"));
        // Toggling is keyed by friend id, so a tick follows the friend rather than the row; the
        // row is then redrawn at the raw adapter position pos, which already includes the header
        // offset.
        view.setOnClickListener(v -> {
            if (checkedIds.contains(f.getId())) {
                checkedIds.remove(f.getId());
            } else {
                checkedIds.add(f.getId());
            }
            notifyItemChanged(pos);
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_contact_check, parent, false)
        ) {
        };
    }
}
