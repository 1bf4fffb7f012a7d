/*
 * Shows six category tiles for local files, and each tap opens the matching browser activity.
 * Every launched intent carries fromType 24657, the value that makes DocListFragment build a
 * MediaModelLoader rather than the cloud loader. Image and video open bucket activities, while
 * music, documents, apps and archives open flat list activities. onViewReady must run before taps
 * arrive, because it gives each tile its selectable background and registers this fragment as its
 * click listener.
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
import com.wellelia.cloud.activity.desktop.filemanager.ImageBucketActivity;
import com.wellelia.cloud.activity.desktop.filemanager.VideoBucketActivity;
import com.wellelia.cloud.activity.desktop.filemanager.ZipListActivity;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.ViewUtil;

public class LocalAllDataManagerFragment extends BaseFragment implements View.OnClickListener {
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_local_all_data_manager, container, false);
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
        findView(R.id.type_music).setOnClickListener(this);
        findView(R.id.type_doc).setOnClickListener(this);
        findView(R.id.type_app).setOnClickListener(this);
        findView(R.id.type_zip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each case only picks the target activity; the shared extra and startActivity follow
        // after the switch.
        switch (v.getId()) {
            case R.id.type_image:
                Logger2.log("type_image click");
                intent = new Intent(getActivity(), ImageBucketActivity.class);
                break;
            case R.id.type_video:
                Logger2.log("type_video click");
                intent = new Intent(getBaseActivity(), VideoBucketActivity.class);
                break;
            case R.id.type_music:
                Logger2.log("type_music click");
                intent = new Intent(getBaseActivity(), AudioListActivity.class);
                break;
            case R.id.type_doc:
                Logger2.log("type_doc click");
                intent = new Intent(getBaseActivity(), DocListActivity.class);
                break;
            case R.id.type_app:
                Logger2.log("type_app click");
                intent = new Intent(getBaseActivity(), ApkListActivity.class);
                break;
            case R.id.type_zip:
                Logger2.log("type_other click");
                intent = new Intent(getBaseActivity(), ZipListActivity.class);
                break;
            default:
                // Views other than the six tiles return here, so no intent is started with an
                // unset target.
                return;
        }
        // 24657 is also DocListFragment's default fromType, so the local loader is used even when
        // this extra is missing.
        intent.putExtra("bundle_key_local_file_from_type", 24657);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        disposeAll();
        super.onDestroy();
    }
}
