/*
 * Checks the settings screen, opened the way the home screen's menu opens it. The tests cover the
 * preferences it shows, their defaults and summaries, and which typed values are stored or
 * refused. They also cover the list, font and slider choices, and the files and addresses that
 * other screens hand back, such as scanner text, a font, a picture, a folder tree and an RTMP
 * entry. Also covered are the mail check and a stream served with the hardware encoder off. open()
 * runs before each test and sets the activity, fragment and prefs fields. Most helpers delegate to
 * SettingsScreen, and answer() returns a result to the last screen started for one.
 */
package com.gallalio.android.WebCam.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.gallalio.android.WebCam.PicturePickerPreference;
import com.gallalio.android.WebCam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: its preferences, the checks on typed values, the font list, the files it
 * takes in (font, watermark, storage folder), scanned text and the OneDrive sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Each test gets a new instance from open().
     */
    private SettingsActivity activity;
    private PreferenceFragment fragment;
    /**
     * The default shared preferences of the application, which the screen reads and writes.
     */
    private SharedPreferences prefs;

    @Before
    public void open() {
        // The privacy-policy flag is set first so the home screen does not show its policy before
        // the menu is used.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Opened from the home screen's menu.
        prefs.edit().putBoolean("_dont_show_privacy_policy", true).commit();
        WebCamActivity home = Robolectric.buildActivity(WebCamActivity.class).setup().get();
        // The settings screen is reached through the home menu item, and the started intent is
        // then used to build it.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pref));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        activity = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        fragment = SettingsScreen.fragment(activity);
    }

    private Preference pref(String key) {
        Preference p = fragment.findPreference(key);
        // The key is used as the failure message, so a missing preference names itself.
        assertNotNull(key, p);
        return p;
    }

    private void tap(String key) {
        SettingsScreen.tap(fragment, key);
    }

    private static AlertDialog dialog() {
        // Only the latest dialog is returned, so callers must open the dialog they want right
        // before calling.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private void typeInto(String key, String text) {
        SettingsScreen.typeInto(fragment, key, text);
    }

    /** Answers the last screen the settings started for a result. */
    private ShadowActivity.IntentForResult answer(String action, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(action, started.intent.getAction());
        // The result is delivered with RESULT_OK. The main looper is then idled so any work the
        // screen posts while handling it has finished before the caller asserts.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    @Test
    public void showsEveryPreferenceWithItsSummary() {
        // Every key must resolve to a preference, and pref() fails on the first one missing.
        String[] keys = {"login_onedrive", "camera_api", "multi_cam_overlay", "hw_encoder_profile", "server_bitrate",
                "server_hevc_bitrate", "text_position", "text_custom", "text_color", "text_font", "custom_font",
                "font_style", "osd_padding_int", "watermark_overlay", "watermark_picker", "watermark_position",
                "watermark_padding_int", "watermark_max_area_occupied_int", "speed_unit", "PageTitle",
                "rtmp_push_url", "stream_key_opt", "rtmp_addr_mgr", "Port", "RtspPort", "User", "Password",
                "mp4_format", "rtsp_format", "each_segment_length", "motion_timeout", "upload_to_ftp_server",
                "delete_after_upload", "ftp_url", "ftp_user", "ftp_password", "verify_ftp_server",
                "mail_smtp_notify", "mail_address", "mail_smtp_server", "mail_smtp_server_port", "mail_smtp_user",
                "mail_smtp_password", "mail_smtp_enable_tls", "verify_smtp_settings", "save_to_sdcard",
                "sdcard_path", "display_gps_location", "get_usb_camera", "app_about", "ignore_device_rotation",
                "enable_stereo", "hw_encoder", "hw_use_legacy_api", "hw_uv_reversed", "custom_server_bitrate",
                "keyframe_interval", "custom_server_hevc_bitrate", "hevc_keyframe_interval", "display_timestamp",
                "display_dev_name", "display_battery_info", "rtmp_addr_ask", "auto_rtmp_after_turn_on",
                "auto_rtsp_after_turn_on", "upnp_on", "start_camera_on_connect", "custom_bitrate", "bitrate",
                "four_gb_limit", "disp_fps", "use_software_decoder_on_livevideo", "low_delay_playback",
                "rtsp_prefer_tcp", "viewer_prefer_no_transcodes", "save_to_mkv", "use_videoview"};
        for (String key : keys) pref(key);
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        // These summaries are the defaults on a fresh install: port 8081, the Camera2 API, opaque
        // white text and the sans-serif font.
        assertEquals("8081", pref("Port").getSummary().toString());
        assertEquals("Camera2", pref("camera_api").getSummary().toString());
        assertEquals("#FFFFFFFF", pref("text_color").getSummary().toString());
        assertEquals("sans-serif", pref("text_font").getSummary().toString());
        // The default page title is built from a string resource that takes the device model.
        assertEquals(activity.getString(R.string.live_video, android.os.Build.MODEL), pref("PageTitle").getSummary().toString());
    }

    @Test
    public void hardwareEncoderOffGivesTheServerH264() throws Exception {
        // hw_encoder starts on, so one tap turns it off. The assert reads it with a default of
        // true, so a missing value fails.
        tap("hw_encoder");
        assertFalse(prefs.getBoolean("hw_encoder", true));
        Application app = RuntimeEnvironment.getApplication();
        int port = LocalServers.freePort();
        // A free port is used and UPnP is turned off so the server activity only listens locally.
        prefs.edit().putString("Port", Integer.toString(port)).putBoolean("upnp_on", false).commit();
        CameraFrames.prepareDevice(app);
        ActivityController<ServerActivity> server = CameraFrames.startServerActivity(app);
        // Writes two frames sized to the server's encode width and height.
        File frames = CameraFrames.writeFrames(File.createTempFile("frames", ".nv21"),
                server.get().encodeWidth, server.get().encodeHeight, 2);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // After the 13-byte FLV header, tags (onMetaData first) up to the first video tag.
        Future<Byte> flv = pool.submit(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(10000);
                // The request asks for the FLV stream and carries a Basic Authorization header.
                socket.getOutputStream().write("GET /live.flv HTTP/1.1\r\nAuthorization: Basic YWRtaW46YWRtaW4=\r\n\r\n".getBytes("US-ASCII"));
                DataInputStream in = new DataInputStream(socket.getInputStream());
                String head = "";
                while (!head.endsWith("\r\n\r\n")) head += (char) in.readByte();
                in.readFully(new byte[13]);
                byte[] tag = new byte[11];
                while (true) {
                    in.readFully(tag);
                    // The body length is the 24-bit big-endian value in bytes 1 to 3 of the tag
                    // header. For example, bytes 00 01 2C give 300.
                    byte[] body = new byte[((tag[1] & 0xff) << 16) | ((tag[2] & 0xff) << 8) | (tag[3] & 0xff)];
                    in.readFully(body);
                    // Skips the 4-byte size of the previous tag that follows every tag body.
                    in.readInt();
                    // Tag type 9 is video. The low nibble of its first body byte is the codec id
                    // checked below.
                    if (tag[0] == 9) return body[0];
                }
            }
        });
        // The frames from the file are fed to the server activity together with the future that
        // the reader completes.
        CameraFrames.feedUntil(server.get(), frames, flv);
        // Codec id 7: H.264.
        assertEquals(7, flv.get() & 0x0f);
        server.pause().stop().destroy();
        // shutdownNow interrupts the reader if it is still blocked on the socket.
        pool.shutdownNow();
    }

    @Test
    public void portOutsideOneTo65534IsRefused() {
        // Zero, 65535 and non-numeric text are each refused, so the stored value and the summary
        // stay at the 8081 default.
        typeInto("Port", "0");
        typeInto("Port", "65535");
        typeInto("Port", "http");
        assertEquals("8081", prefs.getString("Port", "8081"));
        assertEquals("8081", pref("Port").getSummary().toString());
        typeInto("Port", "8090");
        assertEquals("8090", prefs.getString("Port", ""));
        assertEquals("8090", pref("Port").getSummary().toString());
        // 65534 is the top of the accepted range, and it is kept.
        typeInto("RtspPort", "65534");
        assertEquals("65534", prefs.getString("RtspPort", ""));
    }

    @Test
    public void bitrateAndSegmentLengthTakeZeroTo65534() {
        // Zero is accepted here, unlike for the port. 65535 is refused, so the earlier 0 stays.
        typeInto("server_bitrate", "0");
        assertEquals("0", prefs.getString("server_bitrate", ""));
        typeInto("server_bitrate", "65535");
        assertEquals("0", prefs.getString("server_bitrate", ""));
        // A negative length is refused, and nothing is stored, so the default of 10 is read back.
        typeInto("each_segment_length", "-1");
        assertEquals("10", prefs.getString("each_segment_length", "10"));
    }

    @Test
    public void listChoiceIsStoredAndShown() {
        tap("text_position");
        // Item 3 is stored as the string "3", and the summary shows its label, "Bottom right".
        dialog().getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", prefs.getString("text_position", ""));
        assertEquals("Bottom right", pref("text_position").getSummary().toString());
    }

    @Test
    public void sliderStoresItsNumber() {
        Preference slider = pref("watermark_max_area_occupied_int");
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // pref() has already asserted that the slider exists, so this scan stops at its row.
        int position = 0;
        while (list.getAdapter().getItem(position) != slider) position++;
        View row = list.getAdapter().getView(position, null, list);
        android.widget.SeekBar bar = row.findViewById(R.id.seekbar);
        // The slider runs from 0 to 100 and starts at 10.
        assertEquals(100, bar.getMax());
        assertEquals(10, bar.getProgress());
        // The preference is its own seek listener. The value is stored when tracking stops, so
        // progress is set between the start and stop calls.
        android.widget.SeekBar.OnSeekBarChangeListener drag = (android.widget.SeekBar.OnSeekBarChangeListener) slider;
        drag.onStartTrackingTouch(bar);
        bar.setProgress(25);
        drag.onStopTrackingTouch(bar);
        assertEquals(25, prefs.getInt("watermark_max_area_occupied_int", 0));
        assertEquals("25", ((android.widget.TextView) row.findViewById(android.R.id.summary)).getText().toString());
    }

    @Test
    public void rtmpUrlMustBeRtmp() {
        // A non-rtmp URL brings a toast and is not stored, and the summary falls back to the text
        // for an empty address.
        typeInto("rtmp_push_url", "http://example.com/live");
        assertEquals(activity.getString(R.string.rtmp_addr_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("rtmp_push_url", ""));
        assertEquals(activity.getString(R.string.rtmp_push_url_empty), pref("rtmp_push_url").getSummary().toString());
        typeInto("rtmp_push_url", "rtmp://127.0.0.1/live");
        assertEquals("rtmp://127.0.0.1/live", prefs.getString("rtmp_push_url", ""));
        assertEquals("rtmp://127.0.0.1/live", pref("rtmp_push_url").getSummary().toString());
    }

    @Test
    public void ftpUrlMustStartWithFtp() {
        typeInto("ftp_url", "http://127.0.0.1/");
        assertEquals("ftp://", prefs.getString("ftp_url", "ftp://"));
        typeInto("ftp_url", "ftp://127.0.0.1:2121/cam");
        assertEquals("ftp://127.0.0.1:2121/cam", pref("ftp_url").getSummary().toString());
    }

    @Test
    public void scannedTextGoesIntoTheField() {
        tap("rtmp_push_url");
        // The neutral button starts the scanner, whose EXTRA_TEXT answer is written into the
        // preference.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer("BarMaker.Scanner", new Intent().putExtra(Intent.EXTRA_TEXT, "rtmp://127.0.0.1/app"));
        assertEquals("rtmp://127.0.0.1/app", prefs.getString("rtmp_push_url", ""));
        tap("stream_key_opt");
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer("BarMaker.Scanner", new Intent().putExtra(Intent.EXTRA_TEXT, "key1"));
        assertEquals("key1", prefs.getString("stream_key_opt", ""));
        assertEquals("rtmp://127.0.0.1/app/key1", SettingsActivity.getRtmpUrl(activity));
    }

    @Test
    public void oneDriveSignInIsRefusedAndShownSignedOut() {
        // After a tap the item stays enabled and still reads as signed out, is_onedrive_login is
        // false and a toast is shown.
        tap("login_onedrive");
        Preference login = pref("login_onedrive");
        assertTrue(login.isEnabled());
        assertEquals(activity.getString(R.string.login_onedrive), login.getTitle().toString());
        assertEquals(activity.getString(R.string.onedrive_logged_out_summary), login.getSummary().toString());
        assertFalse(prefs.getBoolean("is_onedrive_login", true));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fontFamilyIsPickedFromTheList() {
        tap("text_font");
        AlertDialog dialog = dialog();
        // One row for each entry in fontFamilies. The row at index 3 stores "serif".
        assertEquals(SettingsActivity.fontFamilies.length, dialog.getListView().getAdapter().getCount());
        dialog.getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("serif", prefs.getString("text_font", ""));
        assertEquals("serif", pref("text_font").getSummary().toString());
    }

    @Test
    public void ttfImportAndRemove() throws Exception {
        // A file name with a space in it, which is then picked as the font.
        File ttf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "My Font.ttf");
        try (FileOutputStream out = new FileOutputStream(ttf)) {
            out.write(new byte[]{0, 1, 0, 0, 0, 4});
        }
        tap("custom_font");
        // The picked file is copied into the app's files folder under a name ending in ".ttf", and
        // that name becomes the summary.
        answer(Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(ttf)));
        String name = prefs.getString("custom_font", "");
        assertTrue(name, name.endsWith(".ttf"));
        assertTrue(new File(SettingsActivity.getAppFilesDir(activity), name).exists());
        // While a custom font is set, the font-family choice is disabled.
        assertFalse(pref("text_font").isEnabled());
        assertEquals(name, pref("custom_font").getSummary().toString());

        tap("custom_font");
        // A second tap asks about removal. Confirming clears the name to "", deletes the copy and
        // enables the font family again.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs.getString("custom_font", "x"));
        assertFalse(new File(SettingsActivity.getAppFilesDir(activity), name).exists());
        assertTrue(pref("text_font").isEnabled());
    }

    @Test
    public void watermarkPictureIsTakenAndRemoved() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
        // An 8 by 8 PNG whose copy must match it in length.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        tap("watermark_picker");
        answer(Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(png)));
        // A second tap and its positive button delete this same logo file.
        File logo = PicturePickerPreference.getLogoFile(activity);
        assertEquals(png.length(), logo.length());

        tap("watermark_picker");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logo.exists());
    }

    @Test
    public void storageFolderIsPickedAsDocumentTree() {
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FCam");
        tap("sdcard_path");
        answer(Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(tree));
        // The tree URI is stored as a string under sdcard_path_uri, not under sdcard_path.
        assertEquals(tree.toString(), prefs.getString("sdcard_path_uri", ""));
    }

    @Test
    public void rtmpListPickFillsUrlAndKey() {
        // The address manager opens RTMPListActivity. Its rtmp_server and rtmp_stream_key extras
        // fill the URL and key preferences.
        tap("rtmp_addr_mgr");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RTMPListActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("title", "t").putExtra("rtmp_server", "rtmp://127.0.0.1/app").putExtra("rtmp_stream_key", "k"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rtmp://127.0.0.1/app", prefs.getString("rtmp_push_url", ""));
        assertEquals("k", prefs.getString("stream_key_opt", ""));
    }

    @Test
    public void mailTestNeedsAllFields() {
        // No mail fields are set, so the check must end in the failed message followed by the
        // incomplete-settings line.
        tap("verify_smtp_settings");
        long end = System.currentTimeMillis() + 5000;
        String expected = activity.getString(R.string.mail_test_failed) + "\n" + activity.getString(R.string.mail_settings_incomplete);
        // Polls for up to 5 seconds, idling the main looper each pass, until that dialog is
        // showing with exactly that message.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && expected.equals(shadowOf(dialog).getMessage().toString())) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        throw new AssertionError("no result dialog");
    }
}
