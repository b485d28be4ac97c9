/*
 * Handles a pick in the font dialog by showing the chosen family as the text_font preference
 * summary and saving it under the same key in the default shared preferences.
 */
package com.gallalio.android.WebCam.Activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

class SettingsFontClickListener implements DialogInterface.OnClickListener {
    final SettingsActivity.SettingsFragment owner;

    SettingsFontClickListener(SettingsActivity.SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Preference fontPref = owner.findPreference("text_font");
        // which is the index of the tapped row and is used directly as an index into
        // SettingsActivity.fontFamilies.
        fontPref.setSummary(SettingsActivity.fontFamilies[which]);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(owner.settingsActivity);
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putString("text_font", SettingsActivity.fontFamilies[which]);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
}
