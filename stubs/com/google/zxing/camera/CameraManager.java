/*
 * Stand-in for the zxing Android demo's CameraManager (an app-local class that zxing core does not
 * have): the camera is a device, so this is a plain stand-in. It keeps the driver's open, preview
 * and torch state and the framing rectangle; no camera frames are ever delivered. Building a
 * luminance source from a frame hands on to zxing core.
 */
package com.google.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

public class CameraManager {

    private final Context context;
    private SurfaceHolder holder;
    private boolean previewing;
    private boolean torch;
    private Handler previewHandler;
    private int previewMessage;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        this.holder = holder;
    }

    public synchronized boolean isOpen() {
        return holder != null;
    }

    public synchronized void closeDriver() {
        stopPreview();
        torch = false;
        holder = null;
    }

    public synchronized void startPreview() {
        previewing = holder != null;
    }

    public synchronized void stopPreview() {
        previewing = false;
        previewHandler = null;
    }

    /**
     * Asks for the next frame to go to handler as message what; with no camera none comes.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (previewing) {
            previewHandler = handler;
            previewMessage = what;
        }
    }

    public synchronized void setTorch(boolean on) {
        torch = on && holder != null;
    }

    /**
     * The square in the middle of the screen where codes are looked for: five eighths of the
     * screen's shorter side.
     */
    public synchronized Rect getFramingRect() {
        // zxing's demo returns null until the camera is open and keeps each side within fixed
        // bounds; this stub always returns a square based on the display size.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Point screen = new Point(metrics.widthPixels, metrics.heightPixels);
        int side = Math.min(screen.x, screen.y) * 5 / 8;
        int left = (screen.x - side) / 2;
        int top = (screen.y - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /**
     * A luminance source over the whole frame (Y plane first, as camera previews give it).
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // zxing's demo crops the source to the framing rectangle; this stub reads the whole frame.
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
}
