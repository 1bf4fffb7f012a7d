/*
 * Adapts a list to an AdapterView by pairing the recycling ViewHolder with a subclass's convert
 * callback. getView reuses or inflates the row for layoutId, then convert fills it from the item
 * at that position.
 */
package com.wellelia.cloud.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.wellelia.cloud.widget.MyGridView;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items;
    protected LayoutInflater inflater;
    protected final int layoutId;

    public CommonAdapter(Context context, List<T> items, int layoutId) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.items = items;
        this.layoutId = layoutId;
    }

    private ViewHolder getHolder(int position, View convertView, ViewGroup parent) {
        return ViewHolder.get(context, convertView, parent, layoutId, position);
    }

    public abstract void convert(ViewHolder holder, T item);

    @Override
    public int getCount() {
        // A null list reports zero rows instead of throwing.
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is fetched before the measuring check, so even a measuring pass gets a real
        // inflated row to size.
        ViewHolder holder = getHolder(position, convertView, parent);
        //add the condition, if gridview in measure, will not recall convert method
        if (parent instanceof MyGridView && ((MyGridView) parent).measuring)
            return holder.getItemView();
        convert(holder, getItem(position));
        return holder.getItemView();
    }


}
