/*
 * Drives the main screen's bottom tab bar: four tab views map to fragment classes whose names also
 * serve as fragment tags, and a fifth opens a task center dialog. Selecting a tab hides the
 * current fragment and shows or adds the target in R.id.realtabcontent in one transaction run at
 * once, then moves the selected look to the new view. currentTab is the shared state: saveState
 * writes its tag, and the constructor, given that bundle, restores only the selected view and
 * currentTab, with no fragment transaction.
 */
package com.wellelia.cloud.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.wellelia.cloud.R;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.dialog.task.TaskCenterDialog;
import com.wellelia.cloud.fragment.chat.ArsChatFragment;
import com.wellelia.cloud.fragment.desktop.DesktopFragment;
import com.wellelia.cloud.fragment.mine.MineFragment;
import com.wellelia.cloud.fragment.netdisk.NetdiskContainerFragment;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;

/**
 * Serves as the click listener for all five tab views; it is built with the already inflated tab
 * layout.
 */
public class MainTabController implements View.OnClickListener {

    private FragmentActivity activity;
    /**
     * Keyed by tab view id; the more tab is not in it, so selectTab ignores that id.
     */
    private SparseArray<TabEntry> tabs = new SparseArray<>();
    /**
     * Null until the first selection or restore; isNetdiskSelected compares against it by
     * reference.
     */
    private TabEntry currentTab;
    /**
     * The same Bundle instance is handed to every fragment this controller instantiates; a null
     * argument is replaced by an empty one.
     */
    private Bundle fragmentArgs;

    public MainTabController(
            FragmentActivity activity, LinearLayout tabLayout, Bundle savedInstanceState,
            Bundle fragmentArgs) {
        this.activity = activity;
        if (fragmentArgs == null) {
            fragmentArgs = new Bundle();
        }
        this.fragmentArgs = fragmentArgs;

        View tabDesktop = tabLayout.findViewById(R.id.tab_item_desktop_view);
        View tabNetdisk = tabLayout.findViewById(R.id.tab_item_netdisk_view);
        View tabChat = tabLayout.findViewById(R.id.tab_item_chat_view);
        View tabMine = tabLayout.findViewById(R.id.tab_item_my_view);
        View tabMore = tabLayout.findViewById(R.id.tab_item_more_view);

        tabDesktop.setOnClickListener(this);
        tabNetdisk.setOnClickListener(this);
        tabChat.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        tabMore.setOnClickListener(this);

        tabDesktop.setBackgroundResource(R.drawable.selectable_background_app);
        tabNetdisk.setBackgroundResource(R.drawable.selectable_background_app);
        tabChat.setBackgroundResource(R.drawable.selectable_background_app);
        tabMine.setBackgroundResource(R.drawable.selectable_background_app);
        tabMore.setBackgroundResource(R.drawable.selectable_background_app);
        ViewUtil.setSelectableBorderlessBackground(
                tabDesktop, tabNetdisk, tabChat, tabMine, tabMore);

        tabs.put(R.id.tab_item_desktop_view, new TabEntry(tabDesktop, DesktopFragment.class.getName()));
        tabs.put(R.id.tab_item_netdisk_view, new TabEntry(tabNetdisk, NetdiskContainerFragment.class.getName()));
        tabs.put(R.id.tab_item_chat_view, new TabEntry(tabChat, ArsChatFragment.class.getName()));
        tabs.put(R.id.tab_item_my_view, new TabEntry(tabMine, MineFragment.class.getName()));

        // Restoring marks the matching view and sets currentTab without any fragment transaction,
        // and the return skips the default desktop selection; a missing tag or one matching no
        // entry falls through to the desktop tab.
        if (savedInstanceState != null) {
            String fragTag = savedInstanceState.getString("mainCurrentFragmentTag");
            if (!TextUtils.isEmpty(fragTag)) {
                final int count = tabs.size();
                for (int i = 0; i < count; ++i) {
                    TabEntry tab = tabs.valueAt(i);
                    if (tab.fragmentTag.equals(fragTag)) {
                        tab = tabs.valueAt(i);
                        updateSelectedView(tab.view);
                        currentTab = tab;
                        return;
                    }
                }
            }
        }

        selectTab(R.id.tab_item_desktop_view);
    }


