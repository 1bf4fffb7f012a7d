/*
 * Makes and uploads thumbnails for one image or video. run checks the MIME type, decodes a bitmap
 * from the source file, writes scaled copies into a per-upload thumbnail directory and starts pipe
 * uploads. It keeps each returned task id in level1Id (large image) or level2Id (small image or
 * video frame). Callers report finished ids through onUploaded, which returns true once run has
 * ended and no id is pending. cancel stops pending uploads, and clearThumbDir deletes the local
 * files afterwards.
 */
package com.wellelia.cloud.transfer.model;

import android.graphics.Bitmap;

import com.wellelia.cloud.arscommonlib.ArsCommonLib;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.log.ImageUtils2;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.log.MimeTypeUtils;
import com.wellelia.cloud.util.Md5Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * [描述]	图片/视频上传时生成缩略图
 *<p/>
 * [功能说明]	图片/视频生成缩略图并上传
 */
public class ThumbnailTask implements Runnable {
    /**
     * Bounds passed to the bitmap helpers: 256 for small thumbnails and 1280 for the large image.
     */
    private static final int[] THUMB_SIZE = new int[]{256, 256};
    private static final int[] PREVIEW_SIZE = new int[]{1280, 1280};

    private final String sourceId;
    private final String deviceId;
    private final int pipeType;
    private final String remoteDir;
    private String sourcePath;
    private String thumbDir, remotePath;

    /**
     * Marks a level with no pending upload. uploadThumb also returns it after cancel, and run
     * passes it to cancelTask when nothing is pending.
     */
    private final int emptyId = -2333;
    private int level1Id = emptyId, level2Id = emptyId;
    /**
     * prepared turns true only at the end of run, after every upload has been started.
     */
    private boolean prepared = false, cancelled = false;

    /**
     * uploadId is used only to locate the thumbnail directory.
     */
    public ThumbnailTask(String sourceId, String uploadId, String deviceId, int pipeType, String remoteDir, String sourcePath, String remotePath) {
        this.sourceId = sourceId;
        this.deviceId = deviceId;
        this.pipeType = pipeType;
        this.remoteDir = remoteDir;
        this.sourcePath = sourcePath;
        this.thumbDir = PathUtils.getUploadThumbDir(sourceId, uploadId);
        this.remotePath = remotePath;
    }

    /**
     * Returns the pipe task id, or the empty marker without uploading once cancel has been called.
     */
    private int uploadThumb(String localPath, String remotePath) {
        // 1. 等待队列中取消
        if (cancelled) {
            return emptyId;
        }
        // 2. 执行上传
        int task = ArsPipeClient.getInstance().uploadFileWithThumbnail(deviceId, sourceId,
                remoteDir, localPath, remotePath, pipeType);

        Logger2.log("callPipe", "uploadThumbnail " + localPath + " & id = " + task);
        return task;
    }

    private String buildThumbPath(int level, String checksum) {
        StringBuilder path;
        switch (level) {
            case 1: // 图片大图
                path = new StringBuilder("/*thumb*/images/thumb/");
                break;
            case 2: // 图片小图
                path = new StringBuilder("/*thumb*/images/ico/");
                break;
            default: // 视频缩略图
                path = new StringBuilder("/*thumb*/video/ico/");
                break;
        }
        path.append(checksum).append(".png");
        return path.toString();
    }

