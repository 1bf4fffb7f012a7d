/*
 * Shows local media matching a keyword and search type, lets the user tick rows and uploads the
 * ticked files to a cloud path. onCreate reads the extras and builds the title, then initViews
 * creates the adapter before loadResults queries MediaIndex on the io thread and fills it. Row
 * taps toggle the adapter's selected list. The upload button reads that list, keeps only files
 * that still exist, and passes them to uploadWithWifiCheck. The destination can be changed through
 * UploadPathChooseActivity and is labelled the same way as on the other upload screen.
 */
package com.wellelia.cloud.activity.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.UploadPathChooseActivity;
import com.wellelia.cloud.adapter.base.BaseViewHolder;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.callback.RefreshCallback;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.TransWithoutWifiDialog;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.ZeroItemDecoration;
import com.rey.material.widget.CheckBox;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 便于用户查找、选择的上传结果显示页面
 */
public class UploadSearchResultActivity extends BaseActivity implements View.OnClickListener, RefreshCallback {
    /**
     * Holds the type chosen by UploadOtherActivity.onSearch (16, 7 or 19), and defaults to 16 when
     * the extra is missing.
     */
    private int searchType;
    /**
     * title stays null when searchType is not 16, 7 or 19, because the switch in onCreate has no
     * default value.
     */
    private String currentPath, keyWord, title;

    private RecyclerView resultList;
    private ResultAdapter adapter;
    private TextView uploadButton;
    private TextView uploadToText;

    /**
     * 在wifi网络或者明确知晓“非Wifi”网络的情况下继续上传
     */
    private void uploadWithWifiCheck(final ArsLoadingDialog dialog, final List<File> files) {

        // Uploads start at once on Wi-Fi or when transfers without Wi-Fi are allowed; otherwise
        // the loading dialog gives way to the question and they start (loading again) only on
        // continue. Uploads here always go through uploadFilesWithDialog, with
        // no hardware target.
        boolean wifiOrNo = NetworkUtils.isWifiConnected(asFragmentActivity()) || AccountPreferences.getInstance().isTransWithoutWifi();
        if (wifiOrNo) {
            FileActions.uploadFilesWithDialog(this, true, dialog, currentPath, files);
        } else {
            dialog.dismiss();
            new TransWithoutWifiDialog().setContinueListener(new TransWithoutWifiDialog.ContinueListener() {
                @Override
                public void onContinue() {
                    dialog.showLoading(getSupportFragmentManager());
                    FileActions.uploadFilesWithDialog(UploadSearchResultActivity.this, true, dialog, currentPath, files);
                }
            }).showIn(getSupportFragmentManager());
        }
    }

