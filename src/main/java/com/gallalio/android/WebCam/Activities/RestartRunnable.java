package com.gallalio.android.WebCam.Activities;

/**
 * Posted after a cancelled request: builds the home screen again.
 */
class RestartRunnable implements Runnable {
    final WebCamActivity activity;

    RestartRunnable(WebCamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.retry();
    }
}
