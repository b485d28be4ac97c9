/*
 * Settings screen for the camera server, built from R.xml.prefs and backed by the default
 * SharedPreferences. onCreate shows each stored value as its preference summary, using the same
 * defaults as the getters, and attaches one change or click listener per entry to handle updates.
 * The snapshot folder is chosen in another activity whose result returns in onActivityResult under
 * request code 0, where it is saved and shown. getSnapshotFolder lets other screens, such as the
 * video view, read the same setting.
 */
package com.gallalio.android.WebCam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class Preferences extends SherlockPreferenceActivity {
	/**
	 * Computed once, when the class loads, as an "IPCamera" folder under the external storage
	 * root; it is used wherever "snapshot_folder" has no stored value.
	 */
	public static final String defaultSnapshotFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/IPCamera";
	Preference snapshotFolderPref;
	
	public static String getSnapshotFolder(final Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("snapshot_folder", defaultSnapshotFolder);
	}
	
	/**
	 * Asks the launcher, by broadcast, to add a home-screen shortcut that opens ServerActivity;
	 * setting "duplicate" to false requests no second copy.
	 */
	public void createShortcut() {
		Intent shortcutIntent = new Intent();
		shortcutIntent.setClass(this, ServerActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.icon);

		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra("duplicate", false);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

		sendBroadcast(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				final SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor edit = prefs.edit();
				// Saved with commit(), which writes synchronously, before the summary is set to
				// the same path.
				edit.putString("snapshot_folder", data.getStringExtra("file_path"));
				edit.commit();
				this.snapshotFolderPref.setSummary(data.getStringExtra("file_path"));
			}
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.prefs);
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		EditTextPreference ePref = (EditTextPreference) findPreference("PageTitle");
		String str = ePref.getText();
		// An empty or unset title shows the default title, formatted with the device model, as the
		// summary only; the stored value stays empty.
		if(str==null || str.length()<=0)
			str = String.format(getString(R.string.default_title), Build.MODEL);
		ePref.setSummary(str);
		ePref.setOnPreferenceChangeListener(new TitleChangeListener(this));			
		
		str = prefs.getString("snapshot_folder", defaultSnapshotFolder);
		this.snapshotFolderPref = findPreference("snapshot_folder");
		this.snapshotFolderPref.setSummary(str);
		this.snapshotFolderPref.setOnPreferenceClickListener(new SnapshotFolderClickListener(this));		
		
		Preference shortcutPref = findPreference("create_shortcut");
		shortcutPref.setOnPreferenceClickListener(new ShortcutClickListener(this));		
		
		str = prefs.getString("Port", Integer.toString(8081));
		ePref = (EditTextPreference) findPreference("Port");
		// Writing the value back with setText keeps the edit dialog in step with the summary,
		// including the 8081 default when nothing is stored.
		ePref.setText(str);
		ePref.setSummary(str);
		ePref.setOnPreferenceChangeListener(new PortChangeListener(this));	
		
		str = prefs.getString("MaxClients", Integer.toString(4));
		ePref = (EditTextPreference) findPreference("MaxClients");
		ePref.setText(str);
		ePref.setSummary(str);
		ePref.setOnPreferenceChangeListener(new MaxClientsChangeListener(this));		
		
		// User and Password default to "admin". Only the summary is set here, not the field text;
		// the password's summary is masked, so the password is not shown.
		str = prefs.getString("User", "admin");
		ePref = (EditTextPreference) findPreference("User");
		ePref.setSummary(str);
		ePref.setOnPreferenceChangeListener(new UserChangeListener(this));
		
		str = prefs.getString("Password", "admin");		
		ePref = (EditTextPreference) findPreference("Password");
		ePref.setSummary(str.length() > 0 ? "******" : "");
		ePref.setOnPreferenceChangeListener(new PasswordChangeListener(this));

		// Set up front, so the caller receives RESULT_OK when this screen finishes unless a later
		// call changes it.
		this.setResult(RESULT_OK);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		default:
			// Returning false leaves every item other than home unhandled here.
			return false;
		}
	}
}
