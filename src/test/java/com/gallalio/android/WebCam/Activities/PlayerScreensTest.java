/*
 * Runs the three player screens against one local socket server that answers HTTP and RTSP on the
 * same port. serve reads the first line of each connection and either hands it to rtsp or treats
 * it as HTTP. It records each path and its Authorization value in requests and, while credentials
 * is set, refuses any other Basic value with 401. flv, tag, mp4, box, ints and concat build the
 * small media bodies it sends. Tests set credentials and preferences before calling start, then
 * use waitFor, which idles the main looper, until the screen shows the expected view state, dialog
 * or toast.
 */
package com.gallalio.android.WebCam.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.gallalio.android.WebCam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

import javax.imageio.ImageIO;

import static com.gallalio.android.WebCam.Activities.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three player screens against a small HTTP server on 127.0.0.1 that answers like the app's
 * own server: /live.flv (FLV with onMetaData), /get/... snapshots (.jpg) and recordings (.mp4),
 * Basic auth; and LiveVideoActivity on the server screen's own RTSP stream. BaseVideoActivity
 * finishes every player when the app signature check fails (always under Robolectric); these tests
 * drive the screens behind that check. Robolectric records the screen's self-relaunch
 * (startActivity(getIntent())) without delivering it, so each test hands the recorded intent to the
 * screen as Android does for a singleTop activity on top: onNewIntent.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    /**
     * Each test gets a new listener on a free port; closing it in stopServer ends the accept loop.
     */
    private ServerSocket server;
    /**
     * Connection threads append while the test thread reads, hence a thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Null means requests are served without an auth check; tests set it before starting a screen
     * so the first request is already checked.
     */
    private String credentials = null;

    @Before
    public void startServer() throws IOException {
        server = LocalServers.serveEach(this::serve);
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    private void serve(Socket s) {
        // One request per connection: the socket closes after the reply, and non-live replies
        // carry Content-Length.
        try (Socket socket = s) {
            // ISO-8859-1 maps each byte to one char, so header bytes are read unchanged.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String first = in.readLine();
            // RTSP clients open with OPTIONS, everything else is HTTP. A connection closed before
            // any line makes first null, and the exception ends the connection in the catch below.
            if (first.startsWith("OPTIONS ")) {
                rtsp(in, socket.getOutputStream());
                return;
            }
            // The second token of "GET /live.flv HTTP/1.1" is "/live.flv".
            String path = first.split(" ")[1];
            String auth = "";
            // Headers end at the blank line. The name is matched in lower case, and substring(14)
            // drops the 14 characters of "authorization:", leaving the value.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                if (line.toLowerCase().startsWith("authorization:")) auth = line.substring(14).trim();
            // Refused requests are recorded too; without an Authorization header the entry ends in
            // a space, e.g. "/get/IPC_1.jpg ".
            requests.add(path + " " + auth);
            OutputStream out = socket.getOutputStream();
            // Only "Basic " plus the Base64 of credentials passes; an empty or other value gets
            // 401 with a Basic challenge, which makes the player ask for a login.
            if (credentials != null && !auth.equals("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()))) {
                out.write("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"cam\"\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            byte[] body;
            String type;
            // Checked in order: the exact live path, any .jpg, the archive listing, any .mp4;
            // everything else gets 404.
            if (path.equals("/live.flv")) {
                type = "video/x-flv";
                body = flv();
            } else if (path.endsWith(".jpg")) {
                type = "image/jpeg";
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                // A black 64x48 JPEG made with ImageIO; its width is checked in
                // mediaPlayerShowsSnapshot.
                ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
                body = jpg.toByteArray();
            } else if (path.equals("/getarchives")) {
                type = "text/html";
                // Two links, one snapshot and one recording, for the archive browser to list.
                body = "<a href=\"/IPC_1.jpg\">IPC_1.jpg</a><a href=\"/media/IPS_1.mp4\">IPS_1.mp4</a>".getBytes();
            } else if (path.endsWith(".mp4")) {
                type = "video/mp4";
                body = mp4();
            } else {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            // The live reply has no Content-Length, so the client reads until the stream ends.
            boolean live = path.equals("/live.flv");
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\n"
                    + (live ? "" : "Content-Length: " + body.length + "\r\n") + "\r\n").getBytes());
            out.write(body);
            out.flush();
            // A live stream stays open and keeps sending a key frame every 100 ms.
            for (int i = 1; live && i < 200; i++) {
                Thread.sleep(100);
                DataOutputStream d = new DataOutputStream(out);
                tag(d, 9, i * 100, KEY_FRAME);
                d.flush();
            }
        } catch (Exception ignore) {
        }
    }

    // An RTSP camera as far as OPTIONS and DESCRIBE, with the size in its SDP.
    private void rtsp(BufferedReader in, OutputStream out) throws IOException {
        // One H.264 video stream; the a=x-dimensions line carries 1280,720, which
        // liveVideoOpensRtspViewUri expects as "1280x720".
        String sdp = "v=0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=x-dimensions:1280,720\r\n";
        // Answers two requests, CSeq 1 with no body and CSeq 2 with the SDP; the CSeq comes from
        // the loop counter, not from the request.
        for (int cseq = 1; cseq <= 2; cseq++) {
            // serve already consumed the OPTIONS line, so the first pass reads only its headers.
            while (!in.readLine().isEmpty()) {
                // headers
            }
            String body = cseq == 1 ? "" : sdp;
            out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
            out.flush();
            // Reads the second request line, so the next pass again starts at the headers.
            if (cseq == 1) in.readLine();
        }
    }

    // FLV header, onMetaData 640x360, the H.264 sequence header and one key frame.
    private static byte[] flv() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The 9-byte FLV header followed by the zero PreviousTagSize that comes before the first
        // tag.
        d.write(new byte[]{'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0});
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(meta);
        m.writeByte(2);
        // writeUTF prefixes each string with a two-byte big-endian length, which is how AMF0
        // encodes names. The 640 and 360 written below come back in the camera-info dialog as
        // 640x360.
        m.writeUTF("onMetaData");
        m.writeByte(8);
        m.writeInt(2);
        m.writeUTF("width");
        m.writeByte(0);
        m.writeDouble(640);
        m.writeUTF("height");
        m.writeByte(0);
        m.writeDouble(360);
        m.write(new byte[]{0, 0, 9});
        tag(d, 18, 0, meta.toByteArray());
        tag(d, 9, 0, new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1, 0, 4, 0x67, 0x42, (byte) 0xC0, 0x1E, 1, 0, 4, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80});
        tag(d, 9, 0, KEY_FRAME);
        return b.toByteArray();
    }

    /**
     * Sent once in flv and again by the live loop in serve, there with rising timestamps.
     */
    private static final byte[] KEY_FRAME = {0x17, 1, 0, 0, 0, 0, 0, 0, 5, 0x65, (byte) 0x88, (byte) 0x84, 0, 0x10};

    /**
     * Writes one FLV tag: type, 24-bit size (the high byte, then the low two), timestamp, stream
     * id, payload and PreviousTagSize. writeInt(time << 8) puts a 24-bit timestamp first and a
     * zero extended-timestamp byte last, which holds for times below 2^24 ms. The trailer is the
     * payload plus the 11-byte header, e.g. 14 + 11 = 25 for KEY_FRAME.
     */
    private static void tag(DataOutputStream d, int type, int time, byte[] data) throws IOException {
        d.writeByte(type);
        d.writeByte(data.length >> 16);
        d.writeShort(data.length);
        d.writeInt(time << 8);
        d.write(new byte[]{0, 0, 0});
        d.write(data);
        d.writeInt(data.length + 11);
    }

    // ftyp, a moov with mvhd (2 s) and one 320x240 avc1 track, and a small mdat.
    private static byte[] mp4() throws IOException {
        // 12 zero bytes cover version, flags and the two times; then a timescale of 1000 and a
        // duration of 2000, so 2000 ms, the value mediaPlayerPlusPlaysViewUri asserts. The 80 zero
        // bytes pad mvhd to its full body.
        byte[] mvhd = box("mvhd", new byte[12], ints(1000, 2000), new byte[80]);
        // Width and height follow 76 zero bytes as 16.16 fixed point: 320 << 16 reads back as 320,
        // shown as "320x240".
        byte[] tkhd = box("tkhd", new byte[76], ints(320 << 16, 240 << 16));
        // Version and flags 0, then an entry count of 1 for the single avc1 entry.
        byte[] stsd = box("stsd", ints(0, 1), box("avc1", new byte[78]));
        byte[] trak = box("trak", tkhd, box("mdia", box("minf", box("stbl", stsd))));
        // ftyp holds major brand "isom" and minor version 512.
        return concat(box("ftyp", "isom".getBytes(), ints(512)), box("moov", mvhd, trak), box("mdat", new byte[64]));
    }

    private static byte[] ints(int... v) {
        // ByteBuffer writes big-endian by default, as MP4 sizes and fields require.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(4 * v.length);
        for (int i : v) b.putInt(i);
        return b.array();
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] body = concat(parts);
        // The size counts the 8-byte header: a 64-byte mdat body gives size 72.
        return concat(ints(body.length + 8), type.getBytes(), body);
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p);
        return b.toByteArray();
    }

    /**
     * Builds the extras the players read: title, url, user and passwd.
     */
    private static Intent extras(Class<? extends Activity> cls, String title, String url, String user, String passwd) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("title", title).putExtra("url", url)
                .putExtra("user", user).putExtra("passwd", passwd);
    }

    // Starts the screen as its sender does, then delivers its self-relaunch like Android does for
    // a singleTop activity that is on top.
    private static <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
        // setup takes the screen through create, start and resume, during which it records its
        // relaunch.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        T activity = controller.get();
        // Takes the recorded relaunch; if none was recorded it is null, and the next line fails.
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), relaunch.getComponent().getClassName());
        ActivityInfo info = activity.getPackageManager().getActivityInfo(relaunch.getComponent(), 0);
        // Confirms the manifest declares singleTop, so onNewIntent delivery matches what a device
        // does.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        controller.newIntent(relaunch);
        return activity;
    }

    /**
     * Searches the latest dialog only; the result is null if that dialog lacks the view.
     */
    private static TextView dialogText(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void liveVideoPlaysFlvAndShowsCameraInfo() throws Exception {
        credentials = "admin:secret";
        LiveVideoActivity activity = start(LiveVideoActivity.class,
                extras(LiveVideoActivity.class, "cam", base(), "admin", "secret"));
        View loading = activity.findViewById(R.id.loading_view);
        // The loading view goes away once the stream plays.
        waitFor(() -> loading.getVisibility() == View.GONE);
        // From a bare base URL the screen requests /live.flv and sends the given credentials.
        assertTrue(requests.contains("/live.flv Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes())));

        shadowOf(activity).clickMenuItem(R.id.menu_camera_info);
        String frame = dialogText(R.id.camera_frame).getText().toString();
        assertTrue(frame, frame.startsWith("640x360"));
        assertEquals("MediaCodec,h264/null,null", dialogText(R.id.codec_text).getText().toString());
        assertEquals("127.0.0.1", dialogText(R.id.server_host).getText().toString());
    }

    @Test
    public void liveVideoOpensRtspViewUri() throws Exception {
        // A view intent with an rtsp URI and no extras; the same port serves RTSP, because serve
        // dispatches on OPTIONS.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("rtsp://127.0.0.1:" + server.getLocalPort() + "/live"))
                .setClass(RuntimeEnvironment.getApplication(), LiveVideoActivity.class);
        LiveVideoActivity activity = start(LiveVideoActivity.class, view);
        View loading = activity.findViewById(R.id.loading_view);
        waitFor(() -> loading.getVisibility() == View.GONE);
        shadowOf(activity).clickMenuItem(R.id.menu_camera_info);
        assertTrue(dialogText(R.id.camera_frame).getText().toString().startsWith("1280x720"));
        // With no title extra, the screen's title is the URI.
        assertEquals("rtsp://127.0.0.1:" + server.getLocalPort() + "/live", activity.getTitle().toString());
    }

    @Test
    public void liveVideoShowsTheSizeOfTheServerScreensRtspStream() throws Exception {
        int rtspPort = LocalServers.freePort();
        // A real server screen on the same application, streaming RTSP on rtspPort.
        ActivityController<ServerActivity> server = CameraFrames.startStreamingServer(RuntimeEnvironment.getApplication(), rtspPort);
        File frames = CameraFrames.writeFrames(File.createTempFile("frames", ".nv21"), 640, 480, 3);
        // The checkbox turns the RTSP stream on.
        server.get().findViewById(R.id.rtsp_checkbox).performClick();
        LiveVideoActivity activity = start(LiveVideoActivity.class,
                extras(LiveVideoActivity.class, "cam", "rtsp://127.0.0.1:" + rtspPort + "/live", "admin", "secret"));
        View loading = activity.findViewById(R.id.loading_view);
        // The wait runs in a pool task because feedUntil feeds frames and idles the main looper on
        // this thread until that task completes.
        CameraFrames.feedUntil(server.get(), frames,
                ForkJoinPool.commonPool().submit(() -> { while (loading.getVisibility() != View.GONE) Thread.sleep(50); return null; }));
        shadowOf(activity).clickMenuItem(R.id.menu_camera_info);
        String frame = dialogText(R.id.camera_frame).getText().toString();
        // The size is that of the fed 640x480 frames.
        assertTrue(frame, frame.startsWith("640x480"));
        server.pause().stop().destroy();
    }

    @Test
    public void liveVideoAsksForCredentialsOn401() throws Exception {
        credentials = "admin:secret";
        LiveVideoActivity activity = start(LiveVideoActivity.class,
                extras(LiveVideoActivity.class, "cam", base() + "/live.flv", "", ""));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog auth = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.strEnterUsernameAndPassword), shadowOf(auth).getTitle().toString());

        ((EditText) auth.findViewById(R.id.camera_username)).setText("admin");
        ((EditText) auth.findViewById(R.id.camera_passwd)).setText("secret");
        // Submits the entered login, and the player retries with it.
        auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View loading = activity.findViewById(R.id.loading_view);
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertFalse(activity.isDestroyed());
    }

    /** A MediaStore stand-in for the test: each inserted row is a file in a temporary folder. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider; the test sets it before registering.
         */
        static File dir;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 1; }
        /**
         * The last path segment is the display name, which maps the Uri back to its file.
         */
        @Override public int delete(Uri u, String s, String[] a) { return new File(dir, u.getLastPathSegment()).delete() ? 1 : 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned Uri ends in the display name, so openFile and delete find the file by
            // name.
            return Uri.withAppendedPath(uri, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // MODE_CREATE is added so a write-only open creates the file.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }
    }

    @Test
    public void liveVideoRecordsStreamDirectlyToMkv() throws Exception {
        MediaProvider.dir = java.nio.file.Files.createTempDirectory("media").toFile();
        // Registered under MediaStore.AUTHORITY, so the recorder's media inserts come here.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // A mounted external storage state lets the recorder save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("save_to_mkv", true).commit();
        LiveVideoActivity activity = start(LiveVideoActivity.class,
                extras(LiveVideoActivity.class, "cam", base(), "", ""));
        View loading = activity.findViewById(R.id.loading_view);
        waitFor(() -> loading.getVisibility() == View.GONE);

        // The record key toggles recording; the screen is called with a null event.
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_RECORD, null);
        View recording = activity.findViewById(R.id.recordingTextView);
        assertEquals(View.VISIBLE, recording.getVisibility());
        // Gives the recorder 700 ms of live tags to write.
        Thread.sleep(700);
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_RECORD, null);
        assertEquals(View.GONE, recording.getVisibility());

        File[] files = MediaProvider.dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("IPS_.*\\.mkv"));
        byte[] data = java.nio.file.Files.readAllBytes(files[0].toPath());
        files[0].deleteOnExit();
        MediaProvider.dir.deleteOnExit();
        // A Matroska file begins with the EBML header ID 0x1A45DFA3.
        assertEquals(0x1A45DFA3, java.nio.ByteBuffer.wrap(data).getInt());
        // The toast ends with the quoted path under DCIM/IPCamera.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\"DCIM/IPCamera/" + files[0].getName() + "\""));
    }

    @Test
    public void archiveBrowserOpensRecordingInPlusPlayer() throws Exception {
        // Turning the platform VideoView off makes a chosen recording open in the plus player.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("use_videoview", false).commit();
        LiveVideoActivity live = start(LiveVideoActivity.class, extras(LiveVideoActivity.class, "cam", base(), "", ""));
        shadowOf(live).clickMenuItem(R.id.menu_archive_browser);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Two list dialogs in turn: item 1 in the first, item 0 in the next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent plus = shadowOf(live).getNextStartedActivity();
        assertEquals(MediaPlayerPlusActivity.class.getName(), plus.getComponent().getClassName());
        // The URL uses the /get/ path with the file name rather than the listing's /media/ link.
        assertEquals(base() + "/get/IPS_1.mp4", plus.getStringExtra("url"));

        MediaPlayerPlusActivity activity = start(MediaPlayerPlusActivity.class, plus);
        View loading = activity.findViewById(R.id.loading_view);
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals("IPS_1.mp4", activity.getTitle().toString());
        assertTrue(activity.isPlaying());
    }

    @Test
    public void mediaPlayerShowsSnapshot() throws Exception {
        // Credentials are set, so the snapshot is served only with the matching header.
        credentials = "admin:secret";
        MediaPlayerActivity activity = start(MediaPlayerActivity.class,
                extras(MediaPlayerActivity.class, "IPC_1.jpg", base() + "/get/IPC_1.jpg", "admin", "secret"));
        ImageView image = activity.findViewById(R.id.imageView);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, image.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_save_image);
        String toast = ShadowToast.getTextOfLatestToast().toString();
        // The path lies between the first quote and the closing quote that ends the toast.
        File saved = new File(toast.substring(toast.indexOf('"') + 1, toast.length() - 1));
        assertTrue(toast, saved.getName().matches("IPC_.*\\.jpg") && saved.length() > 0);
        saved.deleteOnExit();
    }

    @Test
    public void mediaPlayerPlaysRecordingAndHandsOffToPlusOnError() throws Exception {
        String url = base() + "/get/IPS_1.mp4";
        MediaPlayerActivity activity = start(MediaPlayerActivity.class,
                extras(MediaPlayerActivity.class, "IPS_1.mp4", url, "admin", "secret"));
        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        // ReflectionHelpers reads VideoView's fields holding the URI and the request headers.
        assertEquals(Uri.parse(url), ReflectionHelpers.getField(video, "mUri"));
        Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
        // The header is Basic auth built from the user and passwd extras.
        assertEquals("Basic YWRtaW46c2VjcmV0", headers.get("Authorization"));
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        // The platform player cannot play it: the screen offers the other player.
        shadow.getOnErrorListener().onError(null, 1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button switches to the other player.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is stored: use_videoview becomes false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("use_videoview", true));
        Intent plus = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayerPlusActivity.class.getName(), plus.getComponent().getClassName());
        assertEquals(url, plus.getStringExtra("url"));
        // The screen finishes after handing the URL to the plus player.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mediaPlayerPlusPlaysViewUri() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(base() + "/get/IPS_2.mp4"))
                .setClass(RuntimeEnvironment.getApplication(), MediaPlayerPlusActivity.class);
        MediaPlayerPlusActivity activity = start(MediaPlayerPlusActivity.class, view);
        View loading = activity.findViewById(R.id.loading_view);
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertTrue(activity.isPlaying());
        // 2000 comes from the mvhd duration written by mp4.
        assertEquals(2000, activity.getDuration());

        shadowOf(activity).clickMenuItem(R.id.menu_media_info);
        // The size comes from the tkhd width and height.
        assertEquals("320x240", dialogText(R.id.txtSize).getText().toString());
        // The server shown is the URL's host.
        assertEquals("127.0.0.1", dialogText(R.id.txtServer).getText().toString());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // One fetch per intent, media info with no player and a URL that is no URI.

    @Test
    public void mediaPlayerFetchesTheSnapshotOnce() throws Exception {
        // No credentials are required, so the snapshot is served at once.
        MediaPlayerActivity activity = start(MediaPlayerActivity.class,
                extras(MediaPlayerActivity.class, "IPC_1.jpg", base() + "/get/IPC_1.jpg", "", ""));
        ImageView image = activity.findViewById(R.id.imageView);
        // Waits until the image is drawn and no dialog is showing.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && !ShadowDialog.getLatestDialog().isShowing());
        // start delivers both the launch intent and the relaunch, yet the snapshot is requested
        // only once.
        assertEquals(1, requests.stream().filter(r -> r.startsWith("/get/IPC_1.jpg ")).count());
    }

    @Test
    public void mediaPlayerPlusShowsMediaInfoWithoutPlayer() throws Exception {
        MediaPlayerPlusActivity activity = start(MediaPlayerPlusActivity.class,
                extras(MediaPlayerPlusActivity.class, "cam", "", "", ""));
        shadowOf(activity).clickMenuItem(R.id.menu_media_info);
        // With no player, media info shows the not-available text for the size.
        assertEquals(activity.getString(R.string.not_available), dialogText(R.id.txtSize).getText().toString());
    }

    @Test
    public void mediaPlayerPlusReportsUrlThatIsNoUri() throws Exception {
        MediaPlayerPlusActivity activity = start(MediaPlayerPlusActivity.class,
                extras(MediaPlayerPlusActivity.class, "IPS 1.mp4", base() + "/get/IPS 1.mp4", "", ""));
        // The failure is reported as the unknown-host toast.
        assertEquals(activity.getString(R.string.unknown_host_error), ShadowToast.getTextOfLatestToast());
    }
}
