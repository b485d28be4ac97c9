/*
 * Application variant that runs the base setup first, then initializes the MimoSdk ad library with
 * staging and debug disabled.
 */
package com.gallalio.android.WebCam;

import com.miui.zeus.mimo.sdk.MimoSdk;

public class WebCamApplication0 extends WebCamApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        MimoSdk.init(this, "YOUR_MIMO_APP_ID");
        MimoSdk.setStagingOn(false);
        MimoSdk.setDebugOn(false);
    }
}
