/*
 * Runs on the UI thread after releasePlayer's recording stops: asks the media scanner to index the
 * saved document, then shows the finished-recording message with the quoted path.
 */
package com.gallalio.android.WebCam.Activities;

import android.widget.Toast;

import com.gallalio.android.WebCam.AppUtils;
import com.gallalio.android.WebCam.R;

class MediaSaveTask implements Runnable {
    final MediaSaveCallback callback;

    MediaSaveTask(MediaSaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppUtils.notifyMediaScannerForDocument(callback.activity, callback.document);
        Toast.makeText(callback.activity, callback.activity.getString(R.string.strFinishedRecording) + "\"" + callback.path + "\"", Toast.LENGTH_LONG).show();
    }
}
