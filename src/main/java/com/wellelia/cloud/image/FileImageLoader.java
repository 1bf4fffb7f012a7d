/*
 * Turns the embedded cover art of audio files into bitmaps for Glide, acting as a model loader
 * from File to Bitmap. The factory builds a loader, and handles accepts a file only when its
 * extension maps to the audio media type. For each request, buildLoadData pairs a path-based
 * FileKey with a FileBitmapFetcher, which reads the picture, scales it by the requested size and
 * hands the result or a failure to the callback. Every fetcher built by one loader shares that
 * loader's map of paths that gave no picture, so repeat requests for those paths fail without
 * reading the file again.
 */
package com.wellelia.cloud.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.wellelia.cloud.media.MediaTypes;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileImageLoader implements ModelLoader<File, Bitmap> {

    /**
     * Absolute paths whose extraction returned null; only the keys are read. Nothing here removes
     * entries, so such a path keeps failing for the life of this loader.
     */
    private final Map<String, Boolean> cache = new HashMap<>();

    @Override
    public ModelLoader.LoadData<Bitmap> buildLoadData(File file, int width, int height, Options options) {
        // The key comes from the absolute path alone, while the fetcher also receives the target
        // size so it can choose its scaling mode.
        return new ModelLoader.LoadData<Bitmap>(new FileKey(file), new FileBitmapFetcher(file, width, height, cache));
    }

    @Override
    public boolean handles(File file) {
        String path = file.getAbsolutePath();
        // The extension is the text after the last dot, or empty when there is no dot; for example
        // /music/song.mp3 gives mp3, and only a result of the audio type is accepted.
        return MediaTypes.getMediaType(path.lastIndexOf(".") == -1 ? "" :
                path.substring(path.lastIndexOf(".") + 1, path.length()))
                == MediaTypes.MediaType.audio;
    }

    public static class FileBitmapFetcher implements DataFetcher<Bitmap> {

        private final File file;
        private final int width;
        private final int height;
        private final Map<String, Boolean> cache;

        public FileBitmapFetcher(File file, int width, int height, Map<String, Boolean> cache) {
            this.file = file;
            this.width = width;
            this.height = height;
            this.cache = cache;
        }

        /**
         * Mode 1 caps the longest side at 512 pixels, mode 3 makes a 96x96 thumbnail, and any
         * other mode returns the decoded picture as is; null means the file could not be read or
         * holds no picture.
         */
        public static Bitmap extractBitmap(String path, int type) {
            Bitmap bitmap = null;
            byte[] art = null;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // A RuntimeException from here or from getEmbeddedPicture is caught below, leaving
                // bitmap null.
                mmr.setDataSource(path);
                art = mmr.getEmbeddedPicture();
                if (art != null) {
                    bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
                }
            } catch (RuntimeException e) {
                // unreadable media yields no picture
            } finally {
                try {
                    // Runs in finally so the retriever is released on every path; errors from
                    // release are ignored.
                    mmr.release();
                } catch (Exception e) {
                }
            }

            if (bitmap == null) {
                return null;
            }

            if (type == 1) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int max = Math.max(width, height);
                if (max > 512) {
                    // Example: a 1000x600 picture gives scale 0.512 and a 512x307 result; pictures
                    // whose longest side is at most 512 are returned unscaled.
                    float scale = 512f / max;
                    int w = Math.round(scale * width);
                    int h = Math.round(scale * height);
                    return Bitmap.createScaledBitmap(bitmap, w, h, true);
                }
            } else if (type == 3) {
                // Scales and centre-crops to exactly 96x96; the recycle flag lets ThumbnailUtils
                // recycle the full-size decoded picture.
                return ThumbnailUtils.extractThumbnail(bitmap, 96, 96, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
            return bitmap;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super Bitmap> callback) {
            String path = file.getAbsolutePath();
            // Only targets no larger than 96 in both dimensions get thumbnail mode 3; 96x96 gives
            // 3, 96x97 gives 1.
            int type = width <= 96 && height <= 96 ? 3 : 1;

            // A path that once yielded no picture reports failure at once without running the
            // retriever again.
            if (cache.containsKey(path)) {
                callback.onLoadFailed(new Exception("No embedded picture: " + path));
                return;
            }

            Bitmap bitmap = extractBitmap(path, type);
            if (bitmap == null) {
                // Records the path so the next request fails at the cache check above.
                cache.put(path, true);
                callback.onLoadFailed(new Exception("No embedded picture: " + path));
            } else {
                callback.onDataReady(bitmap);
            }
        }

        @Override
        public void cleanup() {
            // do nothing
        }

        @Override
        public void cancel() {
        }

        @Override
        public Class<Bitmap> getDataClass() {
            return Bitmap.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }

    public static class Factory implements ModelLoaderFactory<File, Bitmap> {

        @Override
        public ModelLoader<File, Bitmap> build(MultiModelLoaderFactory multiFactory) {
            // Each build returns a new loader, so each gets its own failure map.
            return new FileImageLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
