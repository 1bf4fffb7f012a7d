/*
 * Receives files shared from other apps and lets the user pick a friend to send them to. A user
 * who is not logged in, or has no private-cloud id, is sent to the splash screen with the share
 * intent attached. Otherwise every shared URI from the intent data, EXTRA_STREAM or ClipData is
 * turned into a MediaModel in shareFiles. Files inside the app's own data directory are skipped.
 * Friends load on an IO thread into an indexed list with a letter side bar. Tapping a friend opens
 * a confirm dialog, and onBind then starts the chat with shareFiles.
 */
package com.wellelia.cloud.activity.chat;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.SplashActivity;
import com.wellelia.cloud.adapter.chat.FriendListAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.database.FriendRepository;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.chat.ShareToChatDialog;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.util.UiUtil;
import com.bigkoo.quicksidebar.QuickSideBarTipsView;
import com.bigkoo.quicksidebar.QuickSideBarView;
import com.bigkoo.quicksidebar.listener.OnQuickSideBarTouchListener;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * 从外部分享文件到本应用
 */
public class OutsideSendToActivity extends BaseActivity implements View.OnClickListener{
    private RecyclerView recyclerView;
    private FriendListAdapter friendAdapter;
    private QuickSideBarView sideBar;
    private QuickSideBarTipsView sideBarTips;
    /**
     * One letter per friend, in the same order as the list handed to the adapter, so indexOf gives
     * the first friend under that letter.
     */
    private List<String> letters = new ArrayList<>();
    /**
     * Files collected from the share intent; the whole list is passed to the chat screen on
     * confirm.
     */
    private ArrayList<MediaModel> shareFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_friend);

        //如果应用没登录，或者登录了却没有Id, 提示登录
        if (!AppPreferences.getInstance().isLoggedIn() || !AccountPreferences.getInstance().hasPcsId()) {
            UiUtil.showShortToast("您还没有登录，请先登录私有云");
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The original share intent travels as the "shareIntent" extra. Returning here means
            // initViews never runs and no views are set up.
            intent.putExtra("shareIntent", getIntent());
            startActivity(intent);
            finish();
            return;
        }

        initViews();
    }

    private void initViews() {
        getNavigationBar().initTextButtons();
        //设置标题
        getNavigationBar().setTitle((CharSequence) "选择好友");
        getNavigationBar().setLeftText(R.string.cancel, this);
        //显示第一个右边的图标
        getNavigationBar().setRightIcon(R.drawable.ic_search_blue, this);

        // Intent data is read on every API level, in addition to the stream extras or clip data
        // below.
        Uri content = getIntent().getData();
        if(content != null) {
            addSharedUri(content);
        }

        // Below API 16 there is no ClipData, so the shared streams are read from EXTRA_STREAM,
        // matched by the send action.
        if (Build.VERSION.SDK_INT < 16) {
            String action = getIntent().getAction();
            if (!TextUtils.isEmpty(action) && getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                switch (action) {
                    case Intent.ACTION_SEND: {// 分发单个文件
                        Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                        if (uri != null) {
                            addSharedUri(uri);
                        }
                        break;
                    }
                    case Intent.ACTION_SEND_MULTIPLE: { // 分发多个文件
                        ArrayList<Uri> list = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        if (list != null) {
                            for (Uri uri : list) {
                                addSharedUri(uri);
                            }
                        }
                        break;
                    }
                }
            }
        }
        else {
            // From API 16 the clip data is read instead, and each item's URI is added.
            ClipData clipData = getIntent().getClipData();// API >= 16
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    addSharedUri(clipData.getItemAt(i).getUri());
                }
            }
        }

        recyclerView = (RecyclerView) findView(R.id.choose_friend_recyclerView);
        sideBar = (QuickSideBarView) findView(R.id.choose_friend_quickSideBarView);
        sideBarTips = (QuickSideBarTipsView) findView(R.id.contact_quickSideBar_TipsView);

        sideBar.setOnQuickSideBarTouchListener(new SideBarTouchListener());

        LinearLayoutManager layoutManager = new LinearLayoutManager(asFragmentActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        friendAdapter = new FriendListAdapter();
        friendAdapter.setOnFriendClickListener(new FriendItemClickListener());
        recyclerView.setAdapter(friendAdapter);

        StickyRecyclerHeadersDecoration  decoration = new StickyRecyclerHeadersDecoration(friendAdapter);

        recyclerView.addItemDecoration(decoration);

        loadFriends();
    }

    private void addSharedUri(Uri uri) {
        // Any failure, such as a null scheme making the string switch throw NullPointerException,
        // is caught and logged. That URI is then dropped and the others are still processed.
        try {
            URI url = new URI(uri.toString());
            Logger2.log("SendTo", "addUri : " + url.toString());
            Uri tempUri = uri;

            // Schemes other than file and content are ignored.
            switch (tempUri.getScheme()) {
                case "file": {
                    // A file URI is turned into a File through java.net.URI.
                    File file = new File(url);
                    if (isInsideAppDataDir(file)) {
                        break;
                    }
                    shareFiles.add(new MediaModel(0, file.getAbsolutePath(), file.getName(), null, file.length(), false));
                }
                break;
                //Content 内容提供者方式
                case "content": {
                    // A content URI is resolved to a filesystem path through the MediaStore DATA
                    // column.
                    File file = new File(this.resolveContentPath(uri));
                    if (isInsideAppDataDir(file)) {
                        break;
                    }
                    shareFiles.add(new MediaModel(0, file.getAbsolutePath(), file.getName(), null, file.length(), false));
                }
                break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paths are made canonical first, so ".." and symbolic links cannot escape the check.
     * Adding the separator keeps sibling directories out. For example, with dataDir
     * "/data/app_dir", the path "/data/app_dir/files/a" matches, but "/data/app_dir2/a" does not.
     */
    private boolean isInsideAppDataDir(File file) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    /**
     * Only the first row is read. The cursor is closed in finally, even when the lookup throws.
     */
    private String resolveContentPath(Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = getContentResolver().query(uri, proj, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void loadFriends() {
        // The friend table is read on an IO thread; the result is delivered on the main thread,
        // where letters and the adapter are updated together.
        Observable.just(0L).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<Long, List<FriendBean.FriendData>>() {
                    @Override
                    public List<FriendBean.FriendData> apply(Long aLong) throws Exception {
                        FriendRepository repository = new FriendRepository();
                        return repository.getFriends(false);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<FriendBean.FriendData>>() {
                    @Override
                    public void accept(List<FriendBean.FriendData> friends) throws Exception {
                        // Cleared before refilling, so letters stays parallel to the list the
                        // adapter receives.
                        letters.clear();
                        for (FriendBean.FriendData friendData : friends) {
                            letters.add(friendData.getLetter());
                        }
                        friendAdapter.replaceFriends(friends);
                    }
                });
    }

    @Override
    public void onBind(final AlarmViewHelper holder, final BaseAlarmDialog dialog) {
        super.onBind(holder, dialog);

        switch (dialog.getType()) {
            // Type 3002 is the share dialog opened from FriendItemClickListener, which stores the
            // chosen friend under "FriendData" in the dialog bundle.
            case 3002:
                holder.setOnClickListener(R.id.confirm_btn, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = dialog.getBundleData();
                        if (bundle != null) {
                            FriendBean.FriendData friendData = bundle.getParcelable("FriendData");
                            if (friendData != null) {
                                Intent intent = new Intent(OutsideSendToActivity.this, ArsChatActivity.class);
                                // The chat screen gets the IM user name, the friend data, the
                                // shared files and the "from" extra set to "local".
                                intent.putExtra("extra_service_im_number", friendData.getSession_user());
                                intent.putExtra("extra_friend_data", friendData);
                                intent.putParcelableArrayListExtra("shareFiles", shareFiles);
                                intent.putExtra("from", "local");
                                startActivity(intent);
                                finish();
                            }
                        }
                        // The dialog is dismissed even when the bundle or friend is missing and no
                        // chat is started.
                        dialog.dismissAllowingStateLoss();
                    }
                });
                holder.setOnClickListener(R.id.cancel_btn, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
            default:
                break;
        }
    }

    private class SideBarTouchListener implements OnQuickSideBarTouchListener {
        @Override
        public void onLetterChanged(String letter, int position, int y) {
            sideBarTips.setText(letter, position, y);
            //有此key则获取位置并滚动到该位置
            for (char c = letter.charAt(0); c >= 'A'; c--) {
                if (letters.contains(String.valueOf(c))) {
                    ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(letters.indexOf(String.valueOf(c)), 0);
                    break;
                }
            }
        }

        @Override
        public void onLetterTouching(boolean touching) {
            sideBarTips.setVisibility(touching ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private class FriendItemClickListener implements FriendListAdapter.FriendClickListener {

        @Override
        public void onFriendClick(View view) {

        }

        @Override
        public boolean onFriendItemLongClick(View view, int position) {
            return false;
        }

        @Override
        public void onFriendItemClick(View view, int position) {
            // The friend is passed through the bundle, so the confirm handler in onBind knows whom
            // to open.
            FriendBean.FriendData friendData = friendAdapter.getFriend(position);
            Bundle bundle = new Bundle();
            bundle.putParcelable("FriendData", friendData);
            ShareToChatDialog.newInstance()
                    .setAvatar(friendData.getAvatar())
                    .setName(friendData.getNick_name())
                    .setFileCount(shareFiles == null ? 0 : shareFiles.size())
                    .setListener(OutsideSendToActivity.this, 3002, bundle)
                    .show(getSupportFragmentManager(), "dialog_share_to_chat");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftTvBtn:
                onBackPressed();
                break;
        }
    }
}
