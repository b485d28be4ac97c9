/*
 * Wraps one platform HEVC encoder that callers feed one frame at a time. start() configures and
 * starts the codec. Each encodeFrame() call may ask for a key frame, queues the frame, then drains
 * every output buffer ready at that moment. Output goes to the listener on the calling thread,
 * with the latest codec config kept in configBuffer and placed in front of key frames. The codec,
 * the config copy and the timing fields are shared by start, encodeFrame and stop. start() calls
 * stop() first, so a restart always begins with a fresh codec.
 */
package app.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import com.gallalio.android.WebCam.IpCameraServer;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * HEVC counterpart of HwH264Encoder: encodes I420 frames with the platform's video/hevc encoder
 * and hands each access unit to the listener's dispatchHevcFrame. Key frames carry the codec
 * config (VPS/SPS/PPS) in front, as RTSP gets no separate config.
 */
@SuppressWarnings("deprecation")
public final class HevcEncoder {

    /**
     * Declares no methods; drainOutput casts the held listener to IpCameraServer to call
     * dispatchHevcFrame.
     */
    public interface HevcEncoderListener {
    }

    /**
     * Null whenever the encoder is stopped or failed to start, which encodeFrame checks before
     * doing anything.
     */
    private MediaCodec codec;
    /**
     * configBuffer holds a copy of the last codec config output and is read through duplicate() so
     * its own position stays at zero; frameBuffer is reused to join that config with a key frame.
     */
    private ByteBuffer configBuffer, frameBuffer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Held weakly so the encoder does not keep its listener alive; once the listener is gone,
     * output is still drained and released but not delivered.
     */
    private WeakReference<HevcEncoderListener> listenerRef;
    private boolean running = false, swapChroma = false, planar = true, useImageApi = true;
    private int width = 0, height = 0;
    /**
     * startTimeMs stays 0 until the first frame, so timestamps start at zero; lastKeyFrameRequest
     * starting at 0 makes the very first frame ask for a key frame, since the current time minus 0
     * exceeds any interval.
     */
    private long startTimeMs = 0, lastKeyFrameRequest = 0;
    private int keyFrameIntervalMs = 2000;

    /**
     * While positive, a key frame is requested once a second and the count drops by one.
     */
    public int forceKeyFrameCount = 0;

