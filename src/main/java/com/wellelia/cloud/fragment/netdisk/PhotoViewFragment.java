/*
 * Shows one image from a UrlBean in a zoomable PhotoView and works out which URL to display. The
 * order is a local file or disk-cached original first, then a cached smart URL, and otherwise a
 * network load with a fallback URL and a progress overlay. onViewReady reads the bean from the
 * arguments and binds the views. It starts resolving at once for non-GIF items, while GIF items
 * wait for visibility through tryLoad. loadImageUrls does the lookup on an IO thread and passes
 * the chosen URL to loadFinalUrl on the main thread. The shared useOriginal flag is cleared by
 * openContent to switch to the original, and needsOriginalDownload and notifyActivityVisible read
 * it to tick the host activity's original-image checkbox.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.ChatPhotoActivity;
import com.wellelia.cloud.activity.netdisk.PhotoViewActivity;
import com.wellelia.cloud.domain.UrlBean;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.image.ImageDiskCache;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.image.ImageRequests;
import com.wellelia.cloud.image.ProgressListener;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.util.Logger2;
import com.bm.library.PhotoView;
import com.rey.material.widget.ProgressView;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.io.File;

public class PhotoViewFragment extends BaseFragment {
    private PhotoView photoView;
    private UrlBean urlBean;
    private ProgressView progressView;
    private TextView progressText;
    private LinearLayout progressLayout;

    /**
     * 是否已初始化完成
     */
    protected boolean initialized;
    /**
     * 是否已触发加载
     */
    protected boolean loaded;
    /**
     * 对用户是否可见
     */
    protected boolean visibleToUser;
    /**
     * True while the smart image is the target; loadImageUrls(false) sets it false, so the
     * original URL is then loaded with the smart URL as fallback.
     */
    private boolean useOriginal = true;
    /**
     * Set in onViewReady when the original URL contains ".gif" in any letter case; such items load
     * only when visible and reload each time they become visible.
     */
    protected boolean isGif;

    /**
     * Holds the subscription from the latest loadImageUrls call; onDestroy disposes it.
     */
    private Disposable disposable;

    /**
     * The bean is stored under the "url" key, which onViewReady reads back.
     */
    public static PhotoViewFragment newInstance(UrlBean urlBean) {
        PhotoViewFragment fragment = new PhotoViewFragment();
        Bundle args = new Bundle();
        args.putParcelable("url", urlBean);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An empty finalUrl means nothing usable was found locally or in the disk cache, so the loader
     * fetches over the network. With useOriginal true it requests the smart URL and falls back to
     * the thumbnail; with it false it requests the original URL and falls back to the smart URL.
     * Any other value is a local path or cached URL and is loaded directly, without progress UI.
     */
    private void loadFinalUrl(String finalUrl) {
        Logger2.debug("glide \u6700\u7ec8\u52a0\u8f7durl\uff1a---------------" + finalUrl);
        if ("".equals(finalUrl)) {
            ImageLoader.getInstance().loadWithFallback(
                    PhotoViewFragment.this,
                    useOriginal,
                    useOriginal ? urlBean.getSmartUrl() : urlBean.getUrl(),
                    useOriginal ? urlBean.getThumbnailUrl() : urlBean.getSmartUrl(),
                    photoView,
                    new ProgressListener() {
                        @Override
                        public void onStart() {
                            Logger2.debug("glide  onConnecting---------------");
                        }

                        @Override
                        public void onProgress(long bytesRead, long totalBytes) {
                            // For example, 512 of 2048 bytes gives 0.25, shown as "25%". The int
                            // cast truncates, so 0.999 shows "99%". An unknown total (0 or -1)
                            // shows the progress without a fraction or text.
                            progressLayout.setVisibility(View.VISIBLE);
                            progressView.start();
                            if (totalBytes <= 0) return;
                            float fraction = bytesRead / (float) totalBytes;
                            progressView.setProgress(fraction);
                            String progressStr = (int) (fraction * 100) + "%";
                            progressText.setText(progressStr);
                            Logger2.debug("glide  onDownloading---------------" + progressStr);
                        }

                        @Override
                        public void onFinish() {
                            Logger2.debug("glide  onDownloaded---------------");
                        }

                        @Override
                        public void onError() {
                            // Hides the progress overlay only if onProgress had shown it.
                            Logger2.debug("glide ------onDelivered:" + urlBean.getTitle());
                            if (progressLayout.getVisibility() == View.VISIBLE) {
                                progressView.stop();
                                progressLayout.setVisibility(View.GONE);
                            }
                        }
                    }
            );
        } else {
            ImageLoader.getInstance().loadFragmentDrawable(PhotoViewFragment.this, finalUrl, photoView);
        }
    }

    /**
     * Example with the flag true: the original is neither a local file nor cached, so the first
     * step emits nothing and switchIfEmpty checks the smart URL, emitting it if cached or an empty
     * string otherwise. With the flag false, an uncached original yields an empty string directly,
     * so switchIfEmpty is skipped and loadFinalUrl downloads the original.
     */
    private void loadImageUrls(final boolean useOriginal) {
        // Stored before subscribing because the IO-thread step reads the field, not the parameter.
        this.useOriginal = useOriginal;
        disposable = Flowable
                .just(urlBean.getUrl() == null ? "" : urlBean.getUrl())
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Publisher<String>>() {
                    @Override
                    public Publisher<String> apply(String originUrl) throws Exception {
                        //优先判断本地是否有此文件
                        if (new File(originUrl).exists()) {
                            return Flowable.just(originUrl);
                        }

                        boolean result = ImageDiskCache.getInstance().contains(originUrl);
                        Logger2.debug("glide \u662f\u5426\u6709\u539f\u56fe\u7f13\u5b58url\uff1a---------------" + originUrl + " result:" + result);
                        if (!result) {
                            // Emitting nothing here lets switchIfEmpty try the smart URL, while
                            // the empty string below tells loadFinalUrl to download the original.
                            if (PhotoViewFragment.this.useOriginal) {
                                return Flowable.empty();
                            } else {
                                originUrl = "";
                            }
                        }
                        return Flowable.just(originUrl);
                    }
                })
                .switchIfEmpty(Flowable
                        .just(urlBean.getSmartUrl() == null ? "" : urlBean.getSmartUrl())
                        .flatMap(new Function<String, Publisher<String>>() {
                            @Override
                            public Publisher<String> apply(String smartUrl) throws Exception {
                                // Reached only when the first step emitted nothing, so this cache
                                // lookup also runs off the main thread.
                                boolean result = ImageDiskCache.getInstance().contains(smartUrl);
                                Logger2.debug("glide \u662f\u5426\u6709\u667a\u80fd\u56fe\u7f13\u5b58url\uff1a---------------" + smartUrl + " result:" + result);
                                return Flowable.just(result ? smartUrl : "");
                            }
                        })
                )
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // Runs on the main thread because loadFinalUrl updates views.
                        loadFinalUrl(s);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflateLayout(R.layout.fragment_photo_view, container);
    }

    /**
     * Loads only on the first visible moment after initialization; returns whether a load started.
     */
    public boolean loadIfNeeded() {
        return tryLoad(false);
    }

    public boolean tryLoad(boolean useOriginal) {
        // A true argument skips the loaded check to force a reload, but the load itself always
        // starts in smart mode through loadImageUrls(true).
        if (visibleToUser && initialized && (!loaded || useOriginal)) {
            loadImageUrls(true);
            loaded = true;
            return true;
        }
        return false;
    }

    /**
     * Titles that are not images go to an external app, using a file bean built from the title and
     * path; images switch to the original instead.
     */
    public void openContent() {
        Logger2.info("urlBean getPath------" + urlBean.getPath());
        Logger2.info("urlBean getParent------" + urlBean.getParent());
        Logger2.info("urlBean getSmartUrl------" + urlBean.getSmartUrl());
        Logger2.info("urlBean getUrl------" + urlBean.getUrl());
        Logger2.info("urlBean getTitle------" + urlBean.getTitle());
        Logger2.info("urlBean getThumbnailUrl------" + urlBean.getThumbnailUrl());
        if (MediaTypes.getMediaType(urlBean.getTitle()) != MediaTypes.MediaType.image) {
            FileActions2.openWithExternalApp(getHostActivity(), new GetFileList.CloudFileBean(0, "", urlBean.getTitle(), urlBean.getPath(), 0, 0L));
        } else {
            // In chat viewing, every tap on an image ticks the original checkbox, even when the
            // original is already cached.
            if (getHostActivity() != null && !getHostActivity().isFinishing() && getHostActivity() instanceof ChatPhotoActivity) {
                ((ChatPhotoActivity) getHostActivity()).setRawChecked(true);//触发点击原图都会选中原图的checkbox
            }
            // Switches only while the flag is still true and the original is not cached, so a
            // second tap after switching does nothing.
            if (needsOriginalDownload()) {
                if (getHostActivity() != null && !getHostActivity().isFinishing() && getHostActivity() instanceof PhotoViewActivity) {
                    //触发切换到原图显示的事件
                    ((PhotoViewActivity) getHostActivity()).setRawChecked(true);
                }
                //切换到原图显示
                loadImageUrls(false);
            }
        }
    }

    public boolean needsOriginalDownload() {
        // This is false once loading in original mode has begun, even before the download
        // finishes, and for an item without an original URL.
        return useOriginal && urlBean.getUrl() != null && !ImageDiskCache.getInstance().contains(urlBean.getUrl());
    }

    public void rotate90() {
        photoView.rotate(90.0f);
    }

    @Override
    public void onViewReady() {
        // If the arguments or bean are missing, the method returns early and initialized stays
        // false, so tryLoad and notifyActivityVisible do nothing.
        Bundle args = getArguments();
        if (args == null) return;
        urlBean = args.getParcelable("url");
        if (urlBean == null) return;

        photoView = (PhotoView) findView(R.id.photo_view);
        photoView.enable();
        // Allows zooming up to three times the fitted size.
        photoView.setMaxScale(3.0f);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        progressView = (ProgressView) findView(R.id.progress_view);
        progressText = (TextView) findView(R.id.progress_text);
        progressLayout = (LinearLayout) findView(R.id.progress_layout);
        // A substring check, so ".gif" anywhere in the URL, including a query, marks the item as a
        // GIF.
        isGif = urlBean.getUrl() != null && urlBean.getUrl().toLowerCase().contains(".gif");
        initialized = true;
        // Non-GIF images start resolving now, whether visible or not; GIFs load only if the page
        // is already visible.
        if (!isGif) {
            loadImageUrls(true);
        } else {
            loadIfNeeded();
        }
        notifyActivityVisible();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending lookup so loadFinalUrl is not called after the fragment is destroyed.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ImageRequests.with(this).clear(photoView);
    }

    private void notifyActivityVisible() {
        // Ticks the original checkbox in PhotoViewActivity once the page is visible and ready and
        // no original download is needed: already switched, original cached, or no original URL.
        if (getUserVisibleHint() && initialized && !needsOriginalDownload()) {
            if (getHostActivity() != null && !getHostActivity().isFinishing() && getHostActivity() instanceof PhotoViewActivity) {
                ((PhotoViewActivity) getHostActivity()).setRawChecked(true);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // super runs first so getUserVisibleHint, read in notifyActivityVisible, already returns
        // the new value.
        super.setUserVisibleHint(isVisibleToUser);
        Logger2.info("photo-----setUserVisibleHint");
        //聊天图片查看时，按是否为云端文件设置原图选项是否可见
        if (isVisibleToUser && getHostActivity() instanceof ChatPhotoActivity) {
            if (urlBean.isCloud()) {
                ((ChatPhotoActivity) getHostActivity()).setRawVisible(true);
            } else {
                ((ChatPhotoActivity) getHostActivity()).setRawVisible(false);
            }
        }
        notifyActivityVisible();
        visibleToUser = isVisibleToUser;
        // A GIF reloads each time its page becomes visible; when it is hidden, tryLoad returns
        // false because visibleToUser is already false, so only the request on photoView is
        // cleared.
        if (isGif) {
            tryLoad(true);
            if (!isVisibleToUser)
                ImageRequests.with(this).clear(photoView);
        }
    }
}
