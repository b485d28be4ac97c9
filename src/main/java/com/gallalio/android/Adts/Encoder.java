/*
 * Wraps a native AAC encoder identified by a long handle, where 0 means closed. open frees any
 * earlier encoder and then creates one. submit feeds PCM, getEncodedData takes out one ADTS frame,
 * and close frees the handle. Because the handle is checked each time, calls made before open or
 * after close do nothing or return null.
 */
package com.gallalio.android.Adts;

import java.nio.ByteBuffer;

// AAC编码, 输入16位PCM, 输出带ADTS头的AAC帧
public class Encoder {
    static {
        System.loadLibrary("adts-jni");
    }

    private long handle = 0;

    private native long nativeOpen(int sampleRate, int channels);
    private native void nativeClose(long handle);
    private native void nativeSubmit(long handle, ByteBuffer pcm, int length);
    private native ByteBuffer nativeGetEncodedData(long handle);

    public synchronized void open(int sampleRate, int channels) {
        close();
        // If the native side returns 0, isOpened stays false and later calls are no-ops.
        handle = nativeOpen(sampleRate, channels);
    }

    public boolean isOpened() {
        return handle != 0;
    }

    public synchronized void submit(ByteBuffer pcm, int length) {
        if (handle != 0) nativeSubmit(handle, pcm, length);
    }

    /**
     * Returns one ADTS frame, or null when no whole frame is ready.
     */
    public synchronized ByteBuffer getEncodedData() {
        if (handle == 0) return null;

        return nativeGetEncodedData(handle);
    }

    public synchronized void close() {
        if (handle != 0) nativeClose(handle);
        // Reset unconditionally, so calling close twice is harmless.
        handle = 0;
    }
}
