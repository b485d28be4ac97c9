/*
 * Runs motion detection on video frames through a native detector and reports results through a
 * Handler. Each process call scales the luminance plane down to at most 640 pixels wide into a
 * shared direct buffer, then passes detection to a single-thread executor. The volatile processing
 * flag drops new frames until the worker finishes, and the worker holds each run for at least 250
 * ms, so detection runs at most about four times a second. A positive result goes to
 * DetectionHandler, which restarts a reset timer; when that timer fires, ResetTimerTask posts
 * false, so the listener hears true on motion and false after resetIntervalSeconds without new
 * motion. init must run before frames are accepted.
 */
package com.gallalio.android.OpenCV;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.os.Message;

import com.gallalio.android.OpenH264.Decoder;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MotionDetection {
    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("motiondetection");
    }

    /**
     * Zero means no detector, and then the process methods and detectFrame return at once.
     */
    private long nativeDetector = 0;
    public interface DetectionListener {
        void onDetectionResult(boolean result);
    }
    /**
     * Held weakly, so the listener can be collected while still registered; results are then
     * dropped silently.
     */
    private WeakReference<DetectionListener> listenerRef;
    /**
     * Reused across frames and reallocated only when the scaled size changes; the caller thread
     * writes it and the worker reads it, and the processing flag keeps the two from overlapping.
     */
    private ByteBuffer scaledBuffer;
    private Timer resetTimer;

    /**
     * Built with Handler's no-argument constructor, so messages are handled on the looper of the
     * thread that constructed this object.
     */
    final DetectionHandler handler = new DetectionHandler(this);
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set on the caller thread before scaling and cleared by the worker after detection and the
     * minimum wait.
     */
    private volatile boolean processing = false;
    /**
     * Read each time a new reset timer is scheduled, so a change applies from the next positive
     * result.
     */
    public int resetIntervalSeconds = 15;

    private native long createMotionDetector();
    private native void destroyMotionDetector(long handle);
    private native boolean detectFrameNV21(long handle, ByteBuffer buffer, int width, int height);

    /**
     * Synchronized with detectFrame, so the native detector cannot be destroyed during a native
     * detection call.
     */
    public synchronized void release() {
        if (nativeDetector != 0)
            destroyMotionDetector(nativeDetector);
        nativeDetector = 0;
        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer.purge();
            resetTimer = null;
        }
        // Shutdown still lets a queued task run, and init builds a new executor afterwards.
        executor.shutdown();
    }


    private void runDetectionAsync(final int width, final int height) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final long start = System.currentTimeMillis();

                    detectFrame(scaledBuffer, width, height);
                    // Pads each run to 250 ms: a detection that took 90 ms sleeps 160 ms, and one
                    // over 250 ms does not sleep.
                    final long reportTime = 250 - (System.currentTimeMillis() - start);
                    if (reportTime > 0) {
                        try {
                            Thread.sleep(reportTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Clearing the flag lets the next process call accept a frame.
                    processing = false;
                }
            });
        } catch (Exception e) {

        }
    }

    private synchronized void detectFrame(ByteBuffer buffer, int width, int height) {
        if (nativeDetector == 0) return;

        try {
            // Only positive results are posted here; false comes only from ResetTimerTask.
            if (detectFrameNV21(nativeDetector, buffer, width, height)) {
                final Message message = new Message();
                message.obj = true;
                handler.sendMessage(message);
            }
        } catch (Exception e) {

        }
    }

    private void cancelResetTimer() {
        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer.purge();
            resetTimer = null;
        }
    }

    public void init() {

        // Does nothing when already initialized; after release it recreates the detector and, if
        // needed, the executor.
        if (nativeDetector != 0) return;
        nativeDetector = createMotionDetector();

        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        processing = false;
    }

    @TargetApi(21)
    public void processImage(Image image, int realWidth, int realHeight) {
        if (nativeDetector == 0 || processing) return;

        processing = true;
        // Caps width at 640 and keeps the aspect ratio: 1920x1080 becomes 640x360, while 320x240
        // stays as it is with a ratio of 1.
        final int width = Math.min(realWidth, 640);
        final float resizeRatio = width * 1.0f / realWidth;
        final int height = (int) (realHeight * Math.min(resizeRatio, 1.0f));
        // One byte per pixel, because only luminance is kept: 640x360 needs 230400 bytes.
        final int scaledSize = width * height;
        if (scaledBuffer == null || scaledBuffer.capacity() != scaledSize)
            scaledBuffer = ByteBuffer.allocateDirect(scaledSize);

        final Rect crop = image.getCropRect();
        final Image.Plane[] planes = image.getPlanes();
        // Scales plane 0 (Y) using its row and pixel strides, starting from the crop rectangle's
        // top-left corner.
        Decoder.nativeScaleLuminanceImage(scaledBuffer, width, height, planes[0].getBuffer(),
                planes[0].getRowStride(), planes[0].getPixelStride(), crop.top, crop.left, realWidth, realHeight);

        runDetectionAsync(width, height);
    }

    public void setListener(DetectionListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    public void processBuffer(ByteBuffer buffer, int realWidth, int realHeight) {
        if (nativeDetector == 0 || processing) return;

        processing = true;
        final int width = Math.min(realWidth, 640);
        final float resizeRatio = width * 1.0f / realWidth;
        final int height = (int) (realHeight * Math.min(resizeRatio, 1.0f));
        final int scaledSize = width * height;
        if (scaledBuffer == null || scaledBuffer.capacity() != scaledSize)
            scaledBuffer = ByteBuffer.allocateDirect(scaledSize);

        // Passes the width as the stride for both source and target, so the source must be tightly
        // packed luminance.
        Decoder.nativeScaleLuminanceBuffer(buffer, realWidth, realWidth, realHeight,
                scaledBuffer, width, width, height);
        runDetectionAsync(width, height);
    }

    public void processBytes(byte[] bytes, int realWidth, int realHeight) {
        if (nativeDetector == 0 || processing) return;

        processing = true;
        final int width = Math.min(realWidth, 640);
        final float resizeRatio = width * 1.0f / realWidth;
        final int height = (int) (realHeight * Math.min(resizeRatio, 1.0f));
        final int scaledSize = width * height;
        if (scaledBuffer == null || scaledBuffer.capacity() != scaledSize)
            scaledBuffer = ByteBuffer.allocateDirect(scaledSize);

        // Same scaling as processBuffer, but the source is a byte array.
        Decoder.nativeScaleLuminance(bytes, realWidth, realWidth, realHeight,
                scaledBuffer, width, width, height);
        runDetectionAsync(width, height);
    }

    public boolean isInitialized() {
        return nativeDetector != 0;
    }

    @Override
    public void finalize() {
        release();
    }

    /**
     * Holds its owner weakly, so queued messages do not keep a released detector alive.
     */
    static final class DetectionHandler extends Handler {
        private final WeakReference<MotionDetection> detectionRef;

        DetectionHandler(MotionDetection detection) {
            detectionRef = new WeakReference<>(detection);
        }

        @Override
        public void handleMessage(Message msg) {
            final MotionDetection detection = detectionRef.get();
            if (detection == null) return;

            // The cast needs obj to be a Boolean, which both senders provide.
            final boolean result = (boolean) (msg.obj);
            if (result) {
                // Each positive result cancels the pending reset and schedules a new daemon timer,
                // so bursts of motion push the false report back.
                detection.cancelResetTimer();
                detection.resetTimer = new Timer(true);
                detection.resetTimer.schedule(new ResetTimerTask(detection), detection.resetIntervalSeconds * 1000);
            }

            if (detection.listenerRef != null) {
                // The listener is called for both true and false results.
                if (detection.listenerRef.get() != null) detection.listenerRef.get().onDetectionResult(result);
            }
        }
    }
}
