package com.wellelia.cloud.activity.desktop.filemanager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.base.CommonAdapter;
import com.wellelia.cloud.adapter.base.ViewHolder;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.loader.MediaModelLoader;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.widget.MyGridView;
import com.arscloud.fileprovider.ArsFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoChooserActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<MediaModel>> {
    private MediaTypes mediaProvider = MediaTypes.getInstance();
    /**
     * bucketId comes from the bucket_id extra and restricts the loader to that bucket.
     */
    private String bucketId, currentPath;
    private String bucketName;
    private List<String> selectedPaths = new ArrayList<String>();
    private MyGridView gridView;
    private List<MediaModel> mediaModels;

    private void initViews() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getToolbar().setTitle(bucketName);
        gridView = (MyGridView) findViewById(R.id.gv_video_chooser);
        showBackButton();
    }

    private void setupGridView() {
        // A new adapter is built for every load result, so the grid always shows the list from the
        // latest onLoadFinished.
        gridView.setAdapter(new CommonAdapter<MediaModel>(this, mediaModels, R.layout.gridview_item_chooser) {
            @Override
            public void convert(ViewHolder holder, MediaModel t) {
                holder.loadImage(R.id.iv_gridview_item_chooser, t.path);
                holder.setText(R.id.tv_gridview_item_name_chooser, t.displayName);
                // A selected model gets the check mark and a line background. Others hide the mark
                // and get a transparent background, so recycled views never keep an old state.
                if (t.selected) {
                    holder.findView(R.id.iv_isselected).setVisibility(View.VISIBLE);
                    holder.setBackgroundResource(R.id.tv_gridview_item_chooser, R.drawable.bg_relatly_line);
                } else {
                    holder.findView(R.id.iv_isselected).setVisibility(View.GONE);
                    holder.setBackgroundColor(R.id.tv_gridview_item_chooser, Color.TRANSPARENT);
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                CommonAdapter<MediaModel> adapter = (CommonAdapter<MediaModel>) parent.getAdapter();
                MediaModel model = adapter.getItem(position);
                File file = new File(model.path);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                ArsFileProvider.setIntentDataAndType(VideoChooserActivity.this, intent, "video/*", file, true);
                startActivity(intent);
                return true;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A short tap plays the file through FileActions.playMedia.
                MediaModel model = (MediaModel) parent.getItemAtPosition(position);
                FileActions.playMedia(VideoChooserActivity.this, new File(model.path));
            }
        });
    }

    @Override
    public Loader<List<MediaModel>> onCreateLoader(int id, Bundle args) {
        // bucketId must be set before the loader is created, which is why onCreate reads it before
        // initLoader.
        return new MediaModelLoader(asFragmentActivity(), bucketId, 17);
    }

    @Override
    public void onLoaderReset(Loader<List<MediaModel>> loader) {
    }

    @Override
    public void onLoadFinished(Loader<List<MediaModel>> loader, List<MediaModel> data) {
        // setupGridView uses gridView, so initViews must have run before the first result is
        // delivered.
        mediaModels = data;
        setupGridView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chooser);
        bucketName = getIntent().getStringExtra("bucket_name");
        currentPath = getIntent().getStringExtra("currentpath");
        bucketId = getIntent().getStringExtra("bucket_id");
        // Loader id 0 makes initLoader reuse an existing loader across configuration changes
        // instead of starting a new one.
        getSupportLoaderManager().initLoader(0, null, this);
        initViews();
    }
}
