/*
 * Recorder callback for the record key. When a recording stops, it posts a RecordSaveToast to the
 * UI thread, carrying the activity, the saved document and the toast's display name.
 */
package com.gallalio.android.WebCam.Activities;

import app.encoder.VideoRecorder;
import androidx.documentfile.provider.DocumentFile;

class RecordSaveListener implements VideoRecorder.RecorderCallback {
    final VideoActivity activity;
    final DocumentFile document;
    final String name;
    RecordSaveListener(VideoActivity activity, DocumentFile document, String name) {
        this.activity = activity;
        this.document = document;
        this.name = name;
    }

    @Override
    public void onRecordingStopped() {
        activity.runOnUiThread(new RecordSaveToast(this));
    }
}
