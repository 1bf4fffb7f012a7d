/*
 * Chooses how to load an image into an ImageView from a string that may be a local path or a URL,
 * using Glide through ImageRequests. Video paths, and audio paths in loadWithPlaceholders, are
 * loaded only when the file exists, as bitmaps with a matching icon for placeholder and error.
 * Other strings that name an existing file are loaded from that file, and anything else is passed
 * to Glide as a string source, with the disk caching chosen per branch. loadWithFallback adds a
 * thumbnail request from a second URL and forwards progress callbacks to a ProgressListener. The
 * class also sizes and clears Glide's disk cache.
 */
package com.wellelia.cloud.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.util.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import java.io.File;

public class ImageLoader {

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Class initialisation runs once on the first getInstance call, so all callers share one
     * instance without locking.
     */
    private static class Holder {
        private static final ImageLoader INSTANCE = new ImageLoader();
    }

    /**
     * Used for existing video files: shows the video icon while loading and on error, and caches
     * the decoded result rather than the source bytes.
     */
    private void loadFile(Context context, File file, ImageView imageView) {
        ImageRequests.with(context)
                .asBitmap()
                .placeholder(R.drawable.ic_file_video)
                .error(R.drawable.ic_file_video)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .fallback(75)
                .loadFile(file)
                .into(imageView);
    }

    private boolean isVideo(String pathOrUrl) {
        if (pathOrUrl == null) {
            return false;
        }

        // The whole path or URL is passed to MediaTypes, not just its extension; null is never
        // treated as video.
        MediaTypes.MediaType type = MediaTypes.getMediaType(pathOrUrl);
        return MediaTypes.MediaType.video == type;
    }

    /**
     * Same chain as loadFile, with the audio icon as placeholder and error image.
     */
    private void loadAudioFile(Context context, File file, ImageView imageView) {
        ImageRequests.with(context)
                .asBitmap()
                .placeholder(R.drawable.ic_file_audio)
                .error(R.drawable.ic_file_audio)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .fallback(75)
                .loadFile(file)
                .into(imageView);
    }

    private boolean isAudio(String pathOrUrl) {
        if (pathOrUrl == null) {
            return false;
        }

        MediaTypes.MediaType type = MediaTypes.getMediaType(pathOrUrl);
        return MediaTypes.MediaType.audio == type;
    }

    /**
     * Loads an Android resource id as a bitmap, with no transition and with source data cached.
     */
    public void loadResource(Context context, int resource, ImageView imageView) {
        ImageRequests.with(context)
                .asBitmap()
                .placeholder(R.drawable.default_image)
                .error(R.drawable.image_loading_default)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .loadResource(resource)
                .dontTransition()
                .into(imageView);
    }

    public void loadDefault(Context context, String pathOrUrl, ImageView imageView) {
        // Goes through loadWithPlaceholders, so a null string also shows the portrait drawable.
        loadWithPlaceholders(context, pathOrUrl, imageView,
                R.drawable.login_portrait, R.drawable.login_portrait);
    }

