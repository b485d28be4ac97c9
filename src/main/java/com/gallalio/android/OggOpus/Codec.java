/*
 * Holds one native Opus encoder handle and one native Opus decoder handle, which are managed
 * independently. createEncoder and createDecoder replace any existing handle, and releaseEncoder
 * and releaseDecoder free it and reset it to zero. While the matching handle is zero, the frame
 * and header methods return null and the format queries return 0. Encoding takes PCM in a
 * ByteBuffer and returns the native result as a ByteBuffer. fetchOggHeader reads the stream header
 * from the encoder, so the encoder must be created before it. The decoder's channel count and
 * sample rate are read from the decoder handle.
 */
package com.gallalio.android.OggOpus;

import java.nio.ByteBuffer;

// OPUS的封装
public class Codec {
    static {
        System.loadLibrary("opus-jni");
    }

    /**
     * Zero means no native encoder exists.
     */
    private long encoderHandle = 0;
    /**
     * Zero means no native decoder exists.
     */
    private long decoderHandle = 0;

    private native long initDecoder();
    private native void destroyDecoder(long decoder);
    private native ByteBuffer decode(long decoder, byte[] srcData, int sizeInBytes);

    private native long initEncoder(int sampleRate, int channels);
    private native void destroyEncoder(long encoder);
    private native ByteBuffer encode(long encoder, ByteBuffer pcm, int sizeInBytes);
    private native int getChannelCount(long decoder);
    private native int getSampleRate(long decoder);
    private native ByteBuffer getOggHeader(long encoder);

    public synchronized ByteBuffer encodeFrame(ByteBuffer pcm, int size) {
        if (encoderHandle == 0) return null;

        return encode(encoderHandle, pcm, size);
    }

    public synchronized ByteBuffer decodeFrame(byte[] srcData, int size) {
        if (decoderHandle == 0) return null;

        return decode(decoderHandle, srcData, size);
    }

    public void createDecoder() {
        // A decoder made earlier is destroyed first, so it does not leak.
        releaseDecoder();
        decoderHandle = initDecoder();
    }

    public void createEncoder(int sampleRate, int channels) {
        // An encoder made earlier is destroyed first, so it does not leak.
        releaseEncoder();
        encoderHandle = initEncoder(sampleRate, channels);
    }

    public synchronized void releaseDecoder() {
        if (decoderHandle != 0) {
            destroyDecoder(decoderHandle);
        }
        // Resetting to zero lets a repeated release pass without a second native destroy.
        decoderHandle = 0;
    }

    public synchronized void releaseEncoder() {
        if (encoderHandle != 0) {
            destroyEncoder(encoderHandle);
        }
        encoderHandle = 0;
    }

    public synchronized int getDecoderChannels() {
        if (decoderHandle == 0) return 0;

        return getChannelCount(decoderHandle);
    }

    public synchronized int getDecoderSampleRate() {
        if (decoderHandle == 0) return 0;

        return getSampleRate(decoderHandle);
    }

    public synchronized ByteBuffer fetchOggHeader() {
        if (encoderHandle == 0) return null;

        return getOggHeader(encoderHandle);
    }

    /**
     * Reads only the handle field, without taking the lock the other methods hold.
     */
    public boolean isEncoderInitialized() {
        return encoderHandle != 0;
    }
}
