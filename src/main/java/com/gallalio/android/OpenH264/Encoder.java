/*
 * Wraps a native H.264 encoder and adds key-frame pacing and stepwise bitrate control. init
 * creates the encoder and derives a bitrate range from the frame size. encode then requests an
 * intra frame whenever the key-frame interval has passed, or once per second while
 * forceKeyFrameCount is positive, before encoding each I420 frame. The bitrate methods move the
 * rate within the minimum and maximum through setBitrateValue, which calls native code only when
 * the value changes. release frees the handle, and the encoding and query methods return null or
 * false while it is zero.
 */
package com.gallalio.android.OpenH264;

import java.nio.Buffer;
import java.nio.ByteBuffer;

// OPENH264的封装, 主要增加码率自适应
public class Encoder {
    static {
        System.loadLibrary("openh264");
        System.loadLibrary("openh264jni");
    }

    private long nativeEncoder = 0;
    private int currentBitrate = 0;
    private int maxBitrate = 0;
    private int minBitrate = 0;

    /**
     * Each positive count yields one forced key frame at most once a second, with one count used
     * per request.
     */
    public int forceKeyFrameCount = 0;
    private int keyFrameIntervalMs = 2000;
    /**
     * Starts at zero, so the first encode after init requests a key frame.
     */
    private long lastKeyFrameTime = 0;

    private native long createEncoder(int width, int height, int fps, int initQp);
    private native void destroyEncoder(long handle);
    private native ByteBuffer encodeFrameI420(long handle, ByteBuffer i420Bytes, int length, int width, int height);
    private native boolean lastFrameIsKeyFrame(long handle);
    private native void forceIntraFrame(long handle);
    private native void setBitrate(long handle, int value);
    private native ByteBuffer getSpsPpsData(long handle);

    public synchronized ByteBuffer encode(ByteBuffer i420data, int width, int height) {
        if (nativeEncoder == 0) return null;

        long curTime = System.currentTimeMillis();
        if (forceKeyFrameCount > 0) {
            // With a count of 3, key frames come about 1 s apart three times, and then the normal
            // interval takes over.
            if (curTime - lastKeyFrameTime > 1000) {
                forceKeyFrameCount--;
                lastKeyFrameTime = curTime;
                requestKeyFrame();
            }
        } else {
            if (curTime - lastKeyFrameTime > keyFrameIntervalMs) {
                lastKeyFrameTime = curTime;
                requestKeyFrame();
            }
        }
        ((Buffer) i420data).position(0);
        return encodeFrameI420(nativeEncoder, i420data, i420data.remaining(), width, height);
    }

    private synchronized void requestKeyFrame() {
        if (nativeEncoder != 0) {
            forceIntraFrame(nativeEncoder);
        }
    }

    private synchronized void setBitrateValue(int value) {
        // Skips the native call when the value is unchanged, so repeated requests cost nothing.
        if (nativeEncoder != 0 && currentBitrate != value) {
            setBitrate(nativeEncoder, value);
            currentBitrate = value;
        }
    }

    public void decreaseBitrate() {
        if (currentBitrate <= minBitrate) return;

        // Steps down by half the minimum: for 640x480 the rate goes from 1228800 to 1075200 and
        // stops at 307200.
        int val = currentBitrate - minBitrate / 2;
        if (val < minBitrate) val = minBitrate;

        setBitrateValue(val);
    }

    public void init(int width, int height, int fps, int keyFrameInterval) {
        nativeEncoder = createEncoder(width, height, fps, 0);

        // The maximum is four times the pixel count and the minimum equals the pixel count.
        maxBitrate = currentBitrate = width * height * 4;
        minBitrate = width * height;
        // keyFrameInterval is given in seconds.
        keyFrameIntervalMs = keyFrameInterval * 1000;

        lastKeyFrameTime = 0;

        // Set directly because currentBitrate already holds this value, so setBitrateValue would
        // skip the call.
        setBitrate(nativeEncoder, currentBitrate);
    }

    public synchronized void release() {
        if (nativeEncoder != 0) {
            destroyEncoder(nativeEncoder);
        }
        nativeEncoder = 0;
    }

    public synchronized ByteBuffer getSpsPps() {
        if (nativeEncoder == 0) return null;

        return getSpsPpsData(nativeEncoder);
    }

    public boolean isInitialized() {
        return nativeEncoder != 0;
    }

    public void restoreBitrate() {
        setBitrateValue(maxBitrate);
    }

    public void increaseBitrate() {
        if (currentBitrate >= maxBitrate) return;

        // Steps up by the same half-minimum and is clamped at the maximum.
        int val = currentBitrate + (minBitrate / 2);
        if (val > maxBitrate) val = maxBitrate;

        setBitrateValue(val);
    }

    @Override
    public void finalize() {
        release();
    }

    public synchronized boolean isLastFrameKeyFrame() {
        if (nativeEncoder == 0) return false;

        return lastFrameIsKeyFrame(nativeEncoder);
    }

    /**
     * Holds the encoder at the minimum bitrate while the publisher's queue drains; increaseBitrate
     * or restoreBitrate lift it again.
     */
    public void pause() {
        setBitrateValue(minBitrate);
    }

    public void setMediumBitrate() {
        // Three quarters of the maximum: 921600 for 640x480.
        setBitrateValue(maxBitrate * 3 / 4);
    }
}
