/*
 * Lets the user pick local files on three tabs (music, documents, others) and upload them to a
 * cloud destination. TabPagerAdapter holds three ChooseFileCommonFragment pages. The tab icons on
 * pages 1 and 2 open filter popups, and CategoryMenuClickListener uses them to reload the visible
 * page with a category. Selection changes reach onSelectionChanged, which updates the
 * navigation-bar action for the visible page. The upload button gathers the selections from all
 * pages, keeps only files that exist (checked on the io thread), and hands them to
 * uploadWithWifiCheck and then uploadFiles. onSearch opens UploadSearchResultActivity with a type
 * taken from the current tab.
 */
package com.wellelia.cloud.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractSearchActivity;
import com.wellelia.cloud.activity.netdisk.UploadPathChooseActivity;
import com.wellelia.cloud.callback.RefreshCallback;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.TransWithoutWifiDialog;
import com.wellelia.cloud.fragment.chat.ChooseFileCommonFragment;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.FileFilterPopup;
import com.wellelia.cloud.widget.LineTabsView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传文件“其他”页面
 */
public class UploadOtherActivity extends AbstractSearchActivity implements View.OnClickListener,RefreshCallback {

    LineTabsView tabsView;
    ViewPager pager;

    TabPagerAdapter pagerAdapter;
    private TextView uploadToText;

    /**
     * currentPath is the upload destination and is replaced by a path-picker result; hardwareId
     * and printPath come from the launching intent unchanged. A non-empty hardwareId switches
     * uploadFiles to the hardware route, and printPath is shown as the label only when both of
     * these are non-empty.
     */
    private String currentPath, hardwareId, printPath;

    @Override
    protected String getTitleText() {
        return getString(R.string.ars_other);
    }

