/*
 * Wraps an Android MediaCodec H.264 encoder that turns raw I420 frames into Annex B access units
 * for a listener. start fixes the bitrate policy and chooses between Image-based input (API 22 and
 * up, unless legacy input is asked for) and byte-buffer input, falling back to byte buffers if the
 * Image path fails to configure. Each encodeFrame call may ask for a sync frame, stamps a
 * presentation time, queues the frame and then drains every ready output. The first output after a
 * start is kept as configuration data; later outputs are normalised to four-byte start codes, and
 * key frames get that configuration in front. The bitrate methods change the rate live, but only
 * when start computed it from the frame size.
 */
package app.encoder;

import android.annotation.TargetApi;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.WebCam.IpCameraServer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * getInputBuffers and getOutputBuffers are deprecated from API 21 but are still used for legacy
 * input and for every output buffer.
 */
@SuppressWarnings("deprecation")
public final class HwH264Encoder {

    /**
     * Releases the codec when the object is collected; releaseCodec checks for a null codec, so
     * running after an explicit stop only resets fields.
     */
    @Override
    public void finalize() {
        stop();
    }

    /**
     * Baseline leaves profile and level to the codec; Main and High are applied only on API 23 and
     * up, and only if the codec lists that profile.
     */
    public enum AvcProfile {
        Baseline,
        Main,
        High
    }

    /**
     * Declares no methods; drainOutput casts the referenced object to IpCameraServer, so frames
     * reach only a listener of that type.
     */
    public interface OutputListener {
    }

    /**
     * Null before start, after a failed start and after release; every caller checks it, and
     * drainOutput runs only from the queue methods after their check.
     */
    private MediaCodec codec;
    /**
     * configBuffer holds the first output drained after start, filled to capacity with a leading
     * four-byte start code; frameBuffer is a reused scratch buffer that grows only when a frame
     * does not fit.
     */
    private ByteBuffer configBuffer, frameBuffer;
    /**
     * Created in start and reused by every dequeueOutputBuffer call, so output draining allocates
     * nothing per frame.
     */
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Zero means no frame has been encoded since start; the first encodeFrame stores its clock
     * reading here and gets pts 0.
     */
    private long startTimeMs;
    /**
     * Weak, so the encoder does not keep the listener alive; once it is collected, output is still
     * drained but nothing is dispatched.
     */
    private WeakReference<OutputListener> listenerRef;
    /**
     * Set only after configure and start both succeed; cleared by start and by releaseCodec.
     */
    private boolean running = false;

    /**
     * While above zero, encodeFrame asks for a sync frame at most once a second and counts one
     * down per request; set to 3, it gives three requests about a second apart, then the normal
     * interval returns.
     */
    public int syncBurstCount = 0;

    /**
     * Stored only after a successful start and passed to the byte-buffer converters and to each
     * dispatchFrame call.
     */
    private int width = 0, height = 0;

    /**
     * The rate last applied, in bits per second; setBitrate updates it only when setParameters did
     * not throw.
     */
    private int bitrate = 0;
    /**
     * Ceiling for raiseBitrate, resetBitrate and halveBitrate.
     */
    private int maxBitrate = 0;
    /**
     * Unit of the adaptive steps: each raise or lower moves by half of it, and lowerBitrate never
     * goes below one step.
     */
    private int bitrateStep = 0;
    /**
     * True when start was given an explicit maxBitrate; setBitrate then does nothing, so every
     * bitrate method leaves the rate unchanged.
     */
    private boolean fixedBitrate = false;

    /**
     * Read on each byte-buffer frame, so it may change between frames; Image input never reads it.
     */
    private boolean swapChroma = false;

    /**
     * Chooses between planar copy (I420 or YV12) and interleaved conversion (NV12 or NV21) when
     * byte-buffer input is used.
     */
    private boolean planar = true;

    /**
     * Overwritten by start and by configureFlexible before any frame is queued.
     */
    private boolean useImageApi = Build.VERSION.SDK_INT >= 22;