    /**
     * Compresses to JPEG at quality 70. On failure it only logs, and callers still upload whatever
     * file is at that path.
     */
    private void saveBitmap(File output, Bitmap bitmap) {
        try {
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(output));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
            os.flush();
            os.close();
            Logger2.log("上传缩略图", "保存缩略图文件成功 & File: " + output.getPath()
                    + " & size = " + FileSizeFormatter.formatBytes(output.length()));
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.log("上传缩略图", "保存缩略图文件失败 & File: " + output.getPath());
        }
    }

    private void generateImageThumbs() {
        // 1. 生成大图
        Bitmap b1 = ImageUtils2.decodeSampledFile(sourcePath, PREVIEW_SIZE[0], PREVIEW_SIZE[1]);
        // Returning here leaves both ids empty, so run ends the task itself.
        if (b1 == null) {
            Logger2.log("上传缩略图", "缩略图生成失败");
            return;
        }
        // 2. 文件缩略图文件，保存缩略图文件
        String visibility = remotePath.startsWith("/*public*/") ? "0" : "1";
        String remoteMd5 = Md5Util.md5(remotePath); // 生成缩略图文件名称
        String localMd5 = ArsCommonLib.getInstance().md5(sourcePath);
        String imageName2 = thumbDir + "/" + visibility + "_3_2_" + remoteMd5 + ".png";
        File largeFile = new File(imageName2);
        saveBitmap(largeFile, b1);
        // 3. 上传大图
        level1Id = uploadThumb(largeFile.getAbsolutePath(), buildThumbPath(1, localMd5));
        // 4. 生成小图
        Bitmap b2 = ImageUtils2.scaleBitmap(b1, THUMB_SIZE[0], THUMB_SIZE[1]);
        b1.recycle(); // 回收大图
        // 5. 文件缩略图文件，保存缩略图文件
        String imageName1 = thumbDir + "/" + visibility + "_3_1_" + remoteMd5 + ".png";
        File smallFile = new File(imageName1);
        saveBitmap(smallFile, b2);
        b2.recycle(); // 回收小图
        // 6. 上传小图
        level2Id = uploadThumb(smallFile.getAbsolutePath(), buildThumbPath(2, localMd5));
    }

    /**
     * Videos get one small thumbnail, tracked in level2Id, while level1Id stays empty.
     */
    private void generateVideoThumb() {
        // 1. 获取视频帧
        Bitmap b1 = ImageUtils2.getVideoFrame(sourcePath);
        if (b1 == null) {
            Logger2.log("上传缩略图", "视频缩略图获取失败");
            return;
        }
        // 2. 生成小图
        String visibility = remotePath.startsWith("/*public*/") ? "0" : "1";
        String remoteMd5 = Md5Util.md5(remotePath); // 生成缩略图文件名称
        Bitmap b2 = ImageUtils2.scaleBitmap(b1, THUMB_SIZE[0], THUMB_SIZE[1]);
        b1.recycle();
        // 3. 文件缩略图文件，保存缩略图文件
        String localMd5 = ArsCommonLib.getInstance().md5(sourcePath);
        String imageName = thumbDir + "/" + visibility + "_5_1_" + remoteMd5 + ".png";
        File thumbFile = new File(imageName);
        saveBitmap(thumbFile, b2);
        b2.recycle();
        // 4. 上传视频缩略图
        level2Id = uploadThumb(thumbFile.getAbsolutePath(), buildThumbPath(0, localMd5));
    }

    /**
     * Setting the flag first makes any upload not yet started return the empty marker; uploads
     * already started are cancelled by their ids.
     */
    public void cancel() {
        cancelled = true;
        // 取消当前正在上传的缩略图文件
        ArsPipeClient pipe = ArsPipeClient.getInstance();
        if (level1Id != emptyId) {
            Logger2.log("callPipe", "uploadThumbnail cancel & id = " + pipe.cancelTask(level1Id));
        }
        if (level2Id != emptyId) {
            Logger2.log("callPipe", "uploadThumbnail cancel & id = " + pipe.cancelTask(level2Id));
        }
    }

    // 某个缩略图上传完成
    public boolean onUploaded(int id) {
        // An unknown id changes nothing. For an image with ids 7 and 8, onUploaded(7) returns
        // false, and onUploaded(8) returns true only if run has finished.
        if (id == level1Id) {
            level1Id = emptyId;
            Logger2.log("上传缩略图", "一级缩略图上传成功");
        } else if (id == level2Id) {
            level2Id = emptyId;
            Logger2.log("上传缩略图", "二级缩略图上传成功");
        }
        // 返回是否已生成并全部上传完成
        return prepared && level1Id == emptyId && level2Id == emptyId;
    }

    // 清理缩略图目录中的文件
    public void clearThumbDir() {
        // Deletes only the files, not the directory; a missing directory gives null and nothing
        // happens.
        File[] files = new File(thumbDir).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            f.delete();
        }
    }

    @Override
    public void run() {
        // 1. 判断文件类型
        String mime = MimeTypeUtils.getMimeType(new File(sourcePath));
        // The directory must exist before saveBitmap writes into it.
        File thumbDirFile = new File(thumbDir);
        if (!thumbDirFile.exists()) {
            thumbDirFile.mkdirs();
        }
        // 2. 图片/视频分别生成缩略图
        if (mime.startsWith("image")) {
            generateImageThumbs();
        } else if (mime.startsWith("video")) {
            generateVideoThumb();
        }
        // Set only after both uploads were started, so onUploaded cannot report completion between
        // the large and small uploads.
        prepared = true;
        // With nothing left to upload (no thumbnail could be made) no pipe event ends the task:
        // it ends here, as a failed thumbnail's does.
        Transmitter transmitter = Transmitter.peekInstance();
        if (transmitter != null && level1Id == emptyId && level2Id == emptyId) {
            transmitter.getStateHolder().cancelTask(emptyId);
        }
    }
}
