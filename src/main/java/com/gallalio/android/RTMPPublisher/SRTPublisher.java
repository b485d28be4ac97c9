/*
 * Drives a native streaming session through a handle that the constructor creates and finalize
 * destroys. startPublish stores the settings, starts the native session and resets the timing
 * state, and packets are then stamped relative to that start. Video is held back until the first
 * key frame sets started, and audio is sent only after that, with each audio timestamp at least
 * one frame duration past the previous one.
 */
package com.gallalio.android.RTMPPublisher;

import java.nio.ByteBuffer;

import publisher.BasePublisher;

public final class SRTPublisher extends BasePublisher {
    public int channelCount;
    public int latency;
    public int lossMaxTtl;
    public int maxBandwidth;
    /**
     * Every native call receives this handle; it stays valid from the constructor until finalize
     * destroys it.
     */
    public final long nativeHandle;
    public int sampleRate;
    public long startTimeUs = 0;
    public long frameDurationUs = 0;
    public long lastTimestampUs = 0;
    public boolean started = false;

    static {
        // This runtime library is loaded ahead of the library that holds the native methods below.
        System.loadLibrary("c++_shared");
        System.loadLibrary("RTMPPublisher");
    }

    public SRTPublisher() {
        long handle = nativeCreate();
        this.nativeHandle = handle;
        nativeSetErrorCallback(handle, this.errorCallback);
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long handle);

    private static native boolean nativeIsRunning(long handle);

    private static native void nativeSendAdtsPacket(long handle, ByteBuffer data, int length, long timestampUs);

    private static native void nativeSendH26XAVCCPacket(long handle, ByteBuffer data, int length, boolean isKeyFrame, long timestampUs);

    private static native void nativeSendH26XPacket(long handle, ByteBuffer data, int length, boolean isKeyFrame, long timestampUs);

    private static native void nativeSetErrorCallback(long handle, IErrorCallback callback);

    private static native boolean nativeStartPublish(long handle, String url, int latency, int lossMaxTtl, int maxBandwidth, int sampleRate, int channelCount);

    private static native void nativeStopPublish(long handle);

    @Override // publisher.BasePublisher
    public final void start() {
        startPublish(this.address, this.latency, this.lossMaxTtl, this.maxBandwidth, this.sampleRate, this.channelCount);
    }

    @Override // publisher.BasePublisher
    public final void stop() {
        nativeStopPublish(this.nativeHandle);
    }

    public final boolean isRunning() {
        return nativeIsRunning(this.nativeHandle);
    }

    public final void sendAudioPacket(ByteBuffer data, int length) {
        // Audio that arrives before the first key frame is dropped, so audio never starts ahead of
        // video.
        if (nativeIsRunning(this.nativeHandle) && this.started) {
            long timestampUs = RTMPPublisher.nativeMicroTime() - this.startTimeUs;
            long lastUs = this.lastTimestampUs;
            // Keep audio timestamps at least one frame duration apart
            if (lastUs > 0) {
                long durationUs = this.frameDurationUs;
                // The first packet has lastTimestampUs 0 and is never adjusted. Example at 48000
                // Hz, frameDurationUs 21333: last 100000 and now 110000 leave a gap of 10000,
                // which is at most 21333, so the packet is stamped 121333.
                if (timestampUs - lastUs <= durationUs) {
                    timestampUs = lastUs + durationUs;
                }
            }
            this.lastTimestampUs = timestampUs;
            nativeSendAdtsPacket(this.nativeHandle, data, length, timestampUs);
        }
    }

    public final void sendVideoPacket(ByteBuffer data, int length, long captureTimeUs, boolean isKeyFrame) {
        // Drop video until the first key frame arrives
        if (!nativeIsRunning(this.nativeHandle) || (!this.started && !isKeyFrame)) {
            return;
        }
        this.started = true;
        // The caller's capture time minus startTimeUs, so captureTimeUs has to be on the
        // nativeMicroTime clock; a frame captured before the start is clamped to 0.
        nativeSendH26XPacket(this.nativeHandle, data, length, isKeyFrame, Math.max(captureTimeUs - this.startTimeUs, 0L));
    }

    public final void startPublish(String url, int latency, int lossMaxTtl, int maxBandwidth, int sampleRate, int channelCount) {
        // A call made while the session is running is ignored, and the stored settings stay as
        // they were.
        if (nativeIsRunning(this.nativeHandle)) {
            return;
        }
        this.address = url;
        this.latency = latency;
        this.lossMaxTtl = lossMaxTtl;
        this.maxBandwidth = maxBandwidth;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.publishing = true;
        nativeStartPublish(this.nativeHandle, url, latency, lossMaxTtl, maxBandwidth, sampleRate, channelCount);
        // Duration of one 1024-sample audio frame in microseconds
        if (sampleRate > 0 && channelCount > 0) {
            // Example: 44100 Hz gives 1024000000 / 44100 = 23219 µs after integer division. With a
            // zero or negative rate or channel count, the previous value is kept.
            this.frameDurationUs = 1024000000 / sampleRate;
        }
        // Timing resets after the native start, so a new session waits for a key frame again and
        // its timestamps begin near zero.
        this.startTimeUs = RTMPPublisher.nativeMicroTime();
        this.lastTimestampUs = 0L;
        this.started = false;
    }

    public final void stopPublish() {
        this.publishing = false;
        this.retrying = false;
        // Drops every pending message and callback on the handler, so nothing queued earlier runs
        // after the stop.
        this.handler.removeCallbacksAndMessages(null);
        nativeStopPublish(this.nativeHandle);
    }

    @Override // java.lang.Object
    public final void finalize() {
        stopPublish();
        long handle = this.nativeHandle;
        nativeSetErrorCallback(handle, null);
        nativeDestroy(handle);
    }
}
