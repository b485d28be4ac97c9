/*
 * Dialog click handler that opens the help video through BaseVideoActivity.openHelpVideo for the
 * stored activity, whichever button was pressed.
 */
package com.gallalio.android.WebCam.Activities;

import android.content.DialogInterface;

class BaseServerClickListener implements DialogInterface.OnClickListener {
    final BaseServerActivity activity;

    BaseServerClickListener(BaseServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BaseVideoActivity.openHelpVideo(activity);
    }
}
