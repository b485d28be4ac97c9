package com.gallalio.android.WebCam.Activities;

import android.view.ContextMenu;
import android.view.View;

import com.gallalio.android.WebCam.R;

/**
 * Long press on a saved stream offers modify, delete and share; the choice reaches
 * WebCamActivity.onContextItemSelected.
 */
class ContextMenuListener implements View.OnCreateContextMenuListener {
    final WebCamActivity activity;

    ContextMenuListener(WebCamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        activity.getMenuInflater().inflate(R.menu.list_context, menu);
    }
}
