/*
 * Receives the recorder's stop event for one finished motion segment, keeping the activity, path
 * and document captured before the recorder moved on to the next file. It then shows a toast on
 * the UI thread and starts the upload on a new thread.
 */
package com.gallalio.android.WebCam.Activities;

import app.encoder.VideoRecorder;

class MotionRecordingCallback implements VideoRecorder.RecorderCallback {
    final BaseServerActivity activity;
    final String outputPath;
    final androidx.documentfile.provider.DocumentFile outputDocument;

    MotionRecordingCallback(BaseServerActivity activity, String outputPath, androidx.documentfile.provider.DocumentFile outputDocument) {
        this.activity = activity;
        this.outputPath = outputPath;
        this.outputDocument = outputDocument;
    }

    @Override
    public void onRecordingStopped() {
        // The toast and media scan go to the UI thread, while the upload runs on its own thread.
        activity.runOnUiThread(new ShowSavedToastTask(this));
        new Thread(new RegisterSavedFileTask(this)).start();
    }
}
