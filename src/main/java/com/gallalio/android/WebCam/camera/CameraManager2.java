/*
 * Owns one legacy Camera instance and serialises access through synchronized methods. openDriver
 * opens the camera by id if none is open, binds the preview texture, applies format and frame
 * rate, then lets CameraConfiguration set focus and preview size, falling back to safe mode if the
 * camera rejects the settings. The other methods start and stop the preview, set focus and torch,
 * and closeDriver releases the camera.
 */
package com.gallalio.android.WebCam.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.gallalio.android.WebCam.camera.open.CameraFactory;

import java.io.IOException;

/**
 * Wraps the Camera object and manages its preview, parameters, focus and torch.
 */
public final class CameraManager2 {
    private final CameraConfiguration configManager;
    /**
     * Set by startPreview and cleared by stopPreview even when no camera is open, so it records
     * the requested state rather than what the camera did.
     */
    private volatile boolean previewing;
    public Camera camera;

    public CameraManager2() {
        configManager = new CameraConfiguration();
    }

    /**
     * Closes the camera driver if still in use.
     */
    public synchronized void closeDriver() {
        if (camera != null) {
            try {
                // The texture is detached before release, and the field is cleared so isOpen
                // reports false and a later openDriver opens a fresh camera.
                camera.setPreviewTexture(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * Opens the camera driver and initializes the hardware parameters.
     *
     * @param surfaceTexture The surface object which the camera will draw preview frames into.
     * @throws IOException Indicates the camera driver failed to open.
     */
    public synchronized void openDriver(SurfaceTexture surfaceTexture, int camera_id, int preview_width, int preview_height, int fps_min, int fps_max) throws IOException {
        Camera theCamera = camera;
        // An open camera is reused and only reconfigured; a null from CameraFactory becomes an
        // IOException with no message.
        if (theCamera == null) {
            theCamera = CameraFactory.open(camera_id);
            if (theCamera == null) {
                throw new IOException();
            }
            camera = theCamera;
        }
        theCamera.setPreviewTexture(surfaceTexture);

        configManager.setPreviewSize(preview_width, preview_height);
        Camera.Parameters parameters = theCamera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Either bound at -1 skips frame-rate selection; otherwise only an exact match is applied,
        // so asking for 15000-30000 when only 30000-30000 is listed leaves the rate unchanged.
        if (fps_min != -1 && fps_max != -1) {
            for (int[] fpsRange : parameters.getSupportedPreviewFpsRange()) {
                int minFps = fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                int maxFps = fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                if (minFps == fps_min && maxFps == fps_max) {
                    parameters.setPreviewFpsRange(minFps, maxFps);
                    break;
                }
            }
        }

        // The snapshot is taken after the format and frame-rate changes, so the fallback restores
        // those as well.
        String parametersFlattened = parameters.flatten(); // Save these, temporarily
        try {
            theCamera.setParameters(parameters);
            configManager.initFromCameraParameters(theCamera, false);
        } catch (RuntimeException re) {
            Log.w("b", "Camera rejected parameters. Setting only minimal safe-mode parameters");
            Log.i("b", "Resetting to saved camera params: " + parametersFlattened);
            // Reset:
            parameters = theCamera.getParameters();
            parameters.unflatten(parametersFlattened);
            // The fallback re-applies the requested size and NV21 before safe mode forces 640x480
            // and reads back the accepted size.
            parameters.setPreviewSize(preview_width, preview_height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            try {
                theCamera.setParameters(parameters);
                // If this fails too, the camera stays open with whatever settings took effect, and
                // no exception reaches the caller.
                configManager.initFromCameraParameters(theCamera, true);
            } catch (RuntimeException re2) {
                // Well, darn. Give up
                Log.w("b", "Camera rejected even safe-mode parameters! No configuration");
            }
        }
    }

    public synchronized void setPreviewCallback(Camera.PreviewCallback pc) {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(pc);
        }
    }

    public synchronized void setAutoFocus(boolean continuous) {
        // Any exception, including the one from a camera that is not open, is swallowed, so a
        // failed focus change is silent.
        try {
            camera.cancelAutoFocus(); // 先要取消掉进程中所有的聚焦功能
            Camera.Parameters parameters = camera.getParameters();
            // Continuous mode leaves focusing to the camera; auto mode needs the explicit
            // autoFocus call below, whose result is ignored.
            parameters.setFocusMode(continuous ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
            if (!continuous) {
                camera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                    }
                }); // 执行这个聚焦动作
            }
        } catch (Exception e) {

        }
    }

    public synchronized Camera.Parameters getParameters() {
        return (camera == null) ? null : camera.getParameters();
    }

    public synchronized void setTorch(boolean newSetting) {
        // The current flash state is read first, so a request that matches it writes no
        // parameters.
        if (newSetting != configManager.isTorchOn(camera)) {
            if (camera != null) {
                configManager.setTorch(camera, newSetting);
            }
        }
    }

    /**
     * @return {@code true} if the torch/flash is on.
     */
    public synchronized boolean isTorchOn() {
        return configManager.isTorchOn(camera);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
        }
        previewing = true;
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
        }
        previewing = false;
    }
}
