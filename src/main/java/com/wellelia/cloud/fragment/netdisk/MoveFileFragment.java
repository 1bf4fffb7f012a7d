/*
 * Lets the user pick a destination folder for moving or copying the items passed in its arguments,
 * with one fragment instance per folder level. onCreate reads the selection, path and mode from
 * the arguments. onViewReady builds the list and starts loading it: at "/" it first adds the home
 * folder and the USB disks, then it fetches pages of server folders through RetrofitClient as the
 * user scrolls. Tapping a folder opens a new instance for that folder with the same selection and
 * mode. The paste button hands the selection and the current path to FileActions2's copy or move
 * dialog, which closes the host once the user confirms.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.MoveFileActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.netdisk.CreateFolderDialog;
import com.wellelia.cloud.domain.desktop.UdiskListBean;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.GetTreeList;
import com.wellelia.cloud.event.NetdiskRefreshEvent;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.file.request.TreeListRequest;
import com.wellelia.cloud.retrofit.udisk.UdiskListRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

public class MoveFileFragment extends BaseFragment implements View.OnClickListener {
    private Bundle arguments;
    private String currentPath;
    private String title;
    /**
     * Packs the operation type and the action mode into one int; onCreate splits it with
     * FileActions2, and every child level receives it unchanged.
     */
    private int spec = -1;
    private int operationType;
    /**
     * A value of 16 means copy for both the paste icon and the paste action; any other value is
     * handled as a move.
     */
    private int actionMode;
    /**
     * The adapter holds this same list object, so edits here appear after a notify call. It is
     * created in onCreate, so it outlives the view.
     */
    private List<GetTreeList.TreeBean> treeBeans;
    private List<GetFileList.CloudFileBean> selectedFiles;
    /**
     * Entries built from the selected items that are folders; they are stripped from each loaded
     * page.
     */
    private List<GetTreeList.TreeBean> folderTrees;

    private RecyclerView recyclerView;
    private EndlessScrollListener scrollListener;
    private FolderAdapter adapter;
    private LinearLayout pasteButton;
    private ImageView pasteImage;
    private TextView pasteText;

    /**
     * Paging cursor for TreeListRequest: page is the next page to ask for, and tid is the value
     * the server sent with the last page. Both go back to 1 and 0 on reset.
     */
    private int page = 1;
    private long tid = 0;
    /**
     * Recomputed from each page's record count; the scroll listener asks for more only while this
     * is true.
     */
    private boolean hasMore = false;
    /**
     * Stays true once the first view is destroyed, so a recreated view reuses treeBeans, page and
     * tid instead of loading again.
     */
    private boolean viewDestroyed = false;
    private String srcPath;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_move_file, container, false);
    }

    @Override
    public void onViewReady() {
        // The right button opens the create-folder dialog; onClick tells it apart from the paste
        // button by view id.
        getNavigationBar().setRightButton(R.string.create, this);
        getNavigationBar().setTitle(title);
        getNavigationBar().show();

        recyclerView = (RecyclerView) findView(R.id.list);
        pasteButton = (LinearLayout) findView(R.id.paste_btn);
        pasteImage = (ImageView) findView(R.id.paste_image);
        pasteText = (TextView) findView(R.id.paste_text);
        ViewUtil.setSelectableBackground(pasteButton);
        pasteButton.setOnClickListener(this);
        adapter = new FolderAdapter(treeBeans, new FolderNavigationListener());
        // Stable ids come from getItemId, which is the hash of each entry's full path.
        adapter.setHasStableIds(true);
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL,
                        false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        if (actionMode == 16) {
            pasteImage.setImageResource(R.drawable.ic_action_copy_blue_80);
        } else {
            pasteImage.setImageResource(R.drawable.ic_action_move_blue_80);
        }
        pasteText.setText(R.string.paste);

        // The load-more callback fires while scrolling. loadFolderPage calls finishLoading on this
        // listener when each request ends, whether it succeeds or not.
        scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    loadFolderPage(true);
                }
            }
        };

        recyclerView.addOnScrollListener(scrollListener);
        // a view recreated from the back stack keeps the list loaded before
        if (!viewDestroyed) loadRootFolders();
        else scrollListener.finishLoading();
    }

    private void loadRootFolders() {
        // At the root the list is built in three parts: the home folder, then the USB disks, then
        // the server folders. They arrive in that order because loadUdiskFolders requests the
        // first tree page only after its own request ends.
        if ("/".equalsIgnoreCase(currentPath)) {
            GetTreeList.TreeBean bean = new GetTreeList.TreeBean(getString(R.string.home_folder), "/*public*/", 0, 0);
            treeBeans.add(0, bean);
            adapter.notifyDataSetChanged();
            loadUdiskFolders();
        } else {
            // Below the root, only server folders are listed.
            loadFolderPage(true);
        }
    }

    private void loadFolderPage(boolean showProgress) {
        // loadUdiskFolders passes false because it has already shown the progress indicator;
        // onFinish below hides it in either case.
        if (showProgress) {
            getNavigationBar().showProgress();
        }

        // The first call sends page 1 and tid 0; later calls send the page and tid taken from the
        // previous response.
        TreeListRequest request = new TreeListRequest(currentPath, page, tid);
        RetrofitClient.getDefault().execute(this, request, new BaseCallback() {
            @Override
            public void onFinish() {
                if (scrollListener != null) {
                    scrollListener.finishLoading();
                }
                getNavigationBar().hideProgress();
            }

            @Override
            public void onSuccess(BaseResponse response) {
                GetTreeList treeList = (GetTreeList) response.getData();
                if (treeList != null) {
                    // Pages are appended, so the list grows as the user scrolls.
                    treeBeans.addAll(treeList.getList());
                    // the folders being moved are no targets
                    if (selectedFiles != null) {
                        // contains and remove match by TreeBean.equals, and the search covers the
                        // whole list, not only the new page.
                        for (int i = 0; i < folderTrees.size(); i++) {
                            GetTreeList.TreeBean treeBean = folderTrees.get(i);
                            if (treeBeans.contains(treeBean)) {
                                treeBeans.remove(treeBean);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // Example: 45 records with page_size 20 on page 2 gives 45 > 40, so more
                    // remain and the next request asks for page 3. On page 3, 45 > 60 is false and
                    // loading stops.
                    hasMore = treeList.getRecords() > treeList.getPage_size() * treeList.getPage();
                    page = treeList.getPage() + 1;
                    tid = treeList.getTid();
                }
            }
        });
    }

    /**
     * Appends one entry per USB disk after the home folder. Success, failure and error all go on
     * to the first tree page, so server folders load even when the disk list fails.
     */
    private void loadUdiskFolders() {
        getNavigationBar().showProgress();

        UdiskListRequest request = new UdiskListRequest();
        RetrofitClient.getDefault().execute(this, request, new BaseCallback() {
            @Override
            public void onFailure(int code, String message) {
                loadFolderPage(false);
                super.onFailure(code, message);
            }

            @Override
            public void onSuccess(BaseResponse response) {
                UdiskListBean udiskListBean = (UdiskListBean) response.getData();
                // A missing or empty disk list adds nothing and skips the notify call.
                if (udiskListBean.getUsbList() != null && udiskListBean.getUsbList().size() > 0) {
                    for (UdiskListBean.Udisk udisk : udiskListBean.getUsbList()) {
                        GetTreeList.TreeBean bean = new GetTreeList.TreeBean(udisk.getName(), udisk.getPath(), 0, 3);
                        treeBeans.add(bean);
                    }
                    adapter.notifyDataSetChanged();
                }
                loadFolderPage(false);
            }

            @Override
            public void onError(Throwable throwable) {
                loadFolderPage(false);
                super.onError(throwable);
            }
        });
    }

    /**
     * Called after a folder is created so it shows up: clears the list and the paging cursor and
     * loads from the start. At the root this also adds the home folder and the disks again.
     */
    private void resetAndReload() {
        page = 1;
        tid = 0;
        treeBeans.clear();
        adapter.notifyDataSetChanged();
        loadRootFolders();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightTvBtn:
                // The new folder is made under currentPath; a failed create leaves the list as it
                // is.
                FileActions2.createFolderDialog(getBaseActivity(), currentPath, new CreateFolderDialog.OnCreateFolderListener() {
                    @Override
                    public void onSuccess() {
                        resetAndReload();
                    }

                    @Override
                    public void onFailure() {

                    }
                });
                break;
            case R.id.paste_btn:
                // A copy only closes the host. A move from a box folder (operationType 3) or a USB
                // disk (2) also has the netdisk tab reload its list; other operation types post none.
                if (actionMode == 16) {
                    // The copy goes from srcPath into the folder this instance shows, and
                    // confirming it closes the host activity.
                    FileActions2.showCopyDialog(getBaseActivity(), srcPath, currentPath, selectedFiles, new OnDialogFragmentButtonClickListener() {
                                @Override
                                public boolean onButtonClick(View clickedButton) {
                                    getHostActivity().finish();
                                    return true;
                                }
                            }
                    );
                } else {
                    FileActions2.showMoveDialog(getBaseActivity(), srcPath, currentPath,
                            selectedFiles, new OnDialogFragmentButtonClickListener() {
                                @Override
                                public boolean onButtonClick(View clickedButton) {
                                    if (operationType == 3 || operationType == 2) {
                                        RxBus.getInstance().post(new NetdiskRefreshEvent());
                                    }
                                    getHostActivity().finish();
                                    return true;
                                }
                            }
                    );
                }
                break;
        }
    }

    /**
     * Runs before onViewReady, so every field the view relies on is set here. page and tid start
     * fresh for each new instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = 1;
        tid = 0;
        treeBeans = new ArrayList<>();
        arguments = getArguments();
        selectedFiles = arguments.getParcelableArrayList("movefilelist");
        folderTrees = new ArrayList<>();
        // Only folders are collected, because only they could appear among the destination
        // entries.
        for (GetFileList.CloudFileBean cloudFileBean : selectedFiles) {
            if (MediaTypes.fromCategory(cloudFileBean.getCategory()) == MediaTypes.MediaType.folder) {
                GetTreeList.TreeBean treeBean = new GetTreeList.TreeBean(cloudFileBean.getName(), cloudFileBean.getPath(), 0);
                folderTrees.add(treeBean);
            }
        }
        currentPath = arguments.getString("currentpath");
        title = arguments.getString("title", getString(R.string.netdisk));
        srcPath = arguments.getString("src_path");
        spec = arguments.getInt("spec");
        // operationType is spec with the mode bits cleared, and actionMode is only the mode bits;
        // FileActions2 defines which bits those are.
        operationType = FileActions2.clearModeBits(spec);
        actionMode = FileActions2.getModeBits(spec);
        ((MoveFileActivity) getHostActivity()).getPaths().add(title);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onViewReady reads this flag when the fragment returns from the back stack with a new
        // view.
        viewDestroyed = true;
    }

    /**
     * Opens the next level. The new fragment gets the same srcPath, spec and selection, so only
     * the paste target changes.
     */
    private class FolderNavigationListener implements OnFolderClickListener {
        @Override
        public void onFolderClick(int position) {
            GetTreeList.TreeBean bean = treeBeans.get(position);
            Bundle args = new Bundle();
            String currentpath = bean.getFullPath();
            // Entries with permission 0 or 3 are opened by their path; all others by their full
            // path.
            if (bean.getPermission() == 0 || bean.getPermission() == 3) {
                currentpath = bean.getPath();
            }
            args.putString("currentpath", currentpath);
            args.putString("title", bean.getName());
            args.putString("src_path", srcPath);
            args.putInt("spec", spec);
            // The cast holds because selectedFiles came from getParcelableArrayList, which returns
            // an ArrayList.
            args.putParcelableArrayList("movefilelist", (ArrayList<? extends Parcelable>) selectedFiles);
            ((MoveFileActivity) getHostActivity()).replaceFragment(new MoveFileFragment(), args);
        }
    }

    /**
     * Displays treeBeans, the same list object the fragment edits, and forwards taps to
     * FolderNavigationListener.
     */
    private class FolderAdapter extends RecyclerView.Adapter {
        private List<GetTreeList.TreeBean> items;
        private OnFolderClickListener folderClickListener;

        FolderAdapter(List<GetTreeList.TreeBean> items, OnFolderClickListener folderClickListener) {
            this.items = items;
            this.folderClickListener = folderClickListener;
        }

        public FolderViewHolder createHolder(ViewGroup parent, int viewType) {
            return new FolderViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_move_folder, parent, false));
        }

        public void bindHolder(FolderViewHolder holder, int position) {
            GetTreeList.TreeBean item = items.get(position);
            // Permission 0 gets the public folder icon; any other value gets the plain folder
            // icon.
            if (item.getPermission() == 0) {
                holder.iconView.setImageResource(R.drawable.ic_folder_public);
            } else {
                holder.iconView.setImageResource(R.drawable.ic_folder);
            }
            holder.nameView.setText(item.getName());
            // Each listener keeps the position it was bound with; rebinding after a notify call
            // replaces it.
            holder.itemView.setOnClickListener(new ItemClickListener(position));
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            // Required because stable ids are turned on; the id is the String hash of the entry's
            // full path.
            return items.get(position).getFullPath().hashCode();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((FolderViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        class FolderViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView nameView;

            public FolderViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.netdisk_file_icon);
                nameView = (TextView) itemView.findViewById(R.id.netdisk_file_name);
                ViewUtil.setSelectableBackground(itemView.findViewById(R.id.netdisk_ripple_view));
            }
        }

        class ItemClickListener implements View.OnClickListener {
            private int position;

            public ItemClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                if (folderClickListener != null) {
                    folderClickListener.onFolderClick(position);
                }
            }
        }
    }

    /**
     * Implemented by FolderNavigationListener; the position indexes into treeBeans.
     */
    public interface OnFolderClickListener {
        void onFolderClick(int position);
    }
}
