package com.gallalio.android.WebCam.Activities;

import android.hardware.Camera;

import com.gallalio.android.OpenH264.Decoder;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Re-queues the camera buffer, passes every frame to the activity, and converts and hands off for
 * encoding only one frame at a time.
 */
class FrameProcessor implements Camera.PreviewCallback {
    final ServerActivity activity;
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        Camera cam = activity.cameraController.camera;

        // Receives every frame, including ones skipped for encoding.
        activity.feedMotionBytes(bytes, activity.encodeWidth, activity.encodeHeight);

        // Frames arriving while the previous one is still being encoded are skipped. The buffer
        // goes back to the camera on every frame once read, so the camera keeps a buffer to fill
        // and never fills one that is still being read.
        if (processing || !activity.hasFrameConsumers()) {
            if (cam != null) cam.addCallbackBuffer(bytes);
            return;
        }

        processing = true;
        // The size is fixed here, so the task encodes with the size the buffer was converted at.
        frameWidth = activity.encodeWidth;
        frameHeight = activity.encodeHeight;

        // I420 is also 12 bits per pixel: 640x480 needs 460800 bytes. A new direct buffer is made
        // only when the size changes.
        int len = frameWidth * frameHeight * 3 / 2;
        if (i420Buffer == null || i420Buffer.capacity() != len) {
            i420Buffer = ByteBuffer.allocateDirect(len);
        }

        Decoder.nativeNV21toI420Buffer(bytes, i420Buffer, frameWidth, frameHeight);
        if (cam != null) cam.addCallbackBuffer(bytes);

        activity.blendOverlay(i420Buffer, frameWidth, frameHeight);

        executor.execute(task);
    }

    ByteBuffer i420Buffer;
    int frameWidth, frameHeight;
    final ExecutorService executor;
    volatile boolean processing;
    private final Runnable task;

    FrameProcessor(ServerActivity activity) {
        this.activity = activity;
        frameWidth = 0;
        frameHeight = 0;
        // A single thread encodes frames in submission order.
        executor = Executors.newSingleThreadExecutor();
        processing = false;
        task = new FrameTask(this);
    }
}
