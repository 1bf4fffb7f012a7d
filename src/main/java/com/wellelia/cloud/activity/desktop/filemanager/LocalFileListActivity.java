/*
 * Hosts a stack of LocalFileListFragment levels for browsing a local directory tree and sends
 * bottom-bar actions to the fragment on top. pathStack holds each level's fragment tag and
 * pathTitles each level's title: both grow in initFragment and pushFragment and shrink in
 * onBackPressed, and every action finds the current fragment with pathStack.peek(). Each level's
 * arguments carry the title list, target_path, storage type and file_from_type. A Volume bus event
 * presses back that many times, and both lists are saved and restored across recreation.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractActionModeActivity;
import com.wellelia.cloud.activity.AbstractFileListActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.BottomMoreActionDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.actions.BottomActionBean;
import com.wellelia.cloud.domain.actions.BottomActionType;
import com.wellelia.cloud.event.Volume;
import com.wellelia.cloud.fragment.desktop.filemanager.LocalFileListFragment;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.ui.BottomActionFactory;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Stack;

public class LocalFileListActivity extends AbstractActionModeActivity {
    //仅仅管理文件列表页面的内部Fragment的跳转，startActivity不算
    private Stack<String> pathStack;
    private ArrayList<String> pathTitles;
    /**
     * target_path from the intent, passed unchanged to every level.
     */
    private String targetPath;
    /**
     * Bottom-bar and more-menu actions chosen by the intent's media_type; its mode follows the
     * selection count.
     */
    private BottomActionBean bottomActions;

    /**
     * Sends an action to the fragment whose tag is on top of pathStack; COPY and MOVE do nothing
     * here.
     */
    private void onBottomAction(BottomActionType type) {
        switch (type) {
            case OPEN_OTHERS:
                ((LocalFileListFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek())).openSelected();
                break;
            case MORE:
                showMoreDialog();
                break;
            case PROPERTY:
                ((LocalFileListFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek())).showProperties();
                break;
            case DLNA:
                ((LocalFileListFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek())).showDlnaSearch();
                break;
            case SHARE:
                ((LocalFileListFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek())).shareSelected();
                break;
            case RENAME:
                ((LocalFileListFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek())).renameSelected();
                break;
            case PLAY:
                ((LocalFileListFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek())).openWithMedia();
                break;
            case COPY:
            case MOVE:
                break;
            case UPLOAD:
                ((LocalFileListFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek())).uploadSelected();
                break;
            case DELETE:
                ((LocalFileListFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek())).deleteSelected();
                break;
        }
    }

    /**
     * Presses back getVolume() times, and a count of 0 or less does nothing. Each press pops one
     * level through onBackPressed.
     */
    private void onBackEvent(Volume recode) {
        int times = recode.getVolume();
        for (int i = 0; i < times; i++) {
            onBackPressed();
        }

    }

    /**
     * Adds the root level without a back stack entry, so a back press at the root reaches
     * super.onBackPressed with no entries and closes the activity. The root tag is the
     * bundle_key_root_dir extra, and the intent's extras bundle, with the added keys, becomes the
     * fragment arguments.
     */
    private void initFragment() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        LocalFileListFragment fragment = new LocalFileListFragment();
        Bundle bundle = getIntent().getExtras();
        String tag = bundle.getString("bundle_key_root_dir");
        String rootTitle = bundle.getString("bundle_key_file_manager_file_list_root_title");
        int fromType = bundle.getInt("file_from_type", 0);
        pathStack.push(tag);
        pathTitles.add(rootTitle);
        bundle.putStringArrayList("bundle_key_file_manager_file_list_path_datas", pathTitles);
        bundle.putString("target_path", targetPath);
        bundle.putString("bundle_key_file_manager_storage_type", getIntent().getStringExtra("bundle_key_file_manager_storage_type"));
        bundle.putInt("file_from_type", fromType);
        fragment.setArguments(bundle);
        t.add(R.id.fragment_container, fragment, tag);
        t.commit();
    }

    /**
     * The clicked view's id is read as the index into getMoreActions().
     */
    private void showMoreDialog() {
        BottomMoreActionDialog dialog = new BottomMoreActionDialog(this, bottomActions.getMoreActions(), bottomActions.isMultiMode());
        dialog.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBottomAction(bottomActions.getMoreActions()[v.getId()].getType());
            }
        });
        dialog.show();
    }

    /**
     * Replaces the top level and adds a back stack entry named by path, so one back press returns
     * to the previous level; path is also the tag that pathStack.peek() looks up later. The new
     * level's title comes from the caller's bundle under the root-title key.
     */
    public void pushFragment(Fragment fragment, Bundle bundle, String path) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        pathStack.push(path);
        pathTitles.add(bundle.getString("bundle_key_file_manager_file_list_root_title"));
        bundle.putStringArrayList("bundle_key_file_manager_file_list_path_datas", pathTitles);
        bundle.putString("target_path", targetPath);
        bundle.putString("bundle_key_file_manager_storage_type", getIntent().getStringExtra("bundle_key_file_manager_storage_type"));
        bundle.putInt("file_from_type", getIntent().getIntExtra("file_from_type", 0));
        fragment.setArguments(bundle);
        t.replace(R.id.fragment_container, fragment, path);
        t.addToBackStack(path);
        t.commit();
    }

    @Override
    protected void onFirstActionClick(View view) {
        // Each of the five bottom buttons runs the action at the same index.
        onBottomAction(bottomActions.getBottomActions()[0].getType());
    }


    @Override
    public void onBind(AlarmViewHelper hold, BaseAlarmDialog dialog) {
        super.onBind(hold, dialog);
        // Dialog type 20031 casts the selection from the top fragment, after the parent has
        // handled the bind.
        int type2 = dialog.getType();
        switch (type2) {
            case 20031:
                ((LocalFileListFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek())).castSelected();
                break;
        }
    }

    @Override
    protected void initActionButtons(TextView... views) {
        // Button i shows action i with its icon above the text; a null slot hides its button.
        for (int i = 0; i < views.length; i++) {
            if (bottomActions.getBottomActions()[i] != null) {
                views[i].setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        ResourcesCompat.getDrawable(getResources(), bottomActions.getBottomActions()[i].getDrawableRes(), null),
                        null,
                        null);
                views[i].setText(bottomActions.getBottomActions()[i].getTextRes());
                bottomActions.bindView(i, views[i]);
            } else {
                views[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onSecondActionClick(View view) {
        onBottomAction(bottomActions.getBottomActions()[1].getType());
    }

    @Override
    protected void onThirdActionClick(View view) {
        onBottomAction(bottomActions.getBottomActions()[2].getType());
    }

    @Override
    protected void onFourthActionClick(View view) {
        onBottomAction(bottomActions.getBottomActions()[3].getType());
    }

    @Override
    protected void onFifthActionClick(View view) {
        onBottomAction(bottomActions.getBottomActions()[4].getType());
    }

    //文件列表页面无论点击后退按钮还是点击menu都走这里
    @Override
    public void onBackPressed() {
        // Popping before super.onBackPressed keeps both lists in step with the fragment back
        // stack, one level per press.
        pathStack.pop();
        if (pathTitles.size() > 0) {
            //pathStack是最末路径,而pathTitles是全路径
            pathTitles.remove(pathTitles.size() - 1);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_file_list);
        // Subscribed before the lists are created, so a Volume event is handled only on the main
        // thread after onCreate returns.
        addDisposables(RxBus.getInstance().observe(Volume.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Volume>() {
                    @Override
                    public void accept(Volume recode) throws Exception {
                        onBackEvent(recode);
                    }
                }));
        pathStack = new Stack<>();
        pathTitles = new ArrayList<>();
        targetPath = getIntent().getStringExtra("target_path");
        MediaTypes.MediaType type = (MediaTypes.MediaType) getIntent().getSerializableExtra("media_type");
        if (type == null) {
            type = MediaTypes.MediaType.other;
        }
        bottomActions = new BottomActionFactory().getReceivedActions(type);
        // A recreated screen gets its fragments back from the fragment manager and its levels
        // from saved state; initFragment here would add a second root.
        if (savedInstanceState != null) {
            pathStack.addAll(savedInstanceState.getStringArrayList("mPathStack"));
            pathTitles.addAll(savedInstanceState.getStringArrayList("mPathTitles"));
        } else {
            initFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the Stack bottom to top; addAll on restore appends in the same order, so peek
        // still returns the top tag.
        outState.putStringArrayList("mPathStack", new ArrayList<>(pathStack));
        outState.putStringArrayList("mPathTitles", pathTitles);
    }

    @Override
    protected void onDestroy() {
        clearDisposables();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar home button takes the same path as a back press, so the lists stay in step.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Selection callback for a level's list; each check change switches bottomActions to the mode
     * for the new selected count.
     */
    public class FileSelectionAdapter extends AbstractFileListActivity.FileListActionModeCallback {
        private LocalFileListActivity activity;

        public FileSelectionAdapter(LocalFileListActivity fileListActivity, MultiChoiceRecyclerView recyclerView) {
            super(recyclerView);
            activity = fileListActivity;
        }

        @Override
        protected AbstractActionModeActivity getActivity() {
            return activity;
        }

        @Override
        public void onItemCheckedStateChanged(int position, boolean selected) {
            super.onItemCheckedStateChanged(position, selected);
            bottomActions.setModeByCount(recyclerView.getSelectedPositions().size());
        }
    }
}
