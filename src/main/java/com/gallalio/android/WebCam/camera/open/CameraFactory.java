package com.gallalio.android.WebCam.camera.open;

import android.hardware.Camera;

/**
 * Opens the legacy camera with the given id. Returns null when no camera has that id.
 */
public final class CameraFactory {
    private CameraFactory() {
    }

    public static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) return null;
        return Camera.open(cameraId);
    }
}
