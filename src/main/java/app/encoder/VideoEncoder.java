/*
 * Encodes video frames to H.264, or to HEVC when the "mp4_format" preference is "1" and an HEVC
 * encoder can be created, as a MediaEncoder subclass. prepare picks one of three input paths: an
 * input Surface when useSurface is set, Image-based flexible YUV input on API 22 and later unless
 * "hw_use_legacy_api" is set, or raw byte buffers in a color format chosen from the codec's
 * capabilities. encodeFrame takes an I420 frame and converts it with the native Decoder routines
 * to the layout the codec expects. It then queues the frame with a timestamp relative to the first
 * frame and drains the output. prepare must run before encodeFrame, and preferences are read once,
 * in the constructor.
 */
package app.encoder;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.gallalio.android.OpenH264.Decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder extends MediaEncoder {

    private final int width, height;
    private final boolean useSurface;
    private final String mimeType;
    private final int customBitrateMbps;
    /**
     * Read from the "hw_uv_reversed" preference; it selects the conversions that place V before U.
     */
    private final boolean uvReversed;
    /**
     * True when the chosen raw input format keeps U and V in separate planes, and false for the
     * semi-planar formats where they are interleaved; queueByteFrame converts according to this
     * flag.
     */
    private boolean isI420 = true;

    private Surface inputSurface;

    /**
     * Wall-clock time of the first queued frame, with 0 meaning none yet; prepare resets it so
     * each session starts at pts 0.
     */
    private long startTimeMs = 0;

    /**
     * Can be cleared during prepare when the codec lacks flexible YUV or the Image setup fails;
     * encodeFrame then uses the byte-buffer path.
     */
    private boolean useImageApi;

    @Override
    protected void prepare() throws IOException {
        // Inherited per-session state is reset before any codec is configured.
        trackIndex = -1;
        endOfStream = false;
        released = false;
        startTimeMs = 0;
        if (useSurface) {
            trackIndex = -1;
            endOfStream = false;
            released = false;

            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, computeBitrate());
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

            codec = MediaCodec.createEncoderByType(mimeType);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be created after configure and before start, as MediaCodec
            // requires.
            inputSurface = codec.createInputSurface();
            codec.start();
        } else {
            if (useImageApi && Build.VERSION.SDK_INT >= 22) {
                try {
                    configureImageApi(width, height);
                } catch (Exception e) {
                    // Any failure while configuring for the Image API falls back to raw input
                    // buffers, after releasing the codec that failed.
                    if (codec != null) codec.release();
                    useImageApi = false;
                    configureLegacy(width, height);
                }
            } else {
                useImageApi = false;
                configureLegacy(width, height);
            }
        }
        // A listener failure is only printed, so it cannot make prepare fail after the codec has
        // started.
        if (listener != null) {
            try {
                listener.onPrepared(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public VideoEncoder(EncoderMuxer muxer, EncoderListener listener, int width, int height, boolean useSurface) {
        super(muxer, listener);
        this.width = width;
        this.height = height;
        this.useSurface = useSurface;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(muxer.getContext());
        // The Image API is chosen only on API 22 and later, and only while the legacy-input
        // preference is off.
        useImageApi = !prefs.getBoolean("hw_use_legacy_api", false) && Build.VERSION.SDK_INT >= 22;
        uvReversed = prefs.getBoolean("hw_uv_reversed", false);

        /*
            MediaFormat.MIMETYPE_VIDEO_AVC:H.264
         */
        mimeType = (("1".equals(prefs.getString("mp4_format", "0"))) && isHevcSupported()) ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        int customBitrateMbps;
        try {
            // A non-numeric "bitrate" preference falls back to 10 Mbps.
            customBitrateMbps = Integer.parseInt(prefs.getString("bitrate", "10"));
        } catch (NumberFormatException e) {
            customBitrateMbps = 10;
        }
        // -1 marks that no custom bitrate is set, so computeBitrate derives one from the frame
        // size.
        this.customBitrateMbps = prefs.getBoolean("custom_bitrate", false) ? customBitrateMbps : -1;
    }

    /**
     * Chooses the raw input color format by probing the codec. Planar I420 comes first because
     * incoming frames are I420 and can then be copied without conversion; semi-planar and vendor
     * formats follow. If none of them is listed, the semi-planar format set at the start stays in
     * the format.
     */
    private void configureLegacy(int width, int height) throws IOException {
        // Config the MediaCodec for MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar

        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, computeBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        codec = MediaCodec.createEncoderByType(mimeType);
        MediaCodecInfo info = codec.getCodecInfo();
        MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(mimeType);
        if (supportsColorFormat(cap, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            isI420 = true;

        } else if (supportsColorFormat(cap, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            isI420 = false;

        } else if (supportsColorFormat(cap, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
            isI420 = true;

        } else if (supportsColorFormat(cap, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);
            isI420 = false;

        } else if (supportsColorFormat(cap, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
            isI420 = false;

        } else if (supportsColorFormat(cap, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
            isI420 = false;
        }

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    @TargetApi(22)
    private void queueImageFrame(ByteBuffer frame, int len, long pts) {
        if (!running) {
            return;
        }
        // The timeout is in microseconds; when no input buffer frees up within it, the frame is
        // dropped.
        int bufferIndex = codec.dequeueInputBuffer(1001);
        if (bufferIndex >= 0) {
            Image image = codec.getInputImage(bufferIndex);
            if (image != null) {
                // The row and pixel strides describe how the codec lays out each plane, so the
                // native copy can fill it whether the chroma is planar or interleaved.
                final Image.Plane[] planes = image.getPlanes();
                int imgW = image.getWidth();
                int imgH = image.getHeight();
                // I420
                int yRowStride = planes[0].getRowStride();
                int uRowStride = planes[1].getRowStride();
                int vRowStride = planes[2].getRowStride();
                int uPixelStride = planes[1].getPixelStride();
                int vPixelStride = planes[2].getPixelStride();
                ByteBuffer imgy = planes[0].getBuffer();
                ByteBuffer imgu = planes[1].getBuffer();
                ByteBuffer imgv = planes[2].getBuffer();
                Decoder.nativeI420toImage(imgy, imgu, imgv, yRowStride, uRowStride, vRowStride,
                        uPixelStride, vPixelStride, frame, imgW, imgH);
            }
            // startTimeMs of 0 marks the first frame, which gets pts 0. A later frame 40 ms after
            // the start gets 1000 * 40 = 40000.
            if (startTimeMs == 0) {
                startTimeMs = System.currentTimeMillis();
                pts = 0;
            } else {
                pts = 1000 * (pts - startTimeMs);
            }
            int flags = 0;
            // A frame with a length of zero or less is queued as an empty end-of-stream buffer.
            if (len <= 0) {
                flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                len = 0;
                endOfStream = true;
            }
            codec.queueInputBuffer(bufferIndex, 0, len, pts, flags);
        }
    }

    /**
     * Linear scan of the color formats the codec advertises.
     */
    private static boolean supportsColorFormat(MediaCodecInfo.CodecCapabilities caps, int colorFormat) {
        for (int i = 0; i < caps.colorFormats.length; i++) {
            if (colorFormat == caps.colorFormats[i]) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(22)
    private void configureImageApi(int width, int height) throws IOException {
        // Config the MediaCodec for MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible

        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, computeBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        codec = MediaCodec.createEncoderByType(mimeType);
        MediaCodecInfo info = codec.getCodecInfo();
        MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(mimeType);

        // The Image path is kept only when the codec lists flexible YUV. Otherwise the same
        // fallback list as configureLegacy picks a raw format, and encodeFrame takes the
        // byte-buffer path.
        useImageApi = supportsColorFormat(cap, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        if (!useImageApi) {
            if (supportsColorFormat(cap, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                isI420 = true;

            } else if (supportsColorFormat(cap, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                isI420 = false;

            } else if (supportsColorFormat(cap, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
                isI420 = true;

            } else if (supportsColorFormat(cap, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);
                isI420 = false;

            } else if (supportsColorFormat(cap, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
                isI420 = false;

            } else if (supportsColorFormat(cap, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
                isI420 = false;
            }
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    private void queueByteFrame(ByteBuffer frame, int w, int h, long pts) {
        if (!running) {
            return;
        }
        // Measured before copying, because put advances the frame's position.
        int len = (frame == null) ? 0 : frame.remaining();
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        int bufferIndex = codec.dequeueInputBuffer(1001);
        if (bufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[bufferIndex];
            inputBuffer.clear();
            if (frame != null) {
                // I420 input is copied as it is, or rewritten as YV12 when U and V are reversed;
                // semi-planar input becomes NV12, or NV21 when reversed.
                if (isI420) {
                    if (uvReversed) {
                        Decoder.nativeI420toYV12(frame, inputBuffer, w, h);
                    } else {
                        inputBuffer.put(frame);
                    }
                } else {
                    if (uvReversed) {
                        Decoder.nativeI420toNV21(frame, inputBuffer, w, h);
                    } else {
                        Decoder.nativeI420toNV12(frame, inputBuffer, w, h);
                    }
                }
            }
            if (startTimeMs == 0) {
                startTimeMs = System.currentTimeMillis();
                pts = 0;
            } else {
                // The difference in milliseconds times 1000 gives the microsecond timestamp that
                // queueInputBuffer takes.
                pts = 1000 * (pts - startTimeMs);
            }
            // A null frame marks the end of the stream and is queued as an empty buffer carrying
            // that flag.
            if (frame == null) {
                endOfStream = true;
                codec.queueInputBuffer(bufferIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                codec.queueInputBuffer(bufferIndex, 0, len, pts, 0);
            }
        }
    }

    /**
     * Without a custom bitrate this uses width times height times 6.25 bits per second, cut to 60%
     * for HEVC: 1280x720 gives 5,760,000 for H.264 and 3,456,000 for HEVC. A custom value counts
     * binary megabits, so 10 gives 10,485,760.
     */
    private int computeBitrate() {
        if (customBitrateMbps <= 0) {
            double bitrate = width * 6.25f * height;
            return (int) (bitrate * (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC) ? 1.0 : 0.6));
        } else {
            return customBitrateMbps * 1024 * 1024;
        }
    }

    public static boolean isHevcSupported() {
        if(Build.VERSION.SDK_INT >= 21)
        {
            try {
                // Support is tested by creating an HEVC encoder and releasing it at once; any
                // failure, or an API level below 21, reports false.
                MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC).release();
                return true;
            } catch (Exception e) {

            }
        }
        return false;
    }

    /**
     * Synchronized so that queueing and draining one frame finish before the next frame begins,
     * with the current wall-clock time taken as its timestamp.
     */
    public synchronized void encodeFrame(ByteBuffer frame, int w, int h) {
        // Rewinding makes remaining() cover the whole frame, so its full contents are queued.
        frame.position(0);
        if (useImageApi) {
            queueImageFrame(frame, frame.remaining(), System.currentTimeMillis());
        } else {
            queueByteFrame(frame, w, h, System.currentTimeMillis());
        }
        drain();
    }

    /**
     * Releases the Surface made in prepare after the superclass step and clears the field, so a
     * second call does nothing more here.
     */
    @Override
    protected void releaseInputSurface() {
        super.releaseInputSurface();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    @Override
    protected void signalEndOfStream() {
        // Surface input has no input buffers to carry an end-of-stream flag, so MediaCodec's
        // signalEndOfInputStream is used instead.
        if (useSurface) {
            codec.signalEndOfInputStream();
            endOfStream = true;
        } else {
            super.signalEndOfStream();
        }
    }

    /**
     * Null unless prepare ran in Surface mode, and null again after releaseInputSurface.
     */
    public Surface getInputSurface() {
        return inputSurface;
    }

}
