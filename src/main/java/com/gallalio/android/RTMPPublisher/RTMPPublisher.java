/*
 * Drives a native RTMP publisher handle. startPublish opens a URL, and sendHeaders sends metadata
 * and codec headers once per session. sendVideo and sendAudio then forward H.264 and ADTS packets,
 * stamped in milliseconds from the header time. Frames are dropped until the native side reports
 * running and headers have been sent. The class also supplies the microsecond clock and the
 * rounding that FlvPublisher uses.
 */
package com.gallalio.android.RTMPPublisher;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;

public final class RTMPPublisher {

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("RTMPPublisher");
    }

    /**
     * metaSent limits headers to once per session; ready lets frames through only after those
     * headers.
     */
    private boolean metaSent = false;
    private boolean ready = false;
    private long baseTime = 0;
    /**
     * Microseconds per 1024-sample AAC frame, set by sendHeaders when audio is present.
     */
    private long audioFrameDuration = 0;
    private long lastTimestamp = 0;
    private final long handle;

    private static final native long nativeCreate();
    private static final native void nativeDestroy(long handle);
    private static final native void nativeSetErrorCallback(long handle, final IErrorCallback cb);
    private static final native void nativeSendMetaPacket(long handle, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels);
    private static final native void nativeSendH264Packet(long handle, final ByteBuffer data, int length, boolean isKeyFrame, long elapsed);
    private static final native void nativeSendAdtsPacket(long handle, final ByteBuffer data, int length, long elapsed);
    private static final native void nativeSendH264Header(long handle, final ByteBuffer data, int length);
    private static final native void nativeSendAACHeader(long handle, int audioSampleRate, int audioChannels);
    private static final native boolean nativeStartPublish(long handle, String url, int nReconnectCount);
    private static final native void nativeStopPublish(long handle);
    private static final native boolean nativeIsRunning(long handle);

    /**
     * Native microsecond clock; both publishers subtract baseTime from it to stamp frames.
     */
    public static final native long nativeMicroTime();

    public RTMPPublisher() {
        handle = nativeCreate();
    }

    /**
     * Rounds half up to whole milliseconds: 1499 µs gives 1, 1500 gives 2, -1500 gives -2.
     */
    public static long toMillis(final long micros) {
        return new BigDecimal(micros).divide(new BigDecimal(1000), 0, RoundingMode.HALF_UP).longValue();
    }

    public synchronized void setErrorCallback(final IErrorCallback cb) {
        nativeSetErrorCallback(handle, cb);
    }

    public synchronized void startPublish(String url) {
        // A second call while running is ignored, so a live session's URL stays until stop is
        // called.
        if (isRunning()) {
            return;
        }
        metaSent = false;
        ready = false;
        // 15 is passed as the nReconnectCount argument; the native boolean result is not returned
        // to callers.
        nativeStartPublish(handle, url, 15);
    }

    public void sendAudio(final ByteBuffer data, int length) {
        if (!isRunning() || !ready) {
            return;
        }
        long tm = nativeMicroTime() - baseTime;
        // Each audio stamp is pushed to at least one frame after the previous one. Without audio
        // headers the duration is 0, so only equal or backward stamps are raised to the last
        // value.
        if (lastTimestamp > 0 && tm - lastTimestamp <= audioFrameDuration) {
            tm = lastTimestamp + audioFrameDuration;
        }
        lastTimestamp = tm;
        tm = toMillis(tm);
        nativeSendAdtsPacket(handle, data, length, tm);
    }

    public synchronized void sendHeaders(ByteBuffer videoHeader, int videoHeaderLength,
                                         int videoWidth, int videoHeight,
                                         int audioSampleRate, int audioChannels) {
        if (!isRunning() || metaSent) {
            return;
        }
        // Set before sending so repeated calls in one session do nothing.
        metaSent = true;
        nativeSendMetaPacket(handle, videoWidth, videoHeight, audioSampleRate, audioChannels);
        // Metadata always goes out. Zero width or height skips the H.264 header, and zero rate or
        // channels skips the AAC header, leaving audioFrameDuration as it was.
        if (videoWidth > 0 && videoHeight > 0) {
            nativeSendH264Header(handle, videoHeader, videoHeaderLength);
        }
        if (audioSampleRate > 0 && audioChannels > 0) {
            nativeSendAACHeader(handle, audioSampleRate, audioChannels);
            audioFrameDuration = (1024 * 1000 * 1000) / audioSampleRate;
        }
        // Frame timestamps count from here, after all headers are sent.
        baseTime = nativeMicroTime();
        lastTimestamp = 0;
        ready = true;
    }

    public void sendVideo(ByteBuffer data, int length, boolean isKeyFrame) {
        if (!isRunning() || !ready) {
            return;
        }
        long tm = nativeMicroTime() - baseTime;
        tm = toMillis(tm);
        nativeSendH264Packet(handle, data, length, isKeyFrame, tm);
    }

    public boolean isRunning() {
        return nativeIsRunning(handle);
    }

    public synchronized void reset() {
        // The next sendHeaders call then resends everything, without touching the native
        // connection.
        metaSent = false;
        ready = false;
    }

    public synchronized void stop() {
        nativeStopPublish(handle);
    }

    @Override
    protected void finalize() throws Throwable {
        // Publishing stops before the error callback is detached and the handle freed.
        stop();
        nativeSetErrorCallback(handle, null);
        nativeDestroy(handle);
    }
}
