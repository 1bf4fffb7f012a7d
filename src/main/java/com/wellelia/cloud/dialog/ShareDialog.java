/*
 * Shows a bottom sheet of share targets and carries out a share for one of six kinds of content,
 * picked by the integer "type" argument that each static factory stores: 1 local paths, 2 cloud
 * files, 3 a device invitation, 4 a URL, 5 circle files, 6 cloud files of one device. onCreate
 * builds the visible targets from four parallel arrays, then queries off the main thread which
 * installed activities accept ACTION_SEND for the content's MIME type. A tap goes through
 * onShareItemClicked to one of three routes: the in-app chat or family screens, a ShareSDK
 * platform post of a link, or an explicit Android send Intent. For remote files the Intent route
 * first copies cached images and downloads the rest into a fresh share folder, then attaches the
 * local files as stream URIs.
 */
package com.wellelia.cloud.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.ChooseFriendActivity;
import com.wellelia.cloud.arscommonlib.ArsCommonLib;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.domain.ShareFileNewBean;
import com.wellelia.cloud.domain.ShareLocalFileBean;
import com.wellelia.cloud.domain.UrlBean;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.share.ShareLocalFileRequestBean;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.event.FamilyShareEvent;
import com.wellelia.cloud.image.ImageDiskCache;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.file.request.ShareFileUploadRequest;
import com.wellelia.cloud.retrofit.base.GetPhoneLocalOutShareLinkRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.listener.BatchListener;
import com.wellelia.cloud.transfer.model.CloudFileDownloadTask;
import com.wellelia.cloud.transfer.model.FileInfo;
import com.wellelia.cloud.transfer.model.RemoteFileItem;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.log.FileTypeUtils;
import com.wellelia.cloud.log.MediaStoreInserter;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.ui.WebHost;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.RequestSigner;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ShareDialog extends BottomSheetDialogFragment {
    /**
     * Four parallel arrays: index i of each describes one grid target, so all four must keep seven
     * entries in the same order. initShareState copies the title, icon, package and activity at
     * the same index into one ShareItem, and onShareItemClicked then dispatches on the icon id, so
     * the icon entry decides what a cell does.
     */
    static final int[] shareTitleIds = new int[]{R.string.share_sina, R.string.share_family, R.string.share_wechat_moments, R.string.share_wechat, R.string.ic_share_chat, R.string.ic_share_qq, R.string.share_more};

    static final int[] shareIconIds = new int[]{R.drawable.ic_share_sina, R.drawable.ic_share_family, R.drawable.ic_share_wechat_moments, R.drawable.ic_share_wechat, R.drawable.ic_share_chat, R.drawable.ic_share_qq, R.drawable.ic_share_more};

    /**
     * Package and activity names form the explicit component for the Intent route. They are null
     * at the family, chat and more indices, whose handlers never build an Intent from them.
     */
    static final String[] sharePackages = new String[]{"com.sina.weibo", null, "com.tencent.mm", "com.tencent.mm", null, "com.tencent.mobileqq", null};

    static final String[] shareActivities = new String[]{"com.sina.weibo.composerinde.ComposerDispatchActivity", null, "com.tencent.mm.ui.tools.ShareToTimeLineUI", "com.tencent.mm.ui.tools.ShareImgUI", null, "com.tencent.mobileqq.activity.JumpActivity", null};
    /**
     * Read from the "shareRaw" argument, default false. In the prepare methods it selects the
     * image cache key: getUrl when true, getSmartUrl when false. For circle files it also decides
     * whether the cache is consulted at all.
     */
    private boolean shareRaw;

    /**
     * One grid cell. packageName and activityName may be null. title holds the resolved string,
     * and the platform-share methods compare it with R.string.share_sina and share_wechat_moments
     * to pick the platform, so a cell's behavior there depends on its localized text.
     */
    private class ShareItem {
        int iconRes;
        String title;
        String packageName;
        String activityName;

        public ShareItem(int iconRes, String title, String packageName, String activityName) {
            this.iconRes = iconRes;
            this.title = title;
            this.packageName = packageName;
            this.activityName = activityName;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Content kind from the "type" argument, 1 to 6 as the factories set it. It stays 0 when the
     * fragment has no arguments; no branch handles 0, so every share route then does nothing.
     */
    private int shareType;
    /**
     * Paths of cached images already copied into the share folder. CachedPathsConsumer sets this before
     * a download starts so that the onList callbacks can append them to the downloaded files.
     */
    List<String> extraPaths;
    /**
     * Set in onAttach only when the host is a FragmentActivity. Most methods use it for the
     * package manager, resources, strings and startActivity, so they need the fragment to be
     * attached first.
     */
    FragmentActivity activity;
    private List<ShareItem> shareItems;
    /**
     * ACTION_SEND handlers delivered on the main thread by initShareState. It stays null until
     * that query finishes, and a "more" tap before then only shows the no-supporting-app toast.
     */
    private List<ResolveInfo> resolveInfos;
    /**
     * Recreated for each remote-file Intent share (types 2, 5 and 6). The BatchListener callbacks
     * update and dismiss it, and its cancel listener cancels the Transmitter uploader.
     */
    ShareProgressDialog progressDialog;

    /**
     * Maps a file to a content URI in the external MediaStore Files table by matching its absolute
     * path against the DATA column. On a match it returns the Files content URI with the row id
     * appended as a path segment.
     */
    public static Uri fileToContentUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Files.FileColumns._ID},
                MediaStore.Files.FileColumns.DATA + "=? ",
                new String[]{filePath}, null);
        // The cursor is closed on both branches before returning, including when the query ran but
        // matched no row.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = MediaStore.Files.getContentUri("external");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            //媒体库中没有记录时，文件存在则另行生成 Uri
            if (file.exists()) {
                return MediaStoreInserter.insertIntoMediaStore(context, filePath);
            } else {
                // A file with no MediaStore row that is also absent from disk gives null, and
                // sendFilesByIntent adds that null to its URI list as it stands.
                return null;
            }
        }
    }


    /**
     * Type 4 shares a URL. initShareState drops the family and chat targets for this type.
     */
    public static ShareDialog newUrlInstance(String url) {
        Bundle args = new Bundle();
        ShareDialog fragment = new ShareDialog();
        args.putString("url", url);
        args.putInt("type", 4);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Type 3 shares an invitation link for a device. It writes the lower-case "hardwareid" key,
     * which shareViaPlatformIntent, shareDeviceLinkText and shareToChat read; type 6 uses
     * "hardwareId" instead.
     */
    public static ShareDialog newHardwareInstance(String hardwareid, String pcsname) {
        Bundle args = new Bundle();
        ShareDialog fragment = new ShareDialog();
        args.putString("pcsname", pcsname);
        args.putString("hardwareid", hardwareid);
        args.putInt("type", 3);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Type 6: cloud files of one device, with the device id under "hardwareId". The list is cast
     * to ArrayList, so a caller passing another List implementation gets a ClassCastException
     * here. The same holds for every list factory below.
     */
    public static ShareDialog newHardwareCloudInstance(String hardwareid, List<GetFileList.CloudFileBean> data, boolean shareRaw) {
        Bundle args = new Bundle();
        ShareDialog fragment = new ShareDialog();
        args.putString("hardwareId", hardwareid);
        args.putParcelableArrayList("cloudData", (ArrayList<? extends Parcelable>) data);
        args.putInt("type", 6);
        args.putBoolean("shareRaw", shareRaw);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Type 1: absolute paths of files on the phone. Chat, family, the platforms and the Intent
     * route all read them back from "localData".
     */
    public static ShareDialog newLocalInstance(List<String> data) {
        Bundle args = new Bundle();
        ShareDialog fragment = new ShareDialog();
        args.putStringArrayList("localData", (ArrayList<String>) data);
        args.putInt("type", 1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Type 2: cloud files. shareRaw picks the original or smart URL as the image cache key when
     * the files are staged for an Intent share.
     */
    public static ShareDialog newCloudInstance(List<GetFileList.CloudFileBean> data, boolean shareRaw) {
        Bundle args = new Bundle();
        ShareDialog fragment = new ShareDialog();
        args.putParcelableArrayList("cloudData", (ArrayList<? extends Parcelable>) data);
        args.putInt("type", 2);
        args.putBoolean("shareRaw", shareRaw);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Type 5: circle files. Each DataBean must carry at least one hardware id, because
     * prepareCircleFiles reads the first entry of that list.
     */
    public static ShareDialog newCircleInstance(List<FileList.DataBean> data, boolean ras) {
        Bundle args = new Bundle();
        ShareDialog fragment = new ShareDialog();
        args.putParcelableArrayList("circleData", (ArrayList<? extends Parcelable>) data);
        args.putInt("type", 5);
        args.putBoolean("shareRaw", ras);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lists activities that accept ACTION_SEND in the DEFAULT category for the given MIME type.
     * initShareState calls it on an io thread, and it needs the activity field set.
     */
    private List<ResolveInfo> queryShareTargets(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType(mimeType);
        PackageManager pm = activity.getPackageManager();
        return pm.queryIntentActivities(intent, 0);
    }

    /**
     * Returns a name in dirPath for which neither the file nor its pending temp file
     * (PathUtils.withTnmpSuffix) exists. The temp check keeps a new copy from taking a name that a
     * download in progress will claim. It is synchronized on the dialog because
     * downloadAndShareFiles calls it from an io thread.
     */
    private synchronized String getUniqueFileName(String dirPath, String name) {
        String filePath = dirPath + "/" + name;
        File file = new File(filePath);
        File tnmpFile = new File(PathUtils.withTnmpSuffix(filePath));
        if (!file.exists() && !tnmpFile.exists()) {
            return name;
        }
        String nameWithoutSuffix = name;
        String suffix = "";
        // The name is split at the last dot so the index lands before the extension. "a.b.jpg"
        // splits into "a.b" and ".jpg". A name with no dot keeps an empty suffix, so "notes"
        // becomes "notes(1)". A leading-dot name such as ".cfg" splits at index 0 and becomes
        // "(1).cfg".
        int index = name.lastIndexOf(".");
        if (index != -1) {
            nameWithoutSuffix = name.substring(0, index);
            suffix = name.substring(index);
        }
        return appendIndexedName(dirPath, nameWithoutSuffix, suffix, 1);
    }

    /**
     * Tries nameWithoutSuffix(index)suffix, checking the same two files as getUniqueFileName, and
     * recurses with index+1 until one is free. With "a.jpg" and "a(1).jpg" taken, the call with
     * index 1 recurses once and returns "a(2).jpg". The recursion depth equals the number of
     * consecutive taken indexed names.
     */
    private String appendIndexedName(String dirPath, String nameWithoutSuffix, String suffix, int index) {
        String newName = nameWithoutSuffix + "(" + index + ")" + suffix;
        String filePath = dirPath + "/" + newName;
        File file = new File(filePath);
        File tmpFile = new File(PathUtils.withTnmpSuffix(filePath));
        if (!file.exists() && !tmpFile.exists()) {
            return newName;
        }
        return appendIndexedName(dirPath, nameWithoutSuffix, suffix, index + 1);
    }

    /**
     * Family share: type 1 uploads the local files through FileActions, and type 2 opens the
     * family share dialog for the cloud files. Other types fall through and do nothing here, yet
     * onShareItemClicked still dismisses the sheet.
     */
    private void shareToFamily() {
        if (getArguments() == null) {
            UiUtil.showShortToastRes(R.string.share_content_null);
            return;
        }
        if (shareType == 1) {
            List<String> localPaths = getArguments().getStringArrayList("localData");
            List<File> files = new ArrayList();
            // Null or empty localData still reaches uploadFiles, with an empty list.
            if (localPaths != null && localPaths.size() > 0) {
                for (String path : localPaths) {
                    files.add(new File(path));
                }
            }
            FileActions.uploadFiles(activity, files);
        } else if (shareType == 2) {
            ArrayList<GetFileList.CloudFileBean> cloudData =
                    getArguments().getParcelableArrayList("cloudData");
            // The button listener posts a FamilyShareEvent on RxBus for whatever subscribes, and
            // returns true.
            FileActions2.showShareToFamilyDialog(activity, null, cloudData, new OnDialogFragmentButtonClickListener() {
                @Override
                public boolean onButtonClick(View view) {
                    RxBus.getInstance().post(new FamilyShareEvent());
                    return true;
                }
            });
        }
    }

    /**
     * Dispatch is keyed on the icon resource, not on position or title. A new target needs an
     * entry in the arrays and a case here.
     */
    private void onShareItemClicked(View v, ShareItem item) {
        switch (item.getIconRes()) {
            case R.drawable.ic_share_chat://私有聊天分享...
                shareToChat();
                break;
            case R.drawable.ic_share_family://家庭圈子分享...
                shareToFamily();
                break;
            case R.drawable.ic_share_sina://新浪微博分享...
            // The two ShareSDK platforms return here without reaching dismiss(). For types 1 and 2
            // the request callbacks dismiss the dialog once the link request completes, so the
            // sheet stays up while it runs.
            case R.drawable.ic_share_wechat_moments: {//微信朋友圈分享...
                shareViaPlatformIntent(item);
            }
            return;

            case R.drawable.ic_share_qq://QQ分享...
            // These targets build an explicit Intent to the configured package and activity.
            // dispatchShareIntent then fills in the action, MIME type and extras for the share
            // type.
            case R.drawable.ic_share_wechat: {//微信分享...
                Intent intent = new Intent();
                intent.setPackage(item.packageName);
                intent.setClassName(item.packageName, item.activityName);
                dispatchShareIntent(intent);
            }
            break;

            case R.drawable.ic_share_mail://邮件分享...
                return;
            case R.drawable.ic_share_more://更多...
                // The more-apps list is a separate BottomSheetDialog built on the activity, not
                // part of this fragment's view, so the dismiss() below closes only this sheet.
                showMoreAppsDialog();
                break;
            default:
                return;
        }
        // Reached by chat, family, the explicit-Intent targets and more. The sheet closes as soon
        // as the share starts, while downloads, requests and the more-apps dialog continue.
        dismiss();
    }

    /**
     * Platform share: routes by type to the method that requests or builds the link. Types 5, 6
     * and unknown do nothing, and initShareState already hides both platform targets for 5 and 6.
     */
    private void shareViaPlatformIntent(ShareItem item) {
        if (getArguments() == null) return;
        Intent intent = new Intent();
        intent.setPackage(item.packageName);
        intent.setClassName(item.packageName, item.activityName);
        switch (shareType) {
            case 1:
                List<String> localPaths = getArguments().getStringArrayList("localData");
                List<File> files = new ArrayList<>();
                if (localPaths != null) {
                    for (String path : localPaths) {
                        files.add(new File(path));
                    }
                }
                // 4 is the type passed to the local share-link request and copied into each
                // FileInfo that storeFileInfos records.
                uploadLocalFilesAndShare(item, 4, files);
                break;
            case 2:
                ArrayList<GetFileList.CloudFileBean> cloudData =
                        getArguments().getParcelableArrayList("cloudData");
                shareCloudFiles(item, cloudData);
                break;
            case 3:
                String pcsname = getArguments().getString("pcsname");
                String hardwareid = getArguments().getString("hardwareid");
                shareDeviceLinkToPlatform(item, pcsname, hardwareid);
                break;
            case 4:
                String url = getArguments().getString("url");
                shareUrlToPlatform(item, url);
                break;
            case 5:
                break;
            default:
                break;
        }
    }

    /**
     * Registers the local files with the server to get a share link, then posts that link through
     * the ShareSDK platform chosen by the item title. The file count in the post text is the size
     * of the list passed in.
     */
    private void uploadLocalFilesAndShare(final ShareItem item, final int type, final List<File> files) {
        final Map<String, ShareLocalFileRequestBean> map = new HashMap<>();
        List<ShareLocalFileRequestBean> data = new ArrayList<>();
        // Builds one request bean per file and indexes it by absolute path, so storeFileInfos can
        // match the server's entries back to the request. If the same path appears twice, both
        // beans are sent but the map keeps only the last.
        for (File file : files) {
            ShareLocalFileRequestBean itemBean = new ShareLocalFileRequestBean();
            itemBean.path = file.getAbsolutePath();
            itemBean.name = file.getName();
            itemBean.size = file.length();
            itemBean.category = FileTypeUtils.getFileCategory(file);
            itemBean.size_friendly = FileSizeFormatter.formatBytes(file.length());
            itemBean.ext = FileTypeUtils.getExtensionWithDot(file.getName());
            // file_hash is the md5 that ArsCommonLib returns for the absolute path argument. It
            // ends up in FileInfo.thumbPath.
            itemBean.file_hash = ArsCommonLib.getInstance().md5(file.getAbsolutePath());
            data.add(itemBean);
            map.put(itemBean.path, itemBean);
        }
        GetPhoneLocalOutShareLinkRequest request = new GetPhoneLocalOutShareLinkRequest(type, item.getTitle(), data);
        // Dismissal happens in this callback rather than in onShareItemClicked, so the sheet stays
        // visible while the request runs. onSuccess and onFinish both call dismiss.
        RetrofitClient.getDefault().enqueue(activity, request, new BaseCallback() {
            @Override
            public void onFinish() {
                super.onFinish();
                ShareDialog.this.dismiss();
            }

            @Override
            public void onSuccess(BaseResponse response) {
                ShareDialog.this.dismiss();
                ShareLocalFileBean shareBean = (ShareLocalFileBean) response.getData();
                // The returned file list goes to the Transmitter listener before any platform post
                // starts, so it is recorded even if the post later fails.
                storeFileInfos(shareBean.id, shareBean.file_list);
                final String link = shareBean.link;
                // The platform is chosen by comparing the title with the localized strings. Any
                // other title still gets the file list recorded but posts nothing.
                if (item.getTitle().equals(activity.getString(R.string.share_sina))) {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setText("我分享了" + files.size() + "个手机文件，点击链接查看" + link);
                    sp.setShareType(4);
                    sp.setUrl(link);

                    Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                    // 设置分享事件回调
                    weibo.setPlatformActionListener(new PlatformActionListener() {
                        public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                            UiUtil.showShortToastRes(R.string.share_completed);
                        }

                        public void onError(Platform plat, int action, Throwable t) {
                            // 操作失败的处理代码
                            UiUtil.showShortToastRes(R.string.share_failed);
                        }

                        public void onCancel(Platform plat, int action) {
                        }
                    });
                    weibo.share(sp);
                } else if (item.getTitle().equals(activity.getString(R.string.share_wechat_moments))) {
                    //分享朋友圈
                    Platform.ShareParams sp = new Platform.ShareParams();
                    // The moments post sends a title rather than text, together with the link and
                    // the launcher icon decoded as a Bitmap for its image data.
                    sp.setTitle("我分享了" + files.size() + "个手机文件，点击链接查看");
                    sp.setUrl(link);
                    Bitmap b = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
                    sp.setImageData(b);
                    sp.setShareType(4);
                    Platform wxMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                    wxMoments.setPlatformActionListener(new PlatformActionListener() {
                        public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                        }

                        public void onError(Platform plat, int action, Throwable t) {
                            // 操作失败的处理代码
                            UiUtil.showShortToastRes(R.string.share_failed);
                        }

                        public void onCancel(Platform plat, int action) {
                        }
                    });
                    wxMoments.share(sp);
                }
            }

            // Turns each returned FileBean into a FileInfo: name holds the share id, mimeType the
            // file id, md5 the path, type the request type, and thumbPath the request bean's
            // file_hash. Every returned path must be one that was sent, because temp comes from
            // the map and its file_hash is read directly.
            private void storeFileInfos(String uid, List<ShareLocalFileBean.FileBean> fileList) {
                List<FileInfo> infos = new ArrayList<>();
                for (ShareLocalFileBean.FileBean fileBean : fileList) {
                    ShareLocalFileRequestBean temp = map.get(fileBean.path);
                    FileInfo info = new FileInfo();
                    info.name = uid;
                    info.mimeType = fileBean.id;
                    info.md5 = fileBean.path;
                    info.type = type;
                    info.thumbPath = temp.file_hash;
                    infos.add(info);
                }
                // setItems receives the whole batch in a single call.
                Transmitter.getInstance().getListener().setItems(infos);
            }
        });
    }

    /**
     * Type 4 platform share: the URL is already the link, so no request is made and nothing
     * dismisses the sheet here. The same title comparison picks the platform, and other titles do
     * nothing.
     */
    private void shareUrlToPlatform(ShareItem item, final String url) {
        if (item.getTitle().equals(getString(R.string.share_sina))) {
            //分享到新浪微博
            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(1);
            sp.setText("我使用私有云给您分享了一条链接:" + url);
            sp.setUrl(url);
            Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
            // 设置分享事件回调
            weibo.setPlatformActionListener(new PlatformActionListener() {
                public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                    UiUtil.showShortToastRes(R.string.share_completed);
                }

                public void onError(Platform plat, int action, Throwable t) {
                    // 操作失败的处理代码
                    UiUtil.showShortToastRes(R.string.share_failed);
                }

                public void onCancel(Platform plat, int action) {
                }
            });
            weibo.share(sp);
        } else if (item.getTitle().equals(getString(R.string.share_wechat_moments))) {
            //分享到朋友圈
            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(4);
            sp.setTitle("我使用私有云给您分享了一条链接");
            sp.setUrl(url);
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            sp.setImageData(b);
            Platform wxMoments = ShareSDK.getPlatform(WechatMoments.NAME);
            wxMoments.setPlatformActionListener(new PlatformActionListener() {
                public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                    UiUtil.showShortToastRes(R.string.share_completed);
                }

                public void onError(Platform plat, int action, Throwable t) {
                    // 操作失败的处理代码
                    UiUtil.showShortToastRes(R.string.share_failed);
                }

                public void onCancel(Platform plat, int action) {
                }
            });
            wxMoments.share(sp);
        }
    }

    /**
     * Type 3 platform share: builds the device share page URL locally and posts it.
     * shareDeviceLinkText builds the URL the same way, so a change to the format belongs in both.
     */
    private void shareDeviceLinkToPlatform(ShareItem item, String pcsname, String hardwareid) {
        final Map<String, String> map = new HashMap();
        map.put("devid", hardwareid);
        String host = WebHost.getBaseUrl();
        // RequestSigner encodes the single devid entry under "device". The result becomes the _r
        // query value on the web host's share.html page.
        String encodedParams = RequestSigner.encode("device", map,
                null, null);
        final String url = host + "share.html?v=1.0.0.0&_r=" + encodedParams;
        if (item.getTitle().equals(getString(R.string.share_sina))) {
            //分享到新浪微博
            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(1);
            sp.setText("我分享了我的私有云,快申请加入和我一起使用吧！点击链接:" + url);
            sp.setUrl(url);
            Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
            // 设置分享事件回调
            weibo.setPlatformActionListener(new PlatformActionListener() {
                public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                    UiUtil.showShortToastRes(R.string.share_completed);
                }

                public void onError(Platform plat, int action, Throwable t) {
                    // 操作失败的处理代码
                    UiUtil.showShortToastRes(R.string.share_failed);
                }

                public void onCancel(Platform plat, int action) {
                }
            });
            weibo.share(sp);
        } else if (item.getTitle().equals(getString(R.string.share_wechat_moments))) {
            //分享到朋友圈
            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(4);
            sp.setTitle("我分享了我的私有云,快申请加入和我一起使用吧！点击链接");
            sp.setUrl(url);
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            sp.setImageData(b);
            Platform wxMoments = ShareSDK.getPlatform(WechatMoments.NAME);
            wxMoments.setPlatformActionListener(new PlatformActionListener() {
                public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                    UiUtil.showShortToastRes(R.string.share_completed);
                }

                public void onError(Platform plat, int action, Throwable t) {
                    // 操作失败的处理代码
                    UiUtil.showShortToastRes(R.string.share_failed);
                }

                public void onCancel(Platform plat, int action) {
                }
            });
            wxMoments.share(sp);
        }
    }

    /**
     * Type 2 platform share: asks the server, through the local secure client, for a link to the
     * cloud files, then posts it with the file count in the text. The file list is sent with the
     * platform title, as for local files.
     */
    public final void shareCloudFiles(final ShareItem item, final List<GetFileList.CloudFileBean> cloudFiles) {
        ShareFileUploadRequest uploadRequest = new ShareFileUploadRequest(item.getTitle(), cloudFiles);
        RetrofitClient.getLocalSecure().enqueue(activity, uploadRequest, new BaseCallback() {
            @Override
            public void onFinish() {
                super.onFinish();
                ShareDialog.this.dismiss();
            }

            @Override
            public void onSuccess(BaseResponse baseRes) {
                // dismiss runs before decoding the response, so the sheet closes even if the cast
                // or the post fails.
                ShareDialog.this.dismiss();
                ShareFileNewBean bean = (ShareFileNewBean) baseRes.getData();
                final String link = bean.link;
                if (item.getTitle().equals(activity.getString(R.string.share_sina))) {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setShareType(4);
                    sp.setText("我分享了" + cloudFiles.size() + "个私有云文件，点击链接查看:" + link);
                    sp.setUrl(link);
                    Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                    // 设置分享事件回调
                    weibo.setPlatformActionListener(new PlatformActionListener() {
                        public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                        }

                        public void onError(Platform plat, int action, Throwable t) {
                            // 操作失败的处理代码
                            UiUtil.showShortToastRes(R.string.share_failed);
                        }

                        public void onCancel(Platform plat, int action) {
                        }
                    });
                    weibo.share(sp);
                } else if (item.getTitle().equals(activity.getString(R.string.share_wechat_moments))) {
                    //分享朋友圈
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setTitle("我分享了" + cloudFiles.size() + "个私有云文件，点击链接查看");
                    sp.setShareType(4);
                    sp.setUrl(link);
                    Bitmap b = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
                    sp.setImageData(b);
                    Platform wxMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                    wxMoments.setPlatformActionListener(new PlatformActionListener() {
                        public void onComplete(Platform plat, int action, HashMap<String, Object> res) {

                        }

                        public void onError(Platform plat, int action, Throwable t) {
                            // 操作失败的处理代码
                            UiUtil.showShortToastRes(R.string.share_failed);
                        }

                        public void onCancel(Platform plat, int action) {
                        }
                    });
                    wxMoments.share(sp);
                }
            }
        });
    }

    /**
     * Intent route: completes the explicit Intent for the share type. Types 1, 3 and 4 send at
     * once. Types 2, 5 and 6 first stage the files locally and send from onList. A null list for
     * 2, 5 or 6 leaves the switch and ends at the select-files toast.
     */
    private void dispatchShareIntent(final Intent intent) {
        if (getArguments() == null) return;
        switch (shareType) {
            case 1:
                List<String> localPaths = getArguments().getStringArrayList("localData");
                sendFilesByIntent(intent, localPaths);
                return;
            case 2:
                ArrayList<GetFileList.CloudFileBean> cloudData = getArguments().getParcelableArrayList("cloudData");
                if (cloudData != null) {
                    // progressDialog must be assigned before prepare* runs, because
                    // CachedPathsConsumer.startTransfer shows this field.
                    progressDialog = new ShareProgressDialog();
                    progressDialog.setCancelListener(new ShareProgressDialog.CancelListener() {
                        @Override
                        public void onCancel() {
                            Transmitter.getInstance().getUploader().cancel();
                        }
                    });
                    // Listener contract used by all three staging branches: onStart shows a
                    // failure toast and closes the progress dialog, onProgress forwards the counts
                    // to it, and onList receives the downloaded paths.
                    prepareCloudFiles(cloudData, intent, new BatchListener() {
                        @Override
                        public void onStart() {
                            UiUtil.showShortToast("分享失败,请稍候重试");
                            if (progressDialog.isAdded()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onProgress(long percent, long total) {
                            Logger2.debug("share_progress---:" + percent + "/" + total);
                            progressDialog.updateProgress(percent, total);
                        }

                        @Override
                        public void onList(List<String> resultPaths) {
                            // extraPaths holds the cached copies, so appending them lets one
                            // Intent carry both downloaded and cached files. The list passed to
                            // the callback is modified in place.
                            if (extraPaths != null) {
                                resultPaths.addAll(extraPaths);
                            }
                            sendFilesByIntent(intent, resultPaths);
                            // isAdded guards dismiss for a progress dialog that was never shown or
                            // is already gone.
                            if (progressDialog.isAdded()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    return;
                }
                break;
            case 3:
                shareDeviceLinkText(intent);
                return;
            case 4:
                shareUrlText(intent);
                return;
            case 5:
                ArrayList<FileList.DataBean> circleData = getArguments().getParcelableArrayList("circleData");
                if (circleData != null) {
                    progressDialog = new ShareProgressDialog();
                    progressDialog.setCancelListener(new ShareProgressDialog.CancelListener() {
                        @Override
                        public void onCancel() {
                            Transmitter.getInstance().getUploader().cancel();
                        }
                    });
                    // Same flow as type 2, with circle entries. The three listener bodies are
                    // copies, so a change to one belongs in all three.
                    prepareCircleFiles(circleData, intent, new BatchListener() {
                        @Override
                        public void onStart() {
                            UiUtil.showShortToast("分享失败,请稍候重试");
                            if (progressDialog.isAdded()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onProgress(long percent, long total) {
                            Logger2.debug("share_progress---:" + percent + "/" + total);
                            progressDialog.updateProgress(percent, total);
                        }

                        @Override
                        public void onList(List<String> resultPaths) {
                            if (extraPaths != null) {
                                resultPaths.addAll(extraPaths);
                            }
                            sendFilesByIntent(intent, resultPaths);
                            if (progressDialog.isAdded()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    return;
                }
                break;
            case 6:
                // Reads "hardwareId" with a capital I, the key newHardwareCloudInstance writes;
                // the cloud list uses the same "cloudData" key as type 2.
                String hardwareId = getArguments().getString("hardwareId");
                ArrayList<GetFileList.CloudFileBean> hardwareCloudData = getArguments().getParcelableArrayList("cloudData");
                if (hardwareCloudData != null) {
                    progressDialog = new ShareProgressDialog();
                    progressDialog.setCancelListener(new ShareProgressDialog.CancelListener() {
                        @Override
                        public void onCancel() {
                            Transmitter.getInstance().getUploader().cancel();
                        }
                    });
                    prepareHardwareCloudFiles(hardwareId, hardwareCloudData, intent, new BatchListener() {
                        @Override
                        public void onStart() {
                            UiUtil.showShortToast("分享失败,请稍候重试");
                            if (progressDialog.isAdded()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onProgress(long percent, long total) {
                            Logger2.debug("share_progress---:" + percent + "/" + total);
                            progressDialog.updateProgress(percent, total);
                        }

                        @Override
                        public void onList(List<String> resultPaths) {
                            if (extraPaths != null) {
                                resultPaths.addAll(extraPaths);
                            }
                            sendFilesByIntent(intent, resultPaths);
                            if (progressDialog.isAdded()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only through a break, that is when the file list for type 2, 5 or 6 is null.
        UiUtil.showShortToast("请先选择文件");
    }

    /**
     * Sends the URL as text/plain to the chosen activity, with no check that the activity
     * resolves.
     */
    private void shareUrlText(Intent intent) {
        if (getArguments() == null) return;
        String url = getArguments().getString("url");
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String cotent = "我使用私有云给您分享了一条链接:" + url;
        intent.putExtra(Intent.EXTRA_TEXT, cotent);
        activity.startActivity(intent);
    }

    /**
     * Builds the same share.html URL as shareDeviceLinkToPlatform and sends it, with the device
     * name, as text/plain.
     */
    private void shareDeviceLinkText(Intent intent) {
        if (getArguments() == null) return;
        final Map<String, String> map = new HashMap();
        map.put("devid", getArguments().getString("hardwareid"));
        String host = WebHost.getBaseUrl();
        String encodedParams = RequestSigner.encode("device", map,
                null, null);
        final String url = host + "share.html?v=1.0.0.0&_r=" + encodedParams;
        // get plus String.valueOf turns a missing pcsname into the text "null" in the message.
        String pcsname = String.valueOf(getArguments().get("pcsname"));
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String content = "我分享了我的私有云(" + pcsname + ")，快申请加入和我一起使用吧！点击链接:" + url;
        intent.putExtra(Intent.EXTRA_TEXT, content);
        activity.startActivity(intent);
    }

    /**
     * Attaches the paths as stream extras and starts the Intent. A null or empty list returns
     * silently, without a toast.
     */
    void sendFilesByIntent(Intent intent, List<String> localPaths) {
        Logger2.debug("p2pShare----------");
        if (localPaths == null || localPaths.size() <= 0) return;
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (String path : localPaths) {
                imageUris.add(fileToContentUri(activity, new File(path)));
            }
        } else {
            for (String path : localPaths) {
                imageUris.add(Uri.fromFile(new File(path)));
            }
        }
        // Grants the receiving app read and write access to the attached URIs. The type is
        // octet-stream for any mix of files, which matches the MIME type used to list the
        // more-apps handlers.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType("application/octet-stream");
        // One file uses ACTION_SEND with a single EXTRA_STREAM. Two or more use
        // ACTION_SEND_MULTIPLE with a list under the same key; for example three staged photos
        // become one multiple send.
        if (imageUris.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        }
        // resolveActivity checks that the explicit component exists. This avoids
        // ActivityNotFoundException when the target app is missing, and the toast reports that
        // case instead.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            UiUtil.showShortToast("没有安装支持分享该类型文件的应用");
        }
    }

    /**
     * Stages type 6 cloud files. All files share one new folder named by a random UUID under the
     * user's and backup device's share path. Cached images go into map, keyed by cache URL with
     * the target path as value. Every other file becomes a CloudFileDownloadTask whose cache path
     * is the hardware id.
     */
    private void prepareHardwareCloudFiles(String hardwareId, List<GetFileList.CloudFileBean> cloudData, final Intent intent, final BatchListener listener) {
        String uuid = UUID.randomUUID().toString();
        String userId = AccountPreferences.getInstance().getUserId();
        String shortDevId = BackupPreferences.getInstance().getDevice().id;
        final String targetPath = PathUtils.getSharePath(userId, shortDevId, uuid);
        final Map<String, String> map = new HashMap<>();
        final List<RemoteFileItem> data = new ArrayList<>();
        for (GetFileList.CloudFileBean bean : cloudData) {
            Logger2.debug("share-----getFullPath:" + bean.getFullPath());
            Logger2.debug("share-----getSmartUrl:" + UrlBean.newInstanceTypeImage(bean).getSmartUrl());
            Logger2.debug("share-----getThumbnailUrl:" + UrlBean.newInstanceTypeImage(bean).getThumbnailUrl());
            Logger2.debug("share-----getUrl:" + UrlBean.newInstanceTypeImage(bean).getUrl());
            Logger2.debug("share-----targetPath:" + targetPath);
            RemoteFileItem item;
            // Only images are looked up in ImageDiskCache; files of any other media type always
            // download.
            if (MediaTypes.MediaType.image == MediaTypes.getMediaType(bean.getFullPath())) {
                //如果是图片
                if (shareRaw) {
                    if (ImageDiskCache.getInstance().contains(UrlBean.newInstanceTypeImage(bean).getUrl())) {
                        map.put(UrlBean.newInstanceTypeImage(bean).getUrl(), targetPath + File.separator + bean.getName());
                    } else {
                        item = new CloudFileDownloadTask(bean.getFullPath(), bean.getName(), bean.getMtime(),
                                targetPath, bean.getSize());
                        item.setCachePath(hardwareId);
                        data.add(item);
                    }
                } else {
                    if (ImageDiskCache.getInstance().contains(UrlBean.newInstanceTypeImage(bean).getSmartUrl())) {
                        map.put(UrlBean.newInstanceTypeImage(bean).getSmartUrl(), targetPath + File.separator + bean.getName());
                    } else {
                        item = new CloudFileDownloadTask(bean.getFullPath(), bean.getName(), bean.getMtime(), targetPath,
                                bean.getSize());
                        item.setCachePath(hardwareId);
                        data.add(item);
                    }
                }
            } else {
                item = new CloudFileDownloadTask(bean.getFullPath(), bean.getName(), bean.getMtime(), targetPath,
                        bean.getSize());
                item.setCachePath(hardwareId);
                data.add(item);
            }
        }
        downloadAndShareFiles(data, map, intent, listener);
    }

    /**
     * Same staging as prepareHardwareCloudFiles, for type 2. Downloads here are plain
     * RemoteFileItem objects with no cache path set.
     */
    private void prepareCloudFiles(List<GetFileList.CloudFileBean> cloudData,
                                   final Intent intent, final BatchListener listener) {
        String uuid = UUID.randomUUID().toString();
        String userId = AccountPreferences.getInstance().getUserId();
        String shortDevId = BackupPreferences.getInstance().getDevice().id;
        final String targetPath = PathUtils.getSharePath(userId, shortDevId, uuid);
        final Map<String, String> map = new HashMap<>();
        final List<RemoteFileItem> data = new ArrayList<RemoteFileItem>();
        for (GetFileList.CloudFileBean bean : cloudData) {
            Logger2.debug("share-----getFullPath:" + bean.getFullPath());
            Logger2.debug("share-----getSmartUrl:" + UrlBean.newInstanceTypeImage(bean).getSmartUrl());
            Logger2.debug("share-----getThumbnailUrl:" + UrlBean.newInstanceTypeImage(bean).getThumbnailUrl());
            Logger2.debug("share-----getUrl:" + UrlBean.newInstanceTypeImage(bean).getUrl());
            Logger2.debug("share-----targetPath:" + targetPath);
            RemoteFileItem item;
            if (MediaTypes.MediaType.image == MediaTypes.getMediaType(bean.getFullPath())) {
                //如果是图片
                if (shareRaw) {
                    if (ImageDiskCache.getInstance().contains(UrlBean.newInstanceTypeImage(bean).getUrl())) {
                        map.put(UrlBean.newInstanceTypeImage(bean).getUrl(), targetPath + File.separator + bean.getName());
                    } else {
                        item = new RemoteFileItem(bean.getFullPath(), bean.getName(), bean.getMtime(),
                                targetPath, bean.getSize());
                        data.add(item);
                    }
                } else {
                    if (ImageDiskCache.getInstance().contains(UrlBean.newInstanceTypeImage(bean).getSmartUrl())) {
                        map.put(UrlBean.newInstanceTypeImage(bean).getSmartUrl(), targetPath + File.separator + bean.getName());
                    } else {
                        item = new RemoteFileItem(bean.getFullPath(), bean.getName(), bean.getMtime(), targetPath,
                                bean.getSize());
                        data.add(item);
                    }
                }
            } else {
                item = new RemoteFileItem(bean.getFullPath(), bean.getName(), bean.getMtime(), targetPath,
                        bean.getSize());
                data.add(item);
            }
        }
        downloadAndShareFiles(data, map, intent, listener);
    }

    /**
     * Stages type 5 circle files. The image cache key comes from UrlBuilder with the backup device
     * and the full path. Each download passes size 0 and sets the file name explicitly.
     */
    private void prepareCircleFiles(List<FileList.DataBean> circleData, final Intent intent, final BatchListener listener) {
        String uuid = UUID.randomUUID().toString();
        String userId = AccountPreferences.getInstance().getUserId();
        String shortDevId = BackupPreferences.getInstance().getDevice().id;
        final String targetPath = PathUtils.getSharePath(userId, shortDevId, uuid);
        //这里缓存cache路径
        final Map<String, String> map = new HashMap<>();
        final List<RemoteFileItem> data = new ArrayList<RemoteFileItem>();
        for (FileList.DataBean bean : circleData) {
            String url = UrlBuilder.buildFileUrl(BackupPreferences.getInstance().getDevice(), bean.getFullPath());
            // Takes the first hardware id of the entry; an empty list throws
            // IndexOutOfBoundsException.
            String hardwareId = bean.getHardware_id().get(0).getHardware_id();
            Logger2.debug("share-----getFullPath:" + bean.getFullPath());
            Logger2.debug("share-----getUrl:" + url);
            Logger2.debug("share-----targetPath:" + targetPath);
            RemoteFileItem item;
            if (MediaTypes.MediaType.image == MediaTypes.getMediaType(bean.getFullPath())) {
                // Only the raw case consults the cache; without shareRaw every circle image
                // downloads.
                if (shareRaw) {
                    if (ImageDiskCache.getInstance().contains(url)) {
                        map.put(url, targetPath + File.separator + bean.getFile_name());
                    } else {
                        item = new CloudFileDownloadTask(bean.getFullPath(), bean.getFile_name(), bean.getAdd_time(),
                                targetPath, 0);
                        item.setCachePath(hardwareId);
                        item.setFileName(bean.getFile_name());
                        data.add(item);
                    }
                } else {
                    item = new CloudFileDownloadTask(bean.getFullPath(), bean.getFile_name(), bean.getAdd_time(),
                            targetPath, 0);
                    item.setCachePath(hardwareId);
                    item.setFileName(bean.getFile_name());
                    data.add(item);
                }
            } else {
                item = new CloudFileDownloadTask(bean.getFullPath(), bean.getFile_name(), bean.getAdd_time(),
                        targetPath, 0);
                item.setCachePath(hardwareId);
                item.setFileName(bean.getFile_name());
                data.add(item);
            }
        }
        downloadAndShareFiles(data, map, intent, listener);
    }

    /**
     * map links cache URL to target path. The cached copies are written off the main thread. The
     * resulting paths then go on the main thread to CachedPathsConsumer, which downloads data or shares
     * right away.
     */
    private void downloadAndShareFiles(final List<RemoteFileItem> data, final Map<String, String> map,
                                       final Intent intent, final BatchListener listener) {
        //先把已缓存的图片复制到分享目录，再下载其余文件
        io.reactivex.Flowable.just(map).subscribeOn(io.reactivex.schedulers.Schedulers.io()).map(new Function<Map<String, String>, List<String>>() {
            @Override
            public List<String> apply(Map<String, String> map) throws Exception {
                // Two cached entries that share a file name get distinct copies: two photos named
                // a.jpg become a.jpg and a(1).jpg. The order of resultPaths follows HashMap
                // iteration, not the order of the input list.
                List<String> resultPaths = new ArrayList<String>();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    final File file = new File(entry.getValue());
                    File result = file;
                    if (file.exists()) {
                        String uniqueFileName = getUniqueFileName(file.getParent(), file
                                .getName());
                        result = new File(file.getParent(), uniqueFileName);
                    }
                    // Creates the share folder on first use; mkdirs leaves an existing folder as
                    // it is.
                    if (!result.exists()) {
                        result.getParentFile().mkdirs();
                    }
                    // Reads the cached bytes by the key ImageDiskCache derives from the URL, then
                    // copies them in 8 KiB chunks.
                    InputStream inputStream = ImageDiskCache.getInstance().get(ImageDiskCache.getInstance().getKey(entry.getKey()));
                    RandomAccessFile randomAccessFile = null;
                    try {
                        randomAccessFile = new RandomAccessFile(result, "rw");
                        byte[] buf = new byte[1024 * 8];
                        int len = 0;
                        while ((len = inputStream.read(buf)) != -1) {
                            randomAccessFile.write(buf, 0, len);
                        }
                        // A path is added only after its full copy. An exception leaves apply
                        // after finally has closed the file and stream, so the staged list is
                        // never partial but the whole stream ends with an error.
                        resultPaths.add(result.getAbsolutePath());
                    } finally {
                        if (randomAccessFile != null) {
                            randomAccessFile.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                }
                return resultPaths;
            }

        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new CachedPathsConsumer(this, data, intent, listener));
    }

    /**
     * Captures the host activity; any other kind of context leaves activity null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must already be set, as every factory does, since the type, raw flag and
        // target list come from them.
        initShareState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_share, container, false);
        RecyclerView gv = (RecyclerView) contentView.findViewById(R.id.share_grid_view);
        // Four columns: seven targets give two rows, while the filtered sets of five or three fit
        // in two rows or one.
        gv.setLayoutManager(new GridLayoutManager(activity, 4));
        ShareGridAdapter adapter = new ShareGridAdapter();
        gv.setAdapter(adapter);
        adapter.setItems(shareItems);
        adapter.setOnItemClickListener(new ShareGridAdapter.OnShareItemClickListener() {
            @Override
            public void onItemClick(View v, ShareItem item) {
                Logger2.debug("share----click" + item.getTitle());
                onShareItemClicked(v, item);
            }
        });
        contentView.findViewById(R.id.share_btn_cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dismissAllowingStateLoss lets the cancel tap close the sheet even after
                        // the host has saved its state.
                        if (isAdded()) {
                            dismissAllowingStateLoss();
                        }
                    }
                });
        return contentView;
    }

    /**
     * Lists every ACTION_SEND handler found by initShareState. Tapping one builds an explicit
     * Intent to that activity and runs the same dispatchShareIntent path as the fixed targets.
     */
    private void showMoreAppsDialog() {
        if (resolveInfos == null || resolveInfos.size() == 0) {
            UiUtil.showShortToastRes(R.string.no_mo_app_support);
            return;
        }

        if (isAdded()) {
            final BottomSheetDialog dialog = new BottomSheetDialog(activity);
            View v = LayoutInflater.from(activity).inflate(R.layout.dialog_share_grid_more, null);
            RecyclerView rv = (RecyclerView) v.findViewById(R.id.share_more_list);
            rv.setLayoutManager(new LinearLayoutManager(activity));
            DividerItemDecoration divider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            divider.setDrawable(ContextCompat.getDrawable(activity, R.drawable.divider));
            rv.addItemDecoration(divider);
            ShareMoreAdapter adapter = new ShareMoreAdapter();
            rv.setAdapter(adapter);
            adapter.setOnAppClickListener(new ShareMoreAdapter.OnAppClickListener() {
                @Override
                public void onAppClick(View v, ResolveInfo app) {
                    Logger2.debug("share----click" + app.loadLabel(activity.getPackageManager()));
                    Intent intent = new Intent();
                    intent.setPackage(app.activityInfo.packageName);
                    intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
                    dispatchShareIntent(intent);
                    // Closes only the more-apps sheet; the share itself continues through
                    // dispatchShareIntent.
                    dialog.dismiss();
                }
            });
            adapter.setResolveInfos(resolveInfos);
            dialog.setContentView(v);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Adapter for the more-apps list. The icon and label of each row come from its ResolveInfo
     * through the row context's package manager.
     */
    private static class ShareMoreAdapter extends RecyclerView.Adapter {
        private List<ResolveInfo> resolveInfos = new ArrayList<>();

        private OnAppClickListener clickListener;

        public void setOnAppClickListener(OnAppClickListener listener) {
            this.clickListener = listener;
        }

        /**
         * A null list is ignored and the previous one kept. A non-null list is stored as given,
         * not copied.
         */
        public void setResolveInfos(List<ResolveInfo> items) {
            if (items == null) return;
            resolveInfos = items;
        }

        @Override
        public int getItemCount() {
            if (resolveInfos == null) {
                return 0;
            }
            return resolveInfos.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ResolveInfo info = resolveInfos.get(position);
            ShareMoreViewHolder iHolder = (ShareMoreViewHolder) holder;
            iHolder.iconView.setImageDrawable(info
                    .loadIcon(holder.itemView.getContext()
                            .getPackageManager()));
            iHolder.labelView.setText(info
                    .loadLabel(holder.itemView.getContext()
                            .getPackageManager()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) clickListener.onAppClick(v, info);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ShareMoreViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_share_more, parent, false));
        }

        public static class ShareMoreViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView labelView;

            ShareMoreViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.share_more_icon);
                labelView = (TextView) itemView.findViewById(R.id.share_more_text);
            }
        }

        public interface OnAppClickListener {
            void onAppClick(View v, ResolveInfo info);
        }
    }

    /**
     * Adapter for the fixed target grid; items is the same list that initShareState built.
     */
    private static class ShareGridAdapter extends RecyclerView.Adapter {
        private List<ShareItem> items;

        private OnShareItemClickListener clickListener;

        public void setOnItemClickListener(OnShareItemClickListener listener) {
            this.clickListener = listener;
        }

        public void setItems(List<ShareItem> shareItems) {
            this.items = shareItems;
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ShareItem item = items.get(position);
            ShareGridViewHolder iHolder = (ShareGridViewHolder) holder;
            // Icons load through ImageLoader from the resource id in the ShareItem.
            ImageLoader.getInstance().loadResource(iHolder.itemView.getContext(),
                    item.getIconRes(), iHolder.iconView);
            iHolder.labelView.setText(item.getTitle());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) clickListener.onItemClick(v, item);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ShareGridViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_share_grid, parent, false));
        }

        public static class ShareGridViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView labelView;

            ShareGridViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.share_grid_item_icon);
                labelView = (TextView) itemView.findViewById(R.id.share_grid_item_text);
            }
        }

        public interface OnShareItemClickListener {
            void onItemClick(View v, ShareItem item);
        }
    }

    /**
     * Chat share: opens ChooseFriendActivity with extras that depend on the type. The "from" value
     * is local, pcs, share_pcs or share_url, and each comes with its own payload extras.
     */
    private void shareToChat() {
        if (getArguments() == null) {
            UiUtil.showShortToastRes(R.string.share_content_null);
            return;
        }
        if (shareType == 1) {
            ArrayList<MediaModel> shareFiles = new ArrayList();
            List<String> localPaths = getArguments().getStringArrayList("localData");
            if (localPaths == null) return;
            for (String path : localPaths) {
                File f = new File(path);
                // Any local file larger than 10 * 1024 * 1024 = 10,485,760 bytes cancels the whole
                // share with a toast; one 12 MB file among small ones means nothing is sent. A
                // missing file has length 0 and passes the check.
                if (f.length() > (10 * 1024 * 1024)) {
                    UiUtil.showShortToastRes(R.string.chat_file_max_length);
                    return;
                }
                shareFiles.add(new MediaModel(0, f.getAbsolutePath(), f.getName(), null,
                        f.length(), false));
            }
            Intent intent = new Intent(activity, ChooseFriendActivity.class);
            intent.putParcelableArrayListExtra("shareFiles", shareFiles);
            intent.putExtra("from", "local");
            activity.startActivity(intent);
        } else if (shareType == 2) {
            Intent intent = new Intent(activity, ChooseFriendActivity.class);
            List<GetFileList.CloudFileBean> cloudData = getArguments().getParcelableArrayList("cloudData");
            if (cloudData == null) return;
            ArrayList<MediaModel> shareFiles = new ArrayList();
            for (GetFileList.CloudFileBean bean : cloudData) {
                // Cloud entries are wrapped by full path, name and size, with no size limit
                // checked here.
                shareFiles.add(new MediaModel(0, bean.getFullPath(), bean.getName(), null,
                        bean.getSize(), false));
            }
            intent.putParcelableArrayListExtra("shareFiles", shareFiles);
            intent.putExtra("from", "pcs");
            activity.startActivity(intent);
        } else if (shareType == 3) {
            String hardwareid = getArguments().getString("hardwareid");
            String pcsname = getArguments().getString("pcsname");
            Intent intent = new Intent(activity, ChooseFriendActivity.class);
            intent.putExtra("from", "share_pcs");
            intent.putExtra("hardwareid", hardwareid);
            intent.putExtra("pcsname", pcsname);
            activity.startActivity(intent);
        } else if (shareType == 4) {
            String url = getArguments().getString("url");
            Intent intent = new Intent(activity, ChooseFriendActivity.class);
            intent.putExtra("from", "share_url");
            intent.putExtra("text", url);
            activity.startActivity(intent);
        }
    }

    /**
     * Sets shareType and shareRaw, builds the visible targets and starts the asynchronous handler
     * query. It needs the arguments and getString, so it runs in onCreate after attach.
     */
    private void initShareState() {
        if (getArguments() != null) {
            shareType = getArguments().getInt("type");
            shareRaw = getArguments().getBoolean("shareRaw", false);
        }
        shareItems = new ArrayList<>();
        for (int i = 0; i < shareIconIds.length; i++) {
            // Type 4 drops family and chat, leaving five of the seven targets.
            if (shareType == 4 && (shareTitleIds[i] == R.string.share_family || shareTitleIds[i] == R.string.ic_share_chat)) {
                continue;
            }
            // Types 5 and 6 also drop the two ShareSDK platforms, leaving three targets: the two
            // explicit-Intent ones and more.
            if ((shareType == 5 || shareType == 6) && (shareTitleIds[i] == R.string.share_family || shareTitleIds[i] == R.string.ic_share_chat
                    || shareTitleIds[i] == R.string.share_sina || shareTitleIds[i] == R.string.share_wechat_moments)) {
                continue;
            }
            shareItems.add(new ShareItem(shareIconIds[i], getString(shareTitleIds[i]),
                    sharePackages[i], shareActivities[i]));
        }
        // The text types 3 and 4 query text/plain handlers. The file types use octet-stream,
        // matching the type that sendFilesByIntent sets.
        String mimeType = "application/octet-stream";
        if (getArguments() != null && (shareType == 3 || shareType == 4)) {
            mimeType = "text/plain";
        }
        final String finalMimeType = mimeType;
        // The package-manager query runs on an io thread. Its result is stored on the main thread,
        // so resolveInfos is only ever written there.
        io.reactivex.Flowable.just(Integer.valueOf(0)).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new Function<Integer, List<ResolveInfo>>() {
                    @Override
                    public List<ResolveInfo> apply(Integer type) throws Exception {
                        return queryShareTargets(finalMimeType);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<ResolveInfo>>() {
                    @Override
                    public void accept(List<ResolveInfo> resolveInfos) throws Exception {
                        // Replaces the list as a whole; the more-apps sheet shows whatever list is
                        // present when it opens.
                        ShareDialog.this.resolveInfos = resolveInfos;
                        //打印信息
                        for (ResolveInfo app : resolveInfos) {
                            Logger2.debug("share---" + app.activityInfo.packageName);
                            Logger2.debug("share----" + app.activityInfo.name);
                            Logger2.debug("share----" + app.loadLabel(activity.getPackageManager()));
                            Logger2.debug("-----------------------------------------------------");
                        }
                    }
                });
    }
}
