package com.gallalio.android.WebCam.Activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Starts the camera server screen that "camera_api" picks: "0" the legacy Camera one, otherwise
 * the camera2 one.
 */
class ManageButtonListener implements View.OnClickListener {
    final WebCamActivity activity;

    ManageButtonListener(WebCamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String api = PreferenceManager.getDefaultSharedPreferences(activity).getString("camera_api", "1");
        activity.startActivity(new Intent(activity, "0".equals(api) ? ServerActivity.class : ServerNgActivity.class));
    }
}
