/*
 * Lists contacts in a recycled view, one row per contact with its name and number. Records come in
 * through addItems, which appends them and refreshes every row; binding reads the contact at the
 * row's index.
 */
package com.wellelia.cloud.adapter.backup;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.domain.ContactBean;

import java.util.ArrayList;
import java.util.List;

public class ContactHistoryAdapter extends RecyclerView.Adapter {

    private List<ContactBean> contacts = new ArrayList<>();

    public ContactViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_history_list_item, parent, false);
        return new ContactViewHolder(view);
    }

    /**
     * Reads the same list entry for each text view; the position must be below the list size.
     */
    public void bindItem(ContactViewHolder holder, int position) {
        holder.nameView.setText(contacts.get(position).getName());
        holder.numberView.setText(contacts.get(position).getNumber());
    }

    /**
     * Null is ignored; non-null records are appended, not merged, so duplicates show as separate
     * rows.
     */
    public void addItems(List<ContactBean> items) {
        if (items != null) {
            this.contacts.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (this.contacts != null) {
            return this.contacts.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ContactViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Holds the two text views found once in the inflated row.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView numberView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.name_tv);
            this.numberView = (TextView) itemView.findViewById(R.id.number_tv);
        }
    }
}