    @Override
    public void onSelectionChanged() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_search_result);
        searchType = getIntent().getIntExtra("searchType", 16);
        currentPath = getIntent().getStringExtra("currentPath");
        keyWord = getIntent().getStringExtra("keyWord");

        switch (searchType) {
            case 16:
                // Each title joins the category name with the search-result suffix.
                title = getString(R.string.ars_music) + getString(R.string.search_result);
                break;
            case 7:
                title = getString(R.string.ars_doc) + getString(R.string.search_result);
                break;
            case 19:
                title = getString(R.string.ars_other) + getString(R.string.search_result);
                break;
            default:
                break;
        }
        initViews();
        // initViews must run first because the query's result goes into adapter.setItems.
        loadResults();
    }

    private void initViews() {
        getNavigationBar().setGrayStyle();
        getNavigationBar().setDefaultBackListener();
        getNavigationBar().setTitle((CharSequence) title);

        uploadButton = (TextView) findView(R.id.upload_btn);
        uploadButton.setOnClickListener(this);

        resultList = (RecyclerView) findView(R.id.upload_search_result_list);

        adapter = new ResultAdapter(this);
        // Stable ids come from ResultAdapter.getItemId, which uses each model's hashCode.
        adapter.setHasStableIds(true);
        resultList.addItemDecoration(new ZeroItemDecoration());
        resultList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        resultList.setAdapter(adapter);

        uploadToText = (TextView) findView(R.id.upload_to_tv);
        String path = currentPath;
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
        // Unlike UploadOtherActivity, the destination row here is always clickable.
        findView(R.id.upload_to_layout).setOnClickListener(this);
    }


    private void loadResults() {

        // The 0 only triggers the chain and is ignored. subscribeOn runs the database query on the
        // io thread.
        Flowable.just(0).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .map(new Function<Integer, List<MediaModel>>() {
                    @Override
                    public List<MediaModel> apply(Integer integer) throws Exception {
                        MediaIndex index = new MediaIndex();
                        List<MediaModel> result;

                        // Queries with the search type and keyword, passing null as the middle
                        // argument.
                        result = index.queryMediaItems(searchType, null, keyWord);

                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<MediaModel>>() {
                    @Override
                    public void accept(List<MediaModel> mediaModels) throws Exception {
                        // A null result is ignored by setItems, and a new list clears any previous
                        // selection.
                        adapter.setItems(mediaModels);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed query leaves the list with its current contents.
                    }
                });
    }

    /**
     * Returns null before initViews has built the adapter, and onClick checks for that. Otherwise
     * it returns the adapter's own list.
     */
    public List<MediaModel> getSelectedMedia() {
        if (adapter == null) {
            return null;
        }
        return adapter.getSelectedItems();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 4099:
                    // The picker's path replaces the destination, and the label is rebuilt with
                    // the same rules as in initViews.
                    currentPath = data.getStringExtra("path");
                    String path = currentPath;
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
                    break;

            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_to_layout:
                Bundle bundle = new Bundle();
                // The picker always starts at the root.
                bundle.putString("currentpath", "/");
                bundle.putString("title", getString(R.string.netdisk));

                Intent intent = new Intent(this, UploadPathChooseActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 4099);
                break;

            case R.id.upload_btn:
                List<MediaModel> selected = getSelectedMedia();
                // A null or empty selection shows a toast instead of uploading.
                if (selected != null && !selected.isEmpty()) {

                    final ArsLoadingDialog dialog = new ArsLoadingDialog();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.showLoading(getSupportFragmentManager());

                    // Missing files are dropped on the io thread. Control returns to the main
                    // thread for the Wi-Fi check and its dialogs.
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

    static class ResultAdapter extends RecyclerView.Adapter {

        /**
         * items is the list shown; selected holds the ticked models, matched by equals, and is
         * cleared whenever items is replaced.
         */
        List<MediaModel> items = new ArrayList<>();
        List<MediaModel> selected = new ArrayList<>();
        private Context context;
        private RefreshCallback listener;

        /**
         * The context doubles as the selection listener, so constructing the adapter with anything
         * else throws at once.
         */
        public ResultAdapter(Context context) {
            this.context = context;
            if (context instanceof RefreshCallback) {
                listener = (RefreshCallback) context;
            } else {
                throw new IllegalArgumentException("activity 必须实现 ChatChooseMediaListener接口");
            }
        }

        /**
         * Returns the live list rather than a copy, so later row taps change what the caller
         * holds.
         */
        public List<MediaModel> getSelectedItems() {
            return selected;
        }

        public BaseViewHolder createMediaHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_chat_choose_file_music, parent, false);
            return new MediaViewHolder(context, view);
        }

        public void bindMediaHolder(BaseViewHolder viewHolder, int position) {
            if (viewHolder instanceof MediaViewHolder) {
                MediaViewHolder holder = (MediaViewHolder) viewHolder;
                holder.bind(items.get(position), position);
            }
        }

        public void setItems(List<MediaModel> items) {
            // A null argument leaves both the items and the selection as they were.
            if (items != null) {
                this.items.clear();
                this.selected.clear();

                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).hashCode();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindMediaHolder((BaseViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMediaHolder(parent, viewType);
        }

        class MediaViewHolder extends BaseViewHolder<MediaModel> {

            protected MediaViewHolder(Context context, View itemView) {
                super(context, itemView);
            }

            @Override
            public void bind(final MediaModel item, final int position) {
                ViewUtil.setSelectableBackground(findView(R.id.chat_choose_file_music_ripple_view));
                CheckBox checkBox = (CheckBox) findView(R.id.chat_choose_file_music_check_box);
                // The checkbox shows the selection and is not clickable, so every tap reaches the
                // row's listener.
                checkBox.setCheckedImmediately(selected.contains(item));
                checkBox.setClickable(false);

                File file = new File(item.path);
                setText(R.id.chat_choose_file_music_name, file.getName());
                setText(R.id.chat_choose_file_music_time, DateUtils2.formatTime(file.lastModified()));
                // The size comes from FileUtils.folderSize on the item's path.
                setText(R.id.chat_choose_file_music_size, FileSizeFormatter.formatBytes(FileUtils.folderSize(file)));

                ImageView fileIcon = (ImageView) findView(R.id.chat_choose_file_music_icon);
                FileIcons.showLocalFileIcon(fileIcon, file);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap toggles membership by equals. The listener is told, and the row is
                        // rebound so its checkbox redraws.
                        if (!selected.contains(item)) {
                            selected.add(item);
                        } else {
                            selected.remove(item);
                        }
                        listener.onSelectionChanged();
                        notifyItemChanged(position);
                    }
                });
            }
        }
    }

}
