/*
 * Sets up the encoder settings screen. After inflating preferences_encoder, it reads each of the
 * three bitrate strings from default shared preferences, with "2" when none is stored, and passes
 * each to B on its EditTextPreference. It then attaches the shared bitrateConverter and
 * bitrateFilter from CommonFragment to each field. The hardware encoder profile list gets
 * encoderProfileFilter and is then passed its own F() value.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import com.gallalio.android.WebCam.R;

public class EncoderFragment extends CommonFragment {
    @Override
    public final void X(String rootKey) {
        setPreferencesFromResource(R.xml.preferences_encoder, rootKey);
        final Context context = o();
        // With no context nothing below runs, so no handler is attached and no stored value is
        // pushed.
        if (context == null) return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The casts have no null checks, so every key used here must exist in preferences_encoder.
        EditTextPreference prefBitrate = (EditTextPreference) findPreference("server_bitrate");
        prefBitrate.B(prefs.getString("server_bitrate", "2"));
        prefBitrate.r = bitrateConverter;
        prefBitrate.h0 = bitrateFilter;

        EditTextPreference prefHevcBitrate = (EditTextPreference) findPreference("server_hevc_bitrate");
        prefHevcBitrate.B(prefs.getString("server_hevc_bitrate", "2"));
        prefHevcBitrate.r = bitrateConverter;
        prefHevcBitrate.h0 = bitrateFilter;

        EditTextPreference prefAv1Bitrate = (EditTextPreference) findPreference("server_av1_bitrate");
        prefAv1Bitrate.B(prefs.getString("server_av1_bitrate", "2"));
        prefAv1Bitrate.r = bitrateConverter;
        prefAv1Bitrate.h0 = bitrateFilter;

        ListPreference prefHwEncProfile = (ListPreference) findPreference("hw_encoder_profile");
        // The handler is assigned before B receives F(), so it is already in place when B runs.
        prefHwEncProfile.r = encoderProfileFilter;
        prefHwEncProfile.B(prefHwEncProfile.F());
    }

}
