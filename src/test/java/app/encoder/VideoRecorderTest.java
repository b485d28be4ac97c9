package app.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.preference.PreferenceManager;
import android.view.Surface;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Drives VideoRecorder as the server and viewer screens do, on the host's codec and muxer shadows. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecorderTest {
    private static final int W = 64, H = 48, FRAME = W * H * 3 / 2, PCM = 2048;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> configured = new CopyOnWriteArrayList<>();

    @Before
    public void registerEncoders() {
        // The host's stand-in encoders copy input to output; these take a whole frame and note
        // the format they are configured with.
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(FRAME, FRAME, new ShadowMediaCodec.CodecConfig.Codec() {
                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    out.put(in);
                }

                @Override
                public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    configured.add(format.getString(MediaFormat.KEY_MIME));
                }
            }));
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.video.encoder").setIsEncoder(true)
                .setCapabilities(videoCaps(MediaFormat.MIMETYPE_VIDEO_AVC), videoCaps(MediaFormat.MIMETYPE_VIDEO_HEVC)).build());
    }

    private static MediaCodecInfo.CodecCapabilities videoCaps(String mime) {
        return CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true).setMediaFormat(MediaFormat.createVideoFormat(mime, W, H))
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar}).build();
    }

    private static int stopAndCount(VideoRecorder recorder) throws InterruptedException {
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        recorder.stopRecording(() -> {
            calls.incrementAndGet();
            done.countDown();
        });
        assertFalse(recorder.isRecording());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        Thread.sleep(200);
        return calls.get();
    }

    @Test
    public void framesAndPcmGiveOneFileAndOneCallback() throws Exception {
        File out = new File(context.getFilesDir(), "IPS_test.mp4");
        VideoRecorder recorder = new VideoRecorder(context);
        assertTrue(recorder.startRecording(out.getPath(), W, H, 8000, 1, false));
        ByteBuffer frame = ByteBuffer.allocateDirect(FRAME);
        ByteBuffer pcm = ByteBuffer.allocateDirect(PCM);
        for (int i = 0; i < 10; i++) {
            if (recorder.isVideoInputReady()) recorder.writeVideoFrame(frame, W, H);
            if (recorder.isAudioInputReady()) recorder.writeAudioFrame(pcm, PCM);
        }
        assertEquals(out.getPath(), recorder.getOutputPath());
        assertEquals(1, stopAndCount(recorder));
        // Every frame and every PCM block reached the file once the muxer had both tracks.
        assertEquals(10 * FRAME + 10 * PCM, out.length());
        assertEquals(List.of(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC), configured);
    }

    @Test
    public void documentGetsTheRecording() throws Exception {
        File out = new File(context.getFilesDir(), "IPS_doc.mp4");
        assertTrue(out.createNewFile());
        DocumentFile document = DocumentFile.fromFile(out);
        VideoRecorder recorder = new VideoRecorder(context);
        assertTrue(recorder.startRecording(document, W, H, 0, 0, false));
        recorder.writeVideoFrame(ByteBuffer.allocateDirect(FRAME), W, H);
        assertEquals(document, recorder.getOutputDocument());
        assertEquals(1, stopAndCount(recorder));
        assertEquals(FRAME, out.length());
    }

    @Test
    public void hevcPreferenceRecordsHevc() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mp4_format", "1").commit();
        VideoRecorder recorder = new VideoRecorder(context);
        assertTrue(recorder.startRecording(new File(context.getFilesDir(), "IPS_hevc.mp4").getPath(), W, H, 0, 0, false));
        assertEquals(List.of(MediaFormat.MIMETYPE_VIDEO_HEVC), configured);
        assertEquals(1, stopAndCount(recorder));
    }

    @Test
    public void startInUnwritableFolderFails() throws Exception {
        File notAFolder = new File(context.getFilesDir(), "plain");
        assertTrue(notAFolder.createNewFile());
        VideoRecorder recorder = new VideoRecorder(context);
        assertFalse(recorder.startRecording(new File(notAFolder, "IPS_x.mp4").getPath(), W, H, 8000, 1, false));
        assertFalse(recorder.isRecording());
        assertTrue(configured.isEmpty());
    }
}
