/*
 * Each test starts the server activity through CameraFrames on a free RTSP port and writes a
 * frames file at the activity's encode size. feedUntil hands that file to CameraFrames together
 * with a job running on the one-thread pool, which waits for a network or UI condition. The RTSP
 * test speaks the protocol by hand on one socket, with RTP interleaved over TCP. The RTMP tests
 * write an nginx config, start nginx and read the FLV it records, and the list test points the
 * push at a port nothing listens on. tearDown ends the activity, then the pool, then any nginx
 * started.
 */
package com.gallalio.android.WebCam.Activities;

import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.gallalio.android.WebCam.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server screen's RTSP toggle played by an RTSP client on 127.0.0.1, and its RTMP push received
 * by Debian's nginx with the RTMP module (packages nginx, libnginx-mod-rtmp), which the test starts
 * on a free port and which records the stream to a file; then nginx goes away and comes back, and
 * the screen reconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<ServerActivity> controller;
    private ServerActivity activity;
    private File frames;
    private int rtspPort;
    private Process nginx;
    /**
     * One thread, so jobs run one after another. shutdownNow interrupts a polling loop that is
     * still asleep when a test ends.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        rtspPort = LocalServers.freePort();
        controller = CameraFrames.startStreamingServer(RuntimeEnvironment.getApplication(), rtspPort);
        activity = controller.get();
        // Written at the activity's encode size so the encoder accepts the frames.
        frames = CameraFrames.writeFrames(File.createTempFile("frames", ".nv21"), activity.encodeWidth, activity.encodeHeight, 3);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        pool.shutdownNow();
        // Null unless an RTMP test started nginx.
        if (nginx != null) nginx.destroy();
    }

    @Test
    public void rtspToggleServesH264ToAClient() throws Exception {
        CheckBox box = activity.findViewById(R.id.rtsp_checkbox);
        box.performClick();
        assertTrue(box.isChecked());
        // The checkbox label carries the served URL, so its port must be the one passed to the
        // server.
        assertTrue(box.getText().toString(), box.getText().toString().matches("RTSP: rtsp://.+:" + rtspPort + "/live.*"));
        try (final Socket socket = new Socket("127.0.0.1", rtspPort)) {
            // A ten-second read timeout makes the RTP reader fail instead of blocking forever when
            // no packet comes.
            socket.setSoTimeout(10000);
            String url = "rtsp://127.0.0.1:" + rtspPort + "/live";
            // One prebuilt Basic header, sent with every request after the first unauthenticated
            // challenge.
            String auth = "Authorization: Basic YWRtaW46c2VjcmV0\r\n";
            // Without credentials the DESCRIBE must be answered with 401.
            assertTrue(request(socket, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 0\r\n\r\n").startsWith("RTSP/1.0 401"));
            String sdp = request(socket, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 1\r\n" + auth + "\r\n");
            assertTrue(sdp, sdp.startsWith("RTSP/1.0 200") && sdp.contains("H264/90000"));
            String answer = request(socket, "SETUP " + url + "/track0 RTSP/1.0\r\nCSeq: 2\r\n" + auth
                    + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n");
            // Takes the session id up to the first ';' or CR. For "Session: 12AB;timeout=60\r\n"
            // this gives "12AB".
            String session = answer.split("Session: ")[1].split("[;\r]")[0];
            assertTrue(request(socket, "PLAY " + url + " RTSP/1.0\r\nCSeq: 3\r\n" + auth + "Session: " + session + "\r\n\r\n")
                    .startsWith("RTSP/1.0 200"));
            // The first H.264 packet of the fed frames is the SPS of a key frame.
            Future<Integer> nal = pool.submit(new Callable<Integer>() {
                public Integer call() throws Exception {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] rtp = new byte[0];
                    // Each interleaved frame is '$', a channel byte and a 16-bit length, followed
                    // by that many RTP bytes. Frames are skipped until one is at least 13 bytes
                    // long with payload type 96, which is the low seven bits of RTP byte 1 (the
                    // top bit is the marker). Byte 12 is the first payload byte after the 12-byte
                    // fixed header, and its low five bits give the NAL unit type.
                    while (rtp.length < 13 || (rtp[1] & 0x7f) != 96) {
                        assertEquals('$', in.readByte());
                        in.readByte();
                        rtp = new byte[in.readUnsignedShort()];
                        in.readFully(rtp);
                    }
                    return rtp[12] & 0x1f;
                }
            });
            // The reader can only finish once encoded frames flow, so frames are fed while it
            // waits.
            feedUntil(nal);
            // The result must be ready within a second of feeding stopping; 7 is the SPS type
            // named above.
            assertEquals(7, (int) nal.get(1, TimeUnit.SECONDS));
            // The status dialog counts the RTSP session; the URL list starts with the RTSP URL,
            // whose QR code carries it with the credentials.
            activity.findViewById(R.id.status).performClick();
            // The status dialog is read while the socket is still open, so the session still
            // counts.
            assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("RTSP: 1"));
            activity.findViewById(R.id.show_urls).performClick();
            ShadowAlertDialog urls = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            String first = urls.getItems()[0].toString();
            assertTrue(first, first.matches("RTSP: rtsp://.+:" + rtspPort + "/live"));
            // Tapping the URL opens the dialog holding its QR code.
            urls.clickOnItem(0);
            Bitmap qr = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.qr_code)).getDrawable()).getBitmap();
            // The bitmap's ARGB pixels feed ZXing's RGBLuminanceSource, and HybridBinarizer turns
            // them into the bitmap the QR reader decodes.
            int[] pixels = new int[qr.getWidth() * qr.getHeight()];
            qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
            JSONObject json = new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
            // substring(6) drops the "RTSP: " label, leaving the URL that the QR code must carry.
            assertEquals(first.substring(6), json.getString("url"));
            assertEquals("secret", json.getString("password"));
        }
        // Unchecking stops the server, and the label goes back to the enable prompt.
        box.performClick();
        assertFalse(box.isChecked());
        assertEquals(activity.getString(R.string.text_enable_rtsp_server), box.getText().toString());
    }

    @Test
    public void rtmpPushReachesNginxAndReconnects() throws Exception {
        int rtmpPort = LocalServers.freePort();
        File dir = Files.createTempDirectory("nginx").toFile();
        startNginx(dir, rtmpPort);
        // The base URL and the stream name are saved apart. The push goes to the base plus "/cam",
        // which is the pushed URL expected in the toast.
        SettingsActivity.saveRtmpSettings(activity, "rtmp://127.0.0.1:" + rtmpPort + "/live", "cam");
        CheckBox box = activity.findViewById(R.id.rtmp_push);
        box.performClick();
        String pushed = "rtmp://127.0.0.1:" + rtmpPort + "/live/cam";
        // With "record all", nginx names the recording after the stream name.
        File record = new File(dir, "cam.flv");
        // nginx records what it receives: FLV with an H.264 key frame and AAC frames.
        final int keyFrame = (9 << 16) | (0x17 << 8) | 1, aac = (8 << 16) | (0xaf << 8) | 1;
        // The job rereads the whole recording every 50 ms until both kinds of tag are present.
        feedUntil(pool.submit(() -> { while (!tags(record).containsAll(Arrays.asList(keyFrame, aac))) Thread.sleep(50); return null; }));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(pushed));
        assertTrue(box.isChecked() && box.isEnabled());

        nginx.destroy();
        // Waiting for the process to exit makes sure the port is really closed before the label is
        // expected to change.
        nginx.waitFor();
        // Loops until the label stops reading as the plain push text, which the next line requires
        // to be the reconnecting text.
        feedUntil(pool.submit(() -> { while (box.getText().toString().equals(activity.getString(R.string.rtmp_push))) Thread.sleep(50); return null; }));
        assertEquals(activity.getString(R.string.rtmp_reconnecting), box.getText().toString());
        // While reconnecting, the box stays checked.
        assertTrue(box.isChecked());
        startNginx(dir, rtmpPort);
        // Cleared so that the wait below only sees a toast shown after the restart.
        ShadowToast.reset();
        // Advances the main looper's clock by ten seconds so that a scheduled reconnect attempt
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        feedUntil(pool.submit(() -> { while (ShadowToast.getTextOfLatestToast() == null) Thread.sleep(50); return null; }));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(pushed));
        assertEquals(activity.getString(R.string.rtmp_push), box.getText().toString());
    }

    @Test
    public void rtmpServerChosenFromTheListThatDoesNotAnswerUnchecksTheBox() throws Exception {
        // A free port with nothing listening on it, so the connection to it is refused.
        String closed = "rtmp://127.0.0.1:" + LocalServers.freePort() + "/live";
        RTMPListActivity.addEntry(activity, "rtmp://127.0.0.1:" + LocalServers.freePort() + "/live", "other", "other");
        RTMPListActivity.addEntry(activity, closed, "cam", "closed");
        CheckBox box = activity.findViewById(R.id.rtmp_push);
        box.performClick();
        // Per the assertion below, item 0 of the dialog selects the entry for the closed server,
        // saving its URL plus the stream name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(closed + "/cam", SettingsActivity.getRtmpUrl(activity));
        // The box stays disabled while the connection attempt is in flight. The job below waits
        // for it to be enabled again.
        assertFalse(box.isEnabled());
        feedUntil(pool.submit(() -> { while (!box.isEnabled()) Thread.sleep(50); return null; }));
        assertFalse(box.isChecked());
        assertEquals(activity.getString(R.string.rtmp_connserver_error), ShadowToast.getTextOfLatestToast());
    }

    private void feedUntil(Future<?> job) throws Exception {
        CameraFrames.feedUntil(activity, frames, job);
    }

    private void startNginx(File dir, int port) throws Exception {
        File conf = new File(dir, "nginx.conf");
        // "daemon off" and "master_process off" keep nginx in the foreground as the started
        // process, so destroy() stops it. "record all" with record_path writes the stream into
        // dir.
        Files.write(conf.toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off;\nmaster_process off;\nerror_log stderr;\npid nginx.pid;\n"
                + "events { worker_connections 64; }\n"
                + "rtmp { server { listen 127.0.0.1:" + port + "; application live { live on;"
                + " record all; record_path " + dir.getAbsolutePath() + "; } } }\n").getBytes("US-ASCII"));
        // -p makes dir the prefix, so the relative pid file lands there. stderr and stdout both go
        // to nginx.log.
        nginx = new ProcessBuilder("nginx", "-p", dir.getAbsolutePath(), "-c", conf.getAbsolutePath(), "-e", "stderr")
                .redirectErrorStream(true).redirectOutput(new File(dir, "nginx.log")).start();
        // Up to 100 connection attempts 50 ms apart, about five seconds. It returns at the first
        // accepted connection and simply falls through if none succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { return; } catch (Exception e) { Thread.sleep(50); }
        }
    }

    /** The tags of an FLV file, each as its type and first two data bytes. */
    private static Set<Integer> tags(File file) throws Exception {
        Set<Integer> tags = new HashSet<>();
        // A missing file reads as empty, giving no tags, so callers can poll before nginx has
        // created it.
        byte[] flv = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        // Tags start after the 9-byte FLV header and the 4-byte first previous-tag size, at offset
        // 13. Each tag has an 11-byte header with a 24-bit data size at bytes 1 to 3, then its
        // data, then a 4-byte previous-tag size, so the next tag is 15 + size further on. The
        // bound keeps byte i + 12, the second data byte, inside the file.
        for (int i = 13, size; i + 12 < flv.length; i += 15 + size) {
            size = ((flv[i + 1] & 0xff) << 16) | ((flv[i + 2] & 0xff) << 8) | (flv[i + 3] & 0xff);
            tags.add((flv[i] << 16) | ((flv[i + 11] & 0xff) << 8) | (flv[i + 12] & 0xff));
        }
        return tags;
    }

    private static String request(Socket socket, String text) throws Exception {
        // The 200 ms pause before a single read of up to 4096 bytes relies on the whole reply
        // having arrived by then.
        socket.getOutputStream().write(text.getBytes("US-ASCII"));
        InputStream is = socket.getInputStream();
        byte[] buffer = new byte[4096];
        Thread.sleep(200);
        int n = is.read(buffer);
        return new String(buffer, 0, n, "US-ASCII");
    }
}
