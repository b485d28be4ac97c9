/*
 * Drives a native publisher handle, feeding it stream metadata, codec headers, H.264 and ADTS
 * audio packets with millisecond timestamps, while createHeader separately builds FLV file header
 * bytes. The caller calls start, then sendHeaders once, then streams frames with sendVideo and
 * sendAudio. Both frame methods drop data until sendHeaders has set ready. Timestamps count from
 * the moment headers were sent and come from the microsecond clock in RTMPPublisher. start and
 * reset clear the header state, so a new session sends metadata again and restarts the time base.
 */
package com.gallalio.android.RTMPPublisher;

import android.util.Log;

import java.nio.ByteBuffer;

public final class FlvPublisher {

    static {
        // The C++ shared runtime is loaded first so the publisher library can resolve against it
        // when it loads.
        System.loadLibrary("c++_shared");
        System.loadLibrary("RTMPPublisher");
    }

    /**
     * Set by sendHeaders so metadata reaches the native side once per session; cleared by start
     * and reset.
     */
    private boolean metaSent = false;
    /**
     * Gate for sendVideo and sendAudio; true only after sendHeaders has sent the headers and set
     * baseTime.
     */
    private boolean ready = false;
    /**
     * Clock reading in microseconds taken when the headers were sent; frame timestamps are
     * measured from it.
     */
    private long baseTime = 0;
    /**
     * Microseconds per 1024-sample AAC frame at the current sample rate, 0 until audio headers
     * have been set.
     */
    private long audioFrameDuration = 0;
    /**
     * Previous audio timestamp in microseconds, kept before rounding to milliseconds.
     */
    private long lastTimestamp = 0;
    /**
     * Native pointer passed to every native call; fixed for the object's life and freed in
     * finalize.
     */
    private final long handle;

    private static final native long nativeCreate();
    private static final native void nativeDestroy(long handle);
    private static final native void nativeSetErrorCallback(long handle, final IErrorCallback cb);
    private static final native void nativeSetSendCallback(long handle, final ISendCallback cb);
    private static final native void nativeSetMetaPacket(long handle, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels);
    private static final native void nativeSendH264Packet(long handle, final ByteBuffer data, int length, boolean isKeyFrame, long elapsed);
    private static final native void nativeSendAdtsPacket(long handle, final ByteBuffer data, int length, long elapsed);
    private static final native void nativeSetH264Header(long handle, final ByteBuffer data, int length);
    private static final native void nativeSetAACHeader(long handle, int audioSampleRate, int audioChannels);
    private static final native boolean nativeStartPublish(long handle);
    private static final native void nativeStopPublish(long handle);
    private static final native boolean nativeIsRunning(long handle);

    public FlvPublisher() {
        handle = nativeCreate();
    }

    /**
     * Bytes 0-2 hold the FLV signature and byte 3 version 1. Byte 4 holds the type flags: 4 for
     * audio, 1 for video, so both gives 5. Bytes 5-8 hold the big-endian header size 9, and bytes
     * 9-12 a zero previous-tag size before the first tag.
     */
    public static byte[] createHeader(boolean video, boolean audio) {
        byte[] buf = new byte[13];
        buf[0] = 'F';
        buf[1] = 'L';
        buf[2] = 'V';
        buf[3] = 1;
        byte flags = 0;
        if (audio) {
            flags |= 4;
        }
        if (video) {
            flags |= 1;
        }
        buf[4] = flags;

        buf[5] = 0;
        buf[6] = 0;
        buf[7] = 0;
        buf[8] = 9;
        buf[9] = 0;
        buf[10] = 0;
        buf[11] = 0;
        buf[12] = 0;

        return buf;
    }

    public synchronized void setSendCallback(final ISendCallback cb) {
        nativeSetSendCallback(handle, cb);
    }

    public void sendAudio(final ByteBuffer data, int length) {
        if (!isRunning() || !ready) {
            return;
        }
        // Example at 44100 Hz, where the duration is 23219 µs: if the last stamp was 100000 and
        // 110000 has elapsed, the stamp becomes 123219, then 123 ms. Audio stamps thus rise by at
        // least one frame when packets arrive in bursts. While the last stamp is 0, no adjustment
        // is made.
        long tm = RTMPPublisher.nativeMicroTime() - baseTime;
        if (lastTimestamp > 0 && tm - lastTimestamp <= audioFrameDuration) {
            tm = lastTimestamp + audioFrameDuration;
        }
        lastTimestamp = tm;
        tm = RTMPPublisher.toMillis(tm);
        nativeSendAdtsPacket(handle, data, length, tm);
    }

    public synchronized void sendHeaders(ByteBuffer videoHeader, int videoHeaderLength,
                                         int videoWidth, int videoHeight,
                                         int audioSampleRate, int audioChannels) {
        if (!isRunning() || metaSent) {
            return;
        }
        // Marked before the native calls so a repeated call in the same session returns early.
        metaSent = true;
        nativeSetMetaPacket(handle, videoWidth, videoHeight, audioSampleRate, audioChannels);
        if (videoWidth > 0 && videoHeight > 0) {
            nativeSetH264Header(handle, videoHeader, videoHeaderLength);
        }
        if (audioSampleRate > 0 && audioChannels > 0) {
            nativeSetAACHeader(handle, audioSampleRate, audioChannels);
            // Integer microseconds per 1024 samples; 1024000000 still fits in an int. At 44100 Hz
            // this gives 23219, at 48000 Hz 21333.
            audioFrameDuration = (1024 * 1000 * 1000) / audioSampleRate;
        }
        // Time zero is taken after the headers, so the first frames carry stamps near 0.
        baseTime = RTMPPublisher.nativeMicroTime();
        lastTimestamp = 0;
        ready = true;
    }

    public void sendVideo(ByteBuffer data, int length, boolean isKeyFrame) {
        if (!isRunning() || !ready) {
            return;
        }
        // Video stamps get no spacing as audio does; each one is the rounded elapsed time, so two
        // frames within one rounding step share a stamp.
        long tm = RTMPPublisher.nativeMicroTime() - baseTime;
        tm = RTMPPublisher.toMillis(tm);
        nativeSendH264Packet(handle, data, length, isKeyFrame, tm);
    }

    public boolean isRunning() {
        return nativeIsRunning(handle);
    }

    public synchronized void reset() {
        // Clearing both flags stops frame sending until sendHeaders runs again, which also resets
        // the time base.
        metaSent = false;
        ready = false;
    }

    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        // A fresh session needs its headers again, so both flags are cleared before the native
        // start.
        metaSent = false;
        ready = false;
        nativeStartPublish(handle);
    }

    public synchronized void stop() {
        nativeStopPublish(handle);
    }

    @Override
    protected void finalize() throws Throwable {
        // Callbacks are detached first, while the handle is still valid, and then the handle is
        // freed.
        nativeSetSendCallback(handle, null);
        nativeSetErrorCallback(handle, null);
        nativeDestroy(handle);
        Log.w("FlvPublisher", "close FlvPublisher");
    }
}
