/*
 * Shows an alert dialog with the given title and icon, and a message formatted from the
 * about_version string with the package's versionName. showAbout only forwards to show.
 */
package com.gallalio.android.common.about;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import com.gallalio.android.WebCam.R;

/**
 * The about dialog: the app's icon and name with its version.
 */
public class AboutActivity {

    public static void showAbout(Activity activity, int titleId, int iconId) {
        show(activity, titleId, iconId);
    }

    public static void show(Context context, int titleId, int iconId) {
        // Shown at once. The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setIcon(iconId)
                .setTitle(titleId)
                .setMessage(context.getString(R.string.about_version, getVersionName(context)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The manifest's versionName, or "" if the package can't be read. */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 ask for the basic package info only, which is enough for versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The message is then formatted with an empty version.
            return "";
        }
    }
}
