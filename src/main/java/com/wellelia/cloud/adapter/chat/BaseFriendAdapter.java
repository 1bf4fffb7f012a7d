/*
 * Keeps the friend list for a RecyclerView and maps adapter positions to friends, shifting them
 * down by one when a header layout id is set. replaceFriends swaps the whole list, subclasses read
 * headerLayoutId to pick view types, and getItemId gives the header its layout id and each friend
 * its hashCode as a stable id.
 */
package com.wellelia.cloud.adapter.chat;

import android.support.v7.widget.RecyclerView;

import com.wellelia.cloud.domain.FriendBean;

import java.util.ArrayList;
import java.util.Collection;

public abstract class BaseFriendAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH>
{

    private ArrayList<FriendBean.FriendData> friends = new ArrayList<FriendBean.FriendData>();
    /**
     * Zero means no header; any other value adds one row at position 0, so friend i sits at
     * position i + 1.
     */
    protected int headerLayoutId;

    public void replaceFriends(Collection<? extends FriendBean.FriendData> values)
    {
        // Null is ignored and the current friends stay.
        if (values != null)
        {
            friends.clear();
            friends.addAll(values);
            notifyDataSetChanged();
        }
    }

    public BaseFriendAdapter()
    {
        super();
        setHasStableIds(true);
    }

    public void setHeaderLayoutId(int id)
    {
        headerLayoutId = id;
        notifyItemInserted(0);
    }

    public FriendBean.FriendData getFriend(int position)
    {
        return friends.get(position);
    }

    @Override
    public int getItemCount()
    {
        if (headerLayoutId == 0)
        {
            return friends.size();
        }
        else
        {
            return friends.size() + 1;
        }
    }

    @Override
    public long getItemId(int position)
    {
        long id = 0;

        if (headerLayoutId != 0)
        {
            if (position == 0)
            {
                id = headerLayoutId;
            }
            else
            {
                //因为挨个间隔了一个位置，所以要减去1
                FriendBean.FriendData data = getFriend(position - 1);
                id = data.hashCode();
            }
        }
        else
        {
            FriendBean.FriendData data = getFriend(position);
            id = data.hashCode();
        }

        return id;
    }

}
