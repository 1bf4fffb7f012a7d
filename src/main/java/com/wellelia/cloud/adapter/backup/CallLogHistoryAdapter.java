/*
 * Shows call-log records as a recycled list. addItems appends records and refreshes,
 * onCreateViewHolder inflates one row layout per holder, and onBindViewHolder fills a row from the
 * record at that index. Each row gets an icon chosen by the record's type, a name and a formatted
 * time.
 */
package com.wellelia.cloud.adapter.backup;

import android.support.v4.util.TimeUtils;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.domain.CallLogListBean;
import com.wellelia.cloud.util.DateUtils2;

import java.util.ArrayList;
import java.util.List;

public class CallLogHistoryAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty and only grows through addItems; nothing here removes records.
     */
    private List<CallLogListBean.ListBean> items = new ArrayList<>();

    public CallLogViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calllog_history_list_item, parent, false);
        return new CallLogViewHolder(view);
    }

    public void bindItem(CallLogViewHolder holder, int position) {
        CallLogListBean.ListBean item = items.get(position);
        // Types 1, 2 and 3 pick the received, dialled and missed icons; any other type clears
        // the icon, so a recycled view shows no image from an earlier row.
        switch (item.getType()) {
            case 1:
                holder.iconView.setImageResource(R.drawable.ic_call_log_received);
                break;
            case 2:
                holder.iconView.setImageResource(R.drawable.ic_call_log_dialled);
                break;
            case 3:
                holder.iconView.setImageResource(R.drawable.ic_call_log_missed);
                break;
            default:
                holder.iconView.setImageDrawable(null);
        }
        // Falls back to the address when the name is null or empty, so a record with no saved name
        // still shows the number.
        holder.nameView.setText(TextUtils.isEmpty(item.getName()) ? item.getAddress() : item.getName());
        holder.timeView.setText(DateUtils2.formatTime(item.getTime()));

        // The formatted duration is not shown anywhere
        StringBuilder formatBuilder = new StringBuilder();
        TimeUtils.formatDuration(item.getDuration(), formatBuilder);
    }

    /**
     * Null input is ignored; otherwise the records go after the existing ones and every row is
     * redrawn, so adding the same list twice shows each record twice.
     */
    public void addItems(List<CallLogListBean.ListBean> items) {
        if (items != null) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns CallLogViewHolder.
        bindItem((CallLogViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Looks up its three views once at creation, so each bind only sets their content.
     */
    public static class CallLogViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView timeView;

        public CallLogViewHolder(View itemView) {
            super(itemView);

            this.iconView = (ImageView) itemView.findViewById(R.id.icon_image);
            this.nameView = (TextView) itemView.findViewById(R.id.name_tv);
            this.timeView = (TextView) itemView.findViewById(R.id.time_tv);
        }
    }
}
