/*
 * Shows backed-up call log history for one device as four swipeable tabs: all, outgoing, received
 * and missed calls. The device name comes from the intent's deviceName extra, falling back to this
 * device's name when the extra is absent or empty, and is passed to initTabs.
 */
package com.wellelia.cloud.activity.backup;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.backup.BackupCalllogHistoryFragmentAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.fragment.backup.CalllogHistoryFragment;
import com.wellelia.cloud.util.DeviceInfo;
import com.wellelia.cloud.widget.LineTabsView;

public class DeviceCallLogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_calllog_history);
        String deviceName = getIntent().getStringExtra("deviceName");
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = DeviceInfo.getDeviceName();
        }

        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(R.string.backup_cloud_history);

        initTabs(deviceName);
    }

    private void initTabs(String deviceName) {
        ViewPager pager = (ViewPager) findView(R.id.pager);
        LineTabsView tabsView = (LineTabsView) findView(R.id.tab);

        String allC = getResources().getString(R.string.all_calls);
        String outC = getResources().getString(R.string.out_calls);
        String inC = getResources().getString(R.string.receive_calls);
        String missC = getResources().getString(R.string.missed_calls);

        tabsView.setTabs(new String[]{allC, outC, inC, missC});
        tabsView.bindViewPager(pager);

        // Fragments are added in the same order as the tab titles, so tab i shows fragment i. Each
        // fragment gets a type code; outgoing is 2 and received is 1.
        BackupCalllogHistoryFragmentAdapter adapter = new BackupCalllogHistoryFragmentAdapter(getSupportFragmentManager());
        adapter.addFragment(CalllogHistoryFragment.newInstance("0"), allC);
        adapter.addFragment(CalllogHistoryFragment.newInstance("2"), outC);
        adapter.addFragment(CalllogHistoryFragment.newInstance("1"), inC);
        adapter.addFragment(CalllogHistoryFragment.newInstance("3"), missC);

        // A limit of 4 keeps all four pages alive, so switching tabs does not recreate their
        // fragments.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(adapter);
    }

}
