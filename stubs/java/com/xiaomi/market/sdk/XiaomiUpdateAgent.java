// Stand-in for the update SDK's XiaomiUpdateAgent (not served by any registry): the update check
// never finds an update, so it does nothing.
package com.xiaomi.market.sdk;

import android.content.Context;

public class XiaomiUpdateAgent {
    public static void setCheckUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void update(Context context) {
    }

    public static void update(Context context, boolean forceUpdate) {
    }
}
