package com.gallalio.android.ServerPicker;

/**
 * One server found on the network. type is 1 for a camera server that announces itself the way
 * IpCameraServer does, 0 for any other HTTP service.
 */
class ServerInfo {
	String name;
	String address;
	int port;
	int type;
}
