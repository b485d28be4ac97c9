/*
 * Wraps a native JPEG decoder that draws decoded frames onto a Surface, and also offers a static
 * native I420-to-JPEG encoder that needs no decoder. The nativeDecoder handle is the shared state,
 * and zero means no decoder exists. initialize creates it, decodeToSurface feeds compressed frames
 * to it, getWidth and getHeight read back the decoded size, and destroy frees it. The synchronized
 * methods check the handle before calling native code. The first thread that decodes is recorded,
 * and later calls from other threads only log a warning.
 */
package com.gallalio.android.LibJpeg;

import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

// 对libjpeg的一点封装, 解码jpeg并渲染到surface上, 同时提供I420到jpeg的编码
public class Decoder {
    static {
        System.loadLibrary("jpeg-jni");
    }

    private long nativeDecoder = 0;
    /**
     * Set by the first decodeToSurface call and never cleared, not even by destroy.
     */
    private long decodeThreadId = 0;

    private static native long createDecoder(Surface surface, boolean enableCrop);
    private static native void destroyDecoder(long decoder);
    private static native boolean decodeFrameToSurface(long nativeDecoder, byte[] buffer, int dataLength);
    private static native int getDecodedWidth(long nativeDecoder);
    private static native int getDecodedHeight(long nativeDecoder);

    public static native int nativeI420ToJpeg(ByteBuffer input, ByteBuffer output, int width, int height, int quality);

    public synchronized void destroy() {
        if (nativeDecoder != 0) {
            // Only a warning is logged; the native decoder is still destroyed.
            if (decodeThreadId != 0 && decodeThreadId != Thread.currentThread().getId()) {
                Log.w("JpegDecoder", "calling destroy & decodeToSurface on different thread");
            }

            destroyDecoder(nativeDecoder);
        }
        // Resetting to zero makes later decode and size calls return early and a second destroy do
        // nothing.
        nativeDecoder = 0;
    }

    public void initialize(Surface surface, boolean enableCrop) {
        // A decoder made earlier is destroyed first, so it does not leak.
        destroy();
        nativeDecoder = createDecoder(surface, enableCrop);
    }

    public synchronized boolean decodeToSurface(byte[] buffer, int dataLength) {
        if (nativeDecoder == 0) return false;

        // Whichever thread decodes first becomes the expected decoding thread.
        if (decodeThreadId == 0) {
            decodeThreadId = Thread.currentThread().getId();
        }

        if (decodeThreadId != Thread.currentThread().getId()) {
            Log.w("JpegDecoder", "calling decodeToSurface in multi-thread is not allow");
        }

        return decodeFrameToSurface(nativeDecoder, buffer, dataLength);
    }

    public synchronized int getHeight() {
        if (nativeDecoder == 0) return 0;

        return getDecodedHeight(nativeDecoder);
    }

    public synchronized int getWidth() {
        if (nativeDecoder == 0) return 0;

        return getDecodedWidth(nativeDecoder);
    }

    @Override
    public void finalize() {
        destroy();
    }
}
