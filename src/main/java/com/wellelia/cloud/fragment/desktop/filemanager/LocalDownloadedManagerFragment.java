/*
 * Lists the devices that files were downloaded from and opens a device's download folder when it
 * is tapped. loadDevices scans the folders that sit beside the current user directory. It adds a
 * device for each folder whose name matches a stored PcsInfo record for the signed-in username,
 * and it turns on the share-circle entry when a folder has the share-circle name. Taps reach the
 * DeviceSelectListener, which starts PCSDownloadedActivity with the folder name and a display
 * name.
 */
package com.wellelia.cloud.fragment.desktop.filemanager;

import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.desktop.filemanager.PCSDownloadedActivity;
import com.wellelia.cloud.adapter.desktop.filemanager.DeviceListAdapter;
import com.wellelia.cloud.cache.db.PcsInfo;
import com.wellelia.cloud.cache.db.dao.RecordRepository;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.ui.SessionManager;
import com.wellelia.cloud.view.DividerItemDecoration;

import java.io.File;
import java.util.ArrayList;

public class LocalDownloadedManagerFragment extends BaseFragment{

    private DeviceListAdapter adapter;

    /**
     * The adapter is required here, so this runs only after createContentView has created it.
     */
    private void loadDevices() {
        RecordRepository repository=new RecordRepository();
        // The parent of the current user directory holds one folder per source, and each folder's
        // name is the lookup key below.
        File downloads =new File(PathUtils.getCurrentUserDir()).getParentFile();
        ArrayList<DeviceBean.Device> devices = new ArrayList<>();
        // File.listFiles returns null when the path is not a readable directory, and in that case
        // an empty device list is set.
        if (null != downloads.listFiles())
            for (File f : downloads.listFiles()) {
                // A folder with no record for this username is skipped, unless it is the
                // share-circle folder.
                PcsInfo info=repository.findRecord(AccountPreferences.getInstance().getUsername(),f.getName());
                if(null != info)
                    devices.add(SessionManager.toDevice(info));
                // The share-circle folder is detected by name and enabled on the adapter, not
                // added to the device list.
                if(PathUtils.getShareCircleName().equals(f.getName()))
                    adapter.enableShareCircle();
            }
        adapter.setDevices(devices);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        View parent = inflater.inflate(R.layout.fragment_local_downloaded_manager, container, false);
        RecyclerView recyclerView = (RecyclerView) parent.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getBaseActivity()));
        adapter = new DeviceListAdapter();
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new DeviceListAdapter.DeviceSelectListener() {
            @Override
            public void onDeviceClick(DeviceBean.Device device) {
                Intent intent=new Intent(getBaseActivity(), PCSDownloadedActivity.class);
                // device.id is the folder to open and hardware_id is the name shown for it.
                intent.putExtra("folderName",device.id);
                intent.putExtra("name",device.hardware_id);
                startActivity(intent);
            }

            @Override
            public void onShareCircleClick() {
                Intent intent=new Intent(getBaseActivity(), PCSDownloadedActivity.class);
                intent.putExtra("folderName",PathUtils.getShareCircleName());
                intent.putExtra("name",getResources().getString(R.string.share_circle));
                startActivity(intent);
            }
        });
        // Devices load once when the view is created, so folders added later appear only after the
        // view is recreated.
        loadDevices();
        return parent;
    }
}
