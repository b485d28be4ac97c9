/*
 * Background step for a finished segment: it hands the saved document and its bare file name to
 * the application's upload routine, taking both from the callback.
 */
package com.gallalio.android.WebCam.Activities;

import com.gallalio.android.WebCam.WebCamApplication;

import java.io.File;

class RegisterSavedFileTask implements Runnable {
    final MotionRecordingCallback callback;
    RegisterSavedFileTask(MotionRecordingCallback callback) {
        this.callback = callback;
    }
    @Override
    public void run() {
        WebCamApplication.uploadPhoto(callback.activity.getApplicationContext(),
            callback.outputDocument, new File(callback.outputPath).getName());
    }
}
