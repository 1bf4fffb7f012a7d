/*
 * Displays friend search results as rows with avatar and nickname, one row per DataBean, and
 * passes row clicks to an optional OnFriendClickListener. setFriends replaces the shown results.
 * onCreateViewHolder and onBindViewHolder delegate to createHolder and bindHolder, which build a
 * FriendViewHolder from the item_add_friend layout and fill it.
 */
package com.wellelia.cloud.adapter.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.base.BaseViewHolder;
import com.wellelia.cloud.domain.SearchFriend;
import com.wellelia.cloud.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class FriendSearchAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<SearchFriend.FriendBean.DataBean> friends;
    private OnFriendClickListener clickListener;

    public FriendSearchAdapter(Context context) {
        this.friends = new ArrayList<>();
        this.context = context;
    }

    private LayoutInflater inflater() {
        return LayoutInflater.from(context);
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = inflater().inflate(R.layout.item_add_friend, parent, false);
        return new FriendViewHolder(itemView);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current results.
     */
    public SearchFriend.FriendBean.DataBean getFriend(int pos) {
        return friends.get(pos);
    }

    public void bindHolder(BaseViewHolder baseHolder, int position) {
        FriendViewHolder holder = (FriendViewHolder) baseHolder;
        SearchFriend.FriendBean.DataBean item = getFriend(position);
        holder.bind(item, position);
    }

    /**
     * Can be set at any time: a click reads the field when it happens, so a listener set after
     * binding still gets it, and null makes clicks do nothing.
     */
    public void setClickListener(OnFriendClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Null leaves the current results on screen; otherwise the elements are copied into the
     * adapter's own list, so passing an empty list clears the rows.
     */
    public void setFriends(List<SearchFriend.FriendBean.DataBean> friends) {
        if (friends != null) {
            this.friends.clear();
            this.friends.addAll(friends);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    private class FriendViewHolder extends BaseViewHolder<SearchFriend.FriendBean.DataBean> {

        public FriendViewHolder(View itemView) {
            super(FriendSearchAdapter.this.context, itemView);
        }

        @Override
        public void bind(SearchFriend.FriendBean.DataBean item, int position) {
            loadImage(R.id.add_friend_avatar, item.getAvatar());
            setText(R.id.add_friend_name, item.getNick_name());
            ViewUtil.setSelectableBackground(findView(R.id.add_friend_content_container));
            // A new listener is set on each bind, so the click reports the item bound now and not
            // one from an earlier use of this recycled view.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onFriendClick(view, item);
                    }
                }
            });
        }
    }

    public interface OnFriendClickListener {
        void onFriendClick(View view, SearchFriend.FriendBean.DataBean item);
    }

}
