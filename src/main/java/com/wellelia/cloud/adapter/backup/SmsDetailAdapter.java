/*
 * Shows the messages of one conversation as a recycled list with two row layouts. getItemViewType
 * marks each message as received or sent from its type string, onCreateViewHolder inflates the
 * matching layout, and the holder fills in body and time. addItems appends messages and refreshes
 * all rows.
 */
package com.wellelia.cloud.adapter.backup;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.domain.SmsListBean;
import com.wellelia.cloud.util.DateUtils2;

import java.util.ArrayList;
import java.util.List;

public class SmsDetailAdapter extends RecyclerView.Adapter {

    /**
     * Item view types; they only choose between the receive and send layouts.
     */
    private static final int TYPE_RECEIVE = 1;
    private static final int TYPE_SEND = 2;

    private List<SmsListBean.ListBean> items = new ArrayList<>();

    public SmsDetailViewHolder createHolder(ViewGroup parent, int viewType) {
        View view;

        // Only TYPE_RECEIVE gets the receive layout; any other view type, TYPE_SEND included, gets
        // the send layout.
        if (viewType == TYPE_RECEIVE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sms_detail_receive, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sms_detail_send, parent, false);
        }
        return new SmsDetailViewHolder(view);
    }

    public void bindItem(SmsDetailViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public void addItems(List<SmsListBean.ListBean> items) {
        if (items == null) {
            return;
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public static class SmsDetailViewHolder extends RecyclerView.ViewHolder {
        private TextView bodyView;
        private TextView timeView;

        public SmsDetailViewHolder(View itemView) {
            super(itemView);
            bodyView = (TextView) itemView.findViewById(R.id.sms_body);
            timeView = (TextView) itemView.findViewById(R.id.sms_time);
        }

        /**
         * Only text changes here, since the layout already matches the direction chosen by
         * getItemViewType.
         */
        public void bind(SmsListBean.ListBean item) {
            bodyView.setText(item.getSms());
            timeView.setText(DateUtils2.formatTime(item.getTime()));
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        SmsListBean.ListBean sms = this.items.get(position);
        // A null entry counts as sent; a type string equal to "1" counts as received and any other
        // value, null included, as sent. For example, types "1", "2" and null give TYPE_RECEIVE,
        // TYPE_SEND and TYPE_SEND.
        if (sms == null)
            return TYPE_SEND;
        else if ("1".equals(sms.getType()))
            return TYPE_RECEIVE;
        else
            return TYPE_SEND;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SmsDetailViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
