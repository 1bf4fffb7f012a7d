/*
 * Collects the local files handed to this screen by a share intent, lets the user browse netdisk
 * folders one level at a time, and uploads the collected files to the folder currently shown.
 * onCreate first checks login. If the user is not logged in, it redirects to SplashActivity,
 * passing the original intent along. Otherwise handleIntent gathers files through addUri and seeds
 * the root folder. Browsing keeps three things in step: the fragment back stack, pathStack and
 * pathNames. showPathFragment adds a level, and onBackPressed or a Counter event from RxBus
 * removes levels.
 */
package com.wellelia.cloud.activity.netdisk;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.SplashActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.TransWithoutWifiDialog;
import com.wellelia.cloud.event.Counter;
import com.wellelia.cloud.fragment.netdisk.UploadPathChooseFragment;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.util.UiUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class UploadToActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Titles of the browsed levels, handed out by getPathNames; after a pop, onBackPressed shows
     * the last remaining entry as the title, so this list must hold one entry per level, like
     * pathStack.
     */
    private List<String> pathNames = new ArrayList<String>();
    private Bundle arguments;
    /**
     * Files gathered by addUri from the incoming intent; the whole list is passed to the upload,
     * whichever folder is chosen.
     */
    private List<File> uploadFiles = new ArrayList<>();
    /**
     * Netdisk paths of the browsed levels, with "/" at the bottom; peek gives the upload target.
     * It is created only in handleIntent, so it stays null when onCreate takes the not-logged-in
     * branch.
     */
    private Stack<String> pathStack;

    public List<String> getPathNames() {
        return pathNames;
    }

    /**
     * Adds one folder level: the title comes from the "title" argument, the path goes on
     * pathStack, and the fragment replaces the frame content under the path as tag, with a back
     * stack entry so that back returns to the previous level.
     */
    public void showPathFragment(Fragment fragment, Bundle arguments, String path) {
        getNavigationBar().setTitle(arguments.getString("title"));
        pathStack.push(path);
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fragment.setArguments(arguments);
        fm.replace(R.id.fl_frame_upload_path, fragment, path);
        fm.addToBackStack((String) null);
        fm.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // The root fragment is added without a back stack entry, so a count above zero means a
        // subfolder is shown. For example, with pathStack ["/", "/a"], one back press pops the
        // fragment and leaves ["/"], and the root title becomes current again. At the root, the
        // default back handling runs.
        boolean isPop = false;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            isPop = getSupportFragmentManager().popBackStackImmediate();
            pathNames.remove(pathNames.size() - 1);
            pathStack.pop();
            getNavigationBar().setTitle(pathNames.get(pathNames.size() - 1));
        }
        if (!isPop) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_btn:
                // The upload goes to the folder on top of pathStack, which is the level currently
                // displayed.
                uploadTo(pathStack.peek());
                break;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_path_choose);
        // A Counter event pops counter.count levels on the main thread. The subscription is
        // registered with addDisposables and released in onDestroy.
        addDisposables(
                RxBus.getInstance().observe(Counter.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Counter>() {
                    @Override
                    public void accept(Counter counter) throws Exception {
                        popBacks(counter);
                    }
                })
        );
        // Browsing needs both a login and hasPcsId. Otherwise the user is sent to SplashActivity
        // in a fresh task, with this intent kept under "shareIntent", and this screen finishes.
        if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
            handleIntent(getIntent().getBundleExtra("shareBundle"));
        } else {
            UiUtil.showShortToast("您还没有登录，请先登录私有云");
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("shareIntent", getIntent());
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearDisposables();
    }

    private void handleIntent(Bundle bundle) {
        findView(R.id.choose_btn).setOnClickListener(this);
        // The intent's data URI is taken first, then the stream URIs below, all in the same
        // uploadFiles list.
        Uri uri = getIntent().getData();
        if (uri != null) {
            addUri(uri);
        }

        String action;
        // Below Jelly Bean the EXTRA_STREAM extra is read for SEND (one URI) or SEND_MULTIPLE (a
        // list). From Jelly Bean on, each ClipData item's URI is read instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            action = getIntent().getAction();
            if (!TextUtils.isEmpty(action) && getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                switch (action) { //支持SEND和SEND_MULTIPLE
                    case Intent.ACTION_SEND:
                        Uri uri2 = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                        if (uri2 != null) {
                            addUri(uri2);
                        }
                        break;
                    case Intent.ACTION_SEND_MULTIPLE:
                        ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        if (uris != null) {
                            for (Uri streamUri : uris) {
                                addUri(streamUri);
                            }
                        }
                        break;
                }
            }
        } else {
            ClipData clipData = getIntent().getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri2 = clipData.getItemAt(i).getUri();
                    addUri(uri2);
                }
            }
        }

        // Seeds the root level: path "/" with the netdisk title, pushed on pathStack and added as
        // the base fragment, which onBackPressed never pops.
        arguments = new Bundle();
        arguments.putString("currentpath", "/");
        arguments.putString("title", getString(R.string.netdisk));
        pathStack = new Stack<>();
        pathStack.push("/");

        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();

        UploadPathChooseFragment rootFragment = new UploadPathChooseFragment();

        rootFragment.setArguments(arguments);
        fm.add(R.id.fl_frame_upload_path, rootFragment, "/");
        fm.commitAllowingStateLoss();
    }

    /**
     * A "file" URI becomes a File directly, and a "content" URI goes through getFilePath; other
     * schemes are skipped. Files inside the app's own data directory are not added. Any exception
     * is printed and the URI skipped, so the remaining URIs are still processed; this covers bad
     * URI syntax, a null scheme, a failed query or a null path.
     */
    private void addUri(Uri uri) {
        try {
            URI uri2 = new URI(uri.toString());
            Logger2.log("UploadTo", "addUri : " + uri2.toString());
            File file = null;
            switch (uri.getScheme()) {
                case "file":
                    file = new File(uri2);
                    break;
                case "content":
                    file = new File(getFilePath(uri));
                    break;
                default:
                    break;
            }
            if (file != null && !isInAppDataDir(file)) {
                uploadFiles.add(file);
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Both sides are canonical, so ".." segments and symbolic links are resolved before comparing.
     * The appended separator limits the match to whole directory names: with dataDir
     * /data/data/app, /data/data/app/x matches but /data/data/app2/x does not.
     */
    private boolean isInAppDataDir(File file) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    /**
     * Reads the MediaStore.Images.Media.DATA column from the first row of the content query. If
     * the column is absent, getColumnIndexOrThrow throws, and addUri catches it. The finally block
     * closes the cursor on every path.
     */
    private String getFilePath(Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(uri, proj, null, null, null);
            int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void popBacks(Counter counter) {
        // Each onBackPressed call removes one level; a count of zero does nothing.
        for (int i = 0; i < counter.count; i++) {
            onBackPressed();
        }
    }

    private void uploadTo(final String path) {
        boolean isWifi = NetworkUtils.isWifiConnected(getContext());
        // The upload starts at once on Wi-Fi or when the account allows transfers without Wi-Fi.
        // Otherwise it starts only if the user continues in the dialog. backToRoot (true) closes
        // the screen once the files are queued.
        if (isWifi || AccountPreferences.getInstance().isTransWithoutWifi()) {
            FileActions.uploadFilesWithProgress(UploadToActivity.this, true, path, uploadFiles);
        } else {
            // The uploadFiles list is read only when the user taps continue, so it holds whatever
            // was gathered by then.
            new TransWithoutWifiDialog().setContinueListener(
                    new TransWithoutWifiDialog.ContinueListener() {
                        @Override
                        public void onContinue() {
                            FileActions.uploadFilesWithProgress(UploadToActivity.this, true, path, uploadFiles);
                        }
                    }
            ).showIn(getSupportFragmentManager());
        }
    }
}
