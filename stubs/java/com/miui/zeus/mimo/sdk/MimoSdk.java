// Stand-in for the Mimo ad SDK's MimoSdk (not served by any registry): set-up calls that do nothing,
// since no ads are ever served here.
package com.miui.zeus.mimo.sdk;

import android.content.Context;

public class MimoSdk {
    public static void init(Context context, String appId) {
    }

    public static void setStagingOn(boolean on) {
    }

    public static void setDebugOn(boolean on) {
    }
}
