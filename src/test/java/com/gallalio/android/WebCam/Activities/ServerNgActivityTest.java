/*
 * Checks the camera2 server screen against two faked cameras, a back one with id "0" and a front
 * one with id "1". Each camera offers three sizes and two fps ranges. setUp builds both cameras
 * through camera(), registers an H.264 encoder and stores the preferences the screen reads, then
 * starts the activity. The first test reads the size list and the camera and fps dialogs, and
 * checks what each choice changes. The second test gives the screen its surface and checks that a
 * camera device has then been opened.
 */
package com.gallalio.android.WebCam.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaFormat;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Range;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera2 server screen with two cameras that the host's camera2 shadows offer: their list,
 * sizes and fps ranges, and the choices acting on them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerNgActivityTest {
    /**
     * Fully set up in setUp through create, start and resume, so each test starts from a running
     * screen.
     */
    private ServerNgActivity activity;

    /**
     * Builds characteristics in which the sizes are listed largest first, and the test expects
     * them back in that same order.
     */
    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        int[][] sizes = {{1280, 720}, {640, 480}, {320, 240}};
        // Each size appears twice, once per output format, so three sizes give six entries, at
        // indexes 2i and 2i+1.
        StreamConfiguration[] configs = new StreamConfiguration[sizes.length * 2];
        for (int i = 0; i < sizes.length; i++) {
            // 0x22 is the private format behind SurfaceTexture and MediaRecorder outputs.
            configs[2 * i] = new StreamConfiguration(0x22, sizes[i][0], sizes[i][1], false);
            configs[2 * i + 1] = new StreamConfiguration(ImageFormat.YUV_420_888, sizes[i][0], sizes[i][1], false);
        }
        // Empty duration arrays mean no minimum frame durations or stall durations are declared
        // for any configuration.
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        // Only the output configurations are filled in; every other argument of the map is left
        // null or false.
        shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(configs, none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing);
        @SuppressWarnings("unchecked")
        Range<Integer>[] fps = new Range[] { new Range<>(15, 30), new Range<>(30, 30) };
        shadowOf(chars).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        return chars;
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port;
        // Port 0 makes the system pick a free port. The socket is closed straight away so the
        // activity can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // The device needs an Android ID, and Robolectric sets none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // commit() writes the values synchronously, so they are in place before the activity reads
        // them while it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("Port", Integer.toString(port))
                .putBoolean("upnp_on", false)
                .putBoolean("start_camera_on_connect", false)
                .putBoolean("show_location_permission_ssid", false)
                .commit();
        // With both permissions granted beforehand, the screen has no permission request to make.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // The cameras are added in id order, and the dialog lists them as "Back #0" and "Front
        // #1".
        shadowOf(cameraManager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(cameraManager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
        // An AVC encoder that accepts 1920x1080 is registered so the activity finds an H.264
        // encoder in the codec list.
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        avc.setInteger(MediaFormat.KEY_WIDTH, 1920);
        avc.setInteger(MediaFormat.KEY_HEIGHT, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true).setColorFormats(new int[] {21}).build()).build());
        activity = Robolectric.buildActivity(ServerNgActivity.class, new Intent(app, ServerNgActivity.class)).setup().get();
    }

    @Test
    public void listsCamerasSizesAndFpsAndChoicesAct() {
        Map.Entry<Integer, String[]> sizes = activity.getResolutionOptions();
        assertArrayEquals(new String[] {"1280x720", "640x480", "320x240"}, sizes.getValue());
        // The key of the entry is the selected index, so the default is 640x480 at index 1.
        assertEquals(1, (int) sizes.getKey());
        // Selecting index 0 moves the choice to 1280x720, and the key of the next entry shows
        // that.
        activity.selectPreviewSize(0);
        assertEquals(0, (int) activity.getResolutionOptions().getKey());

        activity.showCameraDialog();
        AlertDialog cameras = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Back #0", "Front #1"), Arrays.asList(shadowOf(cameras).getItems()));
        activity.switchCamera();
        assertEquals("1_1_1", activity.cameraKey);

        activity.showFpsDialog();
        AlertDialog fps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("15-30 FPS", "30 FPS Max"), Arrays.asList(shadowOf(fps).getItems()));
        // Picking "15-30 FPS" stores the lower bound, 15, under the camera2 fps preference.
        shadowOf(fps).clickOnItem(0);
        assertEquals(15, PreferenceManager.getDefaultSharedPreferences(activity).getInt("server_last_camera2_fps_lower", -1));
    }

    @Test
    public void opensTheCameraOnceBothSurfacesExist() {
        CameraFrames.attachSurface(activity);
        // The activity's cameraDevice field is read through reflection, and it is set only once
        // the camera has opened.
        assertNotNull(ReflectionHelpers.getField(activity, "cameraDevice"));
        assertEquals("Back #0", activity.deviceName);
        // The encode width follows the default size from the first test, 640x480.
        assertEquals(640, activity.encodeWidth);
    }
}
