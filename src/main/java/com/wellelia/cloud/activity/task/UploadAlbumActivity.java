/*
 * Lets the user pick images from a local media bucket in a four-column grid and upload the chosen
 * files to a cloud folder. On creation it reads the upload target and media type from the intent,
 * then loads the first bucket whose name matches a camera folder. The title bar and the target row
 * open chooser activities, and their results reload the grid or change the target path. The
 * adapter and its view holders share the activity's selectedFiles list, which each selection
 * change updates. The upload button sends that list to FileActions after a Wi-Fi check.
 */
package com.wellelia.cloud.activity.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.backup.BackupCenterActivity;
import com.wellelia.cloud.activity.netdisk.UploadPathChooseActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.dialog.TransWithoutWifiDialog;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.SpaceItemDecoration;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class UploadAlbumActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Square cell size computed once in onCreate and applied to each cell's image and selection
     * overlay, so holders must be created after onCreate sets it.
     */
    private FrameLayout.LayoutParams itemLayoutParams;
    private MediaAdapter adapter;

    /**
     * Holds "0" until a bucket is loaded; loadBucket and the album chooser result overwrite it,
     * and it is passed to the album chooser.
     */
    private String bucketId = "0";
    /**
     * Cloud folder the files go to; it comes from the intent, may be replaced by a per-type
     * default, and is changed by the path chooser result.
     */
    private String path;
    private TextView pathView;
    /**
     * When empty, uploads go to path alone; when set, the upload variant that also takes printPath
     * is used.
     */
    private String hardwareId;
    private String printPath;
    private int type;
    /**
     * Files of the checked grid items, kept in step with MediaModel.selected by the adapter;
     * setModels empties it when a new bucket is shown.
     */
    private List<File> selectedFiles = new ArrayList<>();

    // Opens the first image bucket whose name matches one of the camera folder names.
    private void loadCameraBucket() {
        // The index query runs on an io thread and the matching runs on the main thread, because
        // the title and the adapter are touched there; the bucket query always passes 15, whatever
        // type the intent gave.
        Flowable.just("").subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(new Function<String, List<AlbumModel>>() {
                    @Override
                    public List<AlbumModel> apply(String s) throws Exception {
                        return new MediaIndex().getBuckets(15);
                    }

                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<AlbumModel>>() {
            @Override
            public void accept(List<AlbumModel> buckets) throws Exception {
                for (AlbumModel info : buckets) {

                    String[] cameraFolders = BackupCenterActivity.cameraFolderNames;

                    for (String name : cameraFolders) {
                        // The display name is lowercased before the comparison, so only lowercase
                        // entries in cameraFolderNames can match; if no bucket matches, the title
                        // keeps its prompt and the grid stays empty.
                        if (name.equals(info.displayName.toLowerCase())) {

                            getNavigationBar().setTitle(info.displayName);

                            loadBucket(info.bucketId);

                            // Stops at the first match so only one bucket load starts.
                            return;
                        }
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // The list stays empty when the media index cannot be read.
            }
        });
    }

    private void showPath(String path) {

        // The root is shown as the netdisk string instead of a bare slash.
        if (path.equals("/")) {
            path = getString(R.string.netdisk);
        }

        // Paths in the public area are shown below the home folder.
        if (path.startsWith("/*public*")) {
            String sname = path.startsWith("/*public*/") ? "/*public*/" : "/*public*";
            path = path.substring(sname.length());
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            path = "/" + getString(R.string.home_folder) + path;
        }
        pathView.setText(path);
    }

    private void checkWifiAndUpload() {
        // Uploading starts at once on Wi-Fi or when the user has allowed transfers without Wi-Fi;
        // otherwise the dialog asks, and only its continue callback starts the upload.
        boolean isOnWifi = NetworkUtils.isWifiConnected(asFragmentActivity()) || AccountPreferences.getInstance().isTransWithoutWifi();
        if (isOnWifi) {
            startUpload();
        } else {
            new TransWithoutWifiDialog()
                    .setContinueListener(new TransWithoutWifiDialog.ContinueListener() {
                        @Override
                        public void onContinue() {
                            startUpload();
                        }
                    })
                    .showIn(getSupportFragmentManager());
        }
    }

    private void loadBucket(String bid) {
        // Set before the asynchronous query so the album chooser receives the requested bucket
        // even if the load has not finished.
        bucketId = bid;
        Flowable.just(bid).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(new Function<String, List<MediaModel>>() {
                    @Override
                    public List<MediaModel> apply(String s) throws Exception {
                        // Filters the bucket by the type read from the intent; the lookup runs off
                        // the main thread and the adapter update returns to it.
                        return new MediaIndex().queryMediaByBucket(s, type);
                    }

                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<MediaModel>>() {
            @Override
            public void accept(List<MediaModel> mediaModels) throws Exception {
                // setModels also clears the selection, so switching buckets drops the files picked
                // in the previous one.
                adapter.setModels(mediaModels);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // The list stays empty when the media index cannot be read.
            }
        });
    }

    private void startUpload() {
        // Both branches pass true and the current selection list; only the second variant also
        // takes hardwareId and printPath.
        if (TextUtils.isEmpty(hardwareId)) {
            FileActions.uploadFilesWithProgress(this, true, path, selectedFiles);
        } else {
            FileActions.uploadFilesWithPathsProgress(this, true, hardwareId, printPath, path, selectedFiles);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled chooser leaves the bucket, title and path unchanged; for RESULT_OK the data
        // intent is read without a null check.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Result of the album chooser, started with request code 0 from the title click.
            case 0:
                bucketId = data.getStringExtra("bucketId");
                String bname = data.getStringExtra("bucketName");
                getNavigationBar().setTitle(bname);
                loadBucket(bucketId);
                break;
            // Result of the path chooser, started with request code 4099 from the upload-to row.
            case 4099:
                path = data.getStringExtra("path");
                showPath(path);
                break;
        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.nav_title_layout:
                Intent intent = new Intent(this, ChooseAlbumActivity.class);
                intent.putExtra("bucketId", bucketId);
                intent.putExtra("type", type);
                startActivityForResult(intent, 0);
                break;
            case R.id.rightTvBtn:

                // Toggles on the adapter's own flag, which item clicks keep in step with the
                // selection count.
                if (adapter.isAllSelected()) {
                    adapter.deselectAll();
                } else {
                    adapter.selectAll();
                }

                break;
            case R.id.upload_to_layout:
                Bundle args = new Bundle();
                // The path chooser always starts at the root, not at the current target path.
                args.putString("currentpath", "/");
                args.putString("title", getString(R.string.netdisk));

                Intent intentpath = new Intent(this, UploadPathChooseActivity.class);
                intentpath.putExtras(args);
                startActivityForResult(intentpath, 4099);
                break;

            case R.id.upload_btn:

                // With nothing checked, a toast is shown and no network check happens.
                if (!selectedFiles.isEmpty()) {
                    checkWifiAndUpload();
                } else {
                    showToastResource(R.string.choose_file);
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_img);

        // Defaults to type 15 when the caller gives none.
        type = getIntent().getIntExtra("type", 15);
        path = getIntent().getStringExtra("path");
        hardwareId = getIntent().getStringExtra("hardwareId");
        printPath = getIntent().getStringExtra("printPath");
        boolean canChooseTargetPath = getIntent().getBooleanExtra("canChooseTargetPath", false);

        // A root target is replaced by a default folder for types 15 and 17; any other type keeps
        // "/".
        if ("/".equals(path)) {
            switch (type) {
                case 15:
                    path = "/我的图片";
                    break;
                case 17:
                    path = "/我的视频";
                    break;
            }
        }

        getNavigationBar().showBackButton();
        getNavigationBar().showTitleArrow();
        getNavigationBar().showRightButton();
        getNavigationBar().setTitleRes(R.string.click_choose_album);
        getNavigationBar().setTitleClickListener(this);
        getNavigationBar().setRightText(R.string.action_select_all, this);

        adapter = new MediaAdapter();
        adapter.setHasStableIds(true);

        int spacing = UiUtil.dp2px(1.0F);
        // Four columns share the screen width after eight spacings are subtracted; for example a
        // 1080-pixel screen with a 3-pixel spacing gives (1080 - 24) / 4 = 264 pixels per square.
        int itemWidth = (asFragmentActivity().getResources().getDisplayMetrics().widthPixels - (spacing * 8)) / 4;
        itemLayoutParams = new FrameLayout.LayoutParams(itemWidth, itemWidth);

        RecyclerView recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.addItemDecoration(new SpaceItemDecoration(spacing));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        pathView = (TextView) findView(R.id.upload_to_tv);
        // The printPath is shown only when both hardwareId and printPath are set; otherwise the
        // cloud path is shown.
        showPath(TextUtils.isEmpty(hardwareId) || TextUtils.isEmpty(printPath) ? path : printPath);

        // Without this flag the target row gets no click listener, so the target cannot be changed
        // from here.
        if (canChooseTargetPath) {
            findView(R.id.upload_to_layout).setOnClickListener(this);
        }

        findView(R.id.upload_btn).setOnClickListener(this);

        loadCameraBucket();
    }

    /**
     * Grid adapter over the current bucket's MediaModel list; selection lives in each model's
     * selected flag and is mirrored into selectedFiles.
     */
    class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ImageViewHolder> {

        private List<MediaModel> models;
        /**
         * Drives the title-bar button text; selectAll and deselectAll set it, and each item click
         * recomputes it.
         */
        private boolean allSelected = false;

        public ImageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_image_chooser, parent, false);
            return new ImageViewHolder(view);
        }

        public void bindItemViewHolder(ImageViewHolder holder, int position) {
            MediaModel model = models.get(position);
            // Overlay visibility comes from the model, so recycled cells show the right checked
            // state.
            ImageLoader.getInstance().loadCached(holder.imageView.getContext(), model.path, holder.imageView);
            holder.selectedView.setVisibility(model.selected ? View.VISIBLE : View.GONE);
        }

        public void setModels(List<MediaModel> models) {
            this.models = models;
            selectedFiles.clear();
            notifyDataSetChanged();
        }

        public boolean isAllSelected() {
            return allSelected;
        }

        public void selectAll() {

            // Nothing can be selected before the first bucket has loaded.
            if (models == null) {
                return;
            }

            for (MediaModel model : models) {
                // Only unselected models are added, so selecting all never adds a model's file a
                // second time.
                if (!model.selected) {
                    model.selected = true;
                    selectedFiles.add(new File(model.path));
                }
            }

            allSelected = true;
            getNavigationBar().setRightText(R.string.action_deselect_all, UploadAlbumActivity.this);
            notifyDataSetChanged();
        }

        public void deselectAll() {

            if (models == null) {
                return;
            }

            for (MediaModel model : models) {
                if (model.selected) {
                    model.selected = false;
                    // Removal relies on File equality by path, matching the entry added for the
                    // same path.
                    selectedFiles.remove(new File(model.path));
                }
            }

            allSelected = false;
            getNavigationBar().setRightText(R.string.action_select_all, UploadAlbumActivity.this);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return models == null ? 0 : models.size();
        }

        @Override
        public long getItemId(int position) {
            // Stable ids come from the path's hash, as onCreate sets the adapter to stable ids.
            return models.get(position).path.hashCode();
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            bindItemViewHolder(holder, position);
        }

        class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView imageView;
            View selectedView;

            public ImageViewHolder(View v) {
                super(v);
                v.setOnClickListener(this);
                imageView = (ImageView) v.findViewById(R.id.imageView);
                // All holders share the activity's single layout params object, so every cell gets
                // the same square size.
                imageView.setLayoutParams(itemLayoutParams);

                selectedView = v.findViewById(R.id.selectedView);
                selectedView.setLayoutParams(itemLayoutParams);
            }

            @Override
            public void onClick(View v) {
                MediaModel model = models.get(getAdapterPosition());
                // Flips the model flag and then adds or removes the matching file, keeping both in
                // step.
                model.selected = !model.selected;

                File file = new File(model.path);

                if (model.selected) {
                    selectedFiles.add(file);
                } else {
                    selectedFiles.remove(file);
                }

                // Compares counts instead of checking each model, which works because
                // selectedFiles holds only files of the current models; for example checking the
                // last of 12 items gives 12 == 12 and switches the button to deselect all.
                boolean isAllSelected = selectedFiles.size() == models.size();

                // The button text is reset only when the all-selected state actually changes.
                if (isAllSelected != allSelected) {
                    allSelected = isAllSelected;
                    getNavigationBar().setRightText(allSelected ? R.string.action_deselect_all : R.string.action_select_all, UploadAlbumActivity.this);
                }

                // Only the clicked cell is rebound to update its overlay.
                MediaAdapter.this.notifyItemChanged(getAdapterPosition());
            }
        }

    }

}
