/*
 * LocalServers.serveEach hands each accepted connection to serve(). serve() parses the request
 * line and headers, logs the request into requests, checks its Basic header against the
 * credentials field and answers by path: a multipart stream at /video, Ogg Opus at /audio.opus,
 * fixed text from ANSWERS, a 500 at /broken and 404 otherwise. Tests set the flag fields first,
 * then start() builds VideoActivity from an intent holding the URL and credentials. Each test then
 * waits through LocalServers.waitFor for fps text, toasts, dialogs or logged requests. started()
 * and assertPlaying() gather the checks several tests share.
 */
package com.gallalio.android.WebCam.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallalio.android.OggOpus.Codec;
import com.gallalio.android.WebCam.IpCameraServer;
import com.gallalio.android.WebCam.OggOpusStreamPlayer;
import com.gallalio.android.WebCam.R;
import com.gallalio.android.WebCam.RecordButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import static com.gallalio.android.WebCam.Activities.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VideoActivity against a small camera on 127.0.0.1 that sends a multipart MJPEG stream of 320x240
 * JPEGs the way the app's own server does (boundary=--BoundaryString, Content-Length parts), with
 * Basic auth, and answers the command routes. BaseVideoActivity finishes every player when the
 * app signature check fails (always under Robolectric); these tests drive the screen behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Closed after each test. The server's waiting loops check isClosed() so that they end with
     * it.
     */
    private ServerSocket server;
    /**
     * One entry per request, written by the server's connection handling and read by the tests:
     * "path auth" for GET, or "METHOD length path auth" for other methods.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Compared against every request's Authorization header. A test may change it before start().
     */
    private String credentials = "admin:secret";
    private ActivityController<VideoActivity> controller;
    /**
     * When set, /video sends H.264 parts instead of JPEGs.
     */
    private boolean h264 = false;
    /**
     * Sent as the /video answer's Content-Type. A non-multipart value makes the viewer hand over
     * to the live video screen.
     */
    private String contentType = "multipart/x-mixed-replace; boundary=--BoundaryString";
    // Audio as HTTP/1.1 chunks on a kept connection.
    private boolean chunked = false;
    // Command routes that never answer.
    private boolean silent = false;
    // Set when the client drops the connection while the video is still being sent.
    private volatile boolean videoCut = false;

    @Before
    public void startServer() throws IOException {
        // serve runs for each connection, so the stream and a command can be answered at the same
        // time.
        server = LocalServers.serveEach(this::serve);
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            // The request line splits on spaces into method, path and version, so request[1] is
            // the path.
            String[] request = in.readLine().split(" ");
            String path = request[1];
            String auth = "";
            int length = 0;
            // Headers are read up to the blank line, or the end of the stream.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // 14 is the length of "authorization:", so the value starts with the scheme, for
                // example "Basic ...".
                if (line.toLowerCase().startsWith("authorization:")) auth = line.substring(14).trim();
                if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
            }
            // Reads and drops the body. With ISO-8859-1, one char is one byte, so a 1000-byte PUT
            // is consumed in full before the reply.
            for (int i = 0; i < length; i++) in.read();
            // A 1000-byte PUT to /put_voice is logged as "PUT 1000 /put_voice Basic ...", which is
            // what the talk-back test waits for.
            requests.add((request[0].equals("GET") ? "" : request[0] + " " + length + " ") + path + " " + auth);
            OutputStream out = socket.getOutputStream();
            // Any missing or different header gets a 401 challenge, and the connection closes
            // without a body.
            if (!auth.equals("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()))) {
                out.write("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"cam\"\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            if (path.equals("/video")) {
                // HTTP/1.0 without a length, so the stream's body ends when the socket closes.
                out.write(("HTTP/1.0 200 OK\r\nServer: test cam\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes());
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                // One black 320x240 JPEG, encoded once and resent in every part. That is the size
                // the properties dialog must report.
                ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
                // H.264 parts come without a length, each ended by the next delimiter.
                for (int i = 0; h264 && i < 200; i++) {
                    // Each part repeats the same parameter sets and key frame, 40 ms apart.
                    out.write("--BoundaryString\r\nContent-Type: video/h264\r\n\r\n".getBytes());
                    out.write(H264);
                    out.write("\r\n".getBytes());
                    out.flush();
                    Thread.sleep(40);
                }
                try {
                    for (int i = 0; !h264 && i < 200; i++) {
                        // Every JPEG part carries its Content-Length, and two CRLFs follow the
                        // data before the next delimiter.
                        out.write(("--BoundaryString\r\nContent-type: image/jpeg\r\nContent-Length: " + jpg.size() + "\r\n\r\n").getBytes());
                        jpg.writeTo(out);
                        out.write("\r\n\r\n".getBytes());
                        out.flush();
                        // 40 ms apart, so about 25 parts a second and 200 parts in roughly eight
                        // seconds.
                        Thread.sleep(40);
                    }
                } catch (IOException e) {
                    // A write fails once the client has closed its end, which
                    // nonMultipartAnswerOpensLiveVideo waits for.
                    videoCut = true;
                }
            } else if (path.equals("/audio.opus")) {
                out.write(((chunked ? "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n" : "HTTP/1.0 200 OK\r\n")
                        + "Content-Type: application/ogg\r\n\r\n").getBytes());
                // With chunked set, every later write becomes one chunk.
                if (chunked) out = chunks(out);
                // A 440 Hz tone, Ogg Opus from the app's own encoder, 20 ms a page.
                Codec codec = new Codec();
                // 48000 Hz mono, matching the "48000Hz@1Ch" that assertPlaying expects.
                codec.createEncoder(48000, 1);
                write(out, codec.fetchOggHeader());
                // 1920 bytes hold 960 16-bit samples, which is 20 ms at 48000 Hz.
                ByteBuffer pcm = ByteBuffer.allocateDirect(1920).order(ByteOrder.LITTLE_ENDIAN);
                for (int n = 0; n < 400; n++) {
                    // A live stream that pauses after a second, sending nothing until the test ends.
                    while (chunked && n == 50 && !server.isClosed()) Thread.sleep(50);
                    // Each sample is 8000 * sin(2π·440·t), where t is counted from the stream's
                    // start (n * 960 + i samples), so the tone stays continuous across frames. For
                    // n = 1, i = 0, t = 960/48000 = 0.02 s.
                    for (int i = 0; i < 960; i++) pcm.putShort(2 * i, (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * 960 + i) / 48000)));
                    // An encoder result of null is skipped by write().
                    write(out, codec.encodeFrame(pcm, 1920));
                    out.flush();
                    Thread.sleep(20);
                }
            } else if (ANSWERS.containsKey(path)) {
                while (silent && !server.isClosed()) Thread.sleep(50);
                // Sent with Content-Length, so the client can read the answer without waiting for
                // the close.
                byte[] body = ANSWERS.get(path).getBytes();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                out.write(body);
            } else if (path.equals("/broken")) {
                // The audio error test fetches this path to get a server error.
                out.write("HTTP/1.0 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n".getBytes());
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * /size's second link carries data-sel, which menuCommandsReachCamera expects as the checked
     * item 1. Its first link leads to /size0, whose answer that test waits for.
     */
    private static final Map<String, String> ANSWERS = Map.of("/camswitch", "Switched", "/light", "Light on",
            "/size", "<a href=\"/size0\">640x480</a><a href=\"/size1\" data-sel=\"yes\">320x240</a>",
            "/size0", "Size 640x480", "/get_motion_status", "0", "/toggle_motion", "Motion alarm on", "/put_voice", "OK",
            "/getarchives", "<a href=\"/media/IPS_1.mp4\">IPS_1.mp4</a><a href=\"/media/md/IPS_2.mp4\">IPS_2.mp4</a>");
    /**
     * The header the server accepts for the default credentials, used to match logged requests.
     */
    private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes());

    // SPS, PPS and a key frame, Annex-B.
    private static final byte[] H264 = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80,
            0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0, 0x10};

    private static void write(OutputStream out, ByteBuffer data) throws IOException {
        if (data == null) return;
        // Only the remaining bytes are copied, and get() advances the buffer's position past them.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        out.write(bytes);
    }

    // Sends each write as one chunk of HTTP/1.1 chunked transfer coding.
    private static OutputStream chunks(OutputStream socket) {
        // Only the array form of write is overridden. The single-byte form goes straight through
        // without chunk framing.
        return new FilterOutputStream(socket) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // An empty chunk is the "0" chunk that ends a chunked body, so zero-length writes
                // are dropped.
                if (len == 0) return;
                // The size is hexadecimal: a 300-byte write goes out as "12c\r\n", the 300 bytes,
                // then "\r\n".
                out.write((Integer.toHexString(len) + "\r\n").getBytes());
                out.write(b, off, len);
                out.write("\r\n".getBytes());
            }
        };
    }

    private VideoActivity start(String user, String passwd) {
        // The plain /video URL on the test server.
        return start("http://127.0.0.1:" + server.getLocalPort() + "/video", user, passwd);
    }

    private VideoActivity start(String url, String user, String passwd) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("title", "cam").putExtra("url", url).putExtra("user", user).putExtra("passwd", passwd);
        // setup() takes the activity through create, start and resume, so connecting begins before
        // this returns.
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        return controller.get();
    }

    // The next screen of the given class that the activity started (after its own relaunch).
    private static Intent started(VideoActivity activity, Class<?> cls) throws InterruptedException {
        // A one-slot array lets the lambda store its find.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Every started intent is drained on each poll, and the last match of the class is
            // kept.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
                if (cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    // Frames arrive, the fps shows, audio plays (volume gestures turn on), and the properties
    // dialog gives the served size, the decoded audio format and the codecs.
    private void assertPlaying(VideoActivity activity) throws InterruptedException {
        TextView fps = activity.findViewById(R.id.textFps);
        waitFor(() -> fps.getText().toString().endsWith("fps"));
        waitFor(activity::isVolumeTouchEnabled);
        shadowOf(activity).clickMenuItem(R.id.action_video_properties);
        TextView res = ShadowDialog.getLatestDialog().findViewById(R.id.textviewRes);
        // 320x240 comes from the served JPEG, and 48000Hz@1Ch from the encoder settings in serve.
        assertEquals("320x240\n48000Hz@1Ch", res.getText().toString());
        TextView codec = ShadowDialog.getLatestDialog().findViewById(R.id.textViewCodec);
        assertEquals("MJPEG/OPUS", codec.getText().toString());
    }

    @Test
    public void mjpegStreamPlaysAndCommandReachesCamera() throws Exception {
        // Reading threads that earlier tests left running are not this screen's.
        java.util.Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        // The test server checks these credentials on every request.
        VideoActivity activity = start("admin", "secret");
        assertPlaying(activity);
        assertTrue(requests.contains("/video " + AUTH));

        // With audio playing, an upward drag along the left edge raises the volume.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The drag starts near the left edge at y = 400 and moves to y = 200, an upward move of
        // 200 px.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        View content = activity.findViewById(android.R.id.content);
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 400, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 5, 200, 0));
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);

        shadowOf(activity).clickMenuItem(R.id.menu_switch_camera);
        // The toast shows the body the server returns for /camswitch.
        waitFor(() -> "Switched".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(requests.contains("/camswitch " + AUTH));

        // Leaving the screen stops the reading thread.
        controller.pause().stop();
        // A StreamPlayer thread that was not running before this test began must be gone.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("StreamPlayer") && !earlier.contains(t)));
    }

    @Test
    public void menuCommandsReachCamera() throws Exception {
        VideoActivity activity = start("admin", "secret");
        shadowOf(activity).clickMenuItem(R.id.menu_light_switch);
        waitFor(() -> "Light on".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(activity).clickMenuItem(R.id.menu_set_resolution);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The size list is built from the /size answer.
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two entries, one per link in the /size answer.
        assertEquals(2, sizes.getListView().getCount());
        assertEquals(1, sizes.getListView().getCheckedItemPosition());
        // Item 0 is the first link, so the request goes to /size0.
        shadowOf(sizes).clickOnItem(0);
        waitFor(() -> "Size 640x480".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(requests.contains("/size0 " + AUTH));

        shadowOf(activity).clickMenuItem(R.id.menu_motion_alarm);
        // Waits for the motion alarm dialog, which replaces the size dialog as the latest.
        waitFor(() -> ShadowDialog.getLatestDialog() != sizes);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Motion alarm on".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(requests.contains("/toggle_motion " + AUTH));

        android.app.Dialog motion = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // The share entry opens a new dialog that is showing.
        assertTrue(ShadowDialog.getLatestDialog() != motion && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void archiveBrowserOpensRecording() throws Exception {
        VideoActivity activity = start("admin", "secret");
        shadowOf(activity).clickMenuItem(R.id.menu_archive_browser);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        // Three category entries come from the /getarchives answer.
        assertEquals(3, categories.getListView().getCount());
        shadowOf(categories).clickOnItem(1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent player = started(activity, MediaPlayerActivity.class);
        // The player gets a /get/ URL for the chosen file together with the same credentials.
        assertEquals("http://127.0.0.1:" + server.getLocalPort() + "/get/IPS_1.mp4", player.getStringExtra("url"));
        assertEquals("secret", player.getStringExtra("passwd"));
    }

    @Test
    public void talkBackPutsVoiceToCamera() throws Exception {
        // Recording is only allowed with the microphone permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VideoActivity activity = start("admin", "secret");
        RecordButton button = activity.findViewById(R.id.buttonRecord);
        waitFor(button::isEnabled);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The microphone's part: MediaRecorder's shadow writes no file, so the test writes it.
        File voice = new File((String) ReflectionHelpers.getField(button, "outputPath"));
        Files.write(voice.toPath(), new byte[1000]);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 5, 5, 0));
        // The log shows a PUT with exactly the file's 1000 bytes.
        waitFor(() -> requests.contains("PUT 1000 /put_voice " + AUTH));
        String sent = activity.getString(R.string.voice_upload_succ);
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        // The uploaded file is deleted afterwards.
        assertFalse(voice.exists());

        // Without the microphone permission a press is refused: releasing it sends nothing,
        // cancelling it deletes nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // No new toast: the refused presses produce no upload message.
        assertEquals(sent, ShadowToast.getTextOfLatestToast());
        // A short press's finish waits up to 3 s; an upload's failure would show a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // No new dialog: nothing was uploaded and nothing failed.
        assertSame(shown, ShadowDialog.getLatestDialog());
        controller.pause().stop();
    }

    @Test
    public void snapshotMenuSavesPicture() throws Exception {
        // The provider saves into this folder, so listing it shows what the snapshot wrote.
        PlayerScreensTest.MediaProvider.dir = Files.createTempDirectory("media").toFile();
        Robolectric.setupContentProvider(PlayerScreensTest.MediaProvider.class, MediaStore.AUTHORITY);
        VideoActivity activity = start("admin", "secret");
        TextView fps = activity.findViewById(R.id.textFps);
        waitFor(() -> fps.getText().toString().endsWith("fps"));
        // Robolectric draws no hardware layers, so the view gets its texture from the test.
        ((TextureView) activity.findViewById(R.id.videoView)).setSurfaceTexture(new SurfaceTexture(0));
        shadowOf(activity).clickMenuItem(R.id.action_snapshot);
        // Exactly one file: the snapshot just taken.
        File[] files = PlayerScreensTest.MediaProvider.dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("IPC_.*\\.jpg"));
        // The toast ends with the quoted relative path under DCIM/IPCamera.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\"DCIM/IPCamera/" + files[0].getName() + "\""));
    }

    @Test
    public void h264PartsGoToTheDecoder() throws Exception {
        // The host's stand-in decoder passes the data through and keeps the configured size.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // Read by serve when the viewer asks for /video.
        h264 = true;
        VideoActivity activity = start("admin", "secret");
        TextView fps = activity.findViewById(R.id.textFps);
        waitFor(() -> fps.getText().toString().endsWith("fps"));
        shadowOf(activity).clickMenuItem(R.id.action_video_properties);
        TextView res = ShadowDialog.getLatestDialog().findViewById(R.id.textviewRes);
        // Only the start of the size is checked.
        assertTrue(res.getText().toString(), res.getText().toString().startsWith("640x480"));
        TextView codec = ShadowDialog.getLatestDialog().findViewById(R.id.textViewCodec);
        // The codec line names H.264 instead of MJPEG.
        assertTrue(codec.getText().toString().startsWith("H.264"));
    }

    @Test
    public void playsTheAppsOwnServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int port;
        // Binding port 0 yields a free port, which is released at once for the app's server to
        // bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The server reads its port and credentials from these preferences. UPnP is off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Port", Integer.toString(port))
                .putString("User", "admin").putString("Password", "secret").putBoolean("upnp_on", false).commit();
        IpCameraServer camera = new IpCameraServer(context);
        // A proxy answers every callback: 0 for int, "" for String and null for everything else,
        // void included.
        camera.setCallback((IpCameraServer.ServerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IpCameraServer.ServerCallback.class}, (proxy, method, args) ->
                        method.getReturnType() == int.class ? 0 : method.getReturnType() == String.class ? "" : null));
        // The frame size is set before streaming starts.
        camera.setFrameSize(64, 48);
        camera.startStreaming();
        try {
            // A saved camera with a bare address: the server answers the viewer's probe with /video.
            VideoActivity activity = start("http://127.0.0.1:" + port, "admin", "secret");
            // 64 * 48 * 3 / 2 = 4608 bytes, a 4:2:0 frame of that size, every byte set to 128.
            ByteBuffer frame = ByteBuffer.allocateDirect(64 * 48 * 3 / 2);
            while (frame.hasRemaining()) frame.put((byte) 128);
            TextView fps = activity.findViewById(R.id.textFps);
            // A frame is pushed on every poll until the viewer shows an fps rate, so it does not
            // matter when the viewer connects.
            waitFor(() -> {
                camera.onJpegFrame(frame, 64, 48);
                return fps.getText().toString().endsWith("fps");
            });
            shadowOf(activity).clickMenuItem(R.id.action_video_properties);
            TextView res = ShadowDialog.getLatestDialog().findViewById(R.id.textviewRes);
            assertTrue(res.getText().toString(), res.getText().toString().startsWith("64x48"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            camera.stopServer();
        }
    }

    @Test
    public void unauthorizedAsksForCredentialsAndRetries() throws Exception {
        // Empty credentials draw the 401, which makes the viewer ask for new ones.
        VideoActivity activity = start("", "");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editName)).setText("admin");
        ((EditText) dialog.findViewById(R.id.editPass)).setText("secret");
        // Confirming retries with the typed credentials, which match the server's.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertPlaying(activity);
    }

    @Test
    public void nonMultipartAnswerOpensLiveVideo() throws Exception {
        // A plain video type instead of multipart.
        contentType = "video/x-flv";
        VideoActivity activity = start("admin", "secret");
        Intent next = started(activity, LiveVideoActivity.class);
        // The credentials are passed on to the next screen.
        assertEquals("admin", next.getStringExtra("user"));
        // The probe's connection is dropped, not left open beside the next screen's.
        waitFor(() -> videoCut);
    }

    // The viewer's volume gesture, talk-back button, commands and audio player.

    @Test
    public void volumeDragStartsFromTheCurrentVolume() throws Exception {
        VideoActivity activity = start("admin", "secret");
        // Waits until audio plays, the point from which gestures change the volume.
        waitFor(activity::isVolumeTouchEnabled);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Turned up to the top by other means after the screen opened; a short drag down lowers
        // it from the top.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        View content = activity.findViewById(android.R.id.content);
        // A 70 px drag down from y = 300 to y = 370.
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 300, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 5, 370, 0));
        // The drag starts from the maximum, so after a small lowering the volume is still above
        // what it was before being raised.
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        // Left, so that its stream can't end inside a later test.
        controller.pause().stop();
    }

    @Test
    public void longCredentialsReachCamera() throws Exception {
        // The password is "a-long-password-" (16 characters) four times, 64 in all. credentials is
        // 70 characters with "admin:".
        credentials = "admin:" + "a-long-password-".repeat(4);
        // substring(6) strips "admin:", leaving the 64-character password.
        VideoActivity activity = start("admin", credentials.substring(6));
        // Video and audio play, and a command gets its answer.
        assertPlaying(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_switch_camera);
        waitFor(() -> "Switched".equals(ShadowToast.getTextOfLatestToast()));
        // The stream is stopped before the test ends.
        controller.pause().stop();
    }

    @Test
    public void commandAndTalkToASilentCameraFail() throws Exception {
        // Command routes accept the request and then wait until the server closes.
        silent = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VideoActivity activity = start("admin", "secret");
        shadowOf(activity).clickMenuItem(R.id.menu_switch_camera);
        // The camera takes the request and never answers; the read gives up after 5 s.
        Thread.sleep(5000);
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.operation_failed)));
        // So does the talk-back upload's.
        RecordButton button = activity.findViewById(R.id.buttonRecord);
        waitFor(button::isEnabled);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Files.write(new File((String) ReflectionHelpers.getField(button, "outputPath")).toPath(), new byte[1000]);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 5, 5, 0));
        // The upload starts once the short press is finished (up to 3 s), and its read gives up
        // after 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(5000);
        // The failure is shown in an alert dialog, whose message view is read below.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.voice_upload_fail),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        controller.pause().stop();
    }

    @Test
    public void leavingTheScreenStopsChunkedAudioAtOnce() throws Exception {
        chunked = true;
        // Audio comes chunked and stalls after about a second without an end.
        VideoActivity activity = start("admin", "secret");
        waitFor(activity::isVolumeTouchEnabled);
        // Leaving the screen closes the stream without reading on to an end that never comes.
        long before = System.currentTimeMillis();
        controller.pause().stop();
        // Under two seconds, far less than a read waiting for a chunk that never comes.
        assertTrue(System.currentTimeMillis() - before < 2000);
    }

    @Test
    public void audioServerErrorReachesPlayerListener() throws Exception {
        List<Integer> errors = new CopyOnWriteArrayList<>();
        // The player holds its listener weakly, so the test keeps it.
        OggOpusStreamPlayer.PlayerListener listener = new OggOpusStreamPlayer.PlayerListener() {
            public void onBuffer(ByteBuffer data) { }
            public void onStateChanged(int state) { }
            public void onError(int error, String retryUrl) { errors.add(error); }
        };
        // The player is created outside any screen, so only the listener sees its errors.
        OggOpusStreamPlayer player = new OggOpusStreamPlayer(listener);
        // /broken answers 500.
        player.startFetch("http://127.0.0.1:" + server.getLocalPort() + "/broken", "admin", "secret");
        waitFor(() -> !errors.isEmpty());
        // One error, with code 3.
        assertEquals(List.of(3), errors);
        // Keeps the listener strongly reachable up to this point, so a weak reference cannot lose
        // it before the error arrives.
        Reference.reachabilityFence(listener);
    }

    // Reconnects, the snapshot folder and a URL that is no URI.

    @Test
    public void newIntentConnectsAgain() throws Exception {
        VideoActivity activity = start("admin", "secret");
        TextView fps = activity.findViewById(R.id.textFps);
        waitFor(() -> fps.getText().toString().endsWith("fps"));
        // A copy of the same intent, delivered to the running activity.
        controller.newIntent(new Intent(activity.getIntent()));
        // A second /video request shows the viewer connected again.
        waitFor(() -> requests.stream().filter(r -> r.startsWith("/video ")).count() == 2);
    }

    @Test
    public void snapshotWithoutScopedStorageMakesTheSaveFolder() throws Exception {
        // Target SDK 28 is below scoped storage, so the snapshot goes to the file path instead of
        // the media provider.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 28;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(SettingsActivity.getSavePath());
        // The save folder is emptied and removed so the snapshot has to create it.
        for (File f : dir.exists() ? dir.listFiles() : new File[0]) f.delete();
        dir.delete();
        VideoActivity activity = start("admin", "secret");
        TextView fps = activity.findViewById(R.id.textFps);
        waitFor(() -> fps.getText().toString().endsWith("fps"));
        ((TextureView) activity.findViewById(R.id.videoView)).setSurfaceTexture(new SurfaceTexture(0));
        shadowOf(activity).clickMenuItem(R.id.action_snapshot);
        // The folder now exists and holds exactly the one snapshot.
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(files[0].getName() + "\""));
    }

    @Test
    public void urlThatIsNoUriReportsTheFailure() throws Exception {
        // The space inside the password keeps the string from parsing as a URI, so the viewer
        // shows the connection failure toast.
        VideoActivity activity = start("http://admin:sec ret@127.0.0.1:" + server.getLocalPort() + "/video", "", "");
        waitFor(() -> activity.getString(R.string.descConnectedFailed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
