/*
 * Hosts a ShareCircleAddFragment in R.id.fragment_container for picking files to share into a
 * circle. The first fragment receives the launching intent's extras, and replaceFragment stacks
 * further fragments. Every action asks findFragmentById for whichever fragment is on top at that
 * moment. The right navigation button creates a folder at that fragment's path and resets it on
 * success. The confirm button copies the fragment's items into the static
 * ShareCircleActivity.cachedFiles, returns RESULT_OK and finishes.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.netdisk.CreateFolderDialog;
import com.wellelia.cloud.fragment.sharecircle.ShareCircleAddFragment;
import com.wellelia.cloud.ui.FileActions2;

public class ShareCircleAddActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Adds the root fragment without a back stack entry, so pressing back from it leaves the
     * activity; commitAllowingStateLoss lets the commit go through even after state has been
     * saved.
     */
    private void showCircleAddFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, ShareCircleAddFragment.newInstance(getIntent().getExtras()));
        transaction.commitAllowingStateLoss();
    }

    public void replaceFragment(Bundle args) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, ShareCircleAddFragment.newInstance(args));
        // The back stack entry lets the back key pop to the previous fragment instead of closing
        // the activity.
        transaction.addToBackStack((String) null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightTvBtn:
                // Both the folder path and the later resetPage call target the top fragment at the
                // time they run, which after replaceFragment is the newest one.
                FileActions2.createFolder(this, ((ShareCircleAddFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getPath(), new CreateFolderDialog.OnCreateFolderListener() {
                    @Override
                    public void onSuccess() {
                        ((ShareCircleAddFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).resetPage();
                    }

                    @Override
                    public void onFailure() {

                    }
                });
                break;
            case R.id.ok_btn:
                // Clearing first leaves the shared static list holding only this confirmed
                // selection, with nothing from earlier picks.
                ShareCircleActivity.cachedFiles.clear();
                ShareCircleActivity.cachedFiles.addAll(((ShareCircleAddFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getItems());
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharecircle_add);
        getNavigationBar().setupBar();
        getNavigationBar().showBar();
        getNavigationBar().setTitle("云盘");
        getNavigationBar().setRightTextButton(R.string.create, this);
        findViewById(R.id.button_shadow).setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x147B65FD, 0x00FFFFFF}));
        TextView btn = (TextView) findViewById(R.id.ok_btn);
        btn.setText("确认共享");
        btn.setTextColor(getResources().getColor(R.color.text_purple));
        btn.setOnClickListener(this);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding again would put a second one in the container.
        if (savedInstanceState == null) {
            showCircleAddFragment();
        }
    }
}
