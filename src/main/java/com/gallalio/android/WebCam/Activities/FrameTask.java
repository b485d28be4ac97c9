package com.gallalio.android.WebCam.Activities;

/**
 * Runs on FrameProcessor's single executor thread and encodes the frame that was last converted.
 */
class FrameTask implements Runnable {
    final FrameProcessor processor;

    FrameTask(FrameProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void run() {
        processor.activity.processFrame(processor.i420Buffer, processor.frameWidth, processor.frameHeight);

        // Cleared only after encoding, so onPreviewFrame does not overwrite i420Buffer while the
        // encoder reads it.
        processor.processing = false;
    }
}
