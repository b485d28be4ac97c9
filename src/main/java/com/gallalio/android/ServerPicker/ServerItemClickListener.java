/*
 * When a row is tapped, sends that row's server name, address and port back to the caller with
 * RESULT_OK and closes the picker.
 */
package com.gallalio.android.ServerPicker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Returns the picked server: extra_title, extra_host and extra_port.
 */
class ServerItemClickListener implements AdapterView.OnItemClickListener {
	final ServerPickerActivity activity;

	ServerItemClickListener(ServerPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tap position is used as an index straight into the adapter.
		ServerInfo info = activity.adapter.getItem(position);
		Intent data = new Intent();
		data.putExtra("extra_title", info.name);
		data.putExtra("extra_host", info.address);
		// The port is stored as an int extra, so the receiver must read it with getIntExtra.
		data.putExtra("extra_port", info.port);
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}
}