    /**
     * The previous view is deselected and re-enabled; the new one is disabled, so tapping the tab
     * already shown sends no click.
     */
    private void updateSelectedView(View selected) {
        if (currentTab != null) {
            currentTab.view.setSelected(false);
            currentTab.view.setEnabled(true);
        }
        selected.setSelected(true);
        selected.setEnabled(false);
    }

    /**
     * While ArsCloudApplication.isDebugMode is set, the chat tab is refused with a toast and
     * nothing changes; an id not in tabs does nothing.
     */
    private synchronized void selectTab(int id) {
        if (id == R.id.tab_item_chat_view && ArsCloudApplication.isDebugMode) {
            UiUtil.showShortToastRes(R.string.offline_mode_tip);
            return;
        }
        Logger2.v("frag + changeFragment resId = " + id);
        final TabEntry tabEntry = tabs.get(id);
        if (null != tabEntry) {
            final FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (null != currentTab) {
                Fragment fragment = fm.findFragmentByTag(currentTab.fragmentTag);
                Logger2.v("frag + findFragmentByTag = " + fragment + " & TAG = " + currentTab.fragmentTag);
                if (null != fragment) {
                    Logger2.v("frag + detach item = " + fragment);
                    ft.hide(fragment);
                }
            }
            // An existing fragment is shown rather than re-added, so each tab keeps its fragment
            // across switches; only the first visit instantiates it with fragmentArgs.
            Fragment fragment = fm.findFragmentByTag(tabEntry.fragmentTag);
            if (null == fragment) {
                Logger2.v("frag + add a new " + tabEntry.fragmentTag);
                fragment = Fragment.instantiate(activity, tabEntry.fragmentTag, fragmentArgs);
                ft.add(R.id.realtabcontent, fragment, tabEntry.fragmentTag);
            } else {
                Logger2.v("frag + attach " + tabEntry.fragmentTag + " = " + fragment);
                ft.show(fragment);
            }
            // executePendingTransactions runs the commit at once, so the view and currentTab
            // change only after the fragments are swapped; if an IllegalStateException is thrown,
            // for example once the activity has saved its state, both stay as they were.
            try {
                ft.commit();
                fm.executePendingTransactions();
                updateSelectedView(tabEntry.view);
                currentTab = tabEntry;
                Logger2.v("frag + changeFragment done resId = " + id);
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Returns null if the netdisk fragment was never added or has been removed by hideTab.
     */
    public NetdiskContainerFragment getNetdiskFragment() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        return (NetdiskContainerFragment) fragmentManager.findFragmentByTag(NetdiskContainerFragment.class.getName());
    }

    /**
     * Removes the tab's fragment synchronously but leaves currentTab and the tab views unchanged;
     * a later selectTab on that id adds a fresh instance.
     */
    public void hideTab(int id) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        final TabEntry tabEntry = tabs.get(id);
        Fragment fragment = null;
        if (null != tabEntry) {
            fragment = fm.findFragmentByTag(tabEntry.fragmentTag);
        }
        if (null != fragment) {
            ft.remove(fragment);
            ft.commitNow();
        }
    }

    /**
     * Writes nothing before any tab is selected, so a later restore falls back to the desktop tab.
     */
    public void saveState(Bundle outState) {
        if (null != currentTab) {
            outState.putString("mainCurrentFragmentTag", currentTab.fragmentTag);
        }
    }

    public boolean isNetdiskSelected() {
        final TabEntry info = tabs.get(R.id.tab_item_netdisk_view);
        return info == currentTab;
    }

    public void selectNetdiskTab() {
        selectTab(R.id.tab_item_netdisk_view);
    }

    public void selectChatTab() {
        selectTab(R.id.tab_item_chat_view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_item_chat_view:
            case R.id.tab_item_desktop_view:
            case R.id.tab_item_my_view:
            case R.id.tab_item_netdisk_view:
                selectTab(v.getId());
                break;
            case R.id.tab_item_more_view:
                // Each tap on the more tab shows a new task center dialog without changing the
                // selected tab.
                new TaskCenterDialog().show(
                        activity.getSupportFragmentManager(), "dialog_task_center"
                );
                break;
        }
    }

    /**
     * Pairs a tab view with a fragment class name, which is used both to instantiate the fragment
     * and as its tag.
     */
    private class TabEntry {
        View view;
        String fragmentTag;

        TabEntry(View view, String fragmentTag) {
            this.view = view;
            this.fragmentTag = fragmentTag;
        }
    }
}
