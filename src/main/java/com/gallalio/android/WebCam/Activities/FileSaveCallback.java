/*
 * Recorder callback used when the record key stops an encoder recording; once stopped, it posts a
 * FileSaveTask to the activity's UI thread, carrying the document and path captured before the
 * stop.
 */
package com.gallalio.android.WebCam.Activities;

import androidx.documentfile.provider.DocumentFile;

import app.encoder.VideoRecorder;

class FileSaveCallback implements VideoRecorder.RecorderCallback {
    final LiveVideoActivity activity;
    final DocumentFile document;
    final String path;

    FileSaveCallback(LiveVideoActivity activity, DocumentFile document, String path) {
        this.activity = activity;
        this.document = document;
        this.path = path;
    }

    @Override
    public void onRecordingStopped() {
        this.activity.runOnUiThread(new FileSaveTask(this));
    }
}