    /**
     * 在wifi网络或者明确知晓“非Wifi”网络的情况下继续上传
     */
    private void uploadWithWifiCheck(final ArsLoadingDialog dialog, final List<File> files) {

        // Uploads start at once on Wi-Fi or when the user has allowed transfers without Wi-Fi;
        // otherwise the loading dialog gives way to the question, and they start (loading again)
        // only if the user presses continue.
        boolean wifiOrNo = NetworkUtils.isWifiConnected(asFragmentActivity()) || AccountPreferences.getInstance().isTransWithoutWifi();
        if (wifiOrNo) {
            uploadFiles(dialog, files);
        } else {
            dialog.dismiss();
            new TransWithoutWifiDialog().setContinueListener(new TransWithoutWifiDialog.ContinueListener() {
                @Override
                public void onContinue() {
                    dialog.showLoading(getSupportFragmentManager());
                    uploadFiles(dialog, files);
                }
            }).showIn(getSupportFragmentManager());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras that were not supplied come back as null.
        currentPath = getIntent().getStringExtra("path");
        hardwareId = getIntent().getStringExtra("hardwareId");
        printPath = getIntent().getStringExtra("printPath");

        // Defaults to false, in which case the destination row gets no click listener and the
        // destination cannot be changed.
        boolean canChooseTargetPath = getIntent().getBooleanExtra("canChooseTargetPath", false);

        setContentView(R.layout.activity_upload_other);
        initViews(canChooseTargetPath);
    }

    private void initViews(boolean canChooseTargetPath) {
        pager = (ViewPager) findView(R.id.pager);
        tabsView = (LineTabsView) findView(R.id.upload_file_tab);

        // Page order is music, documents, others, matching titles. collectMedia reads positions 0
        // to 2 and onSearch maps positions to search types, so reordering the pages means changing
        // both of those.
        Fragment[] fragments = new Fragment[]{ChooseFileCommonFragment.newInstance(9, 4),
                ChooseFileCommonFragment.newInstance(9, 2),
                ChooseFileCommonFragment.newInstance(9, 99)};
        String[] titles = new String[]{getString(R.string.chat_choose_file_music), getString(R.string.chat_choose_file_doc), getString(R.string.chat_choose_file_others)};

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);
        // A limit of 3 covers every other page, so all three fragments stay created and selections
        // made on hidden tabs are still there when collectMedia reads them.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new PageChangeListener(this));
        // Only tabs 1 and 2 (documents and others) get a filter icon, so the music tab never opens
        // a popup.
        tabsView.setIconTabs(titles, new int[]{1, 2}, new int[]{R.drawable.ic_choose_doc_file_into, R.drawable.ic_choose_doc_file_into});
        tabsView.setOnIconclickListener(new LineTabsView.OnIconClickListener() {
            @Override
            public void onIconClick(View iconView, int index, int targetPosition) {
                FileFilterPopup popup;
                View popupView;

                // targetPosition picks the popup layout. The width is the callback's index value
                // plus 20dp. The document list has a fixed height of 200dp, while the others list
                // wraps its content.
                switch (targetPosition) {
                    case 1:
                        popup = new FileFilterPopup(asFragmentActivity());
                        popup.setWidth(index + UiUtil.dp2px(20.0F));
                        popup.setHeight(UiUtil.dp2px(200.0F));
                        popupView = LayoutInflater.from(asFragmentActivity()).inflate(R.layout.popup_window_file_category_doc, null);
                        popupView.findViewById(R.id.category_all).setOnClickListener(new CategoryMenuClickListener(popup));
                        popupView.findViewById(R.id.category_word).setOnClickListener(new CategoryMenuClickListener(popup));
                        popupView.findViewById(R.id.category_excel).setOnClickListener(new CategoryMenuClickListener(popup));
                        popupView.findViewById(R.id.category_ppt).setOnClickListener(new CategoryMenuClickListener(popup));
                        popupView.findViewById(R.id.category_pdf).setOnClickListener(new CategoryMenuClickListener(popup));
                        popupView.findViewById(R.id.category_txt).setOnClickListener(new CategoryMenuClickListener(popup));
                        popupView.findViewById(R.id.category_doc_other).setOnClickListener(new CategoryMenuClickListener(popup));
                        break;
                    case 2:
                        popup = new FileFilterPopup(asFragmentActivity());
                        popup.setWidth(index + UiUtil.dp2px(20.0F));
                        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                        popupView = LayoutInflater.from(asFragmentActivity()).inflate(R.layout.popup_window_file_category_else, null);
                        popupView.findViewById(R.id.category_zip).setOnClickListener(new CategoryMenuClickListener(popup));
                        popupView.findViewById(R.id.category_apk).setOnClickListener(new CategoryMenuClickListener(popup));
                        popupView.findViewById(R.id.category_other_all).setOnClickListener(new CategoryMenuClickListener(popup));
                        break;
                    default:
                        // Any other position, such as the music tab, returns before a popup is
                        // built.
                        return;
                }

                popup.setContentView(popupView);
                // Outside-touchable and focusable let a tap outside or the back key close the
                // popup. The popup then drops down under the icon, shifted 10dp left and 1dp up.
                popup.setOutsideTouchable(true);
                popup.setFocusable(true);
                popup.setBackgroundDrawable(ContextCompat.getDrawable(UploadOtherActivity.this, R.drawable.bg_chat_file_filter));
                popup.showAsDropDown(iconView, -UiUtil.dp2px(10.0F), -UiUtil.dp2px(1.0F));
            }
        });

        tabsView.bindViewPager(pager);

        uploadToText = (TextView) findView(R.id.upload_to_tv);
        // For example, hardwareId "h1" with printPath "/p" shows "/p", but an empty hardwareId
        // shows currentPath whatever printPath holds.
        String text = (TextUtils.isEmpty(hardwareId) || TextUtils.isEmpty(printPath)) ? currentPath : printPath;
        showPath(text);

        View uploadToLayout = findView(R.id.upload_to_layout);
        View uploadButton = findView(R.id.upload_btn);

        if(canChooseTargetPath)
            uploadToLayout.setOnClickListener(this);

        uploadButton.setOnClickListener(this);

        ViewUtil.setSelectableBackground(uploadToLayout,uploadButton);
    }


