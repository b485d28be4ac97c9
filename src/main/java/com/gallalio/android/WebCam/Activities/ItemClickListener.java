package com.gallalio.android.WebCam.Activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;

/**
 * Opens the saved stream of the tapped row in the viewer. Row positions are indices into the saved
 * array.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
    final WebCamActivity activity;

    ItemClickListener(WebCamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject item = activity.getSavedList().optJSONObject(position);
        if (item == null) return;
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra("title", item.optString("title"));
        intent.putExtra("url", item.optString("url"));
        intent.putExtra("user", item.optString("user"));
        intent.putExtra("passwd", item.optString("passwd"));
        activity.startActivity(intent);
    }
}
