package com.gallalio.android.WebCam.Activities;

import app.encoder.VideoRecorder;
import a.i.a.a_2;

/**
 * Callback for a recording stopped with the record button. It forwards to the UI thread for the
 * toast and media-scan notice.
 */
class RecordSaveListener implements VideoRecorder.RecorderCallback {
    final VideoActivity activity;
    final a_2 document;
    final String name;
    RecordSaveListener(VideoActivity activity, a_2 document, String name) {
        this.activity = activity;
        this.document = document;
        this.name = name;
    }

    @Override
    public void onSaved() {
        activity.runOnUiThread(new RecordSaveToast(this));
    }
}