    /**
     * 上传到选定路径
     */
    private void uploadFiles(ArsLoadingDialog dialog, List<File> files) {
        // With no hardwareId the files go to currentPath through uploadFilesWithDialog. Otherwise
        // hardwareId, printPath and currentPath all go to uploadFilesToPath.
        if(TextUtils.isEmpty(hardwareId)){
            FileActions.uploadFilesWithDialog(this, true, dialog, currentPath, files);
        }else{
            FileActions.uploadFilesToPath(this, true, dialog, hardwareId, printPath, currentPath, files);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. 4099 is the request code that onClick uses for the
        // path picker, and only currentPath is replaced, so hardwareId and printPath keep the
        // values from the intent.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 4099:
                    currentPath = data.getStringExtra("path");
                    showPath(currentPath);
                    break;
            }
        }
    }

    private void showPath(String path) {
        if(path.equals("/"))
            path = getString(R.string.netdisk);

        if (path.startsWith("/*public*")) {
            String relative = path.substring((path.startsWith("/*public*/") ? "/*public*/" : "/*public*").length());
            if (!relative.startsWith("/")) {
                relative = "/" + relative;
            }

            path = "/" + getString(R.string.home_folder) + relative;
        }

        uploadToText.setText(path);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_to_layout:
                Bundle bundle = new Bundle();
                // The picker always opens at the root, whatever currentPath is.
                bundle.putString("currentpath", "/");
                bundle.putString("title",getString(R.string.netdisk));

                Intent intent = new Intent(this, UploadPathChooseActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 4099);
                break;

            case R.id.upload_btn:
                List<MediaModel> selected = collectMedia();
                // With nothing ticked on any tab, a toast is shown and no dialog opens.
                if (!selected.isEmpty()) {

                    final ArsLoadingDialog dialog = new ArsLoadingDialog();
                    // The dialog cannot be cancelled by the user; it is dismissed either by
                    // uploadWithWifiCheck before the Wi-Fi question or by the upload code it is
                    // passed to.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.showLoading(getSupportFragmentManager());

                    // File existence is checked on the io thread, and paths that no longer exist
                    // are dropped silently, so the list passed on may be shorter than the
                    // selection or even empty. The result moves back to the main thread because
                    // uploadWithWifiCheck shows dialogs.
                    Flowable.just(selected).observeOn(Schedulers.io()).map(new Function<List<MediaModel>, List<File>>() {
                        @Override
                        public List<File> apply(List<MediaModel> mediaModels) throws Exception {
                            List<File> files = new ArrayList<>();
                            for (MediaModel model : mediaModels) {
                                File file = new File(model.path);
                                if (file.exists()) {
                                    files.add(file);
                                }
                            }
                            return files;
                        }
                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<File>>() {
                        @Override
                        public void accept(List<File> files) throws Exception {
                            uploadWithWifiCheck(dialog, files);
                        }
                    });
                } else {
                    showToastResource(R.string.choose_file);
                }
                break;
        }
    }


    public static class TabPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The constructor stores the caller's arrays rather than copies, and instantiateItem
         * writes into the fragments array in place.
         */
        Fragment[] fragments = new Fragment[0];
        String[] titles = new String[0];

        public TabPagerAdapter(FragmentManager fm,Fragment[] fragments,String[] titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances held in fragments, which instantiateItem keeps in step with the
            // pages shown. The casts in collectMedia and
            // updateSelectAction depend on every page being a ChooseFileCommonFragment.
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment it already holds, such as one restored from
            // saved state, instead of calling getItem. Storing it makes later getItem calls return
            // the page that is actually on screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // This is 3 here, and titles must be at least as long as fragments or getPageTitle
            // fails.
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Works on the visible page only and has three outcomes: every item selected shows a
     * deselect-all text button, nothing selected shows right button 1 with no text, and a partial
     * selection shows a select-all text button. The fragment is captured, so the buttons act on
     * the page that was visible when they were set.
     */
    private void updateSelectAction() {
        final int index = pager.getCurrentItem();
        final ChooseFileCommonFragment fragment = (ChooseFileCommonFragment) pagerAdapter.getItem(index);
        if (fragment.isAllSelected()) {
            getNavigationBar().hideRightButton1();
            getNavigationBar().setRightTextButton(R.string.action_deselect_all, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.clearSelection();
                }
            });
        } else {
            if (fragment.getSelectedMedia().size() <= 0) {
                getNavigationBar().showRightButton1();
                getNavigationBar().hideRightText();
            } else {
                getNavigationBar().hideRightButton1();
                getNavigationBar().setRightTextButton(R.string.action_select_all, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.selectAll();
                    }
                });
            }
        }
    }

    /**
     * 获取选中列表
     */
    private List<MediaModel> collectMedia() {
        // Selections are joined in tab order (music, documents, others), and an item picked on
        // more than one tab appears more than once.
        List<MediaModel> selected = new ArrayList<>();
        ChooseFileCommonFragment musicFragment = (ChooseFileCommonFragment) pagerAdapter.getItem(0);
        ChooseFileCommonFragment docFragment = (ChooseFileCommonFragment) pagerAdapter.getItem(1);
        ChooseFileCommonFragment otherFragment = (ChooseFileCommonFragment) pagerAdapter.getItem(2);

        selected.addAll(musicFragment.getSelectedMedia());
        selected.addAll(docFragment.getSelectedMedia());
        selected.addAll(otherFragment.getSelectedMedia());

        return selected;
    }

    @Override
    public void onSelectionChanged() {
        updateSelectAction();
    }

    @Override
    protected void onSearch(String key) {
        // search types: 16 music, 7 documents, 19 others
        int type;
        final int position = pager.getCurrentItem();
        // Position 0, and any position outside 1 and 2, searches type 16.
        switch (position) {
            case 1:
                type = 7;
                break;
            case 2:
                type = 19;
                break;
            default:
                type = 16;
                break;
        }

        Intent i = new Intent(this, UploadSearchResultActivity.class);
        i.putExtra("searchType", type);
        // Only currentPath is passed, not hardwareId or printPath, so uploads started from the
        // results page take the plain uploadFilesWithDialog route.
        i.putExtra("currentPath", currentPath);
        i.putExtra("keyWord", key);
        startActivity(i);
    }

    private static class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * A weak reference keeps the pager's listener from holding the activity alive, and
         * onPageSelected does nothing once it has been cleared.
         */
        WeakReference<UploadOtherActivity> activityRef = null;

        public PageChangeListener(UploadOtherActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // Switching tabs refreshes the navigation-bar action so it matches the newly shown
            // page's selection.
            if (activityRef.get() != null) {
                activityRef.get().updateSelectAction();
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    /**
     * 文档分类监听
     */
    private class CategoryMenuClickListener implements View.OnClickListener {
        private FileFilterPopup popup;

        public CategoryMenuClickListener(FileFilterPopup popup) {
            this.popup = popup;
        }

        @Override
        public void onClick(View v) {
            int category;
            // category_all and any unlisted view id both fall through to 2. The other ids from
            // both popups map to their own codes.
            switch (v.getId()) {
                case R.id.category_all:
                default:
                category = 2;
                break;
                case R.id.category_word:
                    category = 201;
                    break;
                case R.id.category_excel:
                    category = 203;
                    break;
                case R.id.category_ppt:
                    category = 202;
                    break;
                case R.id.category_pdf:
                    category = 204;
                    break;
                case R.id.category_txt:
                    category = 205;
                    break;
                case R.id.category_doc_other:
                    category = 299;
                    break;
                case R.id.category_zip:
                    category = 7;
                    break;
                case R.id.category_apk:
                    category = 602;
                    break;
                case R.id.category_other_all:
                    category = 99;
                    break;

            }

            // The popup closes before the reload so it does not stay over the refreshed list.
            if (popup != null) {
                popup.dismiss();
            }

            // The category applies to the page currently shown in the pager.
            final int position = pager.getCurrentItem();
            ChooseFileCommonFragment fragment = (ChooseFileCommonFragment) pagerAdapter.getItem(position);

            // The category is stored on the fragment and also passed to loadLocalMedia, so the
            // fragment keeps it as well as loading with it.
            fragment.setCategory(category);
            fragment.loadLocalMedia(category, true);
        }
    }
}
