package com.gallalio.android.RTMPPublisher;

import java.nio.ByteBuffer;

import publisher.BasePublisher;

/**
 * The native handle is created in the constructor and destroyed only in finalize.
 */
public final class SRTPublisher extends BasePublisher {
    public int channelCount;
    public int latency;
    public int lossMaxTtl;
    public int maxBandwidth;
    public final long nativeHandle;
    public int sampleRate;
    public long startTimeUs = 0;
    public long frameDurationUs = 0;
    public long lastTimestampUs = 0;
    public boolean started = false;

    static {
        // The shared C++ runtime is loaded before the library that links against it.
        System.loadLibrary("c++_shared");
        System.loadLibrary("RTMPPublisher");
    }

    public SRTPublisher() {
        long nativeCreate = nativeCreate();
        this.nativeHandle = nativeCreate;
        nativeSetErrorCallback(nativeCreate, this.errorCallback);
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long j4);

    private static native boolean nativeIsRunning(long j4);

    private static native void nativeSendAdtsPacket(long j4, ByteBuffer byteBuffer, int i10, long j8);

    private static native void nativeSendH26XAVCCPacket(long j4, ByteBuffer byteBuffer, int i10, boolean z, long j8);

    private static native void nativeSendH26XPacket(long j4, ByteBuffer byteBuffer, int i10, boolean z, long j8);

    private static native void nativeSetErrorCallback(long j4, IErrorCallback iErrorCallback);

    private static native boolean nativeStartPublish(long j4, String str, int i10, int i11, int i12, int i13, int i14);

    private static native void nativeStopPublish(long j4);

    @Override // publisher.BasePublisher
    public final void start() {
        // Restarts with the settings stored by the last startPublish call.
        startPublish(this.address, this.latency, this.lossMaxTtl, this.maxBandwidth, this.sampleRate, this.channelCount);
    }

    @Override // publisher.BasePublisher
    public final void stop() {
        nativeStopPublish(this.nativeHandle);
    }

    public final boolean isRunning() {
        return nativeIsRunning(this.nativeHandle);
    }

    /**
     * Audio is sent only after the first video key frame has set started.
     */
    public final void sendAudioPacket(ByteBuffer byteBuffer, int i10) {
        if (nativeIsRunning(this.nativeHandle) && this.started) {
            long nativeMicroTime = RTMPPublisher.nativeMicroTime() - this.startTimeUs;
            long j4 = this.lastTimestampUs;
            // Keep audio timestamps at least one frame duration apart
            if (j4 > 0) {
                long j8 = this.frameDurationUs;
                if (nativeMicroTime - j4 <= j8) {
                    // At 48000 Hz a frame is 21333 us, so a packet 10 ms after the previous one is
                    // stamped previous + 21333.
                    nativeMicroTime = j4 + j8;
                }
            }
            this.lastTimestampUs = nativeMicroTime;
            nativeSendAdtsPacket(this.nativeHandle, byteBuffer, i10, nativeMicroTime);
        }
    }

    public final void sendVideoPacket(ByteBuffer byteBuffer, int i10, long j4, boolean z) {
        // Drop video until the first key frame arrives
        if (!nativeIsRunning(this.nativeHandle) || (!this.started && !z)) {
            return;
        }
        this.started = true;
        // Timestamps are relative to the publish start. Frames captured earlier are clamped to 0.
        nativeSendH26XPacket(this.nativeHandle, byteBuffer, i10, z, Math.max(j4 - this.startTimeUs, 0L));
    }

    public final void startPublish(String str, int i10, int i11, int i12, int i13, int i14) {
        // Does nothing while running, and the stored settings stay unchanged.
        if (nativeIsRunning(this.nativeHandle)) {
            return;
        }
        this.address = str;
        this.latency = i10;
        this.lossMaxTtl = i11;
        this.maxBandwidth = i12;
        this.sampleRate = i13;
        this.channelCount = i14;
        this.publishing = true;
        nativeStartPublish(this.nativeHandle, str, i10, i11, i12, i13, i14);
        // Duration of one 1024-sample audio frame in microseconds
        if (i13 > 0 && i14 > 0) {
            // 48000 Hz gives 1024000000 / 48000 = 21333 us. A non-positive rate or channel count
            // keeps the previous duration.
            this.frameDurationUs = 1024000000 / i13;
        }
        // The clock is reset after the native start. Clearing started makes video wait for a new
        // key frame.
        this.startTimeUs = RTMPPublisher.nativeMicroTime();
        this.lastTimestampUs = 0L;
        this.started = false;
    }

    public final void stopPublish() {
        this.publishing = false;
        this.retrying = false;
        // Clears pending reconnect work so an explicit stop is not undone by a retry.
        this.handler.removeCallbacksAndMessages(null);
        nativeStopPublish(this.nativeHandle);
    }

    @Override // java.lang.Object
    public final void finalize() {
        stopPublish();
        long j4 = this.nativeHandle;
        // The callback is detached before destroy so native code cannot call back into an object
        // being finalized.
        nativeSetErrorCallback(j4, null);
        nativeDestroy(j4);
    }
}
