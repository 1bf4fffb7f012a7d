/*
 * Feeds a grid of desktop entries, showing each entry's name and an icon fetched through the
 * shared ImageLoader. setItems swaps the backing list and asks the grid to redraw. getView
 * inflates a cell only when no recycled view is offered, stores its child views in a
 * DesktopViewHolder set as the view's tag, and reads that tag back on reuse so later binds skip
 * the view lookups.
 */
package com.wellelia.cloud.adapter.desktop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.domain.DesktopBean;
import com.wellelia.cloud.image.ImageLoader;

import java.util.List;

public class DesktopAdapter extends BaseAdapter {

    private List<DesktopBean.DesktopItem> items;
    private LayoutInflater inflater;

    /**
     * Creates the inflater on first use from whichever context is passed and keeps it for every
     * later call, so contexts passed afterwards are ignored.
     */
    public LayoutInflater getInflater(Context context) {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        return inflater;
    }

    public DesktopBean.DesktopItem getDesktopItem(int position) {
        return items.get(position);
    }

    /**
     * The list is kept by reference; notifyDataSetChanged makes the grid call getCount and getView
     * again.
     */
    public void setItems(List<DesktopBean.DesktopItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getDesktopItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DesktopViewHolder viewHolder = null;
        View v = convertView;
        if (convertView == null) {
            viewHolder = new DesktopViewHolder();
            v = getInflater(parent.getContext()).inflate(R.layout.gridview_item_desktop, parent, false);
            viewHolder.icon = (ImageView) v.findViewById(R.id.imageView);
            viewHolder.title = (TextView) v.findViewById(R.id.textView);
            v.setTag(viewHolder);
        } else {
            viewHolder = (DesktopViewHolder) v.getTag();
        }

        DesktopBean.DesktopItem item = getDesktopItem(position);
        viewHolder.title.setText(item.name);
        ImageLoader.getInstance().loadCached(parent.getContext(), item.getIconUrl(), viewHolder.icon);

        return v;
    }


    /**
     * Caches a cell's child views so rebinding a recycled cell needs no findViewById calls.
     */
    class DesktopViewHolder {
        ImageView icon;
        TextView title;
    }
}
