/*
 * Configures the FTP upload screen and takes the QR-scan result for its URL. X inflates
 * preferences_ftp and turns the URL entry into a scannable URI field with a QrScanAction. It
 * attaches the shared text handlers to the user field and passwordFilter to the password field.
 * The verify entry gets a TaskGroup built from the URL, user and password preference objects.
 * onActivityResult writes non-empty scanned text back into the same ftp_url preference.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;

import androidx.emoji2.text.n_2;
import androidx.preference.EditTextPreference;

import com.gallalio.android.WebCam.R;

import scanner.QrScanAction;
import tasks.TaskGroup;

public class FTPFragment extends CommonFragment {
    @Override
    public final void X(String rootKey) {
        setPreferencesFromResource(R.xml.preferences_ftp, rootKey);
        final Context context = o();
        if (context == null) return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final QrInputPreference prefUrl = (QrInputPreference) findPreference("ftp_url");
        prefUrl.inputType = InputType.TYPE_TEXT_VARIATION_URI;
        prefUrl.scanEnabled = true;
        prefUrl.B(prefs.getString("ftp_url", "ftp://"));
        prefUrl.r = new n_2(context, 1);
        // The scan action is given this fragment and the context, so the fragment is the object
        // that can receive its activity result.
        prefUrl.scanListener = new QrScanAction(this, context, 9, false);

        EditTextPreference prefUser = (EditTextPreference) findPreference("ftp_user");
        prefUser.B(prefs.getString("ftp_user", ""));
        prefUser.r = textConverter;
        prefUser.h0 = userTextFilter;

        EditTextPreference prefPassword = (EditTextPreference) findPreference("ftp_password");
        // The password field gets only its filter; no stored value is pushed into it, unlike the
        // user field.
        prefPassword.h0 = passwordFilter;

        // TaskGroup receives the live preference objects rather than copies of their values, plus
        // code 13.
        findPreference("verify_ftp_server").s = new TaskGroup(context, prefUrl, prefUser, prefPassword, 13);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Context context = o();
        if (context == null) return;

        if (resultCode == Activity.RESULT_OK) {
            // Only an OK result with request code 3 is handled; any other result is ignored.
            if (requestCode == 3) {
                // The text comes from the standard EXTRA_TEXT key; a missing or empty string
                // leaves the URL as it was.
                final String qrContent = data.getStringExtra("android.intent.extra.TEXT");
                if (!TextUtils.isEmpty(qrContent)) {
                    ((QrInputPreference) findPreference("ftp_url")).setScannedText(qrContent);
                }
            }
        }
    }
}
