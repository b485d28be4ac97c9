/*
 * Robolectric tests of ServerActivity. setUp picks a free port and commits the port, the
 * basic-auth credentials and the switches the screen reads before CameraFrames prepares the device
 * and starts the activity, and tearDown runs the rest of the lifecycle so the camera and server
 * close between tests. The tests reach the server over real sockets, either from a worker thread
 * or with a raw socket, while the test thread feeds frames to the camera. They also call the
 * activity's camera, size and torch methods directly and check the results through Robolectric's
 * camera, toast and drawable shadows.
 */
package com.gallalio.android.WebCam.Activities;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.gallalio.android.WebCam.R;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The legacy-camera server screen started from an intent, with the camera of CameraFrames and its
 * HTTP server on 127.0.0.1. The signature check finishes the screen under Robolectric; the host
 * still runs the lifecycle, so the camera and the server come up.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {
    private ActivityController<ServerActivity> controller;
    private ServerActivity activity;
    private int port;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        port = LocalServers.freePort();
        // commit writes synchronously, so the activity sees these values when it starts. With
        // start_camera_on_connect off, the camera is expected to open at start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("Port", Integer.toString(port))
                .putString("User", "admin").putString("Password", "secret")
                .putBoolean("upnp_on", false)
                .putBoolean("start_camera_on_connect", false)
                .putBoolean("show_location_permission_ssid", false)
                .commit();
        CameraFrames.prepareDevice(app);
        controller = CameraFrames.startServerActivity(app);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Tests that restart the activity replace controller, so this shuts down whichever
        // instance is current.
        controller.pause().stop().destroy();
    }

    @Test
    public void fedFrameAnswersSnapshot() throws Exception {
        assertTrue(activity.cameraController.isOpen());
        // The frames are sized to the activity's current encode width and height, so they fit what
        // it expects.
        File frames = CameraFrames.writeFrames(File.createTempFile("frames", ".nv21"),
                activity.encodeWidth, activity.encodeHeight, 2);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // The snapshot request blocks until a frame is encoded, so it runs on a worker thread.
        // CameraFrames.feedUntil receives the pending reply while the test thread feeds frames.
        Future<byte[]> reply = pool.submit(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/snapshot.jpg").openConnection();
            c.setReadTimeout(10000);
            // Basic auth uses the credentials set in setUp, base64 encoded. NO_WRAP keeps the
            // header value on one line.
            c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("admin:secret".getBytes(), Base64.NO_WRAP));
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) { return IOUtils.toByteArray(in); }
        });
        CameraFrames.feedUntil(activity, frames, reply);
        byte[] jpeg = reply.get();
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the reply begins as a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        pool.shutdown();
    }

    @Test
    public void switchSizeAndTorchActOnTheCamera() {
        // Camera 0 opens first, and switchCamera reopens on camera 1.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        activity.switchCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.cameraController.isOpen());

        Map.Entry<Integer, String[]> sizes = activity.getResolutionOptions();
        assertTrue(sizes.getValue().length > 1);
        // The key is the selected index, so this picks a different one: a key of 0 gives 1, and
        // any other key gives 0. The check above guarantees index 1 exists.
        int other = sizes.getKey() == 0 ? 1 : 0;
        activity.selectPreviewSize(other);
        // Each option is the size written as width "x" height, for example "640x480".
        assertEquals(sizes.getValue()[other], activity.encodeWidth + "x" + activity.encodeHeight);
        assertEquals((int) activity.getResolutionOptions().getKey(), other);

        // The light item turns the torch on and off, and its icon follows.
        assertEquals(R.drawable.baseline_flash_off_24, tapLight());
        assertTrue(activity.cameraController.isTorchOn());
        assertEquals(R.drawable.baseline_flash_on_24, tapLight());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.cameraController.getParameters().getFlashMode());
    }

    @Test
    public void cameraThatFailsToOpenIsReported() {
        // Closes the running screen, then clears the camera info so no camera can open before the
        // screen starts again.
        controller.pause().stop().destroy();
        ShadowCamera.clearCameraInfo();
        controller = CameraFrames.startServerActivity(RuntimeEnvironment.getApplication());
        activity = controller.get();
        assertFalse(activity.cameraController.isOpen());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.open_camera_failure)));
    }

    /** Taps the toolbar's light item and returns the resource of its icon afterwards. */
    private int tapLight() {
        // The toolbar is the first child of the action bar container, and osd_style is the light
        // item in its menu.
        Menu menu = ((Toolbar) ((ViewGroup) activity.findViewById(R.id.action_bar_container)).getChildAt(0)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.osd_style, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(menu.findItem(R.id.osd_style).getIcon()).getCreatedFromResId();
    }

    @Test
    public void cameraClosesWhenNothingNeedsIt() throws Exception {
        // Keeps the open camera so its release can be checked after the activity is destroyed.
        Camera first = activity.cameraController.camera;
        controller.pause().stop().destroy();
        assertTrue(shadowOf(first).isReleased());

        // With start_camera_on_connect the camera waits for a client of /video and closes after
        // the last one leaves.
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_camera_on_connect", true).commit();
        controller = CameraFrames.startServerActivity(app);
        activity = controller.get();
        assertFalse(activity.cameraController.isOpen());
        // The vSel view stays visible while the camera is closed and is hidden once a client opens
        // it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vSel).getVisibility());
        // A raw socket sends a minimal HTTP/1.0 request for /video and stays connected as a
        // streaming client.
        Socket client = new Socket("127.0.0.1", port);
        client.getOutputStream().write(("GET /video HTTP/1.0\r\nAuthorization: Basic "
                + Base64.encodeToString("admin:secret".getBytes(), Base64.NO_WRAP) + "\r\n\r\n").getBytes());
        LocalServers.waitFor(() -> activity.cameraController.isOpen());
        assertEquals(View.GONE, activity.findViewById(R.id.vSel).getVisibility());
        File frames = CameraFrames.writeFrames(File.createTempFile("frames", ".nv21"), 640, 480, 2);
        CameraFrames.feed(activity, frames, 0);
        // Reading at least one byte after frame 0 is fed shows the stream reached the client.
        assertTrue(client.getInputStream().read() >= 0);
        client.close();
        // After the client leaves, the test keeps feeding frame 1 until feed returns false and the
        // controller reports the camera closed. Checked exceptions from feed are rethrown
        // unchecked.
        LocalServers.waitFor(() -> {
            try {
                return !CameraFrames.feed(activity, frames, 1) && !activity.cameraController.isOpen();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
