package com.gallalio.android.WebCam.Activities;

import android.widget.Toast;

import com.gallalio.android.WebCam.AppUtils;

/**
 * Scans the finished document so it appears in media apps, then shows its path.
 */
class FileSaveTask implements Runnable {
    final FileSaveCallback callback;

    FileSaveTask(FileSaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppUtils.notifyMediaScannerForDocument(this.callback.activity, this.callback.document);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.callback.activity, this.callback.activity.getString(2131624230) + "\"" + this.callback.path + "\"", 1).show();

    }
}
