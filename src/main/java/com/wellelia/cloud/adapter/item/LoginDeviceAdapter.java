/*
 * Shows the devices an account is logged in on, each with a type icon, time and location, and
 * reports taps on other devices to a DeviceClickListener. setDevices supplies the list and
 * refreshes the view. Binding picks the icon and compares each device's hardware_id with
 * DeviceUtils.getDeviceId() to style this device's row in blue. It also records the bean's id and
 * a clickable flag on the holder, which the holder's own click handler reads.
 */
package com.wellelia.cloud.adapter.item;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.domain.mine.LoginDeviceBean;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.ViewUtil;

import java.util.List;

public class LoginDeviceAdapter extends RecyclerView.Adapter {
    /**
     * Null until setDevices is called, so the adapter shows no rows until then.
     */
    private List<LoginDeviceBean> devices;
    private DeviceClickListener listener;

    public LoginDeviceHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_device_login, parent, false);
        return new LoginDeviceHolder(itemView);
    }

    public void setListener(DeviceClickListener listener) {
        this.listener = listener;
    }

    public void bindDevice(LoginDeviceHolder holder, int position) {
        LoginDeviceBean device = devices.get(position);
        int deviceIconRes;
        // Type codes 1 to 6 map to fixed icons; any other code, such as 0 or 7, gets the
        // unknown-device icon.
        switch (device.device_type) {
            case 1:
                deviceIconRes = R.drawable.ic_device_aphone;
                break;
            case 2:
                deviceIconRes = R.drawable.ic_device_apad;
                break;
            case 3:
                deviceIconRes = R.drawable.ic_device_iphone;
                break;
            case 4:
                deviceIconRes = R.drawable.ic_device_ipad;
                break;
            case 5:
                deviceIconRes = R.drawable.ic_device_pc;
                break;
            case 6:
                deviceIconRes = R.drawable.ic_device_mac;
                break;
            default:
                deviceIconRes = R.drawable.ic_device_unknown;
        }
        // The listener later receives this value, which is the bean's id field rather than
        // hardware_id.
        holder.setHardwareId(device.id);
        holder.icon.setImageResource(deviceIconRes);
        holder.time.setText(device.stime);
        holder.location.setText(device.location);
        // hardware_id must be non-null, or equals throws NullPointerException during binding.
        if (device.hardware_id.equals(DeviceUtils.getDeviceId())) {
            // For this device the flag is false, so its row ignores taps. Colours are set in both
            // branches because recycled holders keep the styles of earlier rows.
            holder.current = false;
            holder.title.setText("(当前设备)" + device.device_name);
            holder.title.setTextColor(holder.title.getResources().getColor(R.color.theme_blue));
            holder.time.setTextColor(holder.time.getResources().getColor(R.color.theme_blue));
        } else {
            holder.current = true;
            holder.title.setText(device.device_name);
            holder.title.setTextColor(holder.title.getResources().getColor(R.color.text_black));
            holder.time.setTextColor(holder.time.getResources().getColor(R.color.text_gray));
        }
    }

    public void setDevices(List<LoginDeviceBean> devices) {
        this.devices = devices;
        // Triggers a full rebind, since no per-item change is known.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (devices == null)
            return 0;
        return devices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindDevice((LoginDeviceHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class LoginDeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private String hardwareId;
        private boolean current;

        private ImageView icon;
        private TextView title;
        private TextView time;
        private TextView location;

        public LoginDeviceHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            time = (TextView) itemView.findViewById(R.id.content);
            location = (TextView) itemView.findViewById(R.id.location);
            // Hides the more icon from the row layout, leaving the whole row as the only tap
            // target.
            itemView.findViewById(R.id.iv_pcs_list_item_more).setVisibility(View.GONE);
            itemView.setOnClickListener(this);
            itemView.setBackgroundResource(R.drawable.selectable_background_app);
            ViewUtil.setSelectableBackground(itemView);
        }

        void setHardwareId(String hardwareId) {
            this.hardwareId = hardwareId;
        }

        @Override
        public void onClick(View v) {
            // Taps reach the listener only for rows whose flag is true, that is, devices other
            // than this one, and only after a listener has been set.
            if (current && listener != null) {
               listener.onDeviceClick(this.hardwareId);
            }
        }
    }

    public interface DeviceClickListener {
        void onDeviceClick(String deviceId);
    }
}
