/*
 * Shows one toast at a time by cancelling the previous one, held in a static field shared by all
 * callers, before showing a new one. The resource overload resolves the string and calls the text
 * overload.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    private static Toast currentToast;

    public static void showToast(Context context, String text, int duration) {
        if (currentToast != null) {
            try {
                // Any exception from cancel is swallowed so the new toast still shows.
                currentToast.cancel();
            } catch (Exception e) {
                // ignored
            }
        }
        currentToast = Toast.makeText(context, text, duration);
        currentToast.show();
    }

    public static void showToast(Context context, int stringResId, int duration) {
        showToast(context, context.getString(stringResId), duration);
    }
}
