/*
 * Shows six category buttons for one downloaded folder and opens LocalFileListActivity on the
 * matching category directory. onCreate sets the layout, wires the buttons through initViews, then
 * reads folderName and the title from the intent. onClick builds the directory with
 * PathUtils.getCategoryPath from the current user id, folderName and the chosen media type. The
 * same directory is both the list root and target_path, and the list is marked as internal storage
 * with file_from_type 1024.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.ViewUtil;

public class PCSDownloadedActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read in onCreate; onClick uses it for every category path.
     */
    private String folderName;
    /**
     * Needs the content view to be set first, since it looks up all six views by id.
     */
    public void initViews() {
        ViewUtil.setSelectableBackground(findView(R.id.type_image), findView(R.id.type_video), findView(R.id.type_music), findView(R.id.type_doc), findView(R.id.type_app), findView(R.id.type_zip));
        findView(R.id.type_image).setOnClickListener(this);
        findView(R.id.type_video).setOnClickListener(this);
        findView(R.id.type_music).setOnClickListener(this);
        findView(R.id.type_doc).setOnClickListener(this);
        findView(R.id.type_app).setOnClickListener(this);
        findView(R.id.type_zip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String dirTag;
        int typeName;
        MediaTypes.MediaType type;
        // Each branch picks a media type and its title resource; the default branch uses the other
        // type.
        switch (v.getId()) {
            case R.id.type_image:
                type = MediaTypes.MediaType.image;
                dirTag = PathUtils.getCategoryPath(AccountPreferences.getInstance().getUserId(), folderName, type);
                typeName = R.string.ars_picture;
                break;
            case R.id.type_video:
                type = MediaTypes.MediaType.video;
                dirTag = PathUtils.getCategoryPath(AccountPreferences.getInstance().getUserId(), folderName, type);
                typeName = R.string.ars_video;
                break;
            case R.id.type_music:
                type = MediaTypes.MediaType.audio;
                dirTag = PathUtils.getCategoryPath(AccountPreferences.getInstance().getUserId(), folderName, type);
                typeName = R.string.ars_music;
                break;
            case R.id.type_doc:
                type = MediaTypes.MediaType.doc;
                dirTag = PathUtils.getCategoryPath(AccountPreferences.getInstance().getUserId(), folderName, type);
                typeName = R.string.ars_doc;
                break;
            case R.id.type_app:
                type = MediaTypes.MediaType.apk;
                dirTag = PathUtils.getCategoryPath(AccountPreferences.getInstance().getUserId(), folderName, type);
                typeName = R.string.upload_type_apk;
                break;
            case R.id.type_zip:
                type = MediaTypes.MediaType.zip;
                dirTag = PathUtils.getCategoryPath(AccountPreferences.getInstance().getUserId(), folderName, type);
                typeName = R.string.upload_type_zip;
                break;
            default:
                type = MediaTypes.MediaType.other;
                dirTag = PathUtils.getCategoryPath(AccountPreferences.getInstance().getUserId(), folderName, type);
                typeName = R.string.upload_type_other;
                break;
        }

        // media_type decides which bottom actions LocalFileListActivity shows, and
        // show_storage_progress is turned off.
        Intent fileList = new Intent(asFragmentActivity(), LocalFileListActivity.class);
        fileList.putExtra("bundle_key_root_dir", dirTag);
        fileList.putExtra("bundle_key_file_manager_file_list_root_title", getString(typeName));
        fileList.putExtra("target_path", dirTag);
        fileList.putExtra("show_storage_progress", false);
        fileList.putExtra("media_type", type);
        fileList.putExtra("bundle_key_file_manager_storage_type", "internal_storage");
        fileList.putExtra("file_from_type", 1024);
        startActivity(fileList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_pcs_downloaded_category);
        initViews();
        Intent intent = getIntent();
        folderName = intent.getStringExtra("folderName");
        String pcsCategoryName = intent.getStringExtra("name");
        getNavigationBar().initDefault();
        getNavigationBar().setTitle(pcsCategoryName);
        getNavigationBar().showBackButton();
    }

}
