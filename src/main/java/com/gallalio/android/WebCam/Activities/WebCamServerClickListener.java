package com.gallalio.android.WebCam.Activities;

import android.content.DialogInterface;

/**
 * Dialog button handler that forwards to WebCamActivity.enterPipAndOpenHome. Which button was
 * pressed is not passed on.
 */
class WebCamServerClickListener implements DialogInterface.OnClickListener {
    final BaseServerActivity activity;

    WebCamServerClickListener(BaseServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        WebCamActivity.enterPipAndOpenHome(activity);
    }
}
