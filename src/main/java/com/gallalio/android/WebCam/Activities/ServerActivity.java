/*
 * Hosts the camera server screen on the legacy Camera API. The TextureView surface listener marks
 * the surface ready and either opens the camera at once or, with start-on-connect, shows the vSel
 * view and waits. Opening and closing run on a dedicated HandlerThread while the calling thread
 * blocks on that thread's monitor until the posted work notifies it. After opening, the preview
 * size the camera reports becomes the encode size, one NV21 callback buffer is queued, and
 * FrameProcessor receives the frames. The fps and size dialogs store new settings and reopen the
 * camera through stopCamera followed by openCameraIfReady.
 */
package com.gallalio.android.WebCam.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Rational;
import android.view.Menu;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.encoder.UriPathResolver;

import com.gallalio.android.UI.ToastHelper;
import com.gallalio.android.WebCam.AppUtils;
import com.gallalio.android.WebCam.R;
import com.gallalio.android.WebCam.camera.CameraManager2;

import java.util.AbstractMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint({"ApplySharedPref", "SetTextI18n", "WakelockTimeout"})
public final class ServerActivity extends BaseServerActivity {
    // Looper thread that runs every openDriver and closeDriver call, and also the monitor that
    // startCamera and stopCamera wait on; started in onCreate and quit in onDestroy.
    private final HandlerThread cameraThread = new HandlerThread("CameraLegacy");
    // Built in onCreate from cameraThread's looper, so startCamera and stopCamera must not run
    // before onCreate.
    private Handler cameraHandler;
    // Package-visible because FrameProcessor reads its camera field to hand callback buffers back.
    final CameraManager2 cameraController = new CameraManager2();
    // Written by the surface listener and read by openCameraIfReady; startCamera only runs while a
    // surface exists.
    private volatile boolean surfaceReady = false;
    // One processor for the activity's lifetime; it is registered again on every camera start and
    // its executor is shut down in onDestroy.
    private final FrameProcessor previewCallback = new FrameProcessor(this);

    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, int width, int height) {
            // Repeated availability callbacks are ignored until onSurfaceTextureDestroyed clears
            // the flag.
            if (surfaceReady) return;
            surfaceReady = true;
            // With start_camera_on_connect the camera stays closed until startCapture,
            // showFpsDialog or showSizeDialog opens it through openCameraIfReady.
            if (startOnConnect) {
                // vSel stays visible until a camera opens; startCamera, showFpsDialog and
                // showSizeDialog hide it.
                findViewById(R.id.vSel).setVisibility(View.VISIBLE);
            } else {
                startCamera(surfaceTexture);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // The camera is not closed here; only later open attempts are blocked.
            surfaceReady = false;
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    // Opens the camera for cameraId at the stored preview size and fps range, then wires
    // frames to FrameProcessor. Without camera permission the activity finishes; if the camera is
    // already open, this does nothing.
    private void startCamera(final SurfaceTexture surfaceTexture) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }

        // Stops a second open when surface availability and openCameraIfReady both reach this
        // point.
        if (cameraController.isOpen()) return;

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Both stay -1 until a range is picked in the fps dialog, and are passed to openDriver
            // as they are.
            final int fpsLower = prefs.getInt("server_last_camera_fps_lower", -1);
            final int fpsUpper = prefs.getInt("server_last_camera_fps_upper", -1);
            // Only ids 0 (back) and 1 (front) are used; any other value falls back to 0.
            if (cameraId != 0 && cameraId != 1) cameraId = 0;
            deviceName = cameraId == 0 ? getString(R.string.back_camera) : getString(R.string.front_camera);
            ToastHelper.showToast(this, deviceName, Toast.LENGTH_SHORT);

            // Open the camera on the camera thread and block until it has finished.
            final Exception[] openFailure = new Exception[1];
            // Posting while this thread holds the monitor means the runnable cannot reach notify
            // before wait has released the lock, so the wake-up is not lost.
            synchronized (cameraThread) {
                cameraHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked again on the camera thread so a camera opened between the
                            // outer check and this post is not opened twice.
                            if (!cameraController.isOpen())
                                cameraController.openDriver(surfaceTexture, cameraId, cameraWidth, cameraHeight, fpsLower, fpsUpper);
                        } catch (Exception e) {
                            // The one-element array carries the exception back to the waiting
                            // thread.
                            openFailure[0] = e;
                        } finally {
                            // In finally so the waiting thread wakes even when openDriver throws.
                            synchronized (cameraThread) {
                                cameraThread.notify();
                            }
                        }
                    }
                });
                try {
                    cameraThread.wait();
                } catch (InterruptedException e) {
                    // After an interrupt the wait ends early and the code continues as if the open
                    // had finished.
                    e.printStackTrace();
                }
            }
            // A failed open goes on to the catch below like any other failure.
            if (openFailure[0] != null) throw openFailure[0];
            // The size the opened camera reports replaces the requested one, so cameraWidth and
            // cameraHeight match what the camera produces.
            Camera.Parameters parameters = cameraController.getParameters();
            if (parameters != null) {
                Camera.Size previewSize = parameters.getPreviewSize();
                cameraWidth = previewSize.width;
                cameraHeight = previewSize.height;
            }
            encodeWidth = cameraWidth;
            encodeHeight = cameraHeight;
            // Runs after encodeWidth and encodeHeight hold the final frame size.
            initCameraServer();
            loadWatermark();

            // NV21 uses 12 bits per pixel, so 640x480 gives 640*480*12/8 = 460800 bytes, the same
            // length FrameProcessor allocates for I420 (w*h*3/2).
            final byte[] callbackPreviewBuffer = new byte[encodeWidth * encodeHeight * android.graphics.ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
            if (cameraController.camera != null) {
                // A single buffer is queued before the callback is set; FrameProcessor gives it
                // back after each frame so the camera can reuse it.
                cameraController.camera.addCallbackBuffer(callbackPreviewBuffer);
            }
            cameraController.setPreviewCallback(previewCallback);

            cameraController.startPreview();

            setAutoFocus(true);
            findViewById(R.id.vSel).setVisibility(View.GONE);

        } catch (Exception e) {
            // Any failure, including a failed open rethrown above, shows a toast and closes the
            // activity.
            ToastHelper.showToast(this, getString(R.string.open_camera_failure), Toast.LENGTH_SHORT);
            finish();
        }
        // Also reached after a failure; updatePreviewLayout does nothing while the camera is
        // closed.
        updatePreviewLayout();
    }

    @Override
    protected void switchCamera() {
        // Toggles between 0 and 1; any other stored value becomes 1.
        if (cameraId == 0) {
            cameraId = 1;
        } else {
            cameraId = 0;
        }
        // With the camera closed only the new choice is announced; startCamera uses it on the next
        // open.
        if (cameraController.isOpen()) {
            restartCamera();
            // Rebuilds the menu so onPrepareOptionsMenu redraws the torch icon for the reopened
            // camera.
            invalidateOptionsMenu();
        } else {
            ToastHelper.showToast(this, getString(cameraId == 0 ? R.string.back_camera : R.string.front_camera), Toast.LENGTH_SHORT);
        }
    }

    protected String getServerTitle() {
        return getString(R.string.WebCam_Server);
    }

    @Override
    protected void onDisplayChangedUi() {
        updatePreviewLayout();
    }

    @Override
    protected synchronized void openCameraIfReady() {
        SurfaceTexture surfaceTexture = previewView.getSurfaceTexture();
        // Without a live SurfaceTexture or with the listener's flag cleared, the call does
        // nothing.
        if (surfaceTexture == null || !surfaceReady) return;
        startCamera(surfaceTexture);
    }

    @Override
    protected synchronized void stopCamera() {
        // Close the camera on the camera thread and block until it has finished.
        synchronized (cameraThread) {
            // Same blocking post and wait as the open in startCamera.
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cameraController.isOpen()) {
                        // The callback is detached before the preview stops, so no more frames
                        // reach FrameProcessor from a camera that is closing.
                        cameraController.setPreviewCallback(null);
                        cameraController.stopPreview();
                        cameraController.closeDriver();
                    }
                    // Notifies outside the if so the caller also wakes when the camera was already
                    // closed.
                    synchronized (cameraThread) {
                        cameraThread.notify();
                    }
                }
            });
            try {
                cameraThread.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The base class runs only after the driver has been closed.
        super.stopCamera();
    }

    @Override
    protected void toggleTorch() {
        // With the camera closed the torch request is ignored and the menu is left as it is.
        if (cameraController.isOpen()) {
            cameraController.setTorch(!cameraController.isTorchOn());
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void setAutoFocus(boolean enabled) {
        if (cameraController.isOpen()) {
            cameraController.setAutoFocus(enabled);
        }
    }

    @Override
    protected void selectPreviewSize(int which) {
        // Null while the camera is closed, so nothing changes.
        Camera.Parameters parameters = cameraController.getParameters();
        if (parameters == null) return;

        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        Camera.Size currentSize = parameters.getPreviewSize();
        // An out-of-range index or a missing size list is ignored.
        if (supportedPreviewSizes == null || which < 0 || which >= supportedPreviewSizes.size()) return;
        Camera.Size newSize = supportedPreviewSizes.get(which);
        // Picking the current size changes nothing. While isMotionActive() holds, a different size
        // is refused without a message.
        if (!currentSize.equals(newSize)) {
            if (isMotionActive()) return;
            cameraWidth = newSize.width;
            cameraHeight = newSize.height;
            // The new size is only a request; startCamera reads back the size the camera actually
            // uses.
            restartCamera();
        }
    }

    @Override
    public Map.Entry<Integer, String[]> getResolutionOptions() {
        Camera.Parameters parameters = cameraController.getParameters();
        // Index -1 with an empty list signals that no camera parameters are available.
        if (parameters == null) return new AbstractMap.SimpleEntry<>(-1, new String[]{});

        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        Camera.Size currentSize = parameters.getPreviewSize();

        if (supportedPreviewSizes == null)
            return new AbstractMap.SimpleEntry<>(-1, new String[]{});

        String[] sizeList = new String[supportedPreviewSizes.size()];
        // Stays -1 if the current size is not in the supported list.
        int curIndex = -1;
        for (int i = 0; i < supportedPreviewSizes.size(); i++) {
            Camera.Size size = supportedPreviewSizes.get(i);
            sizeList[i] = size.width + "x" + size.height;
            if (currentSize.width == size.width && currentSize.height == size.height) {
                curIndex = i;
            }
        }

        return new AbstractMap.SimpleEntry<>(curIndex, sizeList);
    }

    // Closes the camera and opens it again with the current id, size and fps range.
    private void restartCamera() {
        // If the surface is not ready when openCameraIfReady runs, the camera stays closed
        // afterwards.
        stopCamera();
        openCameraIfReady();
    }

    @Override
    protected String getSavePath() {
        final Uri storageUri = AppUtils.getPersistedSdcardUri(this);
        // Uses the persisted SD card tree while it is writable, otherwise the path from
        // SettingsActivity.
        return AppUtils.canWriteUri(this, storageUri) ? UriPathResolver.getPathFromTreeUri(storageUri, this) : SettingsActivity.getSavePath();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // previewView and previewView2 are used only after super.onCreate.
        super.onCreate(bundle);
        previewView.setSurfaceTextureListener(surfaceListener);
        previewView2.setVisibility(View.GONE);

        // The thread must be running before a Handler can be built on its looper.
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets camera work already posted run before the looper stops.
        cameraThread.quitSafely();
        // A frame task already running finishes; no new tasks are accepted.
        previewCallback.executor.shutdown();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // A missing osd_style item throws here and is ignored, so the menu is still prepared.
            menu.findItem(R.id.osd_style).setIcon(cameraController.isTorchOn() ? R.drawable.baseline_flash_off_24 : R.drawable.baseline_flash_on_24);

        } catch (NullPointerException ignored) {
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void updatePreviewLayout() {
        if (!cameraController.isOpen()) return;

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        if (windowManager == null) return;
        Configuration config = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // A ROTATION_0 reading with a landscape configuration is handled as ROTATION_90.
        if (rotation == Surface.ROTATION_0 && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            rotation = Surface.ROTATION_90;
        // Portrait rotations turn the preview by 90 or 270 degrees, landscape ones by 0 or 180;
        // any other value leaves the orientation unchanged.
        switch (rotation) {
            case Surface.ROTATION_0:
                cameraController.camera.setDisplayOrientation(90);
                break;
            case Surface.ROTATION_90:
                cameraController.camera.setDisplayOrientation(0);
                break;
            case Surface.ROTATION_180:
                cameraController.camera.setDisplayOrientation(270);
                break;
            case Surface.ROTATION_270:
                cameraController.camera.setDisplayOrientation(180);
                break;
        }
        Camera.Parameters parameters = cameraController.getParameters();
        if (parameters == null) return;
        Camera.Size previewSize = parameters.getPreviewSize();
        if (previewSize == null) return;

        // In portrait the sides swap: a 640x480 preview at ROTATION_0 gives an aspect ratio of
        // 480/640 = 0.75, at ROTATION_90 it gives 640/480.
        int width = previewSize.width;
        int height = previewSize.height;
        (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ?
                previewView : previewView).setAspectRatio(
                (float) ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? height : width))
                        / ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? width : height)),
                true);

        // Picture-in-picture parameters exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (isInPictureInPictureMode()) {
                    PictureInPictureParams.Builder paramsBuilder = new PictureInPictureParams.Builder();
                    // Uses the same width and height swap as the preview aspect ratio.
                    paramsBuilder.setAspectRatio((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ?
                            new Rational(height, width) : new Rational(width, height)));
                    setPictureInPictureParams(paramsBuilder.build());
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void showFpsDialog() {
        // Parameters come from the open camera, so this first tries to open it; if it stays
        // closed, parameters is null and capture stops.
        openCameraIfReady();
        findViewById(R.id.vSel).setVisibility(View.GONE);

        Camera.Parameters parameters = cameraController.getParameters();
        if (parameters == null) {
            stopCapture();
            return;
        }
        // Values are in thousandths of a frame per second, which the labels below divide by 1000.
        final List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        final int[] currentRange = new int[2];
        parameters.getPreviewFpsRange(currentRange);
        final String[] fpsDescList = new String[fpsRanges.size()];
        int tempIndex = -1;
        for (int i = 0; i < fpsDescList.length; i++) {
            int[] range = fpsRanges.get(i);
            int fpsLow = range[0];
            int fpsHigh = range[1];
            // For example 30000-30000 is shown as "30 FPS Max" and 15000-30000 as "15-30 FPS".
            if (fpsLow == fpsHigh) {
                fpsDescList[i] = String.format(Locale.US, "%d FPS Max", fpsHigh / 1000);
            } else {
                fpsDescList[i] = String.format(Locale.US, "%d-%d FPS", fpsLow / 1000, fpsHigh / 1000);
            }
            if (fpsLow == currentRange[0] && fpsHigh == currentRange[1]) {
                tempIndex = i;
            }
        }
        // When the current range matches no entry, the last entry is preselected.
        if (tempIndex == -1) {
            tempIndex = fpsRanges.size() - 1;
        }
        final int selectedIndex = tempIndex;

        // The dialog cannot be cancelled. Every dismissal, including the cancel button, calls
        // stopCapture.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.select_fps_range)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        stopCapture();
                    }
                })
                .setPositiveButton(android.R.string.cancel, null)
                .setSingleChoiceItems(fpsDescList, tempIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int newSelectedIndex) {
                        try {
                            // Picking the preselected entry changes nothing, though the finally
                            // block still dismisses and so stops capture.
                            if (newSelectedIndex == selectedIndex) return;
                            int[] newRange = fpsRanges.get(newSelectedIndex);

                            int newLower = newRange[0];
                            int newUpper = newRange[1];

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ServerActivity.this);
                            SharedPreferences.Editor edit = prefs.edit();
                            // startCamera reads these two keys when the camera is reopened below.
                            edit.putInt("server_last_camera_fps_lower", newLower);
                            edit.putInt("server_last_camera_fps_upper", newUpper);
                            edit.commit();

                            // Reopen the camera so the new range is applied.
                            stopCamera();
                            openCameraIfReady();

                        } finally {
                            // Each choice ends in dismiss, which triggers onDismiss and
                            // stopCapture.
                            dialogInterface.dismiss();
                        }
                    }
                })
                .create();

        dialog.show();
    }

    @Override
    protected void showSizeDialog() {
        // As in showFpsDialog, the camera is opened first because the sizes come from its
        // parameters.
        openCameraIfReady();
        findViewById(R.id.vSel).setVisibility(View.GONE);

        Camera.Parameters parameters = cameraController.getParameters();
        if (parameters == null) {
            stopCapture();
            return;
        }
        final List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size currentSize = parameters.getPreviewSize();

        if (sizes == null) {
            stopCapture();
            return;
        }

        final String[] sizeArray = new String[sizes.size()];
        // Stays -1 when the current size is not listed, so no item is checked.
        int tempIndex = -1;
        for (int i = 0; i < sizeArray.length; i++) {
            Camera.Size size = sizes.get(i);
            sizeArray[i] = size.width + "x" + size.height;
            if (currentSize.width == size.width && currentSize.height == size.height) {
                tempIndex = i;
            }
        }
        final int selectedIndex = tempIndex;

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.videoMenu_pictureSize)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        stopCapture();
                    }
                })
                .setPositiveButton(android.R.string.cancel, null)
                .setSingleChoiceItems(sizeArray, tempIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            if (which == selectedIndex) return;

                            // While motion detection is active the change is refused silently;
                            // with clients connected a toast explains the refusal.
                            if (isMotionActive()) return;
                            if (hasClients()) {
                                ToastHelper.showToast(ServerActivity.this, R.string.param_not_supported, Toast.LENGTH_SHORT);
                                return;
                            }
                            // The same index is read for width and height, so the pair always
                            // belongs to one supported size.
                            cameraWidth = sizes.get(which).width;
                            cameraHeight = sizes.get(which).height;
                            restartCamera();
                        } finally {
                            dialogInterface.dismiss();
                        }
                    }
                })
                .create();

        dialog.show();
    }
}
