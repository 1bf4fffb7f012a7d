/*
 * Builds a fixed two-page pager without fragments: each page is a new ListView created when the
 * pager asks for it, page 0 holding a ConversationListAdapter with an ItemClickListener and page 1
 * a FriendListAdapter. The ListView itself is returned as the page key, which isViewFromObject
 * matches by identity.
 */
package com.wellelia.cloud.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.wellelia.cloud.callback.ItemClickListener;

public class ChatPagerAdapter extends PagerAdapter {
    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        ListView listview = new ListView(context);
        ItemClickListener listener = null;
        if (position == 0) {
            listview.setAdapter(new ConversationListAdapter());
            listener = new ItemClickListener();
        } else {
            listview.setAdapter(new FriendListAdapter());
        }
        // On page 1 the listener is still null, so friend rows get no item click handling.
        listview.setOnItemClickListener(listener);
        container.addView(listview);
        return listview;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
