/*
 * Lists devices in a RecyclerView, optionally preceded by a fixed share circle row, and reports
 * taps to a DeviceSelectListener. Every position goes through the same offset rule: when the share
 * circle is enabled, position 0 is that row and device i sits at position i + 1. For that reason
 * getItemCount, getDevice, bindItemView and the click handler all test showShareCircle before
 * indexing the device list. Setting the devices and enabling the row both call
 * notifyDataSetChanged so the rows are rebuilt.
 */
package com.wellelia.cloud.adapter.desktop.filemanager;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.domain.DeviceBean;

import java.util.ArrayList;

public class DeviceListAdapter extends RecyclerView.Adapter {
    private DeviceSelectListener listener;
    private ArrayList<DeviceBean.Device> devices;
    private boolean showShareCircle = false;

    public DeviceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_list_downloaded_pcs, parent, false);
        return new DeviceViewHolder(v);
    }

    /**
     * Maps an adapter position to a device. With the share circle on, position 0 yields null and
     * other positions shift down one, so with 3 devices position 2 returns devices.get(1). Returns
     * null while no list has been set.
     */
    public DeviceBean.Device getDevice(int position) {
        if(showShareCircle){
            if(position == 0){
                return null;
            }else {
                position = position -1;
            }
        }
        if (devices == null) return null;
        return devices.get(position);
    }

    /**
     * No method clears this flag, so once enabled the extra row stays for the adapter's lifetime.
     */
    public void enableShareCircle(){
        showShareCircle = true;
        notifyDataSetChanged();
    }

    public void setListener(DeviceSelectListener listener) {
        this.listener = listener;
    }

    /**
     * A device row's title is the alias alone when the user-given name is null or empty, otherwise
     * both combined: name "Office" with alias "PC-1" gives "Office(PC-1)".
     */
    public void bindItemView(DeviceViewHolder holder, int position) {
        if(showShareCircle && position == 0){
            holder.icon.setImageResource(R.drawable.ic_sharecircle_file);
            holder.title.setText(R.string.share_circle);
        }else {
            DeviceBean.Device device = getDevice(position);
            String userDeviceName = device.user_device_name;
            String current_device_name;
            if (TextUtils.isEmpty(userDeviceName)) {
                current_device_name = device.alias;
            } else {
                current_device_name = userDeviceName + "(" + device.alias + ")";
            }
            holder.title.setText(current_device_name);
        }
    }

    public void setDevices(ArrayList<DeviceBean.Device> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    public int getDeviceCount() {
        if (devices == null) return 0;
        return devices.size();
    }

    @Override
    public int getItemCount() {
        int count = getDeviceCount();
        if(showShareCircle){
            count = count+1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The share circle row uses its own view type so its holder is not reused for device rows.
        return (showShareCircle && position == 0) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((DeviceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon;
        private TextView title;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time rather than at bind time, so it reflects where
            // the row sits after inserts or removals.
            if (listener != null) {
                int position = getAdapterPosition();
                if(showShareCircle && position == 0){
                    listener.onShareCircleClick();
                }else {
                    listener.onDeviceClick(getDevice(position));
                }
            }
        }
    }

    public interface DeviceSelectListener {
        void onDeviceClick(DeviceBean.Device device);
        void onShareCircleClick();
    }
}
