/*
 * An ArrayAdapter of ServerInfo shown with the platform's two-line row. addServer drops a server
 * whose address, port and name all match an existing row. getView replaces both texts with the
 * name and host:port.
 */
package com.gallalio.android.ServerPicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of found servers: the announced name over host:port. A server seen again is not added twice.
 */
class ServerListAdapter extends ArrayAdapter<ServerInfo> {

	ServerListAdapter(Context context, List<ServerInfo> servers) {
		// ArrayAdapter fills text1 from toString, which getView then overwrites.
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, servers);
	}

	void addServer(ServerInfo info) {
		for (int i = 0; i < getCount(); i++) {
			ServerInfo s = getItem(i);
			// A linear scan over every row. The same name and address on a different port still
			// gets a new row.
			if (s.address.equals(info.address) && s.port == info.port && s.name.equals(info.name))
				return;
		}
		add(info);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView when given one. The two lines after it set both texts on every call,
		// so recycled rows show no stale text.
		View view = super.getView(position, convertView, parent);
		ServerInfo info = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(info.name);
		((TextView) view.findViewById(android.R.id.text2)).setText(info.address + ":" + info.port);
		return view;
	}
}
