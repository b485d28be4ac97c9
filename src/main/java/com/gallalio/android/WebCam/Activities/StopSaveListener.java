/*
 * Counterpart of RecordSaveListener that stopStream uses. When the recorder reports it has
 * stopped, it posts a StopSaveToast to the UI thread with the activity, document and name.
 */
package com.gallalio.android.WebCam.Activities;

import app.encoder.VideoRecorder;
import androidx.documentfile.provider.DocumentFile;

class StopSaveListener implements VideoRecorder.RecorderCallback {
    final VideoActivity activity;
    final DocumentFile document;
    final String name;
    StopSaveListener(VideoActivity activity, DocumentFile document, String name) {
        this.activity = activity;
        this.document = document;
        this.name = name;
    }

    @Override
    public void onRecordingStopped() {
        activity.runOnUiThread(new StopSaveToast(this));
    }
}
