/*
 * Runs on the UI thread after an encoder recording stops: asks the media scanner to index the
 * saved document, then shows the recording_saved message followed by the quoted path.
 */
package com.gallalio.android.WebCam.Activities;

import android.widget.Toast;

import com.gallalio.android.WebCam.AppUtils;
import com.gallalio.android.WebCam.R;

class FileSaveTask implements Runnable {
    final FileSaveCallback callback;

    FileSaveTask(FileSaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppUtils.notifyMediaScannerForDocument(this.callback.activity, this.callback.document);
        Toast.makeText(this.callback.activity, this.callback.activity.getString(R.string.recording_saved) + "\"" + this.callback.path + "\"", Toast.LENGTH_LONG).show();

    }
}
