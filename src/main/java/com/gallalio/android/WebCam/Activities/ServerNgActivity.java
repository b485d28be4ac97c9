/*
 * Turns camera2 frames into YUV 4:2:0 buffers of width × height × 3/2 bytes and passes them to
 * inherited hooks for streaming, recording and motion detection. onCreate lists the cameras and
 * turns each logical multi-camera that has two or more physical ids into two entries, with the
 * first two ids in swapped order. Once both TextureViews report available surfaces, openCamera
 * blocks on cameraLock until the state callback on cameraThread delivers the device, and
 * createCaptureSession then connects the preview surfaces and YUV ImageReaders. Both reader
 * listeners run on imageThread and share frameBuffer, combining the two physical streams as
 * picture-in-picture, side-by-side or stacked according to overlayMode. Camera and resolution
 * changes go through stopCamera and then openCameraIfReady, while torch and FPS changes reissue
 * the repeating request on the live session.
 */
package com.gallalio.android.WebCam.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Menu;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.encoder.UriPathResolver;

import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.UI.ToastHelper;
import com.gallalio.android.WebCam.AppUtils;
import com.gallalio.android.WebCam.R;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides the camera2 side of BaseServerActivity: the camera list, the device and session
 * lifecycle, and frame conversion. It reads and rewrites the inherited cameraKey,
 * cameraWidth/cameraHeight and encodeWidth/encodeHeight fields.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressLint({"ApplySharedPref", "SetTextI18n", "WakelockTimeout"})
public final class ServerNgActivity extends BaseServerActivity {

    // region 内部类与常量定义
    private class CameraEntry {
        /**
         * Identifies one selectable camera. A plain camera has all three ids equal. A dual entry
         * keeps the logical id in cameraId, and createCaptureSession binds the left physical id to
         * the main preview and reader and the right one to the overlay view and sub reader.
         */
        final String cameraId;
        final String physicalIdLeft;
        final String physicalIdRight;
        final String description;

        /**
         * The description is computed once, here. A CameraAccessException thrown while reading
         * characteristics leaves the onCreate try block, so cameras later in the id list are not
         * added.
         */
        CameraEntry(String cameraId, String physicalIdLeft, String physicalIdRight) throws CameraAccessException {
            this.cameraId = cameraId;
            this.physicalIdLeft = physicalIdLeft;
            this.physicalIdRight = physicalIdRight;
            // When both physical ids are equal, only the camera itself is described. Otherwise the
            // two physical descriptions are joined with " + ", so the two swapped entries of one
            // logical camera read in opposite order.
            if (physicalIdLeft.equals(physicalIdRight)) {
                description = describeCamera(cameraId);
            } else {
                description = String.format("%s + %s", describeCamera(physicalIdLeft), describeCamera(physicalIdRight));
            }
        }

        /**
         * True only for the two entries that onCreate built from a logical multi-camera. It
         * decides whether a second stream, second reader and doubled encode size are set up.
         */
        public boolean isDualPhysical() {
            return !physicalIdLeft.equals(physicalIdRight);
        }

        @Override
        public boolean equals(final Object obj) {
            if(this == obj) return true;
            if(obj == null) return false;
            // Two entries are equal only when all four fields match. cameraEntries.indexOf in
            // switchCamera relies on this.
            if(CameraEntry.class == obj.getClass()) {
                final CameraEntry other = (CameraEntry) obj;
                if (!cameraId.equals(other.cameraId)) return false;
                if (!physicalIdLeft.equals(other.physicalIdLeft)) return false;
                if (!physicalIdRight.equals(other.physicalIdRight)) return false;
                if (!description.equals(other.description)) return false;
                return true;
            } else if(obj.getClass() == String.class) {
                return obj.equals(toString());
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The description is left out of the hash. Equal entries already match on all three
            // ids, so they still hash alike.
            return Objects.hash(cameraId, physicalIdLeft, physicalIdRight);
        }

        @Override
        public String toString() {
            // This string is the key stored in cameraKey. For example, camera "0" alone
            // gives "0_0_0".
            return String.format("%s_%s_%s", cameraId, physicalIdLeft, physicalIdRight);
        }

        /**
         * Builds a label from the facing direction and the diagonal field of view. When neither
         * the focal length nor the sensor size is reported, the label falls back to the camera id.
         */
        private String describeCamera(String cameraId) throws CameraAccessException {
            final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            double angle = 0;
            SizeF sensorSize;
            float focalLengths[];
            if((focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)) != null &&
                    (sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)) != null) {
                // Diagonal field of view in degrees, from the first listed focal length: 2 ×
                // atan(half sensor diagonal / focal length). For a 6.4 × 4.8 mm sensor the
                // half-diagonal is sqrt(3.2² + 2.4²) = 4.0 mm, so a 4.0 mm lens gives 2 × 45° =
                // 90.0°.
                angle = Math.atan((float) Math.sqrt(Math.pow(sensorSize.getWidth() / 2, 2) + Math.pow(sensorSize.getHeight() / 2, 2)) / focalLengths[0]) * 180.0 / Math.PI * 2.0;
            }

            final Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            StringBuilder desc = new StringBuilder(128);

            // With no facing value, "#id" stands in for the direction. A facing value outside the
            // three handled cases adds nothing here.
            if(lensFacing == null) {
                desc.append("#");
                desc.append(cameraId);
            } else switch (lensFacing) {
                case CameraCharacteristics.LENS_FACING_BACK:
                    desc.append(getString(R.string.facing_back));
                    break;
                case CameraCharacteristics.LENS_FACING_FRONT:
                    desc.append(getString(R.string.facing_front));
                    break;
                case CameraCharacteristics.LENS_FACING_EXTERNAL:
                    desc.append(getString(R.string.facing_external));
                    break;
            }

            // Locale.US keeps a dot as the decimal mark, for example " 90.0°". The id is appended
            // only when the angle is unknown and a facing label was written, so the id never
            // appears twice.
            if (angle != 0.0) {
                desc.append(String.format(Locale.US, " %.1f°", angle));
            } else if (lensFacing != null) {
                desc.append(" #");
                desc.append(cameraId);
            }

