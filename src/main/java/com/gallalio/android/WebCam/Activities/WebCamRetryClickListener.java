/*
 * Dialog button handler that asks the WebCam activity to retry, whatever button index it receives.
 */
package com.gallalio.android.WebCam.Activities;

import android.content.DialogInterface;

class WebCamRetryClickListener implements DialogInterface.OnClickListener {
    final WebCamActivity activity;

    WebCamRetryClickListener(WebCamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.retry();
    }
}
