/*
 * Shows the contents of one share-circle directory by hosting a file fragment in
 * R.id.fragment_container and routing toolbar, tab, overlay and action-mode clicks to it. The
 * directory descriptor, circle id, role, name and icon arrive as intent extras in onCreate and are
 * forwarded to the search, settings and category screens. Sort and display-mode choices are
 * written to AccountPreferences, and then the fragment currently in the container is told to
 * reload or toggle its layout. Event-bus subscriptions keep name and role in step for the same
 * circle and are released in onDestroy. Handlers look the fragment up by container id on each
 * call, so they act on whichever fragment replaceFileFragment last installed.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.CategoryActivity;
import com.wellelia.cloud.activity.netdisk.CategoryDocActivity;
import com.wellelia.cloud.activity.netdisk.CategoryTimeLineActivity;
import com.wellelia.cloud.activity.netdisk.SearchResultActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.task.UploadTypeDialog;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.event.file.Pair2;
import com.wellelia.cloud.event.file.RoleChangedEvent;
import com.wellelia.cloud.fragment.sharecircle.ShareCirclePcsFileFragment;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.ui.FileActions3;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;
import io.reactivex.android.schedulers.AndroidSchedulers;

//共享圈文件页面
public class ShareCirclePcsFileListActivity extends AbstractShareCircleActionModeActivity implements View.OnClickListener {

    /**
     * Directory descriptor read from the "dataBean" extra. Its full path and name seed the first
     * fragment, the permission checks run against it, and it is forwarded as "dataBean" to the
     * search and category screens.
     */
    private FileList.DataBean fileData;
    /**
     * Overlay holding the sort options and the display-mode switch. The sort tab opens it; back, a
     * touch on it, or any click routed through onClick closes it.
     */
    private View sortFrame;
    /**
     * Overlay holding the file-type shortcuts. It opens and closes the same way as sortFrame.
     */
    private View categoryFrame;
    /**
     * Assigned in setActionItems to the third action view and toggled by setActionsEnabled, so it
     * stays null until setActionItems has run.
     */
    private TextView renameTab;
    /**
     * Assigned in setActionItems to the fifth action view, and toggled together with renameTab.
     */
    private TextView detailTab;

    /**
     * Option labels inside sortFrame. Each time the sort tab opens, onClick rewrites their text so
     * that only the active key carries a suffix.
     */
    private TextView sortByNameView;
    private TextView sortByTimeView;
    private TextView sortBySizeView;

    // group id
    private int groupId;
    /**
     * Taken from the "role" extra, defaulting to 0, and replaced by RoleChangedEvent for this
     * groupId. It is passed on to the search and settings screens.
     */
    private int role;
    /**
     * Taken from the "name" extra and replaced by Pair2 events whose code equals groupId.
     */
    private String name;
    /**
     * Taken from the "icon" extra and forwarded unchanged to the search and settings screens.
     */
    private String icon;

    /**
     * Called from PcsFileChoiceCallback. Only rename and detail are switched, while delete,
     * download and share are left as they are. It needs setActionItems to have assigned both
     * fields first.
     */
    private void setActionsEnabled(boolean enabled) {
        renameTab.setEnabled(enabled);
        detailTab.setEnabled(enabled);
    }

    /**
     * Builds the first fragment from the activity's extras plus groupId, path and title. It runs
     * only on a fresh create, because on recreation the fragment manager restores the existing
     * fragment and adding another would stack a second one in the container.
     */
    private void addFileFragment(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Bundle argus = getIntent().getExtras();
        if (argus != null) {
            // These keys replace any extras of the same name. If the intent carries no extras,
            // newInstance receives null and none of these values are set.
            argus.putInt("groupId", groupId);
            argus.putString("path", fileData.getFullPath());
            argus.putString("title", fileData.getFile_name());;
        }

        ft.add(R.id.fragment_container, ShareCirclePcsFileFragment.newInstance(argus));
        // commitAllowingStateLoss lets the transaction go through even after state has been saved,
        // at the cost of losing it if the activity is later restored from that state.
        ft.commitAllowingStateLoss();
    }

    /**
     * Runs right after show_mode_switch has stored the new value. It reads that value first, so
     * getDisplayMode already returns it when the fragment's toggleLayout runs.
     */
    private void refreshDisplayMode(){
        displayMode = AccountPreferences.getInstance().getFileShowBy();
        ShareCirclePcsFileFragment fragment = (ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragment.toggleLayout();
    }

    /**
     * Assigned only in refreshDisplayMode. Until the first switch it keeps the int default 0, not
     * the stored preference.
     */
    private int displayMode;
    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * Swaps in a fresh fragment built from argus and pushes the transaction onto the back stack
     * without a name. Once both overlays are closed, super.onBackPressed pops back to the previous
     * fragment.
     */
    public void replaceFileFragment(Bundle argus) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, ShareCirclePcsFileFragment.newInstance(argus));
        ft.addToBackStack((String) null);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onAction1Click(View view) {
        // Delete is forwarded without a permission check, unlike download and share.
        ShareCirclePcsFileFragment fragment = (ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragment.deleteSelected();
    }

    @Override
    protected void onSearch(String keyword) {
        // A null or empty keyword shows a toast, and no search screen is started.
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(asFragmentActivity(), R.string.message_keyword_null, Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle bundle = null;
        Intent intent = null;
        // The circle identity travels as plain intent extras, and the query context travels in a
        // separate bundle. bundle_key_from is 2 here, the same value sent to the category screens.
        intent = new Intent(this, SearchResultActivity.class);
        int color = getResources().getColor(R.color.text_purple);
        intent.putExtra("searchThemeColor", color);
        intent.putExtra("id", groupId);
        intent.putExtra("role", role);
        intent.putExtra("name", name);
        intent.putExtra("icon", icon);
        intent.putExtra("bundle_key_from", 2);
        bundle = new Bundle();
        bundle.putString("title", getString(R.string.title_activity_search_result));
        bundle.putBoolean("issrcpage", true);
        bundle.putString("keyword", keyword);
        bundle.putParcelable("dataBean", fileData);
        // The path comes from the fragment now in the container. After replaceFileFragment it can
        // differ from fileData's full path.
        bundle.putString("currentpath", ((ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getPath());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void setActionItems(TextView... views) {
        Drawable del = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_delete_80, null);
        Drawable down = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_download_80, null);
        Drawable rename = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_rename_80, null);
        Drawable share = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_share_80, null);
        Drawable prop = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_property_80, null);

        views[0].setCompoundDrawablesWithIntrinsicBounds(null, del, null, null);
        views[1].setCompoundDrawablesWithIntrinsicBounds(null, down, null, null);
        views[2].setCompoundDrawablesWithIntrinsicBounds(null, rename, null, null);
        views[3].setCompoundDrawablesWithIntrinsicBounds(null, share, null, null);
        views[4].setCompoundDrawablesWithIntrinsicBounds(null, prop, null, null);

        views[0].setText(R.string.delete);
        views[1].setText(R.string.download);
        views[2].setText(R.string.rename);
        views[3].setText(R.string.share);
        views[4].setText(R.string.detail);

        // Keeps references to rename and detail so that selection changes can enable or disable
        // them later.
        renameTab = views[2];
        detailTab = views[4];
    }

    @Override
    protected String getTitleText() {
        return "hehe";
    }

    @Override
    protected void onAction2Click(View view) {
        // Permission code 8 is checked against the directory descriptor, not against the selected
        // files. If the check fails, a short toast is shown and nothing is downloaded.
        if (FileActions3.hasPermission(fileData, 8)) {
            ShareCirclePcsFileFragment fragment = (ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            fragment.downloadSelected();
        }
        else
        {
            UiUtil.showShortToast("您没有该目录的下载权限");
        }
    }

    @Override
    protected void onAction3Click(View view) {
        // Rename is forwarded without a permission check.
        ShareCirclePcsFileFragment fragment = (ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragment.renameSelected();
    }

    @Override
    protected void onAction4Click(View view) {
        // Share uses the same code-8 check and the same toast text as download.
        if (FileActions3.hasPermission(fileData, 8)) {
            ShareCirclePcsFileFragment fragment = (ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            fragment.shareSelected();
        }
        else
        {
            UiUtil.showShortToast("您没有该目录的下载权限");
        }

    }

    @Override
    protected void onAction5Click(View view) {
        // Detail is forwarded without a permission check. Whether it is enabled depends on
        // setActionsEnabled.
        ShareCirclePcsFileFragment fragment = (ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragment.showFileInfo();
    }

    @Override
    public void onBackPressed() {
        // Each back press closes at most one layer: the sort overlay first, then the category
        // overlay. Only when neither is shown does default back handling run, which pops the
        // fragment back stack or finishes.
        if (sortFrame.isShown()) {
            sortFrame.setVisibility(View.GONE);
        } else if (categoryFrame.isShown()) {
            categoryFrame.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // hide open frames; tapping the tab of an open frame only closes it
        if (sortFrame.isShown()) {
            if (id == R.id.sort_tab) {
                // Resource ids are never 0, so 0 matches no case below. Tapping the sort tab while
                // its overlay is open therefore only hides the overlay instead of reopening it.
                id = 0;
            }
            sortFrame.setVisibility(View.GONE);
        }

        // Both overlays are checked independently. Any click that reaches here, including a sort
        // option or a type shortcut, hides an open overlay before its action runs.
        if (categoryFrame.isShown()) {
            if (id == R.id.category_tab) {
                id = 0;
            }
            categoryFrame.setVisibility(View.GONE);
        }

        Intent intent = null;
        Bundle bundle = null;
        switch (id) {
            case R.id.trans_tab:
                intent = new Intent(this, ShareCircleTransActivity.class);
                intent.putExtra("searchThemeColor", getResources().getColor(R.color.text_purple));
                startActivity(intent);
                break;
            case R.id.sort_tab:
                sortFrame.setVisibility(View.VISIBLE);
                // A stored value of 16385 gives the grid label and the grid icon. Any other value
                // gives the list label and the plain sort icon.
                int stringId = AccountPreferences.getInstance().getFileShowBy() == 16385 ?
                        R.string.sort_mode_grid : R.string.sort_mode_list;
                ((TextView) findViewById(R.id.show_mode_switch)).setText(getString(stringId));

                if (stringId == R.string.sort_mode_list)
                    ((TextView) findViewById(R.id.show_mode_switch)).setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_sort_mode_purple, 0, 0, 0);
                else
                    ((TextView) findViewById(R.id.show_mode_switch)).setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_sort_mode_grid_purple, 0, 0, 0);
                // Odd codes 12289, 12291 and 12293 append sort_esc to the active key, and even
                // codes 12290, 12292 and 12294 append sort_desc, while the other two labels are
                // reset. For example, 12292 yields the time label plus sort_desc with name and
                // size left plain. An unknown code leaves all three labels untouched.
                switch (AccountPreferences.getInstance().getFileSortBy()) {
                    case 12289:
                        sortByNameView.setText(String.format("%s%s", getString(R.string.sort_by_name), getString(R.string.sort_esc)));
                        sortByTimeView.setText(R.string.sort_by_time);
                        sortBySizeView.setText(R.string.sort_by_size);
                        break;
                    case 12290:
                        sortByNameView.setText(String.format("%s%s", getString(R.string.sort_by_name), getString(R.string.sort_desc)));
                        sortByTimeView.setText(R.string.sort_by_time);
                        sortBySizeView.setText(R.string.sort_by_size);
                        break;
                    case 12291:
                        sortByTimeView.setText(String.format("%s%s", getString(R.string.sort_by_time), getString(R.string.sort_esc)));
                        sortByNameView.setText(R.string.sort_by_name);
                        sortBySizeView.setText(R.string.sort_by_size);
                        break;
                    case 12292:
                        sortByTimeView.setText(String.format("%s%s", getString(R.string.sort_by_time), getString(R.string.sort_desc)));
                        sortByNameView.setText(R.string.sort_by_name);
                        sortBySizeView.setText(R.string.sort_by_size);
                        break;
                    case 12293:
                        sortBySizeView.setText(String.format("%s%s", getString(R.string.sort_by_size), getString(R.string.sort_esc)));
                        sortByNameView.setText(R.string.sort_by_name);
                        sortByTimeView.setText(R.string.sort_by_time);
                        break;
                    case 12294:
                        sortBySizeView.setText(String.format("%s%s", getString(R.string.sort_by_size), getString(R.string.sort_desc)));
                        sortByNameView.setText(R.string.sort_by_name);
                        sortByTimeView.setText(R.string.sort_by_time);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.category_tab:
                categoryFrame.setVisibility(View.VISIBLE);
                break;
            case R.id.upload_tab: {
                // Upload is gated by permission code 4 on the directory descriptor. The dialog
                // gets a display path made of a fixed prefix plus the fragment title, together
                // with the fragment's real path and hardware id.
                if (FileActions3.hasPermission(fileData, 4)) {
                    UploadTypeDialog.newInstanceForDevice(
                            "/共享圈/"
                                    + ((ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getTitle(),
                            ((ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getPath(),
                            ((ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getHardwareId()
                    ).show(getSupportFragmentManager(), "dialog_upload_type");
                }
                else
                {
                    UiUtil.showShortToast("您没有此目录的上传权限");
                }
                break;
            }
            case R.id.show_mode_switch:
                // Flips between 16385 and 16386, and any other stored value becomes 16385. The new
                // value must be stored before refreshDisplayMode reads it.
                boolean isbygrid = AccountPreferences.getInstance().getFileShowBy() == 16385;
                if (isbygrid)
                    AccountPreferences.getInstance().setFileShowBy(16386);
                else
                    AccountPreferences.getInstance().setFileShowBy(16385);
                refreshDisplayMode();
                break;
            case R.id.sort_by_name:
                // Repeated taps alternate within the pair. 12289 becomes 12290, and any other
                // value, including 12290 or a time or size code, becomes 12289. The fragment then
                // reloads its files so the list follows the new order.
                if (AccountPreferences.getInstance().getFileSortBy() == 12289)
                    AccountPreferences.getInstance().setFileSortBy(12290);
                else
                    AccountPreferences.getInstance().setFileSortBy(12289);
                ((ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).loadLocalFiles();
                break;
            case R.id.sort_by_time:
                // Same toggle for time: 12291 becomes 12292, and anything else becomes 12291.
                if (AccountPreferences.getInstance().getFileSortBy() == 12291)
                    AccountPreferences.getInstance().setFileSortBy(12292);
                else
                    AccountPreferences.getInstance().setFileSortBy(12291);
                ((ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).loadLocalFiles();
                break;
            case R.id.sort_by_size:
                // Same toggle for size: 12293 becomes 12294, and anything else becomes 12293.
                if (AccountPreferences.getInstance().getFileSortBy() == 12293)
                    AccountPreferences.getInstance().setFileSortBy(12294);
                else
                    AccountPreferences.getInstance().setFileSortBy(12293);
                ((ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).loadLocalFiles();
                break;
            case R.id.rightBtn1:
                // The settings screen receives the same circle identity extras as the search
                // screen.
                intent = new Intent(this, ShareCircleSetActivity.class);
                intent.putExtra("id", groupId);
                intent.putExtra("role", role);
                intent.putExtra("name", name);
                intent.putExtra("icon", icon);
                startActivity(intent);
                break;
            case R.id.rightBtn2:
                startSearch();
                break;
            case R.id.type_image: {
                // The timeline screen gets the keys "categoryTitle" and "currentPath", spelled
                // differently from the "cagtegorytitle" and "currentpath" sent to
                // CategoryActivity. Changing a spelling changes what the target receives.
                intent = new Intent(asFragmentActivity(), CategoryTimeLineActivity.class);
                bundle = new Bundle();
                bundle.putString("categoryTitle", getString(R.string.upload_type_image));
                // Type 3 goes in through putSerializable, so it is stored as a boxed Integer, not
                // through putInt.
                bundle.putSerializable("type", 3);
                bundle.putString("currentPath", ((ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getPath());
                bundle.putInt("bundle_key_from", 2);
                bundle.putInt("groupId", groupId);
                bundle.putParcelable("dataBean", fileData);

                intent.putExtras(bundle);
                intent.putExtra("searchThemeColor", getResources().getColor(R.color.text_purple));
                startActivity(intent);
                break;
            }
            case R.id.type_video: {
                intent = new Intent(asFragmentActivity(), CategoryTimeLineActivity.class);
                bundle = new Bundle();
                bundle.putString("categoryTitle", getString(R.string.upload_type_video));
                // Same timeline screen as the image case, with type 5.
                bundle.putSerializable("type", 5);
                bundle.putString("currentPath", ((ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getPath());
                bundle.putInt("bundle_key_from", 2);
                bundle.putInt("groupId", groupId);
                bundle.putParcelable("dataBean", fileData);

                intent.putExtras(bundle);
                intent.putExtra("searchThemeColor", getResources().getColor(R.color.text_purple));
                startActivity(intent);
                break;
            }
            case R.id.type_music: {
                // Music goes to CategoryActivity with type 4 and the lower-case key spellings.
                intent = new Intent(asFragmentActivity(), CategoryActivity.class);
                intent.putExtra("searchThemeColor", getResources().getColor(R.color.text_purple));
                bundle = new Bundle();
                bundle.putString("cagtegorytitle", getString(R.string.upload_type_music));
                bundle.putSerializable("type", 4);
                bundle.putString("currentpath", ((ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getPath());
                bundle.putInt("bundle_key_from", 2);
                bundle.putInt("groupId", groupId);
                bundle.putParcelable("dataBean", fileData);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            }
            case R.id.type_doc: {
                // Documents go to a separate screen. Every value is set directly as an intent
                // extra, with no bundle and no title or type.
                intent = new Intent(asFragmentActivity(), CategoryDocActivity.class);
                int color = getResources().getColor(R.color.text_purple);
                intent.putExtra("searchThemeColor", color);
                intent.putExtra("currentpath", ((ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getPath());
                intent.putExtra("bundle_key_from", 2);
                intent.putExtra("groupId", groupId);
                intent.putExtra("dataBean", fileData);
                startActivity(intent);
                break;
            }
            case R.id.type_zip: {
                // Archive shortcut, with type 7, built the same way as the music case.
                intent = new Intent(asFragmentActivity(), CategoryActivity.class);
                intent.putExtra("searchThemeColor", getResources().getColor(R.color.text_purple));
                bundle = new Bundle();
                bundle.putString("cagtegorytitle", getString(R.string.upload_type_zip));
                bundle.putSerializable("type", 7);
                bundle.putString("currentpath", ((ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getPath());
                bundle.putInt("bundle_key_from", 2);
                bundle.putInt("groupId", groupId);
                bundle.putParcelable("dataBean", fileData);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            }
            case R.id.type_other: {
                // Catch-all shortcut, with type 99, built the same way as the music case.
                intent = new Intent(asFragmentActivity(), CategoryActivity.class);
                intent.putExtra("searchThemeColor", getResources().getColor(R.color.text_purple));
                bundle = new Bundle();
                bundle.putString("cagtegorytitle", getString(R.string.upload_type_other));
                bundle.putSerializable("type", 99);
                bundle.putString("currentpath", ((ShareCirclePcsFileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getPath());
                bundle.putInt("bundle_key_from", 2);
                bundle.putInt("groupId", groupId);
                bundle.putParcelable("dataBean", fileData);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharecircle_pcs_filelist);
        // The extras are read before addFileFragment runs, because it uses fileData and groupId.
        fileData = getIntent().getParcelableExtra("dataBean");

        groupId = getIntent().getIntExtra("id", 0);
        role = getIntent().getIntExtra("role", 0);
        name = getIntent().getStringExtra("name");
        icon = getIntent().getStringExtra("icon");

            getNavigationBar().showBackButton();
            getNavigationBar().applyDefaultStyle();

        // The title starts blank and is filled in only when a matching Pair2 event arrives.
        getNavigationBar().setTitle(CharSequence.class.cast(""));
        getNavigationBar().setRightButton1(R.drawable.ic_action_sharecircle_set, this);
        getNavigationBar().setRightButton2(R.drawable.ic_search_purple, this);
        getNavigationBar().showRightButtons();

        sortFrame     = findViewById(R.id.sort_frame);
        categoryFrame = findViewById(R.id.category_frame);

        // Touching either overlay closes both. Returning true consumes the touch so it is not
        // handled further.
        View.OnTouchListener touchListener = (view, motionEvent) -> {
            sortFrame.setVisibility(View.GONE);
            categoryFrame.setVisibility(View.GONE);
            return true;
        };
        sortFrame.setOnTouchListener(touchListener);
        categoryFrame.setOnTouchListener(touchListener);

        findViewById(R.id.trans_tab).setOnClickListener(this);
        findViewById(R.id.sort_tab).setOnClickListener(this);
        findViewById(R.id.category_tab).setOnClickListener(this);
        findViewById(R.id.upload_tab).setOnClickListener(this);

        findViewById(R.id.show_mode_switch).setOnClickListener(this);

        sortByNameView = (TextView) findViewById(R.id.sort_by_name);
        sortByTimeView = (TextView) findViewById(R.id.sort_by_time);
        sortBySizeView = (TextView) findViewById(R.id.sort_by_size);

        sortByNameView.setOnClickListener(this);
        sortByTimeView.setOnClickListener(this);
        sortBySizeView.setOnClickListener(this);

        findViewById(R.id.type_image).setOnClickListener(this);
        findViewById(R.id.type_video).setOnClickListener(this);
        findViewById(R.id.type_music).setOnClickListener(this);
        findViewById(R.id.type_doc).setOnClickListener(this);
        findViewById(R.id.type_zip).setOnClickListener(this);
        findViewById(R.id.type_other).setOnClickListener(this);

        // A null savedInstanceState means a fresh create, so this is the only case where the
        // initial fragment is added.
        if (savedInstanceState == null) {
             addFileFragment();
        }

        // Pair2 events for this circle's id replace the name and the title. observeOn moves the
        // handling to the main thread because the navigation bar is updated.
        addDisposables(RxBus.getInstance().observe(Pair2.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    if (groupId == data.getCode()) {
                        name = data.getLabel();
                        getNavigationBar().setTitle(CharSequence.class.cast(data.getLabel()));
                    }
                }));
        // Role changes for this circle's id update role, so screens opened later receive the
        // current value.
        addDisposables(RxBus.getInstance().observe(RoleChangedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    if (groupId == data.getGroupId()) {
                        role = data.getRole();
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are cleared before the superclass teardown, so no event handler touches
        // the activity after it is destroyed.
        clearDisposables();
        super.onDestroy();
    }

    /**
     * Action-mode callback that ties the recycler view's multi-selection to the activity's rename
     * and detail buttons.
     */
    public static class PcsFileChoiceCallback extends ActionModeCallback {

        private ShareCirclePcsFileListActivity activity;

        public PcsFileChoiceCallback(ShareCirclePcsFileListActivity activity, MultiChoiceRecyclerView recyclerView) {
            super(recyclerView);
            this.activity = activity;
        }

        @Override
        protected AbstractShareCircleActionModeActivity getActivity() {
            return activity;
        }

        @Override
        public void onItemCheckedStateChanged(int position, boolean isChecked) {
            super.onItemCheckedStateChanged(position, isChecked);
            // The count is read after the superclass has applied the change. Rename and detail
            // stay enabled for zero or one selected item; selecting a second item disables both.
            int count = recyclerView.getSelectedPositions().size();

            boolean enabled = false;
            if (count <= 1) enabled = true;
            activity.setActionsEnabled(enabled);
        }
    }
}
