/*
 * Gives RecyclerView rows a base holder that keeps the item view and its Context, and lets
 * subclasses fill the row in bind through chained setters. Each setter finds its view with
 * findView, which caches lookups by id so repeated binds of a recycled row skip findViewById.
 */
package com.wellelia.cloud.adapter.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.image.ImageLoader;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    private View rootView;
    private Context context;
    /**
     * Cache from view id to the view found under rootView. findView fills it lazily, and it is
     * kept for the holder's lifetime.
     */
    private SparseArray<View> views;

    protected BaseViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.rootView = itemView;
        this.views = new SparseArray<>();
    }

    protected BaseViewHolder(Context context, ViewGroup parent, int layoutRes) {
        // Inflates without attaching to parent (false) so the RecyclerView can attach the row
        // itself; parent still supplies the layout params.
        this(context, LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }


    /**
     * 绑定model数据
     *
     * @param model    需要绑定的model
     * @param position 数据适配器中的下标
     */
    public abstract void bind(T model, int position);

    public Context getContext() {
        return context;
    }

    /**
     * 底层方法，调用findViewById，查出来的view自动缓存，重复调用将使用缓存
     *
     * @param viewId view的id
     */
    public View findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            // On a miss the row is searched. If the id is absent, the null result is stored, so
            // the next call searches again.
            view = rootView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public BaseViewHolder setImageResource(int viewId, int resId) {
        // Setters cast the found view, so an id that points to a view of another type throws
        // ClassCastException. Each setter returns this so calls can chain.
        ImageView view = (ImageView) findView(viewId);
        view.setImageResource(resId);
        return this;
    }

    public BaseViewHolder setImageDrawable(int viewId, Drawable drawable) {
        ImageView view = (ImageView) findView(viewId);
        view.setImageDrawable(drawable);
        return this;
    }

    public BaseViewHolder setText(int viewId, CharSequence text, TextView.BufferType type) {
        TextView view = (TextView) findView(viewId);
        view.setText(text, type);
        return this;
    }

    public BaseViewHolder setText(int viewId, String text) {
        TextView view = (TextView) findView(viewId);
        view.setText(text);
        return this;
    }

    public BaseViewHolder loadImage(int viewId, String imageUrl) {
        ImageLoader.getInstance().loadDefault(context, imageUrl, (ImageView) findView(viewId));
        return this;
    }

    public BaseViewHolder loadImageCircle(int viewId, String imageUrl) {
        // Both image helpers pass this holder's Context. loadImage goes through loadDefault and
        // loadImageCircle through loadCached.
        ImageLoader.getInstance().loadCached(context, imageUrl, (ImageView) findView(viewId));
        return this;
    }
}