    // 强制同步帧间隔（毫秒）
    private int syncIntervalMs = 2000;
    // 上次强制同步时间
    private long lastSyncRequestTime = 0;

    /**
     * Applies a new rate to the running codec without restarting it; skipped when the rate is
     * fixed, no codec exists or the value is unchanged, and a failure leaves the old value so the
     * next step starts from it.
     */
    private void setBitrate(int val) {
        if (!fixedBitrate && codec != null && bitrate != val) {
            try {
                final Bundle p = new Bundle();
                p.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, val);
                codec.setParameters(p);
                bitrate = val;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Configures byte-buffer input at 30 frames per second with keyframeInterval in seconds,
     * taking the first supported colour format with planar formats tried first; if none match, the
     * semi-planar format set at the top stays in force.
     */
    private void configureLegacy(int width, int height, int keyframeInterval, AvcProfile profile) throws IOException {
        int chromaFormat = 0;

        // Reset because the probes below only ever set it to true, so a semi-planar pick would
        // otherwise inherit an earlier planar value.
        planar = false;
        MediaFormat mf = MediaFormat.createVideoFormat("video/avc", width, height);
        chromaFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, chromaFormat);
        mf.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mf.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        mf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);

        // Capabilities are read from this codec instance, so the colour format and profile chosen
        // always match the encoder that was created.
        codec = MediaCodec.createEncoderByType("video/avc");

        MediaCodecInfo hwCodecInfo = codec.getCodecInfo();
        MediaCodecInfo.CodecCapabilities hwCapabilities = hwCodecInfo.getCapabilitiesForType("video/avc");

        if (supportsColorFormat(hwCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
            chromaFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            planar = true;
        } else if (supportsColorFormat(hwCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
            chromaFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        } else if (supportsColorFormat(hwCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
            chromaFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
            planar = true;
        } else if (supportsColorFormat(hwCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
            chromaFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
        } else if (supportsColorFormat(hwCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
            chromaFormat = MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar;
        } else if (supportsColorFormat(hwCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
            chromaFormat = MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
        }

        mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, chromaFormat);

        applyEncoderCapabilities(mf, profile, hwCapabilities);

        // Exceptions propagate to start, which releases the codec; running is set only when both
        // calls succeed.
        codec.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        running = true;
    }

    /**
     * On API 21 and up, sets the first bitrate mode the encoder supports, trying CBR before VBR;
     * if it supports neither, the format keeps the codec default.
     */
    private void applyEncoderCapabilities(MediaFormat mf, AvcProfile profile, MediaCodecInfo.CodecCapabilities hwCapabilities) {
        if (Build.VERSION.SDK_INT >= 21) {
            MediaCodecInfo.EncoderCapabilities encoderCapabilities = hwCapabilities.getEncoderCapabilities();

            if (encoderCapabilities != null) {
                int bitrateModes[] = new int[]{
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
                };

                for (int bitrateMode : bitrateModes) {
                    if (encoderCapabilities.isBitrateModeSupported(bitrateMode)) {
                        mf.setInteger("bitrate-mode", bitrateMode);
                        Log.d("HwH264Encoder", String.format("Use bitrate mode %d", bitrateMode));
                        break;
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= 23 && profile != AvcProfile.Baseline) {
                int avcProfile;

                if (profile == AvcProfile.High) {
                    avcProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                } else {
                    avcProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
                }

                // AVC level constants grow with the level, so the largest listed value for the
                // profile is the highest level; -1 means the profile is not listed and the format
                // is left without profile and level.
                int maxLevel = -1;
                for (MediaCodecInfo.CodecProfileLevel profileLevel : hwCapabilities.profileLevels) {
                    if (profileLevel.profile == avcProfile && maxLevel < profileLevel.level) {
                        maxLevel = profileLevel.level;
                    }
                }
                if (maxLevel != -1) {
                    Log.d("HwH264Encoder", String.format("Use profile %d @ level %d", avcProfile, maxLevel));
                    mf.setInteger("profile", avcProfile);
                    mf.setInteger("level", maxLevel);
                }
            }
        }
    }

    /**
     * Waits at most 50 microseconds for a free input buffer; if none is free, the frame is dropped
     * but output is still drained.
     */
    private void queueLegacyFrame(final ByteBuffer pixel, final long pts) {
        if (codec == null || pixel == null) return;
        // Read before putI420, which may consume pixel; a 640x480 I420 frame gives 460,800 bytes,
        // the same size NV12 and YV12 need.
        final int pixelLen = pixel.remaining();
        try {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            int index = codec.dequeueInputBuffer(50);
            if (index >= 0) {
                ByteBuffer buffer = inputBuffers[index];
                buffer.clear();
                putI420(pixel, buffer, planar, swapChroma, width, height);
                codec.queueInputBuffer(index, 0, pixelLen, pts, 0);
            }
            // Draining after each frame keeps output from backing up; any exception here,
            // including one thrown while dispatching, is printed and the frame is skipped.
            drainOutput();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Copies an I420 frame into a legacy input buffer; HevcEncoder fills its buffers the same way. */
    static void putI420(ByteBuffer pixel, ByteBuffer buffer, boolean planar, boolean swapChroma, int width, int height) {
        // Planar targets take either a straight I420 copy or a YV12 conversion with the chroma
        // planes swapped; semi-planar targets get interleaved chroma as NV12, or NV21 when
        // swapped.
        if (planar) {
            if (swapChroma)
                Decoder.nativeI420toYV12(pixel, buffer, width, height);
            else
                buffer.put(pixel);
        } else {
            if (swapChroma)
                Decoder.nativeI420toNV21(pixel, buffer, width, height);
            else
                Decoder.nativeI420toNV12(pixel, buffer, width, height);
        }
    }

    /**
     * Linear scan of the listed formats; an empty list gives false.
     */
    static boolean supportsColorFormat(MediaCodecInfo.CodecCapabilities hwCapabilities, int colorFormat) {
        for (int i = 0; i < hwCapabilities.colorFormats.length; i++)
            if (colorFormat == hwCapabilities.colorFormats[i])
                return true;
        return false;
    }

    /**
     * Asks for YUV420Flexible input; if the codec lists it, frames go through getInputImage,
     * otherwise byte-buffer input is used with the first matching concrete format, keeping
     * Flexible if none match.
     */
    @TargetApi(22)
    private void configureFlexible(int width, int height, int keyframeInterval, AvcProfile profile) throws IOException {
        MediaFormat mf = MediaFormat.createVideoFormat("video/avc", width, height);
        mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        mf.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mf.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        mf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);

        codec = MediaCodec.createEncoderByType("video/avc");

        MediaCodecInfo hwCodecInfo = codec.getCodecInfo();
        MediaCodecInfo.CodecCapabilities hwCapabilities = hwCodecInfo.getCapabilitiesForType("video/avc");

        // Overwritten here, so the Image path can still end up feeding byte buffers when the codec
        // does not list the flexible format.
        useImageApi = supportsColorFormat(hwCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

        int chromaFormat;
        if (!useImageApi) {
            if (supportsColorFormat(hwCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                chromaFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                planar = true;
            } else if (supportsColorFormat(hwCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                chromaFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                planar = false;
            } else if (supportsColorFormat(hwCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
                chromaFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
                planar = true;
            } else if (supportsColorFormat(hwCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
                chromaFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
                planar = false;
            } else if (supportsColorFormat(hwCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
                chromaFormat = MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar;
                planar = false;
            } else if (supportsColorFormat(hwCapabilities, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
                chromaFormat = MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
                planar = false;
            } else {
                chromaFormat = 0;
            }

            // 都不支持时保留 YUV420Flexible
            if (chromaFormat != 0)
                mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, chromaFormat);
        }

        applyEncoderCapabilities(mf, profile, hwCapabilities);

        // A failure here releases the codec and is passed on, so start falls back to the legacy
        // path.
        try {
            codec.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            running = true;
        } catch (Exception e) {
            e.printStackTrace();
            codec.release();
            codec = null;
            throw e;
        }
    }

    @TargetApi(22)
    private void queueImageFrame(final ByteBuffer pixel, final long pts) {
        // Unlike the byte-buffer path, only the codec is checked here; pixel is assumed non-null.
        if (codec == null) return;
        try {
            final int pixelLen = pixel.remaining();
            int index = codec.dequeueInputBuffer(50);
            if (index >= 0) {
                fillImage(codec.getInputImage(index), pixel);
                codec.queueInputBuffer(index, 0, pixelLen, pts, 0);
            }
            drainOutput();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Copies an I420 frame into an encoder's input image, if there is one; HevcEncoder shares it. */
    @TargetApi(22)
    static void fillImage(Image image, ByteBuffer pixel) {
        // Nothing is written for a null image; planes 0, 1 and 2 are Y, U and V, and passing row
        // and pixel strides lets the native copy fill either planar (pixel stride 1) or
        // interleaved (pixel stride 2) layouts.
        if (image != null) {
            Image.Plane[] planes = image.getPlanes();
            final int width = image.getWidth();
            final int height = image.getHeight();
            final int yRowStride = planes[0].getRowStride();
            final int uRowStride = planes[1].getRowStride();
            final int vRowStride = planes[2].getRowStride();
            final int uPixelStride = planes[1].getPixelStride();
            final int vPixelStride = planes[2].getPixelStride();
            Decoder.nativeI420toImage(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(),
                    yRowStride, uRowStride, vRowStride, uPixelStride, vPixelStride,
                    pixel, width, height);
        }
    }

    /**
     * Dequeues outputs with a 50 microsecond timeout until a negative index, so any status signal,
     * such as format or buffer changes, also ends the loop until the next frame.
     */
    private void drainOutput() {
        final MediaCodec.BufferInfo bufferInfo = this.bufferInfo;

        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, 50);
            if (index >= 0) {
                ByteBuffer[] outputBuffers = codec.getOutputBuffers();
                ByteBuffer outputBuffer = outputBuffers[index];

                // Peeks at the first four bytes to classify the start code as four-byte (00 00 00
                // 01), three-byte (00 00 01) or absent.
                outputBuffer.position(bufferInfo.offset);

                byte data[] = new byte[4];
                outputBuffer.get(data, 0, 4);

                // Rewinds the read and sets the limit so a later put copies exactly the payload
                // the codec reported.
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                int len = bufferInfo.size;
                // Room for the frame, a 4-byte start code and, on a key frame, the config in front.
                int room = len + 4 + (configBuffer != null ? configBuffer.capacity() : 0);
                // Allocates three times the need, so somewhat larger later frames reuse it: room
                // 10,000 gives a 30,000-byte buffer that still fits a 25,000-byte frame.
                if (frameBuffer == null || frameBuffer.capacity() < room)
                    frameBuffer = ByteBuffer.allocateDirect(3 * room);
                frameBuffer.position(0);
                if (configBuffer != null) {
                    // configBuffer is filled to capacity, so rewinding makes remaining() report
                    // its whole length to the listener.
                    configBuffer.position(0);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
                        if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1) {
                            // Already four-byte framed, so the codec's own buffer is dispatched
                            // with no copy; the listener must be done with it before returning,
                            // since it is released below.
                            if (listenerRef != null && listenerRef.get() != null && len > 0)
                                ((IpCameraServer) listenerRef.get()).dispatchFrame(outputBuffer, len,
                                        configBuffer, configBuffer.remaining(), false, width, height);
                        } else {
                            // A three-byte code is widened by one zero byte, so a 1,000-byte frame
                            // becomes 1,001 bytes.
                            if (data[0] == 0 && data[1] == 0 && data[2] == 1) {
                                frameBuffer.put((byte) 0);
                                frameBuffer.put(outputBuffer);
                                len++;
                            } else {
                                frameBuffer.put((byte) 0);
                                frameBuffer.put((byte) 0);
                                frameBuffer.put((byte) 0);
                                frameBuffer.put((byte) 1);
                                frameBuffer.put(outputBuffer);
                                len += 4;
                            }
                            if (listenerRef != null && listenerRef.get() != null && len > 0) {
                                // Rewound because the puts left the position at the end of the
                                // copied data.
                                frameBuffer.position(0);
                                ((IpCameraServer) listenerRef.get()).dispatchFrame(frameBuffer, len,
                                        configBuffer, configBuffer.remaining(), false, width, height);
                            }
                        }
                    } else {
                        // Key frames carry the configuration in front: 30 config bytes plus a
                        // 5,000-byte frame with a three-byte code give len 30 + 5,000 + 1 = 5,031.
                        len += configBuffer.remaining();
                        frameBuffer.put(configBuffer);
                        if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1) {
                            frameBuffer.put(outputBuffer);
                        } else if (data[0] == 0 && data[1] == 0 && data[2] == 1) {
                            frameBuffer.put((byte) 0);
                            frameBuffer.put(outputBuffer);
                            len++;
                        } else {
                            frameBuffer.put((byte) 0);
                            frameBuffer.put((byte) 0);
                            frameBuffer.put((byte) 0);
                            frameBuffer.put((byte) 1);
                            frameBuffer.put(outputBuffer);
                            len += 4;
                        }
                        if (listenerRef != null && listenerRef.get() != null && len > 0) {
                            // Both rewound because put consumed configBuffer and filled
                            // frameBuffer.
                            configBuffer.position(0);
                            frameBuffer.position(0);
                            ((IpCameraServer) listenerRef.get()).dispatchFrame(frameBuffer, len,
                                    configBuffer, configBuffer.remaining(), true, width, height);
                        }
                    }
                } else {
                    // The first output after start becomes the configuration and is not
                    // dispatched; a 25-byte output starting 00 00 01 is stored as 26 bytes with a
                    // four-byte code.
                    if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1) {
                        configBuffer = ByteBuffer.allocateDirect(bufferInfo.size);
                    } else if (data[0] == 0 && data[1] == 0 && data[2] == 1) {
                        configBuffer = ByteBuffer.allocateDirect(bufferInfo.size + 1);
                        configBuffer.put((byte) 0);
                    } else {
                        configBuffer = ByteBuffer.allocateDirect(bufferInfo.size + 4);
                        configBuffer.put((byte) 0);
                        configBuffer.put((byte) 0);
                        configBuffer.put((byte) 0);
                        configBuffer.put((byte) 1);
                    }
                    configBuffer.put(outputBuffer);
                }
                // Returns the buffer to the codec only after copying or dispatching, since the
                // direct path hands this same buffer to the listener.
                codec.releaseOutputBuffer(index, false);
            } else {
                return;
            }
        }
    }

    /**
     * Errors from stop or release are printed, and the codec is dropped either way; clearing
     * configBuffer makes the next start capture new configuration data.
     */
    private synchronized void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            codec = null;
        }
        this.configBuffer = null;
        running = false;
    }

    /**
     * Asks the codec for a key frame soon through the request-sync parameter; failures are printed
     * and encoding goes on.
     */
    private void requestSyncFrame() {
        if (null != codec) {
            try {
                Bundle p = new Bundle();
                p.putInt("request-sync", 0);
                codec.setParameters(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lowers by half a step with one step as the floor: at 640x480 the step is 307,200, so
     * 1,843,200 drops to 1,689,600, and 400,000 drops to 307,200; in fixed mode step equals the
     * rate, so nothing happens.
     */
    public void lowerBitrate() {
        if (bitrate > bitrateStep) {
            int newBitrate = bitrate - bitrateStep / 2;
            if (newBitrate < bitrateStep)
                newBitrate = bitrateStep;

            setBitrate(newBitrate);
        }
    }

    /**
     * syncIntervalSec sets both the codec's key frame interval and the interval for manual sync
     * requests; without a maxBitrate, the rate is six bits per pixel per second, so 1280x720 gives
     * a 5,529,600 ceiling with a 921,600 step.
     */
    public void start(final int width, final int height, AvcProfile profile, boolean legacyInput, int maxBitrate, int syncIntervalSec, final OutputListener listener) {
        // Cleared first so isRunning reports false until the new codec has started.
        running = false;
        listenerRef = new WeakReference<>(listener);
        startTimeMs = 0;

        bufferInfo = new MediaCodec.BufferInfo();

        if (maxBitrate > 0) {
            bitrate = maxBitrate;
            this.maxBitrate = maxBitrate;
            bitrateStep = maxBitrate;
            fixedBitrate = true;
        } else {
            int pixels = width * height;
            bitrate = pixels * 6;
            this.maxBitrate = pixels * 6;
            bitrateStep = width * height;
            fixedBitrate = false;
        }

        useImageApi = !legacyInput;

        syncIntervalMs = syncIntervalSec * 1000;
        // Zero makes the first encoded frame request a sync frame at once.
        lastSyncRequestTime = 0;

        try {
            // Byte-buffer input is used when asked for or when the platform is older than API 22.
            if (!useImageApi || Build.VERSION.SDK_INT < 22) {
                useImageApi = false;
                configureLegacy(width, height, syncIntervalSec, profile);
            } else {
                try {
                    configureFlexible(width, height, syncIntervalSec, profile);
                } catch (Exception e2) {
                    useImageApi = false;
                    configureLegacy(width, height, syncIntervalSec, profile);
                }
            }
            this.width = width;
            this.height = height;
        } catch (Exception e) {
            if (codec != null)
                codec.release();
            codec = null;
        }
    }


    /**
     * Synchronized with stop, so a frame is never queued into a codec that is being released.
     */
    public synchronized void encodeFrame(ByteBuffer data) {
        final long currentTime = System.currentTimeMillis();

        if (syncBurstCount > 0) {
            // 有补偿请求时，每秒请求一次同步帧
            if (currentTime - lastSyncRequestTime > 1000) {
                syncBurstCount--;
                lastSyncRequestTime = currentTime;
                requestSyncFrame();
            }
        } else {
            // 正常情况，按设定的间隔请求关键帧
            if (currentTime - lastSyncRequestTime > syncIntervalMs) {
                lastSyncRequestTime = currentTime;
                requestSyncFrame();
            }
        }

        long pts;
        if (startTimeMs == 0) {
            startTimeMs = currentTime;
            pts = 0;
        } else {
            // startTimeMs holds a currentTimeMillis value, so pts is milliseconds times 1000; 2000
            // ms after the first frame gives pts 2,000,000.
            pts = (currentTime - startTimeMs) * 1000;
        }
        // Reads always start from the buffer's beginning, whatever position the caller left.
        data.position(0);
        if (useImageApi)
            queueImageFrame(data, pts);
        else
            queueLegacyFrame(data, pts);
    }

    /**
     * Takes effect on the next byte-buffer frame; Image input ignores it.
     */
    public void setSwapChroma(boolean swapChroma) {
        this.swapChroma = swapChroma;
    }

    public synchronized void stop() {
        releaseCodec();
    }

    /**
     * True only between a successful configure and start and the next stop or restart.
     */
    public synchronized boolean isRunning() {
        return running;
    }

    /** Holds the bitrate at one step while the publisher's queue drains; raiseBitrate or resetBitrate lift it again. */
    public void pause() {
        // In adaptive mode one step is one bit per pixel per second, so 640x480 holds at 307,200.
        setBitrate(bitrateStep);
    }

    /**
     * Returns straight to the ceiling instead of stepping up.
     */
    public void resetBitrate() {
        setBitrate(maxBitrate);
    }

    /**
     * Raises by half a step, capped at the ceiling: at 640x480, 307,200 rises to 460,800.
     */
    public void raiseBitrate() {
        if (bitrate < maxBitrate) {
            int newBitrate = bitrate + bitrateStep / 2;
            if (newBitrate > maxBitrate)
                newBitrate = maxBitrate;
            Log.w("RTMPPublisher", "bitrate " + newBitrate);
            setBitrate(newBitrate);
        }
    }

    /**
     * Uses half the ceiling whatever the current rate; at 640x480 that gives 921,600.
     */
    public void halveBitrate() {
        setBitrate(maxBitrate / 2);
    }
}
