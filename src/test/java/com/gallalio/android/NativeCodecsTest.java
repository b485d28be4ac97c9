/*
 * Tests the native-backed classes through the code that calls them, under Robolectric, with
 * synthetic input whose content the assertions can predict. i420 builds frames with a dark left
 * half and a light right half and neutral chroma, and tone builds a continuous 440 Hz sine in
 * 1024-sample blocks. startServer sets the preferences that IpCameraServer reads and starts
 * streaming on a port from freePort. addHardwareEncoder and feedHardwareEncoder work as a pair:
 * the registered codec writes as many bytes as each frame's first byte says, and the fed frames
 * are built so that byte carries the wanted size.
 */
package com.gallalio.android;

import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Surface;

import com.gallalio.android.LibJpeg.Decoder;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.RTMPPublisher.IErrorCallback;
import com.gallalio.android.WebCam.IpCameraServer;
import com.gallalio.android.WebCam.OggOpusStreamPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.ref.Reference;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The native libraries through the classes that use them: JPEG, the camera server's Opus played by
 * the stream player, motion, the camera server's /live.flv (H.264 and AAC in FLV tags, from the
 * software or the hardware encoder) and RTSP server on 127.0.0.1, and a failed RTMP push.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCodecsTest {

    /**
     * Luma is 40+shift left of w/2 and 200 to the right, and both chroma planes are 128; only
     * absolute puts are used, so position stays 0. For example, shift 100 lifts the left half to
     * 140.
     */
    private static ByteBuffer i420(int w, int h, int shift) {
        ByteBuffer b = ByteBuffer.allocateDirect(w * h * 3 / 2);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) b.put(y * w + x, (byte) (x < w / 2 ? 40 + shift : 200));
        for (int i = w * h; i < w * h * 3 / 2; i++) b.put(i, (byte) 128);
        return b;
    }

    /**
     * Samples are 16-bit little-endian with amplitude 8000 at 44100 Hz; offset continues the phase
     * across blocks, so block i starts at sample i*1024.
     */
    private static ByteBuffer tone(int samples, int offset) {
        ByteBuffer pcm = ByteBuffer.allocateDirect(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++)
            pcm.putShort(i * 2, (short) (8000 * Math.sin((offset + i) * 2 * Math.PI * 440 / 44100)));
        return pcm;
    }

    @Test
    public void i420FrameBecomesJpegOfSameSize() throws Exception {
        // The output buffer allows two bytes a pixel; the JPEG is read from position 0 for the
        // returned length.
        ByteBuffer out = ByteBuffer.allocateDirect(320 * 240 * 2);
        int length = Decoder.nativeI420ToJpeg(i420(320, 240, 0), out, 320, 240, 60);
        assertTrue(length > 0);
        byte[] jpeg = new byte[length];
        out.get(jpeg);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(320, image.getWidth());
        assertEquals(240, image.getHeight());
        // Dark left half, light right half.
        assertTrue((image.getRGB(40, 120) & 0xff) < 80);
        assertTrue((image.getRGB(280, 120) & 0xff) > 160);
    }

    @Test
    public void jpegOfANoisyFrameIsNotWrittenPastTheBuffer() {
        // Random bytes compress poorly, so at quality 100 the JPEG may not fit; -1 or a length
        // within capacity are both accepted.
        byte[] noise = new byte[640 * 480 * 3 / 2];
        new Random(1).nextBytes(noise);
        ByteBuffer frame = ByteBuffer.allocateDirect(noise.length).put(noise);
        // The callers' two bytes a pixel, followed by a guard region.
        int capacity = 640 * 480 * 2;
        // Twice the capacity, with the upper half filled with 0x5a; the encoder sees only a slice
        // of the first half, and every guard byte must be unchanged afterwards.
        ByteBuffer whole = ByteBuffer.allocateDirect(capacity * 2);
        for (int i = capacity; i < whole.capacity(); i++) whole.put(i, (byte) 0x5a);
        int length = Decoder.nativeI420ToJpeg(frame, whole.duplicate().limit(capacity).slice(), 640, 480, 100);
        assertTrue(length == -1 || (length > 0 && length <= capacity));
        for (int i = capacity; i < whole.capacity(); i++) assertEquals(0x5a, whole.get(i));
    }

    @Test
    public void opusFromTheServerIsPlayedByTheStreamPlayer() throws Exception {
        int port = freePort();
        IpCameraServer server = startServer(port);
        server.setAudioFormat(44100, 1);
        final AtomicInteger pcmBytes = new AtomicInteger();
        // The player holds its listener weakly, so the test keeps it.
        OggOpusStreamPlayer.PlayerListener listener = new OggOpusStreamPlayer.PlayerListener() {
            public void onBuffer(ByteBuffer data) { pcmBytes.addAndGet(data.remaining()); }
            public void onStateChanged(int state) { }
            public void onError(int error, String retryUrl) { }
        };
        OggOpusStreamPlayer player = new OggOpusStreamPlayer(listener);
        // As the viewer does before it fetches.
        player.resetDecoder();
        // The credentials match those startServer stores.
        player.startFetch("http://127.0.0.1:" + port + "/audio.opus", "admin", "secret");
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper while waiting, in case the player posts work there, until the
        // server counts an Opus client; all waits share one 10 s deadline.
        while (server.getOpusClientCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // 100 x 1024 samples at 44.1 kHz is 2.3 s of tone.
        for (int i = 0; i < 100; i++) server.pushFrame(tone(1024, i * 1024), 2048);
        // 48000*2 bytes is one second of 16-bit mono at 48 kHz; the decoder reports 48 kHz even
        // though the server was given 44.1 kHz.
        while (pcmBytes.get() < 48000 * 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(48000, player.getSampleRate());
        assertEquals(1, player.getChannels());
        assertTrue(pcmBytes.get() >= 48000 * 2);
        server.stopServer();
        player.release();
        // Keeps the listener strongly reachable up to here, so the player's weak reference cannot
        // be cleared while the test runs.
        Reference.reachabilityFence(listener);
    }

    @Test
    public void motionIsReportedOnlyForAChangedFrame() throws Exception {
        final List<Boolean> results = new ArrayList<>();
        MotionDetection detection = new MotionDetection();
        // Held weakly by the detector, so the test keeps it.
        MotionDetection.DetectionListener listener = results::add;
        detection.setListener(listener);
        detection.init();
        // Three identical frames, then one with the left half lifted by 100 to 140.
        for (ByteBuffer frame : new ByteBuffer[]{i420(640, 480, 0), i420(640, 480, 0), i420(640, 480, 0), i420(640, 480, 100)}) {
            detection.processBuffer(frame, 640, 480);
            // Gives the detector time before the main looper is idled to deliver any result.
            Thread.sleep(400);
            shadowOf(Looper.getMainLooper()).idle();
            // A first byte of 40 marks an unchanged frame; nothing may be reported after one, so
            // the single result must come from the last frame.
            if (frame.get(0) == 40) assertTrue(results.isEmpty());
        }
        assertEquals(Arrays.asList(true), results);
        detection.release();
        Reference.reachabilityFence(listener);
    }

    @Test
    public void liveFlvOfTheServerCarriesH264AndAac() throws Exception {
        int port = freePort();
        IpCameraServer server = startServer(port);
        // The audio format: 44.1 kHz mono.
        server.setAudioFormat(44100, 1);
        // A raw socket so the FLV bytes can be read exactly as sent.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("GET /live.flv HTTP/1.1\r\nAuthorization: Basic YWRtaW46c2VjcmV0\r\n\r\n".getBytes("US-ASCII"));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String head = "";
            while (!head.endsWith("\r\n\r\n")) head += (char) in.readByte();
            assertTrue(head.contains("video/x-flv"));
            // The 9-byte FLV header plus the 4-byte size field that precedes the first tag.
            byte[] flvHeader = new byte[13];
            in.readFully(flvHeader);
            assertEquals("FLV", new String(flvHeader, 0, 3, "US-ASCII"));
            long end = System.currentTimeMillis() + 10000;
            while (server.getClientCount() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
            for (int i = 0; i < 10; i++) {
                server.onRawFrame(i420(320, 240, i), 320, 240);
                server.pushFrame(tone(1024, i * 1024), 2048);
            }
            // onMetaData, the AVC and AAC sequence headers, the key frame, then frames and audio.
            List<Integer> kinds = new ArrayList<>();
            while (kinds.size() < 16) {
                byte[] tag = new byte[11];
                in.readFully(tag);
                // The tag header is 11 bytes: byte 0 is the type and bytes 1–3 are the big-endian
                // body length; readInt then skips the 4-byte previous-tag size.
                byte[] body = new byte[((tag[1] & 0xff) << 16) | ((tag[2] & 0xff) << 8) | (tag[3] & 0xff)];
                in.readFully(body);
                in.readInt();
                // Script tags (18) are kept as 18; otherwise the kind is the tag type shifted left
                // by 8, combined with the first body byte, e.g. an AVC key frame is (9 << 8) |
                // 0x17.
                kinds.add(tag[0] == 18 ? 18 : (tag[0] << 8) | (body[0] & 0xff));
                // For the first video tag, body[1] is the AVC packet type, and 0 marks the
                // sequence header.
                if (tag[0] == 9 && kinds.size() == 2) assertEquals(0, body[1]);
            }
            // The first four tags come in a fixed order: metadata, the video sequence header, the
            // audio sequence header, then a key frame.
            assertEquals(Arrays.asList(18, (9 << 8) | 0x17, (8 << 8) | 0xaf, (9 << 8) | 0x17), kinds.subList(0, 4));
            // Among the next twelve there is at least one AVC inter frame (0x27) and one AAC tag.
            assertTrue(kinds.subList(4, 16).contains((9 << 8) | 0x27));
            assertTrue(kinds.subList(4, 16).contains((8 << 8) | 0xaf));
        }
        server.stopServer();
    }

    @Test
    public void hardwareEncoderTakesEveryFrameWhenFramesGrow() throws Exception {
        // Planar only, so the refused flag is never set here.
        AtomicInteger taken = addHardwareEncoder(new int[]{CodecCapabilities.COLOR_FormatYUV420Planar}, new AtomicBoolean());
        // The first frame becomes the codec config, the second a 60-byte frame; the 178-byte frames
        // after it need more room than the first frames left.
        int[] sizes = new int[22];
        Arrays.fill(sizes, 178);
        sizes[0] = sizes[1] = 60;
        // All 22 frames must be taken even though the later ones need more room.
        assertEquals(22, feedHardwareEncoder(taken, sizes));
    }

    @Test
    public void hardwareEncoderRefusingTheFlexibleFormatFallsBackToPlanar() throws Exception {
        AtomicBoolean refused = new AtomicBoolean();
        // Flexible is listed first; the encoder rejects it at configure, so the server has to fall
        // back to planar for the five frames to be taken.
        AtomicInteger taken = addHardwareEncoder(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible,
                CodecCapabilities.COLOR_FormatYUV420Planar}, refused);
        assertEquals(5, feedHardwareEncoder(taken, 60, 60, 60, 60, 60));
        assertTrue(refused.get());
    }

    @Test
    public void rtmpPushToAClosedPortReportsFailure() throws Exception {
        IpCameraServer server = startServer(freePort());
        final List<Integer> events = new CopyOnWriteArrayList<>();
        IErrorCallback callback = events::add;
        // A second free port with nothing listening, so the connection attempt fails.
        server.startPublish("rtmp://127.0.0.1:" + freePort() + "/live/cam", callback);
        long end = System.currentTimeMillis() + 10000;
        while (events.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
        // Exactly one event, with the value 1.
        assertEquals(Arrays.asList(1), events);
        server.stopServer();
        Reference.reachabilityFence(callback);
    }

    private static int freePort() throws Exception {
        // Port 0 gives a free port; the socket is closed on return so the server can bind it.
        try (ServerSocket free = new ServerSocket(0)) { return free.getLocalPort(); }
    }

    /**
     * Registers the platform's H.264 encoder for 320x240 frames, offering colorFormats: it refuses
     * the flexible format (and notes that in refused), and for each frame taken it counts one in the
     * result and puts out as many bytes of the frame as its first byte says.
     */
    private static AtomicInteger addHardwareEncoder(int[] colorFormats, final AtomicBoolean refused) {
        final AtomicInteger taken = new AtomicInteger();
        // The Robolectric codec gets an input buffer of one 320x240 I420 frame and 1024-byte
        // output buffers.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(320 * 240 * 3 / 2, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                taken.incrementAndGet();
                // The first byte is read unsigned and sets how much of the frame is copied out:
                // 178 gives 178 bytes.
                in.limit(in.position() + (in.get(in.position()) & 0xff));
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Throwing here makes configure fail for the flexible format, which the caller has
                // to survive.
                if (format.getInteger(MediaFormat.KEY_COLOR_FORMAT) == CodecCapabilities.COLOR_FormatYUV420Flexible) {
                    refused.set(true);
                    throw new IllegalArgumentException("flexible format refused");
                }
            }
        }));
        // The color formats are listed in the order given, so the server sees them in that order
        // when it chooses one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
                        .setColorFormats(colorFormats).build()).build());
        return taken;
    }

    /**
     * Starts the camera server with the hardware encoder and a /live.flv client, feeds it frames whose
     * first bytes are the given sizes and returns how many frames the encoder took.
     */
    private static int feedHardwareEncoder(AtomicInteger taken, int... sizes) throws Exception {
        int port = freePort();
        IpCameraServer server = startServer(port, true);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write("GET /live.flv HTTP/1.1\r\nAuthorization: Basic YWRtaW46c2VjcmV0\r\n\r\n".getBytes("US-ASCII"));
            long end = System.currentTimeMillis() + 10000;
            while (server.getClientCount() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
            // A shift of size-40 makes the first luma byte equal to the size: for 178 it is
            // 40+138, which reads as 178 unsigned.
            for (int size : sizes) server.onRawFrame(i420(320, 240, size - 40), 320, 240);
        }
        // Counts frames taken up to the stop, including any still in flight when the client socket
        // closed.
        server.stopServer();
        return taken.get();
    }

    /** The camera server as the server screen starts it, with the software H.264 encoder. */
    private static IpCameraServer startServer(int port) {
        return startServer(port, false);
    }

    /** The camera server as the server screen starts it, with the software or the hardware H.264 encoder. */
    private static IpCameraServer startServer(int port, boolean hardwareEncoder) {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // IpCameraServer reads these keys: the port, the credentials, UPnP turned off so no
        // gateway search runs, and whether to use the hardware encoder.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Port", Integer.toString(port))
                .putString("User", "admin").putString("Password", "secret")
                .putBoolean("upnp_on", false)
                .putBoolean("hw_encoder", hardwareEncoder)
                .commit();
        IpCameraServer server = new IpCameraServer(context);
        // The frame size is set before streaming starts.
        server.setFrameSize(320, 240);
        server.startStreaming();
        return server;
    }
}
