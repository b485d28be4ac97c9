/*
 * Drives VideoRecorder end to end under Robolectric. Each test starts a recording to a path or a
 * DocumentFile, feeds raw I420 frames and PCM blocks, and stops it through stopAndCount. It then
 * checks three things: the output file's length against the bytes fed in, that the stop callback
 * ran exactly once, and the MIME types the registered encoders logged into configured. TimedMuxer
 * replaces the muxer shadow in the two timing tests so the presentation time of every written
 * sample can be compared after the clock is advanced by hand.
 */
package app.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import com.gallalio.android.WebCam.Activities.CameraFrames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Drives VideoRecorder as the server and viewer screens do, on the host's codec and muxer shadows. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecorderTest {
    /**
     * FRAME is the I420 size, a full luma plane plus two quarter-size chroma planes: 64*48*3/2 =
     * 4608 bytes; PCM is the byte length of each audio block.
     */
    private static final int W = 64, H = 48, FRAME = W * H * 3 / 2, PCM = 2048;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the encoders registered in registerEncoders with the MIME type of each configure,
     * in order, so tests can assert both which tracks were set up and in what sequence.
     */
    private final List<String> configured = new CopyOnWriteArrayList<>();

    /**
     * Runs before every test, so each fresh Robolectric environment has AVC and HEVC encoders for
     * 64x48 frames.
     */
    @Before
    public void registerEncoders() {
        // The host's stand-in encoders copy input to output; these take a whole frame and note
        // the format they are configured with.
        CameraFrames.addCopyingEncoders(W, H, configured, MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC);
    }

    /**
     * Stops with a callback that counts its calls, waits up to 10 s for the first one, then pauses
     * 200 ms so a second, late call would still show in the returned count; tests expect 1.
     */
    private static int stopAndCount(VideoRecorder recorder) throws InterruptedException {
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        recorder.stopRecording(() -> {
            calls.incrementAndGet();
            done.countDown();
        });
        // The recorder must report not recording as soon as stopRecording returns, even before the
        // callback has run.
        assertFalse(recorder.isRecording());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        Thread.sleep(200);
        return calls.get();
    }

    @Test
    public void framesAndPcmGiveOneFileAndOneCallback() throws Exception {
        File out = new File(context.getFilesDir(), "IPS_test.mp4");
        VideoRecorder recorder = new VideoRecorder(context);
        // With 8000 and 1 the recording gets an AAC track as well; the other tests pass 0 and 0
        // and get video only, as their configured lists show.
        assertTrue(recorder.startRecording(out.getPath(), W, H, 8000, 1, false));
        ByteBuffer frame = ByteBuffer.allocateDirect(FRAME);
        ByteBuffer pcm = ByteBuffer.allocateDirect(PCM);
        for (int i = 0; i < 10; i++) {
            // Input is written only when the recorder reports it ready, so the length check below
            // also requires that all ten frames and all ten blocks were accepted.
            if (recorder.isVideoInputReady()) recorder.writeVideoFrame(frame, W, H);
            if (recorder.isAudioInputReady()) recorder.writeAudioFrame(pcm, PCM);
        }
        assertEquals(out.getPath(), recorder.getOutputPath());
        assertEquals(1, stopAndCount(recorder));
        // Every frame and every PCM block reached the file once the muxer had both tracks.
        assertEquals(10 * FRAME + 10 * PCM, out.length());
        // Video is configured before audio.
        assertEquals(List.of(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC), configured);
    }

    @Test
    public void documentGetsTheRecording() throws Exception {
        File out = new File(context.getFilesDir(), "IPS_doc.mp4");
        // DocumentFile.fromFile wraps an existing file, so the file is created first; true also
        // shows no earlier recording was left there.
        assertTrue(out.createNewFile());
        DocumentFile document = DocumentFile.fromFile(out);
        VideoRecorder recorder = new VideoRecorder(context);
        assertTrue(recorder.startRecording(document, W, H, 0, 0, false));
        recorder.writeVideoFrame(ByteBuffer.allocateDirect(FRAME), W, H);
        assertEquals(document, recorder.getOutputDocument());
        assertEquals(1, stopAndCount(recorder));
        // One frame and no audio track gives exactly FRAME, 4608 bytes.
        assertEquals(FRAME, out.length());
    }

    @Test
    public void hevcPreferenceRecordsHevc() throws Exception {
        // An mp4_format of "1" selects HEVC: the check below expects only the HEVC encoder
        // configured, with no AVC and no audio.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mp4_format", "1").commit();
        VideoRecorder recorder = new VideoRecorder(context);
        assertTrue(recorder.startRecording(new File(context.getFilesDir(), "IPS_hevc.mp4").getPath(), W, H, 0, 0, false));
        assertEquals(List.of(MediaFormat.MIMETYPE_VIDEO_HEVC), configured);
        assertEquals(1, stopAndCount(recorder));
    }

    /** The host's muxer, also keeping the time of each sample written. */
    @Implements(MediaMuxer.class)
    public static class TimedMuxer extends ShadowMediaMuxer {
        /**
         * The hooked method is static, so the list is too; it outlives a single recording and is
         * cleared at the start of each timed one.
         */
        static final List<Long> times = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf, int offset,
                                                    int size, long presentationTimeUs, int flags) {
            times.add(presentationTimeUs);
            // Delegates so the sample still reaches the file as with the plain shadow.
            ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
        }
    }

    /**
     * Records two frames two seconds apart on the clock that the encoder reads (the tests below
     * have app.encoder instrumented for that) and returns the times written with them.
     */
    private List<Long> recordTwoFramesTwoSecondsApart() throws Exception {
        TimedMuxer.times.clear();
        VideoRecorder recorder = new VideoRecorder(context);
        assertTrue(recorder.startRecording(new File(context.getFilesDir(), "IPS_time.mp4").getPath(), W, H, 0, 0, false));
        recorder.writeVideoFrame(ByteBuffer.allocateDirect(FRAME), W, H);
        // Only the shadow clock moves, so the 2 s gap between the two frames comes solely from
        // this call.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        recorder.writeVideoFrame(ByteBuffer.allocateDirect(FRAME), W, H);
        assertEquals(1, stopAndCount(recorder));
        return TimedMuxer.times;
    }

    @Test
    @Config(shadows = TimedMuxer.class, instrumentedPackages = "app.encoder")
    public void framesTwoSecondsApartAreTwoSecondsApartInTheFile() throws Exception {
        // Times are in microseconds and start from the first frame: 0, then 2 s = 2,000,000 µs.
        assertEquals(List.of(0L, 2000000L), recordTwoFramesTwoSecondsApart());
    }

    @Test
    @Config(shadows = TimedMuxer.class, instrumentedPackages = "app.encoder")
    public void imageInputFramesTwoSecondsApartAreTwoSecondsApartInTheFile() throws Exception {
        // The encoder offers the flexible format instead of the planar one, so frames go in as Images.
        ShadowMediaCodecList.reset();
        // After the reset this AVC encoder is the only one listed, so the recorder has no planar
        // format to choose.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.flexible.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // The Image path must give the same timestamps as the planar path.
        assertEquals(List.of(0L, 2000000L), recordTwoFramesTwoSecondsApart());
    }

    @Test
    public void startInUnwritableFolderFails() throws Exception {
        // A plain file where a folder is expected, so the output under it cannot be created.
        File notAFolder = new File(context.getFilesDir(), "plain");
        assertTrue(notAFolder.createNewFile());
        VideoRecorder recorder = new VideoRecorder(context);
        assertFalse(recorder.startRecording(new File(notAFolder, "IPS_x.mp4").getPath(), W, H, 8000, 1, false));
        assertFalse(recorder.isRecording());
        // Nothing was configured, so the failure is found before any codec is set up.
        assertTrue(configured.isEmpty());
    }
}
