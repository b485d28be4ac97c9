package com.gallalio.android.ServerPicker;

/**
 * Told of each camera server that discovery resolves, on the main thread.
 */
interface ServerListener {
	void onServerFound(ServerInfo info);
}
