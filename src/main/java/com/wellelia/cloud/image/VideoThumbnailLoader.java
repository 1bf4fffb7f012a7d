/*
 * Lets Glide turn a video File into a Bitmap by asking the platform for a thumbnail of a frame.
 * handles() picks files by extension through MediaTypes, and buildLoadData pairs a FileKey cache
 * key with a fetcher. The fetcher chooses the thumbnail kind from the requested target size.
 */
package com.wellelia.cloud.image;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.wellelia.cloud.media.MediaTypes;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.File;

public class VideoThumbnailLoader implements ModelLoader<File, Bitmap> {

    @Override
    public ModelLoader.LoadData<Bitmap> buildLoadData(File model, int width, int height, Options options) {
        return new ModelLoader.LoadData<>(new FileKey(model), new VideoThumbnailFetcher(model, width, height));
    }

    @Override
    public boolean handles(File file) {
        String fileName = file.getAbsolutePath();
        // The extension is the text after the last dot in the whole path, so "/x/clip.mp4" gives
        // "mp4" and a path with no dot gives "".
        String fileExt = fileName.lastIndexOf(".") == -1 ? "" : fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());

        return MediaTypes.getMediaType(fileExt) == MediaTypes.MediaType.video;
    }

    public static class VideoThumbnailFetcher implements DataFetcher<Bitmap> {
        private final File file;
        private final int width;
        private final int height;

        public VideoThumbnailFetcher(File file, int width, int height) {
            this.file = file;
            this.width = width;
            this.height = height;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super Bitmap> callback) {
            // The micro kind is used when both sides are at most 96, otherwise the mini kind:
            // 96x96 gives micro, 96x200 gives mini.
            int scaleDown = width <= 96 && height <= 96 ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND;
            // Runs synchronously on the thread that calls loadData; a null result, returned when
            // no frame can be extracted, is reported as a failure.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(this.file.getAbsolutePath(), scaleDown);

            if (thumb == null) {
                callback.onLoadFailed(new Exception("Could not create video thumbnail for " + this.file.getAbsolutePath()));
                return;
            }

            callback.onDataReady(thumb);
        }

        @Override
        public void cleanup() {

        }

        /**
         * Nothing is held or cancellable, so an extraction that has started runs to completion.
         */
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

    public static class VideoThumbnailLoaderFactory implements ModelLoaderFactory<File,Bitmap> {

        public VideoThumbnailLoaderFactory() {}

        @Override
        public ModelLoader<File, Bitmap> build(MultiModelLoaderFactory multiFactory) {
            return new VideoThumbnailLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