            return desc.toString();
        }
    }
    // endregion

    // region 成员变量
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    // Size of the preview stream buffers. It is replaced by chooseCaptureSize on every open, but
    // applyTextureTransform also uses it before any camera has opened, so it needs this non-zero
    // default.
    private Size previewSize = new Size(640, 480);
    private Surface previewSurface;
    private Surface overlaySurface;
    private ImageReader mainImageReader;
    private ImageReader subImageReader;
    private CaptureRequest.Builder captureRequestBuilder;
    // Holds one composed frame, shared by both image listeners and queueFrame. Its capacity is one
    // frame in single and PiP modes and two frames in modes 4 and 5, and the listeners reallocate
    // it whenever the capacity does not match.
    private ByteBuffer frameBuffer;
    // Working buffer handed to the native PiP call. convertPipImage only ever enlarges it, and
    // stopCamera drops it.
    private ByteBuffer pipBuffer;

    // View sizes recorded by the surface listeners. They feed applyTextureTransform and size the
    // overlay view.
    private int mainTextureWidth, mainTextureHeight;
    private int subTextureWidth, subTextureHeight;
    // Number of TextureViews with a live surface, from 0 to 2. Every change and check happens
    // while holding the activity's monitor, which openCameraIfReady and stopCamera also take
    // through synchronized.
    private volatile int surfaceReadyCount = 0;

    // Device state callbacks are delivered here, so openCamera can block its own thread in
    // cameraLock.wait while this thread delivers onOpened.
    private final HandlerThread cameraThread = new HandlerThread("Camera2");
    // Both ImageReaders post to a Handler on this single looper, so the main and sub listeners
    // never run at the same time against frameBuffer.
    private final HandlerThread imageThread = new HandlerThread("Camera2Run");
    // Monitor that openCamera waits on until onOpened, onDisconnected or onError notifies it.
    private final Object cameraLock = new Object();
    // Sends the main listener's frames off the image thread.
    private final ExecutorService processExec = Executors.newSingleThreadExecutor();

    // Filled once in onCreate, in camera id order. The dialogs index into it by position.
    private ArrayList<CameraEntry> cameraEntries = new ArrayList<>();
    // Read from the "multi_cam_overlay" preference. Values below 4 compose picture-in-picture, 4
    // places the two streams side by side (doubling width) and 5 stacks them (doubling height);
    // this only matters for dual entries.
    private int overlayMode = 1;
    // endregion


    // region Surface 监听器
    private final TextureView.SurfaceTextureListener mainSurfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // The size is stored before counting, so applyTextureTransform has real view
            // dimensions by the time openCamera runs.
            mainTextureWidth = width;
            mainTextureHeight = height;
            synchronized (ServerNgActivity.this) {
                surfaceReadyCount++;
                // Whichever texture arrives second triggers the open. With start_camera_on_connect,
                // only the progress view is shown, and opening is left to openCameraIfReady.
                if (surfaceReadyCount == 2) {
                    if (startOnConnect) {
                        findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    } else {
                        openCamera();
                    }
                }
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            synchronized (ServerNgActivity.this) {
                // Returning true lets the TextureView release its SurfaceTexture. The lower count
                // means openCameraIfReady will not open again until both surfaces are back.
                surfaceReadyCount--;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            mainTextureWidth = width;
            mainTextureHeight = height;
            applyTextureTransform(previewView, mainTextureWidth, mainTextureHeight);
            // The overlay view is sized as a fraction of the main view, so a main resize also has
            // to resize the overlay.
            updateOverlayLayout();
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    };

    // Mirrors mainSurfaceListener for the overlay view, sharing the same counter. Whichever
    // surface arrives second starts the camera.
    private final TextureView.SurfaceTextureListener subSurfaceListener = new TextureView.SurfaceTextureListener () {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            subTextureWidth = width;
            subTextureHeight = height;
            synchronized (ServerNgActivity.this) {
                surfaceReadyCount++;
                if (surfaceReadyCount == 2) {
                    if (startOnConnect) {
                        findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    } else {
                        openCamera();
                    }
                }
            }
        }
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            synchronized (ServerNgActivity.this) {
                surfaceReadyCount--;
            }
            return true;
        }
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            subTextureWidth = width;
            subTextureHeight = height;
            // Only the transform is reapplied here. The overlay's own size is derived from the
            // main view, so a change to it does not call updateOverlayLayout.
            applyTextureTransform(previewView2, subTextureWidth, subTextureHeight);
        }
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    };
    // endregion

    protected String getTitleText() { return getString(R.string.server_camera2); }
    // The display can rotate while the camera runs, so the transforms and picture-in-picture ratio
    // are recomputed.
    @Override protected void onDisplayChangedUi() { updatePreviewLayout(); }
    // Synchronized on the same monitor as the surface counters. Opening needs both
    // SurfaceTextures, because createCaptureSession uses the sub texture for dual entries and the
    // main texture in every case.
    @Override protected synchronized void openCameraIfReady() {
        SurfaceTexture mainTexture = previewView.getSurfaceTexture();
        SurfaceTexture subTexture = previewView2.getSurfaceTexture();
        if (mainTexture != null && subTexture != null && surfaceReadyCount == 2) {
            openCamera();
        }
    }

    // Releases everything in order: the torch is switched off on the builder, the session is
    // closed before its device, and the surfaces and readers are released afterwards. frameBuffer
    // and pipBuffer are dropped, so the next frames reallocate them at the new size before the
    // base class finishes stopping.
    @Override
    protected synchronized void stopCamera() {
        if(captureRequestBuilder != null) {
            captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            invalidateOptionsMenu();
        }

        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        captureRequestBuilder = null;
        // Hiding previewView2 is tied to the overlay surface, so a single-camera restart leaves
        // the overlay view gone.
        if (previewSurface != null) { previewSurface.release(); previewSurface = null; }
        if (overlaySurface != null) {
            overlaySurface.release();
            overlaySurface = null;
            previewView2.setVisibility(View.GONE);
        }
        if (mainImageReader != null) { mainImageReader.close(); mainImageReader = null;}
        if (subImageReader != null) { subImageReader.close(); subImageReader = null;}
        frameBuffer = null;
        pipBuffer = null;

        super.stopCamera();
    }

    // Moves to the next entry and wraps to the first after the last. An unknown key resolves to
    // the first entry through findCameraEntry, so the second entry is chosen; with three entries
    // at index 2, the next is index 0.
    @Override
    protected void switchCamera() {
        if (cameraEntries.isEmpty()) return;
        final CameraEntry curEntry = findCameraEntry(cameraKey);
        int index = cameraEntries.indexOf(curEntry);
        int nextIndex = index + 1;
        if(nextIndex >= cameraEntries.size()) nextIndex = 0;
        cameraKey = cameraEntries.get(nextIndex).toString();

        stopCamera();
        openCameraIfReady();
    }

    // Lists entry descriptions with the current key preselected, or the first entry when the key
    // matches none.
    protected void showCameraDialog() {
        final String[] entries = new String[cameraEntries.size()];
        int selectedIndex = -1;
        for(int i = 0; i < entries.length; i ++) {
            final CameraEntry entry = cameraEntries.get(i);
            entries[i] = entry.description;
            if(cameraKey.equals(entry.toString())) selectedIndex = i;
        }

        if(selectedIndex == -1 && cameraEntries.size() > 0) selectedIndex = 0;
        new AlertDialog.Builder(this)
                .setTitle(R.string.camera)
                .setCancelable(false)
                .setPositiveButton(android.R.string.cancel, null)
                .setSingleChoiceItems(entries,selectedIndex,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        try {
                            // Choosing the current camera, or any camera while recording, only
                            // dismisses the dialog. With connected clients a toast explains the
                            // block; finally dismisses the dialog on every path.
                            if (cameraKey.equals(cameraEntries.get(which).toString())) return;
                            if(isRecording()) return;
                            if(hasClients()) { ToastHelper.showToast(ServerNgActivity.this, R.string.change_blocked, Toast.LENGTH_SHORT); return; }

                            // The new key takes effect only through the restart: stopCamera tears
                            // down the old session, and openCameraIfReady reopens once both
                            // surfaces are still available.
                            cameraKey = cameraEntries.get(which).toString();

                            stopCamera();
                            openCameraIfReady();
                        } finally {
                            dialogInterface.dismiss();
                        }
                    }
                })
                .create().show();

        // After the dialog is shown, a long toast appears if no entry has two physical cameras.
        for(CameraEntry entry : cameraEntries) {
            if(entry.isDualPhysical()) return;
        }
        Toast.makeText(this, R.string.device_not_dual_virtual_camera, Toast.LENGTH_LONG).show();
    }

    // Flips the flash between OFF and TORCH on the live builder and reissues the repeating
    // request, because a builder change alone does not reach the camera. Any mode other than OFF
    // turns into OFF.
    @Override
    protected void toggleTorch() {
        try {
            final String cid = getCameraId(cameraKey);
            if(cid == null) return;
            final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cid);
            final Boolean isFlashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if(isFlashSupported != null && isFlashSupported) {
                // Both the builder and the session must exist. Between stopCamera and onConfigured
                // there is no session to send a request to.
                if(captureRequestBuilder == null || captureSession == null) return;
                final Integer flashMode = captureRequestBuilder.get(CaptureRequest.FLASH_MODE);
                if(flashMode == null) return;
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE,
                        flashMode == CaptureRequest.FLASH_MODE_OFF ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
                // onPrepareOptionsMenu reads FLASH_MODE back from the builder to pick the icon.
                invalidateOptionsMenu();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setAutoFocus(boolean enabled) {
    }

    // which indexes the same area-descending list that showSizeDialog and getResolutionOptions
    // build. Out-of-range indexes, the current size, or a change while recording leave everything
    // unchanged.
    @Override
    protected void selectPreviewSize(int which) {
        final String cid = getCameraId(cameraKey);
        if(cid == null) return;

        final List<Size> resolutions = getSupportedSizes(cid);
        if(resolutions == null) return;

        if(which >= 0 && which < resolutions.size()) {
            Size newSize = new Size(cameraWidth, cameraHeight);
            final Size selectedSize = resolutions.get(which);
            if(newSize.equals(selectedSize)) return;
            if(isRecording()) return;

            cameraWidth = selectedSize.getWidth();
            cameraHeight = selectedSize.getHeight();

            stopCamera();
            openCameraIfReady();
        }
    }

    // Returns the selected index and labels for the resolution choices, or -1 when the current
    // size is not in the list. For dual entries the label shows the composed frame, so 1280x720
    // reads "2560x720" in mode 4 and "1280x1440" in mode 5.
    @Override
    public Map.Entry<Integer, String[]> getResolutionOptions() {
        final CameraEntry curEntry = findCameraEntry(cameraKey);
        if(curEntry == null) return new AbstractMap.SimpleEntry<>(-1, new String[0]);
        final List<Size> resolutions = getSupportedSizes(curEntry.cameraId);
        if(resolutions == null) return new AbstractMap.SimpleEntry<>(-1, new String[0]);
        Size currentSize = new Size(cameraWidth, cameraHeight);
        String[] items = new String[resolutions.size()];
        int currentIndex = -1;
        final boolean isDualCamera = curEntry.isDualPhysical();
        for (int i = 0; i < items.length; i++) {
            Size size = resolutions.get(i);
            int newWidth = isDualCamera && overlayMode == 4 ? size.getWidth() * 2 : size.getWidth();
            int newHeight = isDualCamera && overlayMode == 5 ? size.getHeight() * 2 : size.getHeight();
            items[i] = newWidth + "x" + newHeight;
            if (currentSize.getWidth() == size.getWidth() && currentSize.getHeight() == size.getHeight()) {
                currentIndex = i;
            }
        }
        return new AbstractMap.SimpleEntry<>(currentIndex, items);
    }

    // Uses the persisted tree Uri, resolved to a path, when it is still writable, and otherwise
    // the path from SettingsActivity.
    @Override
    protected String getSavePath() {
        final Uri storageUri = AppUtils.getPersistedSdcardUri(this);
        return AppUtils.canWriteUri(this, storageUri) ? UriPathResolver.getPathFromTreeUri(storageUri, this) : SettingsActivity.getSavePath();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cameraEntries.clear();
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cid : cameraManager.getCameraIdList()) {
                final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cid);
                // The SDK check is needed because getPhysicalCameraIds exists only from Android P.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isLogicalMultiCamera(cid)) {
                    // Copying the Set into a list fixes an order, so indexes 0 and 1 pick the two
                    // physical cameras used for the pair of entries.
                    List<String> physicalIds = new ArrayList<>(characteristics.getPhysicalCameraIds());
                    if(physicalIds.size() > 1) {
                        // Only the first two physical ids are paired. The logical camera gets no
                        // plain single entry of its own.
                        cameraEntries.add(new CameraEntry(cid, physicalIds.get(0), physicalIds.get(1)));
                        cameraEntries.add(new CameraEntry(cid, physicalIds.get(1), physicalIds.get(0)));
                        continue;
                    }
                }
                // Every other camera, including a logical one with fewer than two physical ids,
                // becomes one entry whose three ids are equal.
                cameraEntries.add(new CameraEntry(cid, cid, cid));
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // A missing or unparsable preference gives mode 1, which is picture-in-picture.
        overlayMode = AppUtils.parseIntOrDefault(PreferenceManager.getDefaultSharedPreferences(ServerNgActivity.this).getString("multi_cam_overlay", "1"), 1);

        previewView.setSurfaceTextureListener(mainSurfaceListener);
        previewView2.setSurfaceTextureListener(subSurfaceListener);

        // The threads start here because openCamera and createCaptureSession build Handlers from
        // their loopers. The surface callbacks that trigger opening are delivered after onCreate
        // returns.
        imageThread.start();
        cameraThread.start();
    }

    // quitSafely lets messages already queued on each looper finish. shutdown lets a frame already
    // queued in processExec complete but accepts no new tasks.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageThread.quitSafely();
        cameraThread.quitSafely();
        processExec.shutdown();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            if(captureRequestBuilder != null) {
                Integer flashMode = captureRequestBuilder.get(CaptureRequest.FLASH_MODE);
                // A null flash mode shows the off icon. Errors are ignored.
                menu.findItem(R.id.osd_style).setIcon(flashMode == null || flashMode == CaptureRequest.FLASH_MODE_OFF ? R.drawable.ic_flash_off_white_24dp : R.drawable.ic_flash_on_white_24dp);
            }
        } catch (Exception ignored) {}

        return super.onPrepareOptionsMenu(menu);
    }

    // In picture-in-picture the window ratio follows the camera size, swapped for portrait
    // rotations: a 1280x720 camera at ROTATION_0 gives 720:1280. The try block absorbs any failure
    // from the PiP calls.
    @Override
    protected void updatePreviewLayout() {
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
            try {
                if(isInPictureInPictureMode()) {
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    PictureInPictureParams.Builder pipBuilder = new PictureInPictureParams.Builder();
                    pipBuilder.setAspectRatio(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? new Rational(cameraHeight, cameraWidth) : new Rational(cameraWidth, cameraHeight));
                    setPictureInPictureParams(pipBuilder.build());
                }
            } catch (Exception ignored) {}
        }
        // Both transforms and the overlay size are recomputed from the stored view sizes and the
        // current previewSize.
        applyTextureTransform(previewView, mainTextureWidth, mainTextureHeight);
        applyTextureTransform(previewView2, subTextureWidth, subTextureHeight);
        updateOverlayLayout();
    }

    // Offers the AE target FPS ranges of the current camera's logical id. A range with equal ends
    // shows as "30 FPS Max", and any other as "15-30 FPS".
    @Override
    protected void showFpsDialog() {
        try {
            final String cid = getCameraId(cameraKey);
            if(cid == null) return;
            final CameraCharacteristics chars = cameraManager.getCameraCharacteristics(cid);
            final Range<Integer>[] fpsRanges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if(fpsRanges != null) {
                final Range<Integer> currentRange = getSavedFpsRange();
                String[] items = new String[fpsRanges.length];
                int currentIndex = -1;
                for (int i = 0; i < items.length; i++) {
                    Range<Integer> range = fpsRanges[i];
                    int min = range.getLower();
                    int max = range.getUpper();
                    if(min == max) {
                        items[i] = String.format(Locale.US, "%d FPS Max", max);
                    } else {
                        items[i] = String.format(Locale.US, "%d-%d FPS", min, max);
                    }
                    if (range.equals(currentRange)) {
                        currentIndex = i;
                    }
                }

                // When the saved range is not among the supported ones, the last listed range is
                // preselected. createCaptureSession uses the same fallback.
                if(currentIndex  == -1) currentIndex = fpsRanges.length - 1;
                new AlertDialog.Builder(this)
                        .setTitle(R.string.select_fps_range)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(items,currentIndex,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try{
                                    Range<Integer> selectedRange = fpsRanges[which];
                                    // The choice is saved on every pick, so the next session uses
                                    // it. commit writes synchronously before the live request is
                                    // changed.
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ServerNgActivity.this).edit();
                                    editor.putInt("server_last_camera2_fps_lower", selectedRange.getLower());
                                    editor.putInt("server_last_camera2_fps_upper", selectedRange.getUpper());
                                    editor.commit();

                                    // The live request changes only if a session exists and the
                                    // pick differs from the range that was current when the dialog
                                    // opened.
                                    if (captureRequestBuilder != null && captureSession != null && !selectedRange.equals(currentRange)) {
                                        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, selectedRange);
                                        captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
                                    }
                                }catch(CameraAccessException e) {
                                    e.printStackTrace();
                                } finally {
                                    dialogInterface.dismiss();
                                }
                            }
                        })
                        .create().show();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    // Same labels as getResolutionOptions. A pick applies the per-camera size and restarts the
    // camera, blocked while recording or while clients are connected.
    @Override
    protected void showSizeDialog() {
        final CameraEntry curEntry = findCameraEntry(cameraKey);
        if(curEntry == null) return;

        final List<Size> resolutions = getSupportedSizes(curEntry.cameraId);
        if(resolutions == null) return;

        Size currentSize = new Size(cameraWidth, cameraHeight);
        String[] items = new String[resolutions.size()];
        int currentIndex = -1;
        final boolean isDualCamera = curEntry.isDualPhysical();
        for (int i = 0; i < items.length; i++) {
            Size size = resolutions.get(i);
            int newWidth = isDualCamera && overlayMode == 4 ? size.getWidth() * 2 : size.getWidth();
            int newHeight = isDualCamera && overlayMode == 5 ? size.getHeight() * 2 : size.getHeight();
            items[i] = newWidth + "x" + newHeight;
            if (currentSize.getWidth() == size.getWidth() && currentSize.getHeight() == size.getHeight()) {
                currentIndex = i;
            }
        }

        // A final copy so the click listener can ignore a tap on the entry that was already
        // selected.
        final int previousIndex = currentIndex;
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_resolution)
                .setCancelable(false)
                .setPositiveButton(android.R.string.cancel, null)
                .setSingleChoiceItems(items,currentIndex,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            if (which == previousIndex) return;
                            if(isRecording()) return;
                            if(hasClients()) { ToastHelper.showToast(ServerNgActivity.this, R.string.change_blocked, Toast.LENGTH_SHORT); return; }

                            Size selectedSize = resolutions.get(which);
                            cameraWidth = selectedSize.getWidth();
                            cameraHeight = selectedSize.getHeight();

                            stopCamera();
                            openCameraIfReady();
                        } finally {
                            dialogInterface.dismiss();
                        }
                    }
                })
                .create().show();
    }

    // region Helper Methods

    private boolean isLogicalMultiCamera(String cid) throws CameraAccessException {
        // True when the camera lists the LOGICAL_MULTI_CAMERA capability. Before Android P, or
        // when no capabilities are reported, the answer is false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cid);
            int capabilities[] = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (capabilities != null) {
                for (int cap : capabilities) {
                    if (CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA == cap)
                        return true;
                }
            }
        }
        return false;
    }

    // The overlay view is shown only while a dual session has created overlaySurface. Its size is
    // set in a posted Runnable, so it uses the main view size as of that later run.
    private void updateOverlayLayout() {
        if (overlaySurface == null) {
            previewView2.setVisibility(View.GONE);
        } else {
            previewView2.setVisibility(View.VISIBLE);
            previewView2.post(new Runnable() {
                @Override
                public void run() {
                    // The cast requires previewView2 to sit inside a FrameLayout.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewView2.getLayoutParams();
                    // The overlay takes one fifth of the main view, or one quarter in
                    // picture-in-picture. A 1080x1920 main view gives a 216x384 overlay.
                    final int sizeDivisor = isInPictureInPictureMode() ? 4 : 5;
                    layoutParams.width = mainTextureWidth / sizeDivisor;
                    layoutParams.height = mainTextureHeight / sizeDivisor;
                    previewView2.setLayoutParams(layoutParams);
                }
            });
        }
    }

    // Returns the largest area over all AVC encoders, taking each encoder's upper width and upper
    // height independently. With no AVC encoder it returns 0x0, and getSupportedSizes then keeps
    // no sizes.
    private static Size getMaxEncoderSize() {
        int numCodecs = MediaCodecList.getCodecCount();
        Size maxSize = new Size(0, 0);

        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder())
                continue;
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    final MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                    int maxW = videoCapabilities.getSupportedWidths().getUpper();
                    int maxH = videoCapabilities.getSupportedHeights().getUpper();
                    // Comparing areas, 1920x1088 (2088960) beats 1920x1080 (2073600), so a taller
                    // limit from another encoder can replace a wider one.
                    if (maxSize.getWidth() * maxSize.getHeight() < maxW * maxH) {
                        maxSize = new Size(maxW, maxH);
                    }
                }
            }
        }
        return maxSize;
    }

    // A saved range needs both preferences set, with -1 meaning unset. Otherwise the range already
    // on the builder is used, or null when no builder exists yet.
    private Range<Integer> getSavedFpsRange() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int lower = prefs.getInt("server_last_camera2_fps_lower", -1);
        int upper = prefs.getInt("server_last_camera2_fps_upper", -1);
        if(lower != -1 && upper != -1) return new Range<>(lower, upper);
        return captureRequestBuilder != null ? captureRequestBuilder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE) : null;
    }

    // Called with the activity monitor held, from the surface listeners or openCameraIfReady.
    // Without the camera permission the activity finishes, and any exception during opening also
    // finishes it.
    private void openCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }
        // An open device means a session is already set up or being set up. Callers reopen only
        // after stopCamera has cleared this field.
        if (cameraDevice != null) return;

        try {
            final CameraEntry curEntry = findCameraEntry(cameraKey);
            if(curEntry == null) return;
            final List<Size> resolutions = getSupportedSizes(curEntry.cameraId);
            if(resolutions == null) return;

            // deviceName keeps the label shown in the toast.
            ToastHelper.showToast(this, deviceName = curEntry.description, Toast.LENGTH_SHORT);
            // An unsupported size is replaced in a fixed order. A request of at least 1280 wide or
            // 720 high tries 1280x720, then 640x480, then the largest; smaller requests try
            // 640x480, then the largest. Requesting 1920x1080 on a list that lacks it but has
            // 1280x720 gives 1280x720.
            if (!resolutions.contains(new Size(cameraWidth, cameraHeight))) {
                if(cameraWidth >= 1280 || cameraHeight >= 720) {
                    if(resolutions.contains(new Size(1280, 720))) {
                        cameraWidth = 1280;
                        cameraHeight = 720;
                    }
                    else if(resolutions.contains(new Size(640, 480))) {
                        cameraWidth = 640;
                        cameraHeight = 480;
                    }
                    else { cameraWidth = resolutions.get(0).getWidth(); cameraHeight = resolutions.get(0).getHeight(); }
                } else if(resolutions.contains(new Size(640, 480))) {
                    cameraWidth = 640;
                    cameraHeight = 480;
                }
                else { cameraWidth = resolutions.get(0).getWidth(); cameraHeight = resolutions.get(0).getHeight(); }
            }
            encodeWidth = cameraWidth;
            encodeHeight = cameraHeight;

            // The encoded frame holds both streams. A 1280x720 camera encodes as 2560x720 in mode
            // 4 or 1280x1440 in mode 5, while each reader stays at 1280x720.
            if (curEntry.isDualPhysical()) {
                if(overlayMode == 4) {
                    encodeWidth = cameraWidth * 2;
                } else if(overlayMode == 5) {
                    encodeHeight = cameraHeight * 2;
                }
            }

            // The preview size must be set before the transforms below, which map the views onto
            // it.
            previewSize = chooseCaptureSize(curEntry.cameraId);

            loadWatermark();
            applyTextureTransform(previewView, mainTextureWidth, mainTextureHeight);
            applyTextureTransform(previewView2, subTextureWidth, subTextureHeight);

            final Handler cameraHandler = new Handler(cameraThread.getLooper());
            // The lock is taken before openCamera, and each state callback needs the same lock to
            // notify, so a notify cannot run before this wait has released the lock.
            synchronized (cameraLock) {
                cameraManager.openCamera(curEntry.cameraId, cameraStateCallback, cameraHandler);

                cameraLock.wait(); // Wait for the state callback
            }
            // Runs after the wait whatever the callback was. After onError or onDisconnected,
            // cameraDevice is null and createCaptureSession returns at once.
            createCaptureSession();
            findViewById(R.id.progress).setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    // All three callbacks run on cameraThread and wake the thread waiting in openCamera.
    // cameraDevice is set before notify, so the waiter sees the opened device.
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            synchronized (cameraLock) {
                cameraLock.notify();
            }
        }

        // Clearing the builder and device lets a later openCamera proceed, since it returns early
        // while cameraDevice is set.
        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            captureRequestBuilder = null;
            cameraDevice = null;
            synchronized (cameraLock) {
                cameraLock.notify();
            }
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            captureRequestBuilder = null;
            cameraDevice = null;
            synchronized (cameraLock) {
                cameraLock.notify();
            }

            // The toast is posted to the UI thread because this callback runs on cameraThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.showToast(ServerNgActivity.this, String.format(Locale.US, "Camera Error #%d", error), Toast.LENGTH_LONG);
                }
            });
        }
    };

    // Rebuilds every output from scratch, replacing any surfaces and readers from a previous
    // session. Callers must have opened cameraDevice and have both SurfaceTextures available.
    private void createCaptureSession() {
        if (cameraDevice == null) return;
        captureRequestBuilder = null;
        if (previewSurface != null) { previewSurface.release(); previewSurface = null; }
        if (overlaySurface != null) { overlaySurface.release(); overlaySurface = null; }
        if (mainImageReader != null) { mainImageReader.close(); mainImageReader = null; }
        if (subImageReader != null) { subImageReader.close(); subImageReader = null; }

        final Handler imageHandler = new Handler(imageThread.getLooper());

        // Each reader runs at the camera size rather than the preview size and keeps at most two
        // images, so a listener that holds an image blocks a new one from being acquired.
        mainImageReader = ImageReader.newInstance(cameraWidth, cameraHeight, ImageFormat.YUV_420_888, 2);
        mainImageReader.setOnImageAvailableListener(mainImageListener, imageHandler);
        final Surface mainImageSurface = mainImageReader.getSurface();

        final SurfaceTexture mainTexture = previewView.getSurfaceTexture();
        // The preview buffers use the smaller previewSize, which applyTextureTransform assumes
        // when it scales the view.
        mainTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        previewSurface = new Surface(mainTexture);

        final CameraEntry curEntry = findCameraEntry(cameraKey);

        try {
            final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(curEntry.cameraId);
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(previewSurface);
            captureRequestBuilder.addTarget(mainImageSurface);

            // A saved range the camera does not list is replaced by the last supported range.
            final Range<Integer> fpsRange = getSavedFpsRange();
            if(fpsRange != null) {
                final Range<Integer>[] supportedRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                if (supportedRanges != null && supportedRanges.length > 0) {
                    List<Range<Integer>> ranges = Arrays.asList(supportedRanges);
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, ranges.contains(fpsRange) ? fpsRange : supportedRanges[supportedRanges.length - 1]);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && curEntry.isDualPhysical()) {
                // Creating output configurations for multiple physical cameras
                final SurfaceTexture subTexture = previewView2.getSurfaceTexture();
                subTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                overlaySurface = new Surface(subTexture);

                subImageReader = ImageReader.newInstance(cameraWidth, cameraHeight, ImageFormat.YUV_420_888, 2);
                subImageReader.setOnImageAvailableListener(subImageListener, imageHandler);
                final Surface subImageSurface = subImageReader.getSurface();

                captureRequestBuilder.addTarget(overlaySurface);
                captureRequestBuilder.addTarget(subImageSurface);

                // Each OutputConfiguration ties a surface to one physical camera. Preview and main
                // reader follow physicalIdLeft, while overlay and sub reader follow
                // physicalIdRight; swapping the entry swaps the streams.
                OutputConfiguration previewCfg = new OutputConfiguration(previewSurface); previewCfg.setPhysicalCameraId(curEntry.physicalIdLeft);
                OutputConfiguration mainImageCfg = new OutputConfiguration(mainImageSurface); mainImageCfg.setPhysicalCameraId(curEntry.physicalIdLeft);
                OutputConfiguration overlayCfg = new OutputConfiguration(overlaySurface); overlayCfg.setPhysicalCameraId(curEntry.physicalIdRight);
                OutputConfiguration subImageCfg = new OutputConfiguration(subImageSurface); subImageCfg.setPhysicalCameraId(curEntry.physicalIdRight);

                List<OutputConfiguration> outputs = Arrays.asList(
                        previewCfg, overlayCfg,
                        mainImageCfg, subImageCfg);

                // SessionConfiguration and getMainExecutor both need Android P, which the branch
                // condition ensures. The state callbacks run on the main thread.
                SessionConfiguration config = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                        outputs,
                        getMainExecutor(),
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(@NonNull CameraCaptureSession session) {
                                // The request is built from the builder as it is at configuration
                                // time, including the FPS range set above.
                                final CaptureRequest templateRequest = captureRequestBuilder.build();
                                // The session is stored before the first repeating request so
                                // toggleTorch and the FPS dialog can reissue requests on it.
                                captureSession = session;
                                try {
                                    captureSession.setRepeatingRequest(templateRequest, null, null);
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            }
                        });

                // overlaySurface is already set here, so updatePreviewLayout shows the sub view. On
                // the single-camera path below it is null and the view is hidden.
                updatePreviewLayout();
                cameraDevice.createCaptureSession(config);

            } else {
                // Single camera or older Android
                updatePreviewLayout();
                // With a null handler, session callbacks go to the calling thread's looper. Only
                // the main preview and main reader are outputs, and overlaySurface stays null.
                cameraDevice.createCaptureSession(Arrays.asList(previewSurface, mainImageSurface),
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(@NonNull CameraCaptureSession session) {
                                final CaptureRequest templateRequest = captureRequestBuilder.build();
                                captureSession = session;
                                try {
                                    captureSession.setRepeatingRequest(templateRequest, null, null);
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onConfigureFailed(@NonNull CameraCaptureSession session) {}
                        }, null);
            }
        }catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    // 单摄或主摄 ImageReader 的监听器
    private final ImageReader.OnImageAvailableListener mainImageListener = new ImageReader.OnImageAvailableListener() {
        // Frame size of the last image taken from the main reader, doubled on the composed axis in
        // modes 4 and 5.
        private int lastWidth = 0, lastHeight = 0;
        // Set on the image thread before a frame is queued and cleared by processRunnable on
        // processExec. While it is set, the single-camera path drops incoming images and the dual
        // path skips queuing.
        private volatile boolean isProcessing = false;
        // The frame and its size as they were when queued: the image thread goes on writing
        // frameBuffer, lastWidth and lastHeight, and stopCamera drops frameBuffer.
        private ByteBuffer sendBuffer;
        private int sendWidth, sendHeight;
        // Runs processFrame on the executor thread with the snapshot taken by queueFrame, then
        // clears isProcessing to admit the next frame.
        private final Runnable processRunnable = new Runnable() {
            @Override
            public void run() {
                processFrame(sendBuffer, sendWidth, sendHeight);
                isProcessing = false;
            }
        };

        // Copies frameBuffer into sendBuffer, a direct buffer resized whenever the capacity
        // changes. duplicate and clear copy the whole capacity without moving frameBuffer's own
        // position, and the final clear rewinds sendBuffer for processFrame.
        private void queueFrame() {
            if (sendBuffer == null || sendBuffer.capacity() != frameBuffer.capacity()) {
                sendBuffer = ByteBuffer.allocateDirect(frameBuffer.capacity());
            }
            final ByteBuffer frame = frameBuffer.duplicate();
            frame.clear();
            sendBuffer.clear();
            sendBuffer.put(frame);
            sendBuffer.clear();
            sendWidth = lastWidth;
            sendHeight = lastHeight;
            processExec.execute(processRunnable);
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage skips older queued images, so frames are dropped rather than
            // piling up behind slow processing.
            Image image = reader.acquireLatestImage();
            if (image == null) return;

            // hasConsumers means streaming. In dual mode, recording alone still composes and
            // encodes frames.
            boolean hasConsumers = hasFrameConsumers();
            // A null subImageReader means a single-camera session: every frame feeds motion
            // detection, but conversion and queuing happen only when there are consumers.
            if (subImageReader == null) {
                if(isProcessing) { image.close(); return; }
                lastWidth = image.getWidth();
                lastHeight = image.getHeight();

                feedMotionImage(image, lastWidth, lastHeight);

                if(!hasConsumers) {
                    image.close();
                    return;
                }

                isProcessing = true;
                // One 4:2:0 frame has full-size luma plus two quarter-size chroma planes. 640x480
                // gives 307200 + 2 × 76800 = 460800 bytes.
                final int dstSize = lastWidth * lastHeight * 3 / 2;
                if (frameBuffer == null || frameBuffer.capacity() != dstSize) {
                    frameBuffer = ByteBuffer.allocateDirect(dstSize);
                }
                final Rect crop = image.getCropRect();
                final Image.Plane[] planes = image.getPlanes();
                final int rowStrideY = planes[0].getRowStride();
                final int rowStrideU = planes[1].getRowStride();
                final int rowStrideV = planes[2].getRowStride();
                final int pixelStrideY = planes[0].getPixelStride();
                final int pixelStrideU = planes[1].getPixelStride();
                final int pixelStrideV = planes[2].getPixelStride();
                final ByteBuffer bufY = planes[0].getBuffer();
                final ByteBuffer bufU = planes[1].getBuffer();
                final ByteBuffer bufV = planes[2].getBuffer();

                // The planes are passed with their row and pixel strides and the crop rectangle,
                // so padded or interleaved chroma layouts are handed over as reported.
                Decoder.nativeImageToI420Buffer(frameBuffer, bufY, bufU, bufV,
                        rowStrideY, rowStrideU, rowStrideV, pixelStrideY, pixelStrideU, pixelStrideV,
                        crop.top, crop.left, crop.width(), crop.height());
                // The image is closed before blending and queuing, returning it to the reader
                // while the copy is processed.
                image.close();

                // The overlay is blended into frameBuffer before the copy, so the queued frame
                // carries it.
                blendOverlay(frameBuffer, lastWidth, lastHeight);
                queueFrame();
            } else {
                // In dual mode a frame is built for consumers or for recording alone. Otherwise
                // the image is just closed.
                if(hasConsumers || isRecording()) {
                    lastWidth = image.getWidth();
                    lastHeight = image.getHeight();
                    int imageSize = lastWidth * lastHeight * 3 / 2;
                    // In PiP modes this listener only converts the main picture into frameBuffer.
                    // subImageListener then adds the inset, feeds motion and calls processFrame
                    // itself.
                    if(overlayMode < 4) {
                        // PiP overlay logic
                        if (frameBuffer == null || frameBuffer.capacity() != imageSize) {
                            frameBuffer = ByteBuffer.allocateDirect(imageSize);
                        }
                        final Rect crop = image.getCropRect();
                        final Image.Plane[] planes = image.getPlanes();
                        final int rowStrideY = planes[0].getRowStride();
                        final int rowStrideU = planes[1].getRowStride();
                        final int rowStrideV = planes[2].getRowStride();
                        final int pixelStrideY = planes[0].getPixelStride();
                        final int pixelStrideU = planes[1].getPixelStride();
                        final int pixelStrideV = planes[2].getPixelStride();
                        final ByteBuffer bufY = planes[0].getBuffer();
                        final ByteBuffer bufU = planes[1].getBuffer();
                        final ByteBuffer bufV = planes[2].getBuffer();

                        Decoder.nativeImageToI420Buffer(frameBuffer, bufY, bufU, bufV,
                                rowStrideY, rowStrideU, rowStrideV, pixelStrideY, pixelStrideU, pixelStrideV,
                                crop.top, crop.left, crop.width(), crop.height());

                    } else if (frameBuffer != null && frameBuffer.capacity() == imageSize * 2) {
                        // Side-by-side or top-bottom logic
                        if (overlayMode == 4) {
                            // Mode 4 doubles only the width; for example 1280x720 halves become a
                            // 2560x720 frame, matching encodeWidth.
                            lastWidth *= 2;
                            final Rect crop = image.getCropRect();
                            final Image.Plane[] planes = image.getPlanes();
                            final int rowStrideY = planes[0].getRowStride();
                            final int rowStrideU = planes[1].getRowStride();
                            final int rowStrideV = planes[2].getRowStride();
                            final int pixelStrideY = planes[0].getPixelStride();
                            final int pixelStrideU = planes[1].getPixelStride();
                            final int pixelStrideV = planes[2].getPixelStride();
                            final ByteBuffer bufY = planes[0].getBuffer();
                            final ByteBuffer bufU = planes[1].getBuffer();
                            final ByteBuffer bufV = planes[2].getBuffer();
                            Decoder.nativeStereoI420FrameLeftImage(frameBuffer, bufY, bufU, bufV,
                                    rowStrideY, rowStrideU, rowStrideV, pixelStrideY, pixelStrideU, pixelStrideV,
                                    crop.top, crop.left, crop.width(), crop.height());

                        } else if (overlayMode == 5) { // Top & Bottom
                            // Mode 5 doubles only the height; for example 1280x720 halves become a
                            // 1280x1440 frame, matching encodeHeight.
                            lastHeight *= 2;
                            final Rect crop = image.getCropRect();
                            final Image.Plane[] planes = image.getPlanes();
                            final int rowStrideY = planes[0].getRowStride();
                            final int rowStrideU = planes[1].getRowStride();
                            final int rowStrideV = planes[2].getRowStride();
                            final int pixelStrideY = planes[0].getPixelStride();
                            final int pixelStrideU = planes[1].getPixelStride();
                            final int pixelStrideV = planes[2].getPixelStride();
                            final ByteBuffer bufY = planes[0].getBuffer();
                            final ByteBuffer bufU = planes[1].getBuffer();
                            final ByteBuffer bufV = planes[2].getBuffer();

                            Decoder.nativeUpDownI420FrameUpImage(frameBuffer, bufY, bufU, bufV,
                                    rowStrideY, rowStrideU, rowStrideV, pixelStrideY, pixelStrideU, pixelStrideV,
                                    crop.top, crop.left, crop.width(), crop.height());
                        }

                        // In modes 4 and 5 this listener alone feeds motion detection and queues
                        // frames, so the composed frame advances at the main stream's pace.
                        feedMotionBuffer(frameBuffer, lastWidth, lastHeight);
                        // A frame that arrives while the previous one is still processing still
                        // updates frameBuffer but is not queued.
                        if(hasConsumers && !isProcessing) {
                            isProcessing = true;
                            blendOverlay(frameBuffer, lastWidth, lastHeight);
                            queueFrame();
                        }
                    }
                }
                image.close();
            }
        }
    };

    // Handles the overlay stream: in PiP modes it finishes and sends the composed frame, and in
    // modes 4 and 5 it writes the right or lower half of the doubled frameBuffer.
    private final ImageReader.OnImageAvailableListener subImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireLatestImage();
            if (image == null) return;
            int w = image.getWidth();
            int h = image.getHeight();
            // Same 4:2:0 frame size as the main reader; 1280x720 gives 1382400 bytes, and a
            // doubled frame 2764800.
            final int imgSize = w * h * 3 / 2;

            boolean hasConsumers = hasFrameConsumers();
            if(hasConsumers || isRecording()) {
                // PiP composition needs frameBuffer already filled by the main listener at the
                // same single-frame size. Both readers use cameraWidth x cameraHeight, so w
                // and h match the main frame.
                if((overlayMode < 4) && frameBuffer != null && frameBuffer.capacity() == imgSize) {
                    convertPipImage(image, frameBuffer);
                    image.close();

                    feedMotionBuffer(frameBuffer, w, h);
                    if(hasConsumers) {
                        blendOverlay(frameBuffer, w, h);
                        // Called directly on the image thread, not through processExec or
                        // isProcessing, so it blocks both listeners until it returns.
                        processFrame(frameBuffer, w, h);
                    }
                    return;
                }

                // Any other capacity, including a missing buffer, is replaced by a double-frame
                // buffer. The main listener writes its half only once this capacity is in place.
                if(frameBuffer == null || frameBuffer.capacity() != imgSize * 2) { // Whole image
                    frameBuffer = ByteBuffer.allocateDirect(imgSize * 2);
                }
                // Only modes 4 and 5 write here. In PiP modes without a matching one-frame buffer,
                // this path just allocates and closes the image, and the main listener resizes
                // frameBuffer again on its next frame.
                if(overlayMode == 4) {
                    final Rect crop = image.getCropRect();
                    final Image.Plane[] planes = image.getPlanes();
                    final int rowStrideY = planes[0].getRowStride();
                    final int rowStrideU = planes[1].getRowStride();
                    final int rowStrideV = planes[2].getRowStride();
                    final int pixelStrideY = planes[0].getPixelStride();
                    final int pixelStrideU = planes[1].getPixelStride();
                    final int pixelStrideV = planes[2].getPixelStride();
                    final ByteBuffer bufY = planes[0].getBuffer();
                    final ByteBuffer bufU = planes[1].getBuffer();
                    final ByteBuffer bufV = planes[2].getBuffer();

                    Decoder.nativeStereoI420FrameRightImage(frameBuffer, bufY, bufU, bufV,
                            rowStrideY, rowStrideU, rowStrideV, pixelStrideY, pixelStrideU, pixelStrideV,
                            crop.top, crop.left, crop.width(), crop.height());
                }else if(overlayMode == 5) {
                    final Rect crop = image.getCropRect();
                    final Image.Plane[] planes = image.getPlanes();
                    final int rowStrideY = planes[0].getRowStride();
                    final int rowStrideU = planes[1].getRowStride();
                    final int rowStrideV = planes[2].getRowStride();
                    final int pixelStrideY = planes[0].getPixelStride();
                    final int pixelStrideU = planes[1].getPixelStride();
                    final int pixelStrideV = planes[2].getPixelStride();
                    final ByteBuffer bufY = planes[0].getBuffer();
                    final ByteBuffer bufU = planes[1].getBuffer();
                    final ByteBuffer bufV = planes[2].getBuffer();

                    Decoder.nativeUpDownI420FrameDownImage(frameBuffer, bufY, bufU, bufV,
                            rowStrideY, rowStrideU, rowStrideV, pixelStrideY, pixelStrideU, pixelStrideV,
                            crop.top, crop.left, crop.width(), crop.height());
                }
            }
            image.close();
        }
    };

    // Fits the landscape preview buffer into the view so it fills the view with cropping, then
    // rotates it to match the display rotation.
    private void applyTextureTransform(TextureView textureView, int viewWidth, int viewHeight) {
        final Size previewSize = this.previewSize;
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped, so the buffer rectangle is compared with the view in
        // portrait orientation before the rotation below.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        // The larger ratio makes the picture cover the whole view. With a 640x480 preview in a
        // 1080x1440 view, scale = max(1440/480, 1080/640) = max(3.0, 1.6875) = 3.0.
        float scale = Math.max(
                (float) viewHeight / previewSize.getHeight(),
                (float) viewWidth / previewSize.getWidth());
        matrix.postScale(scale, scale, centerX, centerY);

        if(Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            // ROTATION_90 (1) gives 90 × (1 − 2) = −90°, and ROTATION_270 (3) gives +90°.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    // Passes the overlay image's planes, strides, crop and overlayMode to the native PiP call,
    // together with the destination buffer and pipBuffer as scratch space.
    private void convertPipImage(Image image, ByteBuffer outputBuf) {
        final Rect crop = image.getCropRect();
        final Image.Plane[] planes = image.getPlanes();
        final int rowStrideY = planes[0].getRowStride();
        final int rowStrideU = planes[1].getRowStride();
        final int rowStrideV = planes[2].getRowStride();
        final int pixelStrideY = planes[0].getPixelStride();
        final int pixelStrideU = planes[1].getPixelStride();
        final int pixelStrideV = planes[2].getPixelStride();
        final int subW = crop.width();
        final int subH = crop.height();
        // Scratch size is half of the crop area, for example 640x480 needs 153600 bytes. The
        // buffer is reallocated only when it is too small.
        int dstSize = subW * subH /2;
        if(pipBuffer == null || pipBuffer.capacity() < dstSize) {
            pipBuffer = ByteBuffer.allocateDirect(dstSize);
        }
        final ByteBuffer bufY = planes[0].getBuffer();
        final ByteBuffer bufU = planes[1].getBuffer();
        final ByteBuffer bufV = planes[2].getBuffer();

        Decoder.nativePipI420FrameImage(outputBuf == frameBuffer ? frameBuffer : outputBuf,
                bufY, bufU, bufV,
                rowStrideY, rowStrideU, rowStrideV, pixelStrideY, pixelStrideU, pixelStrideV, crop.top, crop.left, subW, subH,
                overlayMode, pipBuffer);
    }

    // Looks an entry up by key and falls back to the first entry when no key matches, so the
    // result is null only when there are no cameras.
    private CameraEntry findCameraEntry(String key) {
        for(CameraEntry entry : cameraEntries) {
            if(entry.toString().equals(key)) return entry;
        }
        return cameraEntries.size() > 0 ? cameraEntries.get(0) : null;
    }

    // Returns the logical camera id for a key. Characteristics, FPS ranges and flash support are
    // always read from that id, even for dual entries.
    private String getCameraId(String key) {
        final CameraEntry entry = findCameraEntry(key);
        return entry != null ? entry.cameraId : null;
    }

    // Picks the largest SurfaceTexture size no bigger than the camera size capped at 1280x960,
    // preferring one with exactly the capped aspect. It falls back to 640x480 when the stream map
    // or its sizes are missing or characteristics cannot be read.
    private Size chooseCaptureSize(final String cid) {
        try {
            final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cid);
            StreamConfigurationMap streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamMap == null) return new Size(640, 480);

            Size choices[] = streamMap.getOutputSizes(SurfaceTexture.class);
            if (choices == null) return new Size(640, 480);

            // For a 1920x1080 camera the caps are 1280x960, so the target aspect is 4:3 and a
            // 1280x960 output would be chosen, even though the camera stream is 16:9.
            int maxPreviewWidth = Math.min(cameraWidth, 1280);
            int maxPreviewHeight = Math.min(cameraHeight, 960);

            ArrayList<Size> smallerSizes = new ArrayList<>();
            for (Size size : choices) {
                if (size.getWidth() <= maxPreviewWidth && size.getHeight() <= maxPreviewHeight) {
                    smallerSizes.add(size);
                }
            }

            Collections.sort(smallerSizes, AREA_DESC_COMPARATOR);

            float targetAspect = (float)maxPreviewWidth / (float)maxPreviewHeight;
            for(Size size : smallerSizes){
                float sizeAspect = (float)size.getWidth() / (float)size.getHeight();
                if(sizeAspect == targetAspect) return size;
            }
            // No exact aspect match gives the largest fitting size. If nothing fits, get(0)
            // throws, and openCamera's catch finishes the activity.
            return smallerSizes.get(0);
        }catch(CameraAccessException e) {
            return new Size(640, 480);
        }
    }

    // Keeps only YUV sizes that MediaRecorder also supports and that fit the AVC encoder limit,
    // sorted by descending area. It returns null when characteristics or output sizes are missing,
    // and an empty list when nothing fits.
    private List<Size> getSupportedSizes(final String cid) {
        try {
            final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cid);
            final StreamConfigurationMap streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamMap == null) return null;
            Size[] recorderSizes = streamMap.getOutputSizes(MediaRecorder.class);
            if (recorderSizes == null) return null;

            final Size maxEncoderSize = getMaxEncoderSize();
            int maxWidth = maxEncoderSize.getWidth();
            int maxHeight = maxEncoderSize.getHeight();
            // For a logical multi-camera the composed axis is halved, so the doubled frame still
            // fits the encoder. A 3840x2160 limit allows 1920x1080 per camera in mode 4, which
            // encodes as 3840x1080.
            if(isLogicalMultiCamera(cid)) {
                if(overlayMode == 4)
                    maxWidth /= 2;
                else if(overlayMode == 5)
                    maxHeight /= 2;
            }
            Size yuvSizes[] = streamMap.getOutputSizes(ImageFormat.YUV_420_888);
            if (yuvSizes == null) return null;
            List<Size> recorderSizeList = Arrays.asList(recorderSizes);
            final List<Size> resolution = new ArrayList<>();
            for (Size yuvSize : yuvSizes) {
                // Size.equals compares width and height, so contains matches equal dimensions
                // across the two lists.
                if (recorderSizeList.contains(yuvSize) &&
                        yuvSize.getWidth() <= maxWidth && yuvSize.getHeight() <= maxHeight) {
                    resolution.add(yuvSize);
                }
            }
            Collections.sort(resolution, AREA_DESC_COMPARATOR);
            return resolution;

        } catch (CameraAccessException e) {
            return null;
        }
    }

    // Sorts by descending pixel area, so index 0 is the largest: 1920x1080 (2073600) comes before
    // 1280x720 (921600). Sizes with equal area compare as equal.
    private static final Comparator<Size> AREA_DESC_COMPARATOR = new Comparator<Size>() {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Integer.compare(rhs.getWidth() * rhs.getHeight(), lhs.getWidth() * lhs.getHeight());
        }
    };

    // endregion
}
