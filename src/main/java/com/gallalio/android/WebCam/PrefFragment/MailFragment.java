/*
 * Sets up the SMTP mail settings screen. Each text field is seeded through B from default shared
 * preferences and then given a converter and filter from CommonFragment. The port uses the port
 * pair, the address uses mailAddressFilter, and the server and user fields both reuse
 * userTextFilter. The password only gets passwordFilter, and the verify entry gets a
 * ContextListener holding the context.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.gallalio.android.WebCam.R;

public class MailFragment extends CommonFragment {
    @Override
    public final void X(String rootKey) {
        setPreferencesFromResource(R.xml.preferences_mail, rootKey);
        final Context context = o();
        if (context == null) return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        EditTextPreference prefMailServerPort = (EditTextPreference) findPreference("mail_smtp_server_port");
        // With nothing stored, the port falls back to 25, the standard SMTP port.
        prefMailServerPort.B(prefs.getString("mail_smtp_server_port", "25"));
        prefMailServerPort.r = portConverter;
        prefMailServerPort.h0 = portFilter;

        EditTextPreference prefMailAddress = (EditTextPreference) findPreference("mail_address");
        prefMailAddress.B(prefs.getString("mail_address", ""));
        prefMailAddress.r = textConverter;
        prefMailAddress.h0 = mailAddressFilter;

        EditTextPreference prefMailServerAddress = (EditTextPreference) findPreference("mail_smtp_server");
        prefMailServerAddress.B(prefs.getString("mail_smtp_server", ""));
        prefMailServerAddress.r = textConverter;
        // The server address shares the userTextFilter object with the user name, not
        // mailAddressFilter.
        prefMailServerAddress.h0 = userTextFilter;

        EditTextPreference prefMailServerUser = (EditTextPreference) findPreference("mail_smtp_user");
        prefMailServerUser.B(prefs.getString("mail_smtp_user", ""));
        prefMailServerUser.r = textConverter;
        prefMailServerUser.h0 = userTextFilter;

        EditTextPreference prefMailServerPassword = (EditTextPreference) findPreference("mail_smtp_password");
        // The password is not seeded from stored preferences; only its filter is set.
        prefMailServerPassword.h0 = passwordFilter;

        Preference prefVerify = findPreference("verify_smtp_settings");
        prefVerify.s = new ContextListener(context);
    }
}
