package com.gallalio.android.ServerPicker;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.gallalio.android.WebCam.AppUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Browses mDNS for "_http._tcp.local." services, which IpCameraServer announces with the text
 * "IP Camera for Android", on every IPv4 address of this device. JmDNS is started and closed off
 * the main thread; found servers are handed to the listener on the main thread.
 */
class ServerDiscovery implements ServiceListener {
	static final String SERVICE_TYPE = "_http._tcp.local.";
	static final String CAMERA_TEXT = "IP Camera for Android";

	final Handler handler = new Handler(Looper.getMainLooper());
	// One worker at most, so JmDNS is closed before it is created again; it ends when idle.
	final ExecutorService executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	final List<JmDNS> browsers = new ArrayList<JmDNS>();
	final WifiManager.MulticastLock multicastLock;
	volatile ServerListener listener;

	/**
	 * The address this device's own server announces itself on (IpCameraServer takes the first
	 * IPv4 address too).
	 */
	static String getLocalAddress(Context context) {
		List<String> ips = AppUtils.getIpAddresses(context, 4);
		return ips.isEmpty() ? "" : ips.get(0);
	}

	ServerDiscovery(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		multicastLock = wm.createMulticastLock("ipcamera_picker_multicastLock");
	}

	void start(ServerListener serverListener) {
		listener = serverListener;
		multicastLock.acquire();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
						if (!intf.isUp()) continue;
						for (InetAddress address : Collections.list(intf.getInetAddresses())) {
							if (address instanceof Inet4Address) {
								JmDNS jmDns = JmDNS.create(address);
								browsers.add(jmDns);
								jmDns.addServiceListener(SERVICE_TYPE, ServerDiscovery.this);
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	void stop() {
		listener = null;
		if (multicastLock.isHeld()) multicastLock.release();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				for (JmDNS jmDns : browsers) {
					try {
						jmDns.close();
					} catch (IOException ignored) {
					}
				}
				browsers.clear();
			}
		});
	}

	@Override
	public void serviceAdded(ServiceEvent event) {
		event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1);
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
	}

	@Override
	public void serviceResolved(ServiceEvent event) {
		ServiceInfo serviceInfo = event.getInfo();
		for (Inet4Address address : serviceInfo.getInet4Addresses()) {
			final ServerInfo info = new ServerInfo();
			info.name = serviceInfo.getName();
			info.address = address.getHostAddress();
			info.port = serviceInfo.getPort();
			info.type = new String(serviceInfo.getTextBytes(), StandardCharsets.UTF_8).contains(CAMERA_TEXT) ? 1 : 0;
			handler.post(new Runnable() {
				@Override
				public void run() {
					ServerListener l = listener;
					if (l != null) l.onServerFound(info);
				}
			});
		}
	}
}
