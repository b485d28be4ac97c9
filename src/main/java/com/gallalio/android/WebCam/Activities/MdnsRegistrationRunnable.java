/*
 * Recreates the activity's JmDNS instance on the device's local IP address. If an instance exists,
 * it first removes the listener from it and closes it. It then creates a new instance and
 * registers the same listener for _http._tcp.local. services. Each step prints and ignores its own
 * exceptions, so a failed close still lets creation run.
 */
package com.gallalio.android.WebCam.Activities;

import com.gallalio.android.WebCam.AppUtils;

class MdnsRegistrationRunnable implements Runnable {
    final BaseVideoActivity baseActivity;

    MdnsRegistrationRunnable(BaseVideoActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    @Override
    public void run() {
        try {
            if (baseActivity.mdnsService != null) {
                baseActivity.mdnsService.removeServiceListener("_http._tcp.local.", baseActivity.mdnsListener);
                baseActivity.mdnsService.close();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        try {
            baseActivity.mdnsService = javax.jmdns.JmDNS.create(AppUtils.getLocalIpAddress());
            baseActivity.mdnsService.addServiceListener("_http._tcp.local.", baseActivity.mdnsListener);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
}
