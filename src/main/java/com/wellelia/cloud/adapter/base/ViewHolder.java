/*
 * Recycles list rows for AdapterView adapters. get either inflates a new row and tags it with its
 * holder, or recovers the holder from a recycled view's tag and updates its position. Helpers then
 * find views through a per-row cache and return the holder for chaining.
 */
package com.wellelia.cloud.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.image.ImageLoader;

public class ViewHolder {
    private final SparseArray<View> views;
    private int position;
    private View view;
    private Context context;

    private ViewHolder(Context context, ViewGroup parent, int layoutId,
                       int position) {
        this.position = position;
        this.views = new SparseArray<>();
        this.context = context;
        view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // setTag
        view.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView,
                                 ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId, position);
        }

        // Precondition: convertView must be a row this class inflated. Otherwise the cast throws,
        // or holder is null and the next line fails.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.position = position;
        return holder;

    }


    public View getItemView() {
        return view;
    }

    public <T extends View> T findView(int viewId) {
        View v = views.get(viewId);
        if (v == null) {
            v = view.findViewById(viewId);
            views.put(viewId, v);
        }
        // Unchecked cast to whatever type the caller assigns the result to; a mismatch throws
        // ClassCastException at the caller.
        return (T) v;
    }

    public ViewHolder setBackgroundResource(int viewId, int resId) {
        TextView v = findView(viewId);
        v.setBackgroundResource(resId);
        return this;
    }

    public ViewHolder setText(int viewId, String text) {
        TextView v = findView(viewId);
        v.setText(text);
        return this;
    }

    public ViewHolder setBackgroundColor(int viewId, int color) {
        TextView v = findView(viewId);
        v.setBackgroundColor(color);
        return this;
    }

    public ViewHolder loadImage(int viewId, String imageUri) {
        ImageLoader.getInstance().loadCached(context, imageUri, (ImageView) findView(viewId));
        return this;
    }
}
