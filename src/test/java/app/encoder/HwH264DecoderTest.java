/*
 * Uses Robolectric to register a fake AVC decoder that offers a single color format. decodeOnePart
 * then hands HwH264Decoder one Annex-B part holding SPS, PPS and a key frame, with no surface. The
 * fake records each MediaFormat it is configured with in configured and always returns the same
 * NV12 picture, and the listener records each I420 picture in pictures. The first test checks that
 * the codec receives SPS and PPS as csd-0 and csd-1. The second checks that a picture from a codec
 * offering the vendor semi-planar format comes back with its U and V planes separated.
 */
package app.encoder;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import app.video.stream.VideoStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayInputStream;
import java.lang.ref.Reference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Drives HwH264Decoder as the viewer's VideoStreamReader does without a surface, on the host's codec. */
@RunWith(RobolectricTestRunner.class)
public class HwH264DecoderTest {
    /**
     * 640x480 gives a 307200-byte Y plane, 76800-byte U and V planes, and 460800 bytes per frame.
     */
    private static final int W = 640, H = 480;
    /**
     * Each NAL unit starts with a 4-byte start code. The header bytes 0x67, 0x68 and 0x65 have NAL
     * types 7, 8 and 5 (SPS, PPS and IDR).
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00};
    private final List<MediaFormat> configured = new ArrayList<>();
    private final List<byte[]> pictures = new ArrayList<>();

    /**
     * Registers an H.264 decoder offering only colorFormat, noting each configured format, that puts
     * out one NV12 picture (Y 100, U 64, V 192) for each packet.
     */
    private void addDecoder(int colorFormat) {
        // Each input buffer is 1024 bytes and each output buffer one frame of W * H * 3 / 2 bytes.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, W * H * 3 / 2, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                for (int i = 0; i < W * H; i++) out.put((byte) 100);
                // NV12 stores U and V interleaved after the Y plane, so 64 is U and 192 is V.
                for (int i = 0; i < W * H / 4; i++) out.put((byte) 64).put((byte) 192);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                configured.add(format);
            }
        }));
        // Adding the codec to the list is what lets a codec lookup find it. Its color format array
        // decides which format the decoder gets.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H))
                        .setColorFormats(new int[]{colorFormat}).build()).build());
    }

    /** Hands the decoder one part with SPS, PPS and a key frame; the reader keeps the I420 pictures. */
    private void decodeOnePart() {
        // The stream and host are never read because onFrameDecoded is overridden to keep pictures
        // instead of drawing them. That is why an empty stream and a null host are enough here.
        VideoStreamReader reader = new VideoStreamReader(new ByteArrayInputStream(new byte[0]), new byte[]{'-'}, null) {
            @Override
            public void onFrameDecoded(byte[] frame, int w, int h) {
                // Stores a copy that does not depend on the array the decoder passed in.
                pictures.add(frame.clone());
            }
        };
        // 8 + 8 + 8 = 24 bytes, with the three NAL units back to back in one part.
        ByteBuffer part = ByteBuffer.allocate(SPS.length + PPS.length + IDR.length).put(SPS).put(PPS).put(IDR);
        HwH264Decoder decoder = new HwH264Decoder();
        // A null surface makes decoded pictures arrive through onFrameDecoded, as in the reader's
        // path without hardwareDecode.
        decoder.attachOutput(reader, null);
        decoder.decode(part.array(), 0, part.capacity());
        decoder.release();
        // The decoder holds its listener weakly.
        Reference.reachabilityFence(reader);
    }

    @Test
    public void codecGetsTheStreamsSpsAndPps() {
        addDecoder(CodecCapabilities.COLOR_FormatYUV420Planar);
        decodeOnePart();
        // Exactly one configure call for the one part.
        assertEquals(1, configured.size());
        // The expected buffers still carry their 4-byte start codes.
        assertEquals(ByteBuffer.wrap(SPS), configured.get(0).getByteBuffer("csd-0"));
        assertEquals(ByteBuffer.wrap(PPS), configured.get(0).getByteBuffer("csd-1"));
    }

    @Test
    public void vendorSemiPlanarPictureKeepsItsColours() {
        addDecoder(CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
        decodeOnePart();
        assertEquals(1, pictures.size());
        byte[] picture = pictures.get(0);
        for (int i = 0; i < W * H / 4; i++) {
            // The U plane of the I420 picture starts at W * H = 307200 and the V plane at W * H *
            // 5 / 4 = 384000. 192 does not fit in a byte, so it is compared as the cast value -64.
            assertEquals(64, picture[W * H + i]);
            assertEquals((byte) 192, picture[W * H * 5 / 4 + i]);
        }
    }
}
