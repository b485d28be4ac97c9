/*
 * Runs on the UI thread after a recording stops. It asks the media scanner to index the saved
 * document, then shows a long toast with the fileSaved text and the quoted name.
 */
package com.gallalio.android.WebCam.Activities;

import android.widget.Toast;

import com.gallalio.android.WebCam.AppUtils;
import com.gallalio.android.WebCam.R;

class RecordSaveToast implements Runnable {
    final RecordSaveListener listener;

    RecordSaveToast(RecordSaveListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        AppUtils.notifyMediaScannerForDocument(listener.activity, listener.document);
        Toast.makeText(listener.activity, listener.activity.getString(R.string.fileSaved) + "\"" + listener.name + "\"", Toast.LENGTH_LONG).show();
    }
}
