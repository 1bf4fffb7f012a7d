/*
 * Shows friends in a RecyclerView with sticky letter headers, on top of BaseFriendAdapter's
 * optional header row. getHeaderId groups rows by the first character of each friend's letter, and
 * the sticky-header library then creates and binds one section header per group. When a header
 * layout is set, its row falls in the '#' group with a blank ImageView as its section header, and
 * every friend lookup subtracts one from the position. Row clicks go to a FriendClickListener with
 * the friend's index in the list, not its adapter position.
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
import com.wellelia.cloud.ui.ServerConfig;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.image.ImageLoader;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

public class FriendListAdapter
        extends BaseFriendAdapter<RecyclerView.ViewHolder>
        implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>
{

    /**
     * Last position passed to getHeaderId; onCreateHeaderViewHolder reads it to decide whether the
     * section header belongs to the header row.
     */
    private int lastHeaderPosition;

    /**
     * 根据holder的位置，去掉头部后获得好友的position
     */
    public int getFriendPosition(RecyclerView.ViewHolder holder)
    {
        // E.g. with a header, layout position 3 gives friend index 2; without one it stays 3.
        int position = holder.getLayoutPosition();

        if (headerLayoutId == 0)
        {
            return position;
        }
        else
        {
            return position - 1;
        }
    }

    @Override
    public long getHeaderId(int position)
    {
        lastHeaderPosition = position;

        if (headerLayoutId != 0)
        {
            if (position == 0)
            {
                // The header row and friends without a letter share the '#' group id (35); a
                // letter "B" gives 66, so rows sharing a first character share a section header.
                return '#';
            }
            else
            {
                //因为挨个间隔了一个位置，所以要减去1
                FriendBean.FriendData data = getFriend(position - 1);
                String letter = data.getLetter();
                if (TextUtils.isEmpty(letter))
                {
                    return '#';
                }
                else
                {
                    return letter.charAt(0);
                }
            }
        }
        else
        {
            FriendBean.FriendData data = getFriend(position);
            String letter = data.getLetter();
            if (TextUtils.isEmpty(letter))
            {
                return '#';
            }
            else
            {
                return letter.charAt(0);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent)
    {
        if ((headerLayoutId != 0) && (lastHeaderPosition == 0))
        {
            // The header row's section header is an empty ImageView, so nothing visible sits above
            // it.
            ImageView imageView = new ImageView(parent.getContext());
            return new RecyclerView.ViewHolder(imageView) {

            };
        }

        // The section header layout's root is cast to TextView when bound, so it must be a
        // TextView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_list_slider, parent, false);
        return new RecyclerView.ViewHolder(view) {

        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        TextView tv = null;

        if (headerLayoutId != 0)
        {
            if (position == 0)
            {
                // The blank ImageView made for the header row has nothing to bind.
                return;
            }
            else
            {
                tv = (TextView)holder.itemView;
                //因为挨个间隔了一个位置，所以要减去1
                FriendBean.FriendData data = getFriend(position - 1);
                // Shows the whole letter string, not just the first character used for the group
                // id.
                tv.setText(String.valueOf(data.getLetter()));
            }
        }
        else
        {
            tv = (TextView)holder.itemView;

            FriendBean.FriendData data = getFriend(position);
            tv.setText(String.valueOf(data.getLetter()));
        }


    }

    /**
     * onFriendClick is for the header row; the item callbacks receive the friend's list index.
     */
    public interface FriendClickListener
    {
        public void onFriendClick(View headerView);

        public void onFriendItemClick(View view, int position);

        public boolean onFriendItemLongClick(View view, int position);
    }

    private FriendClickListener clickListener;

    public void setOnFriendClickListener(FriendClickListener listener)
    {
        clickListener = listener;
    }

    @Override
    public int getItemViewType(int position)
    {
        if ((position == 0) && (headerLayoutId != 0))
        {
            // 0 is the header row from headerLayoutId, 1 a friend row; onCreateViewHolder inflates
            // accordingly.
            return 0;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final View itemView = holder.itemView;

        // Taken from the holder's layout position rather than the position argument, and captured
        // by the listeners below.
        final int friendIndex = getFriendPosition(holder);

        if ((headerLayoutId != 0) && (position == 0))
        {
            // The header's click listener is attached even while clickListener is null, since it
            // checks at click time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (clickListener != null)
                    {
                        clickListener.onFriendClick(v);
                    }
                }
            });
            return;
        }

        Context context = itemView.getContext();

        FriendBean.FriendData friend = getFriend(friendIndex);

        ImageView avatarView = (ImageView)itemView.findViewById(R.id.iv_avatar);
        TextView nameView = (TextView)itemView.findViewById(R.id.tv_nickname);

        // The service account always gets the fixed portrait instead of its avatar value.
        if (ServerConfig.getKefuAccount().equals(friend.getAccout()))
        {
            ImageLoader.getInstance().loadResource(context, R.drawable.login_portrait, avatarView);
        }
        else
        {
            ImageLoader.getInstance().loadDefault(context, friend.getAvatar(), avatarView);
        }


        // E.g. fname "Doc" and nick name "d1" show "Doc(d1)"; an empty fname shows only the nick
        // name.
        String displayName = TextUtils.isEmpty(friend.getFname()) ? friend.getNick_name() : (friend.getFname() + "(" + friend.getNick_name() + ")");
        nameView.setText(displayName);


        // Friend rows get listeners only if clickListener was set before binding; rows bound
        // earlier keep no handlers until they are rebound.
        if (clickListener != null)
        {
            //点击事件监听
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    clickListener.onFriendItemClick(itemView, friendIndex);
                }
            });

            //长按事件监听
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v)
                {
                    return clickListener.onFriendItemLongClick(itemView, friendIndex);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == 0)
        {
            View view = LayoutInflater.from(parent.getContext())
                                      .inflate(headerLayoutId, parent, false);
            return new RecyclerView.ViewHolder(view) {

            };

        }
        else
        {
            View view = LayoutInflater.from(parent.getContext())
                                      .inflate(R.layout.item_contact_list, parent, false);
            return new RecyclerView.ViewHolder(view) {

            };
        }

    }

}