    public void loadWithPlaceholder(Context context, String pathOrUrl, ImageView imageView, int placeholder) {
        // Needs a non-null pathOrUrl, since new File(null) throws; unlike loadWithPlaceholders it
        // has no audio branch and sets no error drawable.
        File file = new File(pathOrUrl);
        if (isVideo(pathOrUrl)) {
            // A video path whose file is missing starts no request and leaves the view untouched.
            if (file.exists()) {
                loadFile(context, file, imageView);
            }
        } else {
            CachedRequestBuilder<Bitmap> builder = null;
            // An existing file caches the decoded result, since its source is already on disk; any
            // other string caches the fetched source data instead.
            if (file.exists()) {
                builder = ImageRequests.with(context).asBitmap()
                        .placeholder(placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .loadFile(file);
            } else {
                builder = ImageRequests.with(context).asBitmap()
                        .placeholder(placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .loadString(pathOrUrl);
            }

            builder
                    .dontTransition()
                    .into(imageView);
        }
    }

    public void loadWithPlaceholders(Context context, String pathOrUrl, ImageView imageView,
                                     int placeholder, int error) {
        // Only this method and its two callers, loadDefault and loadCached, accept null: the error
        // drawable is set directly and no request is made.
        if (pathOrUrl == null) {
            imageView.setImageResource(error);
            return;
        }

        File file = new File(pathOrUrl);
        if (isVideo(pathOrUrl)) {
            if (file.exists()) {
                loadFile(context, file, imageView);
            }
        } else if (isAudio(pathOrUrl)) {
            if (file.exists()) {
                loadAudioFile(context, file, imageView);
            }
        } else {
            CachedRequestBuilder<Bitmap> builder = null;
            if (file.exists()) {
                builder = ImageRequests.with(context).asBitmap()
                        .placeholder(placeholder)
                        .error(error)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .loadFile(file);
            } else {
                builder = ImageRequests.with(context).asBitmap()
                        .placeholder(placeholder)
                        .error(error)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .loadString(pathOrUrl);
            }

            builder
                    .dontTransition()
                    .into(imageView);
        }
    }

    /**
     * isLocal only selects caching for the thumbnail, and the listener is only used when url is
     * not an existing file.
     */
    public void loadWithFallback(Fragment fragment, boolean isLocal, String url, String fallbackUrl,
                                 ImageView imageView, ProgressListener listener) {
        File file = new File(url);
        if (!file.exists()) {
            file = null;
        }

        if (file != null) {
            // An existing file loads as a drawable with source caching and a cross-fade; no
            // progress callbacks are sent.
            ImageRequests.with(fragment)
                    .fromFile(file)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontTransition()
                    .transitionOptions(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        } else {
            // The main request is never disk-cached; the thumbnail from fallbackUrl is shown while
            // it loads, uses the launcher icon on error, and is cached only when isLocal is true.
            ImageRequests.with(fragment)
                    .fromString(url)
                    .thumbnailRequest(ImageRequests.with(fragment).fromString(fallbackUrl)
                            .error(R.drawable.ic_launcher)
                            .diskCacheStrategy(isLocal ? DiskCacheStrategy.DATA : DiskCacheStrategy.NONE))
                    .error(R.drawable.image_loading_default)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontTransition()
                    .transitionOptions(DrawableTransitionOptions.withCrossFade())
                    .into(new ImageLoadTarget(url, imageView, listener));
        }
    }

    /**
     * Same choices as loadWithPlaceholders without its null and audio handling; the video branch
     * goes through the fragment's context rather than the fragment.
     */
    public void loadFragment(Fragment fragment, String pathOrUrl, ImageView imageView) {
        File file = new File(pathOrUrl);
        if (isVideo(pathOrUrl)) {
            if (file.exists()) {
                loadFile(fragment.getContext(), file, imageView);
            }
        } else {
            CachedRequestBuilder<Bitmap> builder = null;
            DiskCacheStrategy dcs = null;
            if (file.exists()) {
                builder = ImageRequests.with(fragment).asBitmap()
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.image_loading_default)
                        .loadFile(file);
                // The strategy is picked alongside the builder and applied once after the branch.
                dcs = DiskCacheStrategy.RESOURCE;
            } else {
                builder = ImageRequests.with(fragment).asBitmap()
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.image_loading_default)
                        .loadString(pathOrUrl);
                dcs = DiskCacheStrategy.DATA;
            }

            builder.diskCacheStrategy(dcs)
                    .dontTransition()
                    .into(imageView);
        }
    }

    /**
     * Loads a drawable rather than a bitmap and sets no placeholder or error image; remote strings
     * are not stored on disk at all.
     */
    public void loadFragmentDrawable(Fragment fragment, String pathOrUrl, ImageView imageView) {
        File file = new File(pathOrUrl);
        if (isVideo(pathOrUrl)) {
            if (file.exists()) {
                loadFile(fragment.getContext(), file, imageView);
            }
        } else {
            CachedRequestBuilder<Drawable> builder = null;
            DiskCacheStrategy dcs = null;
            if (file.exists()) {
                builder = ImageRequests.with(fragment).fromFile(file);
                dcs = DiskCacheStrategy.DATA;
            } else {
                builder = ImageRequests.with(fragment).fromString(pathOrUrl);
                dcs = DiskCacheStrategy.NONE;
            }

            builder.diskCacheStrategy(dcs)
                    .dontTransition()
                    .into(imageView);
        }
    }

    /**
     * Sizes the folder named image_manager_disk_cache under the external cache dir, separate from
     * ImageDiskCache's own folder.
     */
    public long getDiskCacheSize() {
        File dir = ArsCloudApplication.getInstance().getExternalCacheDir();
        return FileUtils.folderSize(new File(dir, "image_manager_disk_cache"));
    }

    public void clearDiskCache() {
        // Glide requires clearDiskCache to run on a background thread.
        Glide.get(ArsCloudApplication.getInstance()).clearDiskCache();
    }

    public void loadCached(Context context, String urlOrPath, ImageView imageView) {
        // Null is handled by loadWithPlaceholders, which shows image_loading_default.
        loadWithPlaceholders(context, urlOrPath, imageView,
                R.drawable.default_image, R.drawable.image_loading_default);
    }

    /**
     * Same branches and caching as loadFragment, but bound to a context and with no placeholder or
     * error image.
     */
    public void loadBitmap(Context context, String urlOrPath, ImageView imageView) {
        File file = new File(urlOrPath);
        if (isVideo(urlOrPath)) {
            if (file.exists()) {
                loadFile(context, file, imageView);
            }
        } else {
            CachedRequestBuilder<Bitmap> builder = null;
            DiskCacheStrategy dcs = null;
            if (file.exists()) {
                builder = ImageRequests.with(context).asBitmap()
                        .loadFile(file);
                dcs = DiskCacheStrategy.RESOURCE;
            } else {
                builder = ImageRequests.with(context).asBitmap()
                        .loadString(urlOrPath);
                dcs = DiskCacheStrategy.DATA;
            }

            builder.diskCacheStrategy(dcs)
                    .dontTransition()
                    .into(imageView);
        }
    }

    /**
     * Wraps a DrawableImageViewTarget for the view and registers url as its model through
     * setModel; each hook does nothing when the listener is null.
     */
    private static class ImageLoadTarget extends ProgressTarget<String, Drawable> {

        private ProgressListener listener;

        public ImageLoadTarget(String url, ImageView imageView, ProgressListener listener) {
            super(new DrawableImageViewTarget(imageView));
            this.listener = listener;
            setModel(url);
        }

        @Override
        protected void onProgressStart() {
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected void onProgress(long bytesRead, long expectedLength) {
            if (listener != null) {
                listener.onProgress(bytesRead, expectedLength);
            }
        }

        @Override
        protected void onFinish() {
            if (listener != null) {
                listener.onFinish();
            }
        }

        @Override
        protected void onDetach() {
            // Detach is reported to the listener as onError.
            if (listener != null) {
                listener.onError();
            }
        }

    }

}
