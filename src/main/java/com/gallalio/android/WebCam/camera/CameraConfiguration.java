/*
 * Holds the preview size for one camera and applies flash, focus and preview settings through the
 * legacy Camera API. Each mode is picked by findSettableValue, which takes the first preferred
 * value the camera lists as supported. setPreviewSize must come before initFromCameraParameters,
 * which writes the size to the camera and then replaces it with the size the camera actually
 * reports.
 */
package com.gallalio.android.WebCam.camera;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

import java.util.Collection;

/**
 * Reads and sets the camera parameters which are used to configure the camera hardware.
 */
final class CameraConfiguration {

    /**
     * Requested preview size; it starts at 0x0, is forced to 640x480 in safe mode, and after
     * initialisation holds the size the camera accepted.
     */
    private Point previewSize = new Point();

    void setTorch(Camera camera, boolean newSetting) {
        Camera.Parameters parameters = camera.getParameters();
        String flashMode;
        if (newSetting) {
            flashMode = findSettableValue(parameters.getSupportedFlashModes(),
                    Camera.Parameters.FLASH_MODE_TORCH,
                    Camera.Parameters.FLASH_MODE_ON);
        } else {
            flashMode = findSettableValue(parameters.getSupportedFlashModes(),
                    Camera.Parameters.FLASH_MODE_OFF);
        }
        // If no wanted mode is supported the flash mode stays as it was, yet the parameters are
        // still written back.
        if (flashMode != null) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);
    }

    private static String findSettableValue(Collection<String> supportedValues,
                                            String... desiredValues) {
        Log.i("CameraConfiguration", "Supported values: " + supportedValues);
        String result = null;
        if (supportedValues != null) {
            // Desired values are tried in the order given: with supported off and torch and
            // desired torch then on, the result is torch.
            for (String desiredValue : desiredValues) {
                if (supportedValues.contains(desiredValue)) {
                    result = desiredValue;
                    break;
                }
            }
        }
        Log.i("CameraConfiguration", "Settable value: " + result);
        return result;
    }

    void setPreviewSize(int width, int height) {
        previewSize = new Point(width, height);
    }

    /**
     * Applies the NV21 preview format, a focus mode and the preview size to the camera,
     * then adopts the preview size the camera actually accepted.
     */
    void initFromCameraParameters(Camera camera, boolean safeMode) {

        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        Log.i("CameraConfiguration", "Initial camera parameters: " + parameters.flatten());

        if (safeMode) {
            Log.w("CameraConfiguration", "In camera config safe mode -- most settings will not be honored");
        }

        String focusMode = null;
        if (safeMode) {
            focusMode = findSettableValue(parameters.getSupportedFocusModes(),
                    Camera.Parameters.FOCUS_MODE_INFINITY);
        }
        // In safe mode only infinity focus is tried; if that is unsupported no focus mode is set,
        // because this branch runs only outside safe mode.
        if (!safeMode && focusMode == null) {
            focusMode = findSettableValue(parameters.getSupportedFocusModes(),
                    Camera.Parameters.FOCUS_MODE_MACRO,
                    Camera.Parameters.FOCUS_MODE_EDOF);
        }
        if (focusMode != null) {
            parameters.setFocusMode(focusMode);
        }
        if (safeMode) {
            previewSize.x = 640;
            previewSize.y = 480;
        }
        parameters.setPreviewSize(previewSize.x, previewSize.y);
        camera.setParameters(parameters);

        Camera.Parameters afterParameters = camera.getParameters();
        Camera.Size afterSize = afterParameters.getPreviewSize();
        // Reading the parameters back catches a camera that quietly picks another size: asking for
        // 1920x1080 and getting 1280x720 leaves previewSize at 1280x720.
        if (afterSize != null && (previewSize.x != afterSize.width || previewSize.y != afterSize.height)) {
            Log.w("CameraConfiguration", "Camera said it supported preview size " + previewSize.x + 'x' + previewSize.y +
                    ", but after setting it, preview size is " + afterSize.width + 'x' + afterSize.height);
            previewSize.x = afterSize.width;
            previewSize.y = afterSize.height;
        }
    }

    boolean isTorchOn(Camera camera) {
        if (camera != null) {
            String flashMode = camera.getParameters().getFlashMode();
            // Both on and torch count as lit; a null mode or a null camera counts as off.
            return flashMode != null &&
                    (Camera.Parameters.FLASH_MODE_ON.equals(flashMode) ||
                            Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode));
        } else {
            return false;
        }
    }

}
