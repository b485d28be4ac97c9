/*
 * Recorder callback used by releasePlayer: once the recording stops, it posts a MediaSaveTask to
 * the activity's UI thread with the document and path captured before the stop.
 */
package com.gallalio.android.WebCam.Activities;

import androidx.documentfile.provider.DocumentFile;

import app.encoder.VideoRecorder;

class MediaSaveCallback implements VideoRecorder.RecorderCallback {
    final LiveVideoActivity activity;
    final DocumentFile document;
    final String path;

    MediaSaveCallback(LiveVideoActivity activity, DocumentFile document, String path) {
        this.activity = activity;
        this.document = document;
        this.path = path;
    }

    @Override
    public void onRecordingStopped() {
        this.activity.runOnUiThread(new MediaSaveTask(this));

    }
}
