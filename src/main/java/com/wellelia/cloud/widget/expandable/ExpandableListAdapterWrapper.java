/*
 * Wraps another BaseExpandableListAdapter and holds no state but that reference. The list
 * therefore sees exactly the inner adapter's data, views and ids.
 */
package com.wellelia.cloud.widget.expandable;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

/**
 * Passes everything on to the wrapped adapter; {@link FloatingGroupExpandableListView} takes it to
 * draw the header of the group at the top of the list.
 */
public class ExpandableListAdapterWrapper extends BaseExpandableListAdapter {

    /**
     * Never replaced; a null here makes the first forwarded call throw NullPointerException.
     */
    private final BaseExpandableListAdapter adapter;

    public ExpandableListAdapterWrapper(BaseExpandableListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Lets callers reach the inner adapter's own methods, which the wrapper's base type does not
     * show.
     */
    public BaseExpandableListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers are registered on the inner adapter itself, so its change notices reach the
        // list directly; unregistering must go the same way for the pair to match.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getGroupCount() {
        return adapter.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return adapter.getChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return adapter.getGroup(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return adapter.getChild(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids and hasStableIds come from the inner adapter, so the list's id-based state, such as
        // which groups stay expanded across data changes, follows the inner data.
        return adapter.getGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return adapter.getChildId(groupPosition, childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // convertView is handed over as it is, so view recycling is done by the inner adapter.
        return adapter.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        return adapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return adapter.isChildSelectable(groupPosition, childPosition);
    }

    @Override
    public int getGroupTypeCount() {
        // The type counts and types must come from the same adapter that builds the views, or the
        // list could hand back a recycled view of another type.
        return adapter.getGroupTypeCount();
    }

    @Override
    public int getGroupType(int groupPosition) {
        return adapter.getGroupType(groupPosition);
    }

    @Override
    public int getChildTypeCount() {
        return adapter.getChildTypeCount();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return adapter.getChildType(groupPosition, childPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        adapter.onGroupExpanded(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        adapter.onGroupCollapsed(groupPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        // Changes are announced through the inner adapter, where the observers sit.
        adapter.notifyDataSetChanged();
    }
}
