package com.gallalio.android.WebCam.Activities;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.RandomAccessFile;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test and run helper for the cameras under Robolectric: adds a back and a front camera to
 * ShadowCamera, hands the server screens the preview surfaces that the host never creates, and feeds
 * NV21 frames of the preview size, read in turn from a file (the file a test names, or the system
 * property camera.frames), to the preview callback as the camera would.
 */
public final class CameraFrames {
    private CameraFrames() {
    }

    public static void addCameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** Gives the screen its preview surfaces, as the TextureViews do once they are drawn. */
    public static void attachSurface(BaseServerActivity activity) {
        for (TextureView view : new TextureView[] {activity.previewView, activity.previewView2}) {
            SurfaceTexture surfaceTexture = new SurfaceTexture(0);
            view.setSurfaceTexture(surfaceTexture);
            if (view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 640, 480);
            }
        }
    }

    /** Writes count NV21 frames of width x height; frame i has its luma at 40 + 30 * i. */
    public static File writeFrames(File file, int width, int height, int count) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            for (int i = 0; i < count; i++) {
                byte[] frame = new byte[width * height * 3 / 2];
                java.util.Arrays.fill(frame, 0, width * height, (byte) (40 + 30 * i));
                java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
                out.write(frame);
            }
        }
        return file;
    }

    /** Feeds one frame from the file; returns false while the camera is not previewing. */
    public static boolean feed(ServerActivity activity, File file, int index) throws Exception {
        Camera camera = activity.cameraController.camera;
        if (camera == null || !shadowOf(camera).isPreviewing()) return false;
        byte[] frame = new byte[activity.encodeWidth * activity.encodeHeight * 3 / 2];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long frames = in.length() / frame.length;
            if (frames == 0) return false;
            in.seek((index % frames) * frame.length);
            in.readFully(frame);
        }
        shadowOf(camera).invokePreviewCallback(frame);
        return true;
    }

    /** Feeds the frames of the file named by -Dcamera.frames on a daemon thread, about 15 a second. */
    public static Thread feedFromProperty(final ServerActivity activity) {
        final String name = System.getProperty("camera.frames", "");
        if (name.isEmpty()) return null;
        Thread thread = new Thread(() -> {
            try {
                for (int i = 0; !activity.isDestroyed(); i++) {
                    if (!feed(activity, new File(name), i)) i--;
                    Thread.sleep(66);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "CameraFrames");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
