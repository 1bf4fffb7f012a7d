/*
 * Shows one level of the upload destination folder tree and lets the user open a subfolder or
 * create a folder in it. Each instance reads its path and title from its arguments, adds the title
 * to the host activity's path list, and then fills one folder list. At the root that list gets a
 * public folder first, then USB disks, then ordinary folders; other levels get ordinary folders
 * only. Ordinary folders come a page at a time, and the page number and tree id from each response
 * feed the next request when the list is scrolled to its end. Tapping a folder asks the host
 * activity to show a new instance for that folder.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.UploadPathChooseActivity;
import com.wellelia.cloud.activity.netdisk.UploadToActivity;
import com.wellelia.cloud.dialog.netdisk.CreateFolderDialog;
import com.wellelia.cloud.domain.desktop.UdiskListBean;
import com.wellelia.cloud.domain.netdisk.GetTreeList;
import com.wellelia.cloud.domain.netdisk.GetTreeList.TreeBean;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.file.request.TreeListRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.udisk.UdiskListRequest;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

public class UploadPathChooseFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    /**
     * Folders shown by the adapter; the same list object is kept when the view is recreated, so
     * the entries survive going back to this level.
     */
    private List<TreeBean> folders = new ArrayList<>();
    private FolderAdapter folderAdapter;
    /**
     * Tree id sent with each page request; 0 for the first page, then taken from the last
     * response.
     */
    private long treeId = 0;
    private String currentPath;
    /**
     * Next page to request, starting at 1 and then set to the received page plus one.
     */
    private int page = 1;
    /**
     * Whether the server holds more folders than have been received; checked before the endless
     * scroll listener asks for another page.
     */
    private boolean hasMore = false;
    private EndlessScrollListener scrollListener;
    private String title;
    /**
     * Set when the view is torn down, so a recreated view keeps the folders already loaded instead
     * of fetching them again.
     */
    private boolean viewDestroyed = false;

    /**
     * The list is empty whenever this runs, so index 0 puts the public folder first; at the root
     * the USB disk request then chains into the first page of folders.
     */
    private void loadRoot() {
        if ("/".equalsIgnoreCase(currentPath)) {   //only the root path has public folder
            TreeBean publicFolder = new TreeBean(getString(R.string.home_folder), "/*public*/", 0, 0);
            folders.add(0, publicFolder);
            folderAdapter.notifyDataSetChanged();
            loadUdisks();
            return;
        }
        loadFolderPage(true);
    }

    private void loadFolderPage(boolean withStartAnchor) {
        // Direct and scroll-triggered loads show the spinner; the call chained from loadUdisks
        // passes false because that request already showed it, and onFinish below hides it in both
        // cases.
        if (withStartAnchor && getUserVisibleHint()) {
            getNavigationBar().showLoading();
        }
        // currentPath, page and treeId are read when the request is built, so each response is
        // appended as the page after the one last received.
        TreeListRequest request = new TreeListRequest(currentPath, page, treeId);
        RetrofitClient.getDefault().execute(this, request, new BaseCallback() {

            @Override
            public void onFinish() {
                // The endless-scroll loading flag is cleared only once the request has ended, so
                // scrolling meanwhile asks for no page twice.
                if (scrollListener != null) {
                    scrollListener.finishLoading();
                }
                if (getUserVisibleHint()) {
                    getNavigationBar().hideLoading();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                GetTreeList data = (GetTreeList) response.getData();
                if (data != null) {
                    folders.addAll(data.getList());
                    folderAdapter.notifyDataSetChanged();
                    // With 45 records, a page size of 20 and page 2 received, 45 > 40 makes
                    // hasMore true and the next request asks for page 3; after page 3, 45 > 60 is
                    // false and scrolling stops asking.
                    hasMore = data.getRecords() > data.getPage_size() * data.getPage();
                    page = data.getPage() + 1;
                    treeId = data.getTid();
                }

            }
        });
    }

    /**
     * USB disks are appended after the public folder and before ordinary folders, and the ordinary
     * folder page is loaded after success, error or failure alike, so the root gets its folders
     * even when the disk request fails.
     */
    private void loadUdisks() {
        if (getUserVisibleHint()) {
            getNavigationBar().showLoading();
        }
        UdiskListRequest request = new UdiskListRequest();

        RetrofitClient.getDefault().execute(this, request, new BaseCallback() {

            @Override
            public void onSuccess(BaseResponse response) {
                UdiskListBean bean = (UdiskListBean) response.getData();

                if (bean.getUsbList() != null && bean.getUsbList().size() > 0) {
                    for (UdiskListBean.Udisk udisk : bean.getUsbList()) {
                        // USB entries are built with permission 3, which the click handler uses to
                        // open them by their plain path.
                        TreeBean treeBean = new TreeBean(udisk.getName(), udisk.getPath(), 0, 3);
                        folders.add(treeBean);
                    }
                    folderAdapter.notifyDataSetChanged();
                }
                loadFolderPage(false);  //udisks load then load common folders
            }

            @Override
            public void onError(Throwable e) {
                loadFolderPage(false);
                // The next page request starts before the default error handling runs.
                super.onError(e);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                loadFolderPage(false);
                super.onFailure(errorCode, message);
            }
        });
    }

    /**
     * Resets paging and the list to the state of a first load, then loads again from the start;
     * called after a folder is created.
     */
    private void reloadFolders() {
        treeId = 0;
        page = 1;
        folders.clear();
        folderAdapter.notifyDataSetChanged();
        loadRoot();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_upload_file, container, false);
    }

    @Override
    public void onViewReady() {
        // At the root the left button cancels through the host's back handling; deeper levels show
        // a back button instead.
        getNavigationBar().reset();
        if ("/".equals(currentPath)) {
            getNavigationBar().setLeftButton(R.string.cancel, this);
        } else {
            getNavigationBar().showBackButton();
        }
        getNavigationBar().setRightButton(R.string.create, this);
        getNavigationBar().setTitle((CharSequence) title);

        recyclerView = (RecyclerView) findView(R.id.list);
        folderAdapter = new FolderAdapter(folders);
        // Stable ids come from getItemId, which hashes each folder's full path.
        folderAdapter.setHasStableIds(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(folderAdapter);
        // onLoadMore asks for another page only while hasMore is set; the listener's loading flag
        // is cleared in the request's onFinish.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    loadFolderPage(true);
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // On a recreated view the folders are already in the list, so nothing is loaded and the
        // scroll listener's loading state is cleared instead.
        if (!viewDestroyed) {
            loadRoot();
        } else {
            scrollListener.finishLoading();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftTvBtn:
                getHostActivity().onBackPressed();
                break;
            case R.id.rightTvBtn:
                // Creates a folder under currentPath; on success the whole list is reloaded, so
                // the new folder comes in with a fresh load.
                FileActions2.createFolderDialog(getBaseActivity(), currentPath, new CreateFolderDialog.OnCreateFolderListener() {
                    @Override
                    public void onSuccess() {
                        reloadFolders();
                    }

                    @Override
                    public void onFailure() {
                    }
                });
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paging state and the folder list start fresh for each new instance.
        treeId = 0;
        page = 1;
        folders = new ArrayList<>();
        Bundle bundle = getArguments();
        if (bundle != null) {
            currentPath = bundle.getString("currentpath");
            title = bundle.getString("title");
            Activity activity = getHostActivity();
            // The title is added to the list the host activity returns, so each level opened adds
            // one name.
            if (activity instanceof UploadToActivity) {
                List<String> pathStack = ((UploadToActivity) activity).getPathNames();
                pathStack.add(title);
            } else if (activity instanceof UploadPathChooseActivity) {
                List<String> pathStack = ((UploadPathChooseActivity) activity).getPaths();
                pathStack.add(title);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDestroyed = true;
    }

    private class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

        private List<TreeBean> folders;

        FolderAdapter(List<TreeBean> folders) {
            this.folders = folders;
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(FolderViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            if (folders == null) {
                return 0;
            }
            return folders.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the hash of the full path, so it follows the folder rather than its
            // position.
            return folders.get(position).getFullPath().hashCode();
        }

        FolderViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_move_folder, parent, false);
            return new FolderViewHolder(v);
        }


        void bindHolder(FolderViewHolder holder, int position) {
            TreeBean p = folders.get(position);
            // Permission 0 marks the public folder entry and gets its own icon; every other entry,
            // USB disks included, gets the plain folder icon.
            if (p.getPermission() == 0) {
                holder.icon.setImageResource(R.drawable.ic_folder_public);
            } else {
                holder.icon.setImageResource(R.drawable.ic_folder);
            }
            holder.nameView.setText(p.getName());
            // A new listener on each bind captures the position; it reads the fragment's folder
            // list, which is the same list the adapter holds.
            holder.itemView.setOnClickListener(new FolderClickListener(position));
        }

        class FolderClickListener implements View.OnClickListener {

            private int position;

            public FolderClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                // position is the index from the last bind of this row.
                TreeBean bean = UploadPathChooseFragment.this.folders.get(position);
                // A copy of this fragment's arguments, updated for the child fragment.
                Bundle bundle = new Bundle(getArguments());
                String fullPath = bean.getFullPath();
                // the public folder and USB disks are opened by their plain path
                if (bean.getPermission() == 0 || bean.getPermission() == 3) {
                    fullPath = bean.getPath();
                }
                bundle.putString("currentpath", fullPath);
                bundle.putString("title", bean.getName());
                Activity activity = getHostActivity();
                // Only these two host activity types can open the next level; with any other host
                // the click does nothing.
                if (activity instanceof UploadToActivity) {
                    ((UploadToActivity) getHostActivity()).showPathFragment(new UploadPathChooseFragment(), bundle, fullPath);
                } else if (activity instanceof UploadPathChooseActivity) {
                    ((UploadPathChooseActivity) getHostActivity()).replaceFragment(new UploadPathChooseFragment(), bundle, fullPath);
                }
            }
        }

        class FolderViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView nameView;

            /**
             * Looks up the icon and name views once per holder and gives the ripple view a
             * selectable background.
             */
            public FolderViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.netdisk_file_icon);
                nameView = (TextView) itemView.findViewById(R.id.netdisk_file_name);
                ViewUtil.setSelectableBackground(itemView.findViewById(R.id.netdisk_ripple_view));
            }
        }

    }


}
