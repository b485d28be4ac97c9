/*
 * Dialog button handler that renames a saved RTMP server entry: it reads the edited title and, if
 * it differs, stores a new JSON record at the same position.
 */
package com.gallalio.android.WebCam.Activities;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

class RTMPRenameClickListener implements DialogInterface.OnClickListener {
    final RTMPListActivity activity;
    final EditText text;
    final RTMPListActivity.ServerEntry item;
    final int position;

    RTMPRenameClickListener(RTMPListActivity activity, EditText text, RTMPListActivity.ServerEntry item, int position) {
        this.activity = activity;
        this.text = text;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String title = text.getText().toString();
        // An unchanged title writes nothing; the comparison is exact and case-sensitive.
        if (item.title.equals(title))
            return;
        try {
            // The server address and stream key are copied from the existing entry so only the
            // title changes.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", title);
            jsonObject.put("rtmp_server", item.rtmpServer);
            jsonObject.put("rtmp_stream_key", item.streamKey);
            activity.putItemAt(jsonObject, position);
        } catch (Exception e) {

        }
    }
}
