/*
 * Shows six category tiles for backed-up files, and each tap opens a list activity for that
 * category. Every intent carries fromType 24658; any value other than 24657 makes DocListFragment
 * build a CloudMediaModelLoader. Unlike the local screen, image and video open flat list
 * activities and also pass a bucket_name taken from string resources. Each case builds and starts
 * its own intent.
 */
package com.wellelia.cloud.fragment.desktop.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.desktop.filemanager.ApkListActivity;
import com.wellelia.cloud.activity.desktop.filemanager.AudioListActivity;
import com.wellelia.cloud.activity.desktop.filemanager.DocListActivity;
import com.wellelia.cloud.activity.desktop.filemanager.ImageListActivity;
import com.wellelia.cloud.activity.desktop.filemanager.VideoListActivity;
import com.wellelia.cloud.activity.desktop.filemanager.ZipListActivity;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.ViewUtil;

public class LocalBackupDataManagerFragment extends BaseFragment implements View.OnClickListener {
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_local_backup_data_manager, container, false);
    }

    @Override
    public void onViewReady() {
        ViewUtil.setSelectableBackground(
                findView(R.id.type_image),
                findView(R.id.type_video),
                findView(R.id.type_music),
                findView(R.id.type_doc),
                findView(R.id.type_app),
                findView(R.id.type_zip)
        );
        findView(R.id.type_image).setOnClickListener(this);
        findView(R.id.type_video).setOnClickListener(this);
        // All six tiles share this fragment as their click listener, so onClick tells them apart
        // by view id.
        findView(R.id.type_music).setOnClickListener(this);
        findView(R.id.type_doc).setOnClickListener(this);
        findView(R.id.type_app).setOnClickListener(this);
        findView(R.id.type_zip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // There is no default branch, so a click on any other view does nothing.
        switch (v.getId()) {
            case R.id.type_image:
                Logger2.log("backup type_image click");
                intent = new Intent(getBaseActivity(), ImageListActivity.class);
                // 24658 sends the target screen down its cloud path instead of the local media
                // path.
                intent.putExtra("bundle_key_local_file_from_type", 24658);
                // The bucket name is read from a string resource here, not from the data, so the
                // label is the same for every user.
                intent.putExtra("bucket_name", getString(R.string.upload_type_image));
                startActivity(intent);
                break;
            case R.id.type_video:
                Logger2.log("backup type_video click");
                intent = new Intent(getBaseActivity(), VideoListActivity.class);
                intent.putExtra("bundle_key_local_file_from_type", 24658);
                intent.putExtra("bucket_name", getString(R.string.upload_type_video));
                startActivity(intent);
                break;
            case R.id.type_music:
                Logger2.log("backup type_music click");
                // Music, documents, apps and archives pass only the fromType extra and no
                // bucket_name.
                intent = new Intent(getBaseActivity(), AudioListActivity.class);
                intent.putExtra("bundle_key_local_file_from_type", 24658);
                startActivity(intent);
                break;
            case R.id.type_doc:
                Logger2.log("backup type_doc click");
                intent = new Intent(getBaseActivity(), DocListActivity.class);
                intent.putExtra("bundle_key_local_file_from_type", 24658);
                startActivity(intent);
                break;
            case R.id.type_app:
                Logger2.log("backup type_app click");
                intent = new Intent(getBaseActivity(), ApkListActivity.class);
                intent.putExtra("bundle_key_local_file_from_type", 24658);
                startActivity(intent);
                break;
            case R.id.type_zip:
                Logger2.log("backup type_other click");
                intent = new Intent(getBaseActivity(), ZipListActivity.class);
                intent.putExtra("bundle_key_local_file_from_type", 24658);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
