/*
 * Wraps a root view and caches findViewById results by id in a SparseArray, so repeated access to
 * one id searches the view tree only once. Every setter goes through findView and casts the result
 * to the widget type it needs, so passing the id of a different view type throws
 * ClassCastException.
 */
package com.wellelia.cloud.dialog.alarm;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AlarmViewHelper {
    private View rootView;
    private SparseArray<View> viewCache;

    private AlarmViewHelper(View rootView) {
        this.rootView = rootView;
        this.viewCache = new SparseArray<>();
    }

    public static AlarmViewHelper of(View rootView) {
        return new AlarmViewHelper(rootView);
    }

    /**
     * A lookup that finds nothing stores null, and a cached null reads as a miss, so an absent id
     * is searched again on every call; the generic cast is unchecked and only fails where the
     * caller uses the result.
     */
    public <T extends View> T findView(int id) {
        T view = (T) viewCache.get(id);
        if (view == null) {
            view = rootView.findViewById(id);
            viewCache.put(id, view);
        }

        return view;
    }

    public void setText(int id, int textId) {
        TextView tv = (TextView) findView(id);
        tv.setText(textId);
    }

    public void setOnClickListener(int id, View.OnClickListener listener) {
        findView(id).setOnClickListener(listener);
    }

    public void setText(int id, String text) {
        TextView tv = (TextView) findView(id);
        tv.setText(text);
    }
    public TextView findTextView(int id) {
        return (TextView) findView(id);
    }

    public void setTextColor(int id, int color) {
        ((TextView) findView(id)).setTextColor(color);
    }

    public void setImageRes(int id, int res) {
        ((ImageView) findView(id)).setImageResource(res);
    }

    public void setVisibility(int id, int visibility) {
        findView(id).setVisibility(visibility);
    }
}
