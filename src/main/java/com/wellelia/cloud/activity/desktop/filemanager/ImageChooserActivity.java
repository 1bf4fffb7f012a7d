/*
 * Shows the images of one media bucket in a four-column grid and returns a picked image to the
 * caller. onCreate reads the bucket and mode extras, deletes any old output file at filePath,
 * sizes the grid cells and calls loadMedia, which queries the media index on an io thread and
 * hands the list to ImageAdapter. A tap in ImageViewHolder either returns the image path at once
 * or, in the crop mode, writes a downscaled PNG copy to the cache dir and launches UCrop.
 * onActivityResult then returns the cropped file's path and fileName, so filePath and fileName
 * must be set in onCreate before any crop can start.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.log.ImageUtils2;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.SpaceItemDecoration;
import com.yalantis.ucrop.UCrop;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 目录列表，比如最近图片，下面有很多图片
 */
public class ImageChooserActivity extends BaseActivity {
    /**
     * Bucket whose images are listed; set from the intent in onCreate and again by loadMedia.
     */
    private String bucketId;
    /**
     * Crop output name, built from the account username plus ".jpg"; onActivityResult returns it
     * as the "name" extra.
     */
    private String fileName;
    /**
     * Full crop output path in the app's external files dir; UCrop writes its result here.
     */
    private String filePath;
    private View emptyView;
    private ImageAdapter adapter;
    /**
     * One square size shared by every cell's image and selection overlay; it is computed in
     * onCreate, before any holder is created.
     */
    private FrameLayout.LayoutParams itemLayoutParams;
    /**
     * Media type passed to the index query; 15 when the intent has no "type" extra.
     */
    private int mediaType;
    /**
     * Chooses what a tap does: 24659, which is also the default, copies and crops; 24660 returns
     * the path directly; with any other value a tap does nothing.
     */
    private int fromType;