    /**
     * keyFrameIntervalSec sets both the codec's I-frame interval and, in milliseconds, the
     * periodic requests in encodeFrame. The default bitrate for 1280x720 is 1280*720*4 = 3,686,400
     * bits per second. legacyInput forces the byte-buffer input path.
     */
    public void start(final int width, final int height, boolean legacyInput, int bitrate, int keyFrameIntervalSec, final HevcEncoderListener listener) {
        stop();
        listenerRef = new WeakReference<>(listener);
        startTimeMs = 0;
        lastKeyFrameRequest = 0;
        keyFrameIntervalMs = keyFrameIntervalSec * 1000;
        // Without a fixed bitrate, 4 bits per pixel per second (HEVC needs less than H.264's 6)
        if (bitrate <= 0)
            bitrate = width * height * 4;
        try {
            codec = MediaCodec.createEncoderByType("video/hevc");
            final MediaCodecInfo.CodecCapabilities caps = codec.getCodecInfo().getCapabilitiesForType("video/hevc");
            // The Image input path needs all three: no forced legacy input, API 22 or later, and
            // flexible YUV 420 support; otherwise planar is preferred over semi-planar, and planar
            // is handed on to putI420.
            useImageApi = !legacyInput && Build.VERSION.SDK_INT >= 22 &&
                    HwH264Encoder.supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
            if (!useImageApi) {
                planar = HwH264Encoder.supportsColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                colorFormat = planar ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar :
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            }
            final MediaFormat mf = MediaFormat.createVideoFormat("video/hevc", width, height);
            mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            mf.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            // Frame rate is fixed at 30 for the codec's configuration; the real timestamps come
            // from the wall clock in encodeFrame.
            mf.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            mf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameIntervalSec);
            codec.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // Size and running are set only after the codec started, so a failed start leaves
            // running false.
            this.width = width;
            this.height = height;
            running = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Releases whatever part of the codec was created before the failure.
            stop();
        }
    }

    public void setSwapChroma(boolean swapChroma) {
        this.swapChroma = swapChroma;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void stop() {
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            codec = null;
        }
        // The config is dropped with the codec, so key frames after a later start never carry the
        // old codec's config.
        configBuffer = null;
        running = false;
    }

    private void requestKeyFrame() {
        try {
            final Bundle p = new Bundle();
            // Asks the running codec for a sync frame; a failure is only printed and encoding goes
            // on.
            p.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void encodeFrame(ByteBuffer data) {
        if (codec == null || data == null) return;
        final long now = System.currentTimeMillis();
        // Forced requests come at most once per second. With forceKeyFrameCount 3 at 30 fps,
        // requests go out on the first frame and then roughly one and two seconds later. After
        // that, the regular keyFrameIntervalMs schedule resumes, counted from the last request.
        if (forceKeyFrameCount > 0) {
            if (now - lastKeyFrameRequest > 1000) {
                forceKeyFrameCount--;
                lastKeyFrameRequest = now;
                requestKeyFrame();
            }
        } else if (now - lastKeyFrameRequest > keyFrameIntervalMs) {
            lastKeyFrameRequest = now;
            requestKeyFrame();
        }
        if (startTimeMs == 0)
            startTimeMs = now;
        // Presentation time in microseconds since the first frame: a frame 33 ms after it gets
        // 33,000.
        final long ptsUs = (now - startTimeMs) * 1000;
        // The frame is always read from the start of the buffer, whatever position the caller
        // left.
        data.position(0);
        try {
            // Waits at most 50 microseconds; with no free input buffer this frame is dropped, but
            // output is still drained below.
            final int index = codec.dequeueInputBuffer(50);
            if (index >= 0) {
                final int length = data.remaining();
                if (useImageApi)
                    HwH264Encoder.fillImage(codec.getInputImage(index), data);
                else {
                    final ByteBuffer buffer = codec.getInputBuffers()[index];
                    buffer.clear();
                    HwH264Encoder.putI420(data, buffer, planar, swapChroma, width, height);
                }
                // The queued length is the caller's frame size counted from position 0.
                codec.queueInputBuffer(index, 0, length, ptsUs, 0);
            }
            drainOutput();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drainOutput() {
        int index;
        // Takes only what is ready now (timeout 0) and stops at the first negative result,
        // including the try-again and format-changed codes, which are left for the next call.
        while ((index = codec.dequeueOutputBuffer(bufferInfo, 0)) >= 0) {
            final ByteBuffer output = codec.getOutputBuffers()[index];
            output.position(bufferInfo.offset);
            output.limit(bufferInfo.offset + bufferInfo.size);
            final IpCameraServer listener = listenerRef == null ? null : (IpCameraServer) listenerRef.get();
            // Config output is copied into a fresh direct buffer and not delivered on its own; it
            // reaches the listener only in front of later frames.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                configBuffer = ByteBuffer.allocateDirect(bufferInfo.size);
                configBuffer.put(output);
                configBuffer.flip();
            } else if (listener != null && bufferInfo.size > 0) {
                final boolean key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                final int configLength = configBuffer == null ? 0 : configBuffer.remaining();
                if (key && configLength > 0) {
                    final int len = configLength + bufferInfo.size;
                    // The joined buffer grows to twice the needed size so somewhat larger key
                    // frames can reuse it: config 40 bytes plus frame 10,000 gives len 10,040 and
                    // capacity 20,080.
                    if (frameBuffer == null || frameBuffer.capacity() < len)
                        frameBuffer = ByteBuffer.allocateDirect(2 * len);
                    frameBuffer.clear();
                    // duplicate() leaves configBuffer's position at zero so it can be copied again
                    // for the next key frame.
                    frameBuffer.put(configBuffer.duplicate());
                    frameBuffer.put(output);
                    frameBuffer.flip();
                    listener.dispatchHevcFrame(frameBuffer, len, configBuffer.duplicate(), configLength, true, width, height);
                } else {
                    // Non-key frames, and key frames before any config arrived, go out in the
                    // codec's own buffer, which is valid only until the release below, so the
                    // listener must use or copy it within the call.
                    listener.dispatchHevcFrame(output, bufferInfo.size, configBuffer, configLength, key, width, height);
                }
            }
            // Every dequeued buffer goes back to the codec, delivered or not, so output buffers
            // are not used up.
            codec.releaseOutputBuffer(index, false);
        }
    }
}
