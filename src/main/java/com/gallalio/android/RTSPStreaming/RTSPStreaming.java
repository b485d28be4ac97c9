/*
 * Thin Java front for a native RTSP streaming handle. Each method forwards straight to native code
 * with the handle. Unlike the RTMP publishers, it keeps no session flags or timestamps: packets
 * carry no time from Java and are forwarded without checking isRunning.
 */
package com.gallalio.android.RTSPStreaming;

import java.nio.ByteBuffer;

public final class RTSPStreaming {

    static {
        // Only the streaming library is loaded here, not the C++ runtime that the RTMP classes
        // load first.
        System.loadLibrary("streaming");
    }

    private final long handle;

    private static final native long nativeCreate();
    private static final native void nativeDestroy(long handle);
    private static final native boolean nativeStartPublish(long handle, String username, String passwd, String path, String address, int port, int maxconn, int fps, int outbps, int mode, boolean istls);
    private static final native void nativeStopPublish(long handle);
    private static final native boolean nativeIsRunning(long handle);
    private static final native void nativeSendH264Packet(long handle, final ByteBuffer data, int length);
    private static final native void nativeSendHEVCPacket(long handle, final ByteBuffer data, int length);
    private static final native void nativeSendAdtsPacket(long handle, final ByteBuffer data, int length);
    private static final native void nativeSetStatusCallback(long handle, final IStatusCallback cb);

    public RTSPStreaming() {
        handle = nativeCreate();
    }

    public void sendAudio(final ByteBuffer data, int length) {
        nativeSendAdtsPacket(handle, data, length);
    }

    public void setStatusCallback(final IStatusCallback cb) {
        nativeSetStatusCallback(handle, cb);
    }

    public boolean isRunning() {
        return nativeIsRunning(handle);
    }

    /**
     * Returns the native start result directly; every argument is passed through without checks on
     * the Java side.
     */
    public boolean startPublish(String username, String passwd, String path, String address, int port, int maxconn, int fps, int outbps, int mode, boolean istls) {
        return nativeStartPublish(handle, username, passwd, path, address, port, maxconn, fps, outbps, mode, istls);
    }

    public void stopPublish() {
        nativeStopPublish(handle);
    }

    /**
     * Sends H.264 data; HEVC goes through sendHevc, so the codec depends on which method is
     * called.
     */
    public void sendVideo(ByteBuffer data, int length) {
        nativeSendH264Packet(handle, data, length);
    }

    public void sendHevc(ByteBuffer data, int length) {
        nativeSendHEVCPacket(handle, data, length);
    }

    @Override
    protected void finalize() throws Throwable {
        // The status callback is detached before the native handle is freed.
        nativeSetStatusCallback(handle, null);
        nativeDestroy(handle);
    }
}