    /**
     * The query runs on an io thread and the result is applied on the main thread. The progress
     * shown here is hidden in the success consumer, which also shows emptyView for an empty list
     * and hides it otherwise.
     */
    private void loadMedia(String bucketId) {
        this.bucketId = bucketId;
        getNavigationBar().showProgress();
        Observable.just(bucketId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<String, List<MediaModel>>() {
                    @Override
                    public List<MediaModel> apply(String s) throws Exception {
                        // A new MediaIndex is made for each query; mediaType must already be set
                        // from the intent when this runs.
                        return new MediaIndex().queryMediaByBucket(s, mediaType);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<MediaModel>>() {
            @Override
            public void accept(List<MediaModel> mediaModels) throws Exception {
                // Replaces the adapter's list and redraws every cell.
                adapter.setData(mediaModels);
                getNavigationBar().hideProgress();
                if (mediaModels.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // The list stays empty when the media index cannot be read.
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful crop closes the screen; a cancelled crop leaves the grid open so
        // another image can be picked.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            //裁剪回来保存
            Uri path2 = UCrop.getOutput(data);
            Intent result = new Intent();
            result.putExtra("path", path2.getPath());
            result.putExtra("name", fileName);
            setResult(Activity.RESULT_OK, result);
            finish();
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(data);
            if (cropError != null) {
                cropError.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_chooser);
        String bucketName = getIntent().getStringExtra("bucket_name");
        bucketId = getIntent().getStringExtra("bucket_id");
        //进来有两种类型，设置头像需要剪切，还有就是选图片
        fromType = getIntent().getIntExtra("bundle_key_local_file_from_type", 24659);
        mediaType = getIntent().getIntExtra("type", 15);
        fileName = AccountPreferences.getInstance().getUsername() + ".jpg";
        filePath = getExternalFilesDir(null) + "/" + fileName;
        // Any file left at filePath from an earlier crop is deleted before a new crop can write
        // there.
        File file = new File(filePath);
        if (file.exists()) {
            FileUtils.deleteFile(file);
        }
        getNavigationBar().initDefault();
        getNavigationBar().showBackButton();
        getNavigationBar().setTitle(bucketName);
        adapter = new ImageAdapter();
        // Stable ids come from getItemId, the hash of each image path.
        adapter.setHasStableIds(true);
        //屏幕一排4张图片
        int space = UiUtil.dp2px(2.0F);
        int screenWidth = asFragmentActivity().getResources().getDisplayMetrics().widthPixels;
        // Screen width minus eight 2 dp gaps, split over four columns. For example, on a 1080 px
        // wide screen where 2 dp is 6 px, the cell is (1080 - 48) / 4 = 258 px square.
        int itemWidth = (screenWidth - space * 8) / 4;
        //itemLayoutParams用于重组尺寸
        itemLayoutParams = new FrameLayout.LayoutParams(itemWidth, itemWidth);
        RecyclerView recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.addItemDecoration(new SpaceItemDecoration(space));
        // Cell sizes never depend on content, so RecyclerView may skip re-measuring the grid
        // itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        emptyView = findView(R.id.emptyView);
        loadMedia(bucketId);
    }

    /**
     * Grid adapter over the MediaModel list. data is null until loadMedia delivers, so
     * getItemCount reports 0 until then.
     */
    class ImageAdapter extends RecyclerView.Adapter {
        private List<MediaModel> data;

        /**
         * Called from onCreateViewHolder; the cell is inflated without attaching it, and
         * RecyclerView adds it later.
         */
        public ImageViewHolder createItemView(ViewGroup viewGroup, int type) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View view = inflater.inflate(R.layout.item_grid_image_chooser, viewGroup, false);
            return new ImageViewHolder(view);
        }

        public void bindItemView(ImageViewHolder holder, int position) {
            MediaModel model = data.get(position);
            // Loads the image from the model's path through ImageLoader.loadCached; the overlay is
            // shown only when the model is marked selected.
            ImageLoader.getInstance().loadCached(holder.imageView.getContext(), model.path, holder.imageView);
            holder.selectedView.setVisibility(model.selected ? View.VISIBLE : View.GONE);
        }

        public void setData(List<MediaModel> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (data == null) return 0;
            return data.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the hash of the image path, so a cell keeps its id across setData calls as
            // long as its path is unchanged.
            return data.get(position).path.hashCode();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemView((ImageViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView imageView;
            View selectedView;

            public ImageViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                // Image and overlay both take the shared params, so each cell is itemWidth pixels
                // square.
                imageView.setLayoutParams(itemLayoutParams);
                selectedView = itemView.findViewById(R.id.selectedView);
                selectedView.setLayoutParams(itemLayoutParams);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition maps the tapped holder to its current index in data.
                MediaModel model = data.get(getAdapterPosition());
                if (fromType == 24659) {
                    final UCrop.Options options = new UCrop.Options();
                    options.setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.app_theme_color_primary_dark, null));
                    options.setToolbarColor(ResourcesCompat.getColor(getResources(), R.color.app_theme_blue, null));
                    options.setActiveWidgetColor(ResourcesCompat.getColor(getResources(), R.color.app_theme_blue, null));
                    options.setHideBottomControls(true);
                    options.setToolbarTitle(getString(R.string.crop));
                    // These keys pass string resource ids for UCrop's scale, aspect-ratio and
                    // rotate labels through the option bundle.
                    options.getOptionBundle().putInt("com.yalantis.ucrop.StateScaleText", R.string.scale);
                    options.getOptionBundle().putInt("com.yalantis.ucrop.StateAspectRatioText", R.string.aspect_ratio);
                    options.getOptionBundle().putInt("com.yalantis.ucrop.StateRotateText", R.string.rotate);
                    // The dialog covers the copy step and is dismissed on error, on completion,
                    // and right before the crop starts.
                    final ArsLoadingDialog loadingDialog = new ArsLoadingDialog();
                    loadingDialog.showLoading(getSupportFragmentManager());
                    // Temporary copy the cropper reads from, in the external cache dir; an older
                    // copy is deleted first, so the exists() check below reflects this run's
                    // write.
                    String avatarPath = getExternalCacheDir() + "/avatar.tmp";
                    final File avatarFile = new File(avatarPath);
                    if (avatarFile.exists()) {
                        avatarFile.delete();
                    }
                    Observable.just(model.path).subscribeOn(Schedulers.io())
                            .map(new Function<String, Boolean>() {
                                @Override
                                public Boolean apply(String s) throws Exception {
                                    //复制一份图片出来
                                    Bitmap bitmap = ImageUtils2.decodeSampledFile(s, 1280, 1280);
                                    FileOutputStream output = new FileOutputStream(avatarFile);
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                                    bitmap.recycle();
                                    output.flush();
                                    output.close();
                                    return true;
                                }
                            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            // The crop starts only if the copy exists. UCrop writes a square
                            // result of at most 640 x 640 to filePath and comes back to
                            // onActivityResult with UCrop.REQUEST_CROP.
                            if (avatarFile.exists()) {
                                loadingDialog.dismiss();
                                UCrop.of(Uri.fromFile(avatarFile), Uri.parse(filePath))
                                        .withAspectRatio(1, 1)
                                        .withMaxResultSize(640, 640)
                                        .withOptions(options)
                                        .start(ImageChooserActivity.this);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                            loadingDialog.dismiss();
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            loadingDialog.dismiss();
                        }
                    });
                } else if (fromType == 24660) {
                    Intent result = new Intent();
                    result.putExtra("path", model.path);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            }
        }
    }


}
