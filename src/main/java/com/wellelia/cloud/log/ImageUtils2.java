/*
 * Bitmap helpers for thumbnails. decodeSampledFile reads an image's bounds, picks a power-of-two
 * sample size, decodes at that reduced size, and then scales the result to fit the target box
 * through scaleBitmap and computeScaledSize. getVideoFrame pulls a single frame from a video.
 */
package com.wellelia.cloud.log;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

public class ImageUtils2 {

    /**
     * Doubles the sample size while half the source still exceeds the target on both sides. For
     * 4000x3000 into 1000x750 it stops at 2, so the decoded 2000x1500 still covers the box.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int w, int h) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > h || width > w) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > h
                    && halfWidth / inSampleSize > w) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int dstWidth, int dstHeight) {
        int[] size = computeScaledSize(bitmap.getWidth(), bitmap.getHeight(), dstWidth, dstHeight);

        return Bitmap.createScaledBitmap(bitmap, size[0], size[1], false);
    }

    public static Bitmap getVideoFrame(String videoPath) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;

        try {
            retriever.setDataSource(videoPath);
            // A negative time lets the retriever pick a representative frame rather than one at a
            // given position.
            bitmap = retriever.getFrameAtTime(-1);

        } catch (RuntimeException ex) {
            // No frame could be read.
        } finally {
            try {
                retriever.release();

            } catch (Exception ex) {
                // Ignore failures while cleaning up.
            }
        }

        if (bitmap == null) {
            return null;
        }

        return bitmap;
    }

    /**
     * 从文件中解析出bitmap（已经缩放到指定范围）
     */

    public static Bitmap decodeSampledFile(String path, int w, int h) {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // The first pass only fills outWidth and outHeight without allocating pixels;
        // computeSampleSize needs those values before the real decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = computeSampleSize(options, w, h);

        options.inJustDecodeBounds = false;

        Bitmap newBitmap;
        Bitmap output = BitmapFactory.decodeFile(path, options);

        if (output == null) {
            return null;
        }

        newBitmap = scaleBitmap(output, w, h);

        // createScaledBitmap can return the same bitmap when the size is unchanged, so the sampled
        // bitmap is recycled only when a copy was made.
        if (output != newBitmap) {
            output.recycle();
        }

        return newBitmap;
    }

    /**
     * compute the output size according to source and destination size
     *
     * @return [0] is output width, [1] is output height
     */
    private static int[] computeScaledSize(int srcWidth, int srcHeight, int dstWidth,
            int dstHeight) {

        int[] result = new int[2];

        int tempDstWidth = dstWidth;
        int tempDstHeight = dstHeight;

        // Fits the source into the box, keeping the aspect ratio and never enlarging: 2000x1500
        // into 1000x750 gives 1000x750, while 800x600 stays 800x600.
        if (srcWidth > tempDstWidth) {
            tempDstHeight = srcHeight * tempDstWidth / srcWidth;

        } else {
            tempDstWidth = srcWidth;
            tempDstHeight = srcHeight;
        }

        if (tempDstHeight > dstHeight) {
            tempDstWidth = srcWidth * dstHeight / srcHeight;
            tempDstHeight = dstHeight;
        }

        // Integer division can round a thin side down to 0, and createScaledBitmap rejects zero
        // sizes, so 1 is the floor.
        result[0] = tempDstWidth == 0 ? 1 : tempDstWidth;
        result[1] = tempDstHeight == 0 ? 1 : tempDstHeight;

        return result;
    }

}
