/*
 * Lists SMS threads for one device as a recycled list whose rows open the full conversation. The
 * device name given to the constructor is passed to every holder. Each bind stores the row's
 * record in its holder, and a tap on the row starts SmsDialogueActivity with the title, device
 * name and address of that record.
 */
package com.wellelia.cloud.adapter.backup;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.backup.SmsDialogueActivity;
import com.wellelia.cloud.domain.SmsListBean;

import java.util.ArrayList;
import java.util.List;

public class SmsHistoryAdapter extends RecyclerView.Adapter {

    private List<SmsListBean.ListBean> items = new ArrayList<>();

    private String deviceName;

    public SmsHistoryAdapter(String deviceName) {
        this.deviceName = deviceName;
    }

    public SmsViewHolder createHolder(ViewGroup parent, int viewType) {
        // Reuses the call-log row layout, so the name and time views found by the holder come from
        // that layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calllog_history_list_item, parent, false);
        return new SmsViewHolder(view, deviceName);
    }

    public void bindItem(SmsViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public void addItems(List<SmsListBean.ListBean> items) {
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
        bindItem((SmsViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class SmsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Null until the first bind and replaced on every rebind, so a recycled holder clicks
         * through to the record it currently shows.
         */
        private SmsListBean.ListBean item;
        private TextView nameView;
        private TextView timeView;

        private String deviceName;

        public SmsViewHolder(View itemView, String deviceName) {
            super(itemView);

            this.deviceName = deviceName;

            itemView.setOnClickListener(this);

            this.nameView = (TextView) itemView.findViewById(R.id.name_tv);
            this.timeView = (TextView) itemView.findViewById(R.id.time_tv);
        }

        public void bind(SmsListBean.ListBean item) {
            this.item = item;

            nameView.setText(TextUtils.isEmpty(item.getName()) ? item.getAddress() : item.getName());
            // The time view shows the message text rather than a time.
            timeView.setText(item.getSms());
        }

        @Override
        public void onClick(View v) {
            // A tap before any bind does nothing. The title uses the same name-or-address fallback
            // as the row, and the address is passed on its own so the next screen has it even when
            // a name is shown.
            if (item != null) {
                Intent i = new Intent(v.getContext(), SmsDialogueActivity.class);
                i.putExtra("title", TextUtils.isEmpty(item.getName()) ? item.getAddress() : item.getName());
                i.putExtra("deviceName", deviceName);
                i.putExtra("address", item.getAddress());
                v.getContext().startActivity(i);
            }
        }
    }
}
