/*
 * Runs on the UI thread after a segment stops: it shows the saved path in a toast and reports the
 * document to the media scanner.
 */
package com.gallalio.android.WebCam.Activities;

import android.widget.Toast;

import com.gallalio.android.UI.ToastHelper;
import com.gallalio.android.WebCam.AppUtils;
import com.gallalio.android.WebCam.R;

class ShowSavedToastTask implements Runnable {
    final MotionRecordingCallback callback;
    ShowSavedToastTask(MotionRecordingCallback callback) {
        this.callback = callback;
    }
    @Override
    public void run() {
        ToastHelper.showToast(callback.activity, callback.activity.getString(R.string.text_save_client_capture)
                        + "\"" + callback.outputPath + "\"", Toast.LENGTH_SHORT);
        AppUtils.notifyMediaScannerForDocument(callback.activity, callback.outputDocument);
    }
}
