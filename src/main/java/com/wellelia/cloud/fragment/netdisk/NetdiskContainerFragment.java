/*
 * Holds the netdisk browser as a stack of NetdiskFragment children inside
 * R.id.container_framelayout, one child per folder level. Most public methods pass a menu action
 * straight to the child currently shown, so they expect showFragment to have run first. On a fresh
 * create it does one of two things. Normally it shows a single child for its own arguments. When
 * the static needToClearTask flag is set, it instead rebuilds one child per level down to the
 * static pendingPath, which therefore has to be set before that create.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetdiskContainerFragment extends BaseFragment {

    /**
     * Static, so it outlives instances; onCreate reads it only when needToClearTask is set.
     */
    private static String pendingPath;
    private Bundle arguments;
    private String className = NetdiskContainerFragment.class.getName();


    /**
     * Checked and cleared in onCreate, so only the next fresh container opens pendingPath.
     */
    public static AtomicBoolean needToClearTask = new AtomicBoolean(false);

    public static void setPendingPath(String pendingPath) {
        NetdiskContainerFragment.pendingPath = pendingPath;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_container, container, false);
    }

    /**
     * The currentpath argument, or "/" when it is absent, serves as both the fragment tag and the
     * back-stack name. commitAllowingStateLoss lets the change go through even after the state has
     * been saved.
     */
    public void showFragment(Fragment fragment, Bundle arguments, boolean addStack) {
        fragment.setArguments(arguments);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        String path = arguments.getString("currentpath", "/");
        ft.replace(R.id.container_framelayout, fragment, path);
        if (addStack) {
            ft.addToBackStack(path);
        }
        ft.commitAllowingStateLoss();
        Logger2.d("fragment-----------backstackCount:" + getChildFragmentManager().getBackStackEntryCount());
        // run the transaction right away
        getChildFragmentManager().executePendingTransactions();
    }

    public void setListener(View.OnClickListener listener) {
        // findFragmentById returns the child most recently placed in the container, which is the
        // folder the user sees.
        NetdiskFragment netdiskFragment = (NetdiskFragment) getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        netdiskFragment.showMoreMenu(listener);
    }

    /**
     * Pops one folder level and returns the result. With nothing on the child back stack it
     * returns false, so the caller can handle back itself.
     */
    public boolean popBackStack() {
        int backstackCount = getChildFragmentManager().getBackStackEntryCount();
        Logger2.d("fragment-----------backstackCount:" + backstackCount);
        if (backstackCount > 0) {
            return getChildFragmentManager().popBackStackImmediate();
        } else {
            return false;
        }
    }

    public void refreshFiles() {
        NetdiskFragment netdiskFragment = (NetdiskFragment) getChildFragmentManager().findFragmentById
                (R.id.container_framelayout);
        netdiskFragment.reload();
    }

    public void downloadSelected() {
        NetdiskFragment netdiskFragment = (NetdiskFragment) getChildFragmentManager().findFragmentById
                (R.id.container_framelayout);
        netdiskFragment.downloadSelected();
    }

    /**
     * Rebuilds the stack for a path from FileUtils.parentPaths, walking from the last index down
     * to 0. The first child shown gets no back-stack entry and each later child is pushed, so back
     * returns one level at a time.
     */
    public void openPathStack(String path) {
        if (path == null) {
            return;
        }
        List<String> list = FileUtils.parentPaths(new File(path));
        for (int i = list.size() - 1; i >= 0; i--) {
            Bundle arguments = new Bundle();
            arguments.putString("filedata", getString(R.string.netdisk));
            String nextPath = null;
            // Every path gets a trailing slash; for example, "/a/b" becomes "/a/b/".
            if (list.get(i).endsWith("/")) {
                nextPath = list.get(i);
            } else {
                nextPath = list.get(i) + "/";
            }

            String NAME = "";
            // Titles: "/" uses the netdisk string and the public root uses a fixed label. Any
            // other path uses its last name: new File("/a/b/").getName() gives "b", because File
            // drops the trailing slash.
            if ("/".equals(nextPath)) {
                NAME = getString(R.string.netdisk);
            } else if ("/*public*/".equals(nextPath)) {
                NAME = "家庭圈";
            } else {
                NAME = new File(nextPath).getName();
            }
            arguments.putString("currentpath", nextPath);
            arguments.putString("title", NAME);
            if (i == list.size() - 1) {
                showFragment(new NetdiskFragment(), arguments, false);
            } else {
                showFragment(new NetdiskFragment(), arguments, true);
            }
        }
    }

    public void renameSelected() {
        NetdiskFragment netdiskFragment = (NetdiskFragment) getChildFragmentManager().findFragmentById
                (R.id.container_framelayout);
        netdiskFragment.renameSelected();
    }

    public void shareSelected() {
        // In debug mode, sharing stops at a toast and the child is never asked.
        if (ArsCloudApplication.isDebugMode) {
            UiUtil.showShortToastRes(R.string.offline_mode_tip);
            return;
        }
        NetdiskFragment netdiskFragment = (NetdiskFragment) getChildFragmentManager().findFragmentById
                (R.id.container_framelayout);
        netdiskFragment.shareSelected();
    }

    public void shareToFamily() {
        NetdiskFragment netdiskFragment = (NetdiskFragment) getChildFragmentManager().findFragmentById
                (R.id.container_framelayout);
        netdiskFragment.shareToFamily();
    }

    public void moveSelected() {
        NetdiskFragment netdiskFragment = (NetdiskFragment) getChildFragmentManager().findFragmentById
                (R.id.container_framelayout);
        netdiskFragment.moveSelected();
    }

    public void copySelected() {
        NetdiskFragment netdiskFragment = (NetdiskFragment) getChildFragmentManager().findFragmentById
                (R.id.container_framelayout);
        netdiskFragment.copySelected();
    }

    public void deleteSelected() {
        NetdiskFragment netdiskFragment = (NetdiskFragment) getChildFragmentManager().findFragmentById
                (R.id.container_framelayout);
        netdiskFragment.deleteSelected();
    }

    /**
     * Asks the shown child to refresh if its list is stale; onHiddenChanged calls this each time
     * the container becomes visible.
     */
    public void onShown() {
        NetdiskFragment netdiskFragment = (NetdiskFragment) getChildFragmentManager().findFragmentById
                (R.id.container_framelayout);
        netdiskFragment.refreshIfStale();
    }

    public void openWithOtherApp() {
        NetdiskFragment netdiskFragment = (NetdiskFragment) getChildFragmentManager().findFragmentById
                (R.id.container_framelayout);
        netdiskFragment.openWithOtherApp();
    }

    public void showProperties() {
        NetdiskFragment netdiskFragment = (NetdiskFragment) getChildFragmentManager().findFragmentById
                (R.id.container_framelayout);
        netdiskFragment.showProperties();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the child fragment manager restores its own children, so no child is
        // shown here.
        if (null != savedInstanceState) {
            Logger2.d(className + "--------------onCreate onSaveInstanceState not null");
            return;
        }

        if (NetdiskContainerFragment.needToClearTask.get()) {
            Logger2.log("netdiskFragment onResume needToClearTask.get()----------true");
            NetdiskContainerFragment.needToClearTask.set(false);
            openPathStack(pendingPath);
        } else {
            // The container's own Bundle becomes the first child's arguments, with the filedata
            // title added to it.
            arguments = getArguments();
            arguments.putString("filedata", getString(R.string.netdisk));
            showFragment(new NetdiskFragment(), arguments, false);
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger2.log("netdiskFragment onHiddenChanged----------true");
        // Only the change to visible triggers a refresh.
        if (hidden) return;
        onShown();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger2.d(className + "--------------onSaveInstanceState");
    }
}
