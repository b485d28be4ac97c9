package com.gallalio.android.WebCam.Activities;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test and run helper for the cameras under Robolectric: adds a back and a front camera to
 * ShadowCamera, hands the server screens the preview surfaces that the host never creates, and feeds
 * NV21 frames of the preview size, read in turn from a file (the file a test names, or the system
 * property camera.frames), to the preview callback as the camera would; and registers encoders
 * for the recorder.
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

    /** Gives the app a device id, the camera and microphone permissions, and the two cameras. */
    public static void prepareDevice(Application app) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        addCameras();
    }

    /**
     * Starts the legacy-camera server screen for streaming: HTTP on a free port, RTSP on rtspPort, user
     * admin with password secret, the software H.264 encoder, no UPnP, the camera on from the start.
     */
    public static ActivityController<ServerActivity> startStreamingServer(Application app, int rtspPort) throws IOException {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("Port", Integer.toString(LocalServers.freePort())).putString("RtspPort", Integer.toString(rtspPort))
                .putString("User", "admin").putString("Password", "secret")
                .putBoolean("upnp_on", false).putBoolean("hw_encoder", false)
                .putBoolean("start_camera_on_connect", false)
                .putBoolean("show_location_permission_ssid", false)
                .commit();
        prepareDevice(app);
        return startServerActivity(app);
    }

    /** Starts the legacy-camera server screen from an intent and gives it its preview surfaces. */
    public static ActivityController<ServerActivity> startServerActivity(Application app) {
        ActivityController<ServerActivity> controller =
                Robolectric.buildActivity(ServerActivity.class, new Intent(app, ServerActivity.class)).setup();
        attachSurface(controller.get());
        return controller;
    }

    /**
     * Registers encoders for the video types and AAC that take a whole width x height NV21 frame and
     * copy input to output, adding the type of each configured format to configured unless it is
     * null, and a video encoder with those types at that size in YUV420 planar.
     */
    public static void addCopyingEncoders(int width, int height, List<String> configured, String... videoMimes) {
        int frame = width * height * 3 / 2;
        String[] mimes = java.util.Arrays.copyOf(videoMimes, videoMimes.length + 1);
        mimes[videoMimes.length] = MediaFormat.MIMETYPE_AUDIO_AAC;
        for (String mime : mimes) {
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(frame, frame, new ShadowMediaCodec.CodecConfig.Codec() {
                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    out.put(in);
                }

                @Override
                public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    if (configured != null) configured.add(format.getString(MediaFormat.KEY_MIME));
                }
            }));
        }
        MediaCodecInfo.CodecCapabilities[] capabilities = new MediaCodecInfo.CodecCapabilities[videoMimes.length];
        for (int i = 0; i < videoMimes.length; i++) {
            capabilities[i] = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                    .setMediaFormat(MediaFormat.createVideoFormat(videoMimes[i], width, height))
                    .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar}).build();
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.video.encoder").setIsEncoder(true)
                .setCapabilities(capabilities).build());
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

    /** Feeds frames from the file and runs the main looper until the job is done, at most 20 s. */
    public static void feedUntil(ServerActivity activity, File file, Future<?> job) throws Exception {
        for (int i = 0; !job.isDone() && i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            feed(activity, file, i);
            Thread.sleep(50);
        }
        job.get(1, TimeUnit.SECONDS);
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
