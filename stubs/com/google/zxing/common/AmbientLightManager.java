/*
 * Stand-in for the zxing Android demo's AmbientLightManager (an app-local class that zxing core
 * does not have): part of the camera device, so a plain stand-in that keeps the camera it serves
 * between start and stop; the torch is left to the screen's own torch button.
 */
package com.google.zxing.common;

import android.content.Context;

import com.google.zxing.camera.CameraManager;

public class AmbientLightManager {

    private final Context context;
    private CameraManager cameraManager;

    public AmbientLightManager(Context context) {
        this.context = context;
    }

    public void start(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void stop() {
        cameraManager = null;
    }
}
