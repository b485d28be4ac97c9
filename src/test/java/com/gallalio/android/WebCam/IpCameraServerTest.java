/*
 * Starts an IpCameraServer in setUp on a free local port, with Basic-auth credentials and a page
 * title stored in default preferences, and stops it in tearDown. The calls run in the order
 * setCallback, setFrameSize, startStreaming. Each test talks to the server through
 * HttpURLConnection built by get, with an optional Authorization header, and reads replies through
 * body. The callback is inert except onClientsChanged, which raises a volatile flag. The snapshot
 * test polls that flag while it pumps the main looper, then pushes one frame.
 */
package com.gallalio.android.WebCam;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTTP server over real sockets on 127.0.0.1. The server screen finishes on the signature
 * check under Robolectric, so the server is started here directly, as BaseServerActivity does
 * (setCallback, setFrameSize, startStreaming).
 */
@RunWith(RobolectricTestRunner.class)
public class IpCameraServerTest {

    private IpCameraServer server;
    private int port;
    /**
     * The flag is written by the callback and read in the snapshot test's polling loop; volatile
     * keeps a write from another thread visible to that loop.
     */
    private volatile boolean clientsChanged;

    private final IpCameraServer.ServerCallback callback = new IpCameraServer.ServerCallback() {
        public void onServerUrlChanged(String url, boolean globalIp) { }
        public void showMessage(String s) { }
        public void setPublishing(boolean publishing) { }
        public void onNetworkChanged() { }
        public void onClientsChanged() { clientsChanged = true; }
        public void onUpnpFailed() { }
        public void onServerStopped() { }
        public String requestSnapshot() { return ""; }
        // A single resolution option, "640x480", is offered at index 0.
        public Map.Entry<Integer, String[]> getResolutionOptions() { return new AbstractMap.SimpleEntry<>(0, new String[]{"640x480"}); }
        public String requestSize(int sizeIndex) { return ""; }
        public String requestCameraSwitch() { return ""; }
        public int getMotionStatus() { return 0; }
        public void toggleMotion() { }
        public String requestLightToggle() { return ""; }
    };

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Binding port 0 lets the system choose a free port. The socket is closed again at once,
        // so the server can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Port", Integer.toString(port))
                .putString("User", "admin").putString("Password", "secret")
                .putString("PageTitle", "Test camera")
                .putBoolean("upnp_on", false)
                .commit();
        server = new IpCameraServer(context);
        server.setCallback(callback);
        server.setFrameSize(64, 48);
        server.startStreaming();
        assertTrue(server.isRunning());
    }

    @After
    public void tearDown() {
        // Stopping in @After frees the port even when a test fails, and the next test picks a new
        // port anyway.
        server.stopServer();
    }

    private HttpURLConnection get(String path, String user, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // A 10-second read timeout makes a server that never answers fail the test instead of
        // hanging it.
        c.setReadTimeout(10000);
        c.setRequestProperty("Accept", "text/html");
        if (user != null)
            c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP));
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        // HttpURLConnection throws from getInputStream on 4xx and 5xx codes, so error bodies are
        // read from getErrorStream.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return IOUtils.toString(in, "UTF-8");
        }
    }

    @Test
    public void basicAuthPagesAndNotFound() throws Exception {
        HttpURLConnection c = get("/", null, null);
        assertEquals(401, c.getResponseCode());
        assertTrue(c.getHeaderField("WWW-Authenticate").startsWith("Basic"));
        // The password check is case-sensitive: "Secret" is rejected where "secret" passes.
        assertEquals(401, get("/", "admin", "Secret").getResponseCode());

        c = get("/", "admin", "secret");
        assertEquals(200, c.getResponseCode());
        String page = body(c);
        assertTrue(page.contains("<title>Test camera</title>"));
        assertFalse(page.contains("%%"));

        c = get("/serverinfo", "admin", "secret");
        assertEquals(200, c.getResponseCode());
        // With no viewers connected, the serverinfo page holds the app's no_clients text.
        assertTrue(body(c).contains(RuntimeEnvironment.getApplication().getString(R.string.no_clients)));

        c = get("/no/such/file.html", "admin", "secret");
        assertEquals(404, c.getResponseCode());
        assertTrue(body(c).contains("404"));
    }

    @Test
    public void longCredentialsAreAccepted() throws Exception {
        // A user and password of over 57 bytes, whose Base64 form is longer than one MIME line.
        String password = "a-long-password-".repeat(4);
        // The server is stopped, given the new password and started again, because this test
        // relies on the password being read when streaming starts.
        server.stopServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Password", password).commit();
        server.startStreaming();
        // "admin:" plus the 64-character password is 70 bytes, which encodes to 96 Base64
        // characters, more than one 76-character MIME line.
        assertEquals(200, get("/", "admin", password).getResponseCode());
    }

    @Test
    public void mediaPageShowsTheFileNameAsText() throws Exception {
        // Uri.encode turns the space and "&" into percent escapes. The page must decode them and
        // show "&" escaped as &amp; inside the title.
        HttpURLConnection c = get("/media/" + Uri.encode("IPS_front & back.mp4"), "admin", "secret");
        assertEquals(200, c.getResponseCode());
        assertTrue(body(c).contains("<title>IPS_front &amp; back.mp4</title>"));
    }

    @Test
    public void snapshotAnsweredWithJpegOnceFramePushed() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // The request runs on another thread because the server holds the reply until a frame
        // arrives, while the test thread must pump the looper and push that frame.
        Future<byte[]> reply = pool.submit(() -> {
            HttpURLConnection c = get("/snapshot.jpg", "admin", "secret");
            assertEquals(200, c.getResponseCode());
            assertEquals("image/jpeg", c.getContentType());
            try (InputStream in = c.getInputStream()) { return IOUtils.toByteArray(in); }
        });
        // The server tells the screen that a client waits (message 0), and the screen then
        // starts feeding frames: one gray I420 frame here.
        long end = System.currentTimeMillis() + 10000;
        // Each pass runs pending main-looper messages, which is where the server's message reaches
        // onClientsChanged. It sleeps 20 ms between passes and gives up after 10 seconds.
        while (!clientsChanged && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(clientsChanged);
        assertTrue(server.hasMjpegClients());
        // One I420 frame of 64x48 holds 3072 luma bytes plus two 768-byte chroma planes, 4608 in
        // all, which equals 64*48*3/2. Filling every byte with 128 gives mid-gray with neutral
        // color.
        ByteBuffer frame = ByteBuffer.allocateDirect(64 * 48 * 3 / 2);
        while (frame.hasRemaining()) frame.put((byte) 128);
        server.onJpegFrame(frame, 64, 48);
        byte[] jpeg = reply.get();
        assertNotNull(jpeg);
        assertTrue(jpeg.length > 100);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the reply body is a real JPEG, not a
        // page.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        pool.shutdown();
    }
}
