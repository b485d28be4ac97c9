package com.gallalio.android.WebCam.Activities;

import android.content.Intent;
import android.view.View;

import com.gallalio.android.ServerPicker.ServerPickerActivity;

/**
 * Opens the server picker; its result (request 2) opens the editor prefilled with the found server.
 */
class AddButtonListener implements View.OnClickListener {
    final WebCamActivity activity;

    AddButtonListener(WebCamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(new Intent(activity, ServerPickerActivity.class), 2);
    }
}
