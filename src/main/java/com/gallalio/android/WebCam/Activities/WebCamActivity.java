/*
 * Keeps a list of saved cameras. Each camera is a JSON object with title, url, user and passwd,
 * and the list is stored as one JSON array string under the key pref_list in the private
 * preferences file named pref. Every change follows the same order: getSavedList reads the array,
 * the code edits it, refreshList rebuilds the title and URL rows the adapter shows, saveList
 * writes the array back, and notifyDataSetChanged redraws the list. Because of this order, list
 * positions always match array indexes. The editor is started with request code 1, and its result
 * is merged into the list by title. Context menu items delete, edit or share the item at the
 * pressed position.
 */
package com.gallalio.android.WebCam.Activities;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.gallalio.android.WebCam.BaseAppActivity;
import com.gallalio.android.WebCam.EditorActivity;
import com.gallalio.android.WebCam.R;
import com.gallalio.android.common.about.AboutActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebCamActivity extends BaseAppActivity {

	private SimpleAdapter adapter;
	/**
	 * Rows shown by the adapter, one map per saved camera with the keys TITLE and URL, in stored
	 * order. The adapter holds this same list object, so the list is cleared and refilled, never
	 * replaced.
	 */
	List entries;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setIcon(R.drawable.ic_launcher);
		
		// Limits update checks to Wi-Fi, then starts one check for this screen.
		com.xiaomi.market.sdk.XiaomiUpdateAgent.setCheckUpdateOnlyWifi(true);
		com.xiaomi.market.sdk.XiaomiUpdateAgent.update(this);
		Button add_button = (Button) findViewById(R.id.button_add);
		add_button.setOnClickListener(new AddButtonListener(this));

		entries = new ArrayList();

		// Fills entries before the adapter is built, so the first draw already shows the saved
		// cameras.
		refreshList(getSavedList());

		adapter = new SimpleAdapter(this, entries, R.layout.list,
				new String[] { "TITLE", "URL" }, new int[] { R.id.list_title,
						R.id.list_url });

		ListView list_view = (ListView) findViewById(android.R.id.list);
		list_view.setAdapter(adapter);
		list_view.setOnItemClickListener(new ItemClickListener(this));

		list_view.setOnCreateContextMenuListener(new ContextMenuListener(this));

		Button manage_button = (Button) findViewById(R.id.button_manage);
		manage_button.setOnClickListener(new ManageButtonListener(this));

		// Only shows a warning; the list can still be used with no network.
		if (!isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_LONG).show();
		}
		showPrivacyPolicy();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			// An editor result becomes one JSON object. saveEntry then replaces a saved entry with
			// the same title, or appends a new one.
			if (requestCode == 1) {
				try {
					JSONObject selected_item = new JSONObject();
					selected_item.put("title", data.getStringExtra("title"));
					selected_item.put("url", data.getStringExtra("url"));
					selected_item.put("user", data.getStringExtra("user"));
					selected_item.put("passwd", data.getStringExtra("passwd"));
					saveEntry(selected_item);
				} catch (JSONException e) {
				}
			} else if (requestCode == 2) {

				Intent intent = new Intent(this, EditorActivity.class);
				intent.putExtra("title", data.getStringExtra("extra_title"));
				intent.putExtra("url",
						"http://" + data.getStringExtra("extra_host") + ":"
								+ data.getIntExtra("extra_port", 80));
				intent.putExtra("title_enable", true);
				startActivityForResult(intent, 1);

			}
		}

		// Any cancelled result, whatever its request code, schedules RestartRunnable two seconds
		// later on this thread's looper.
		if (resultCode == Activity.RESULT_CANCELED) {
			new Handler().postDelayed(new RestartRunnable(this), 2000);
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	private void refreshList(JSONArray array) {
		// If an item lacks title or url, parsing stops at that item, and entries keeps only the
		// rows before it.
		entries.clear();
		try {

			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				Map m = new HashMap();
				m.put("TITLE", obj.getString("title"));
				m.put("URL", obj.getString("url"));
				entries.add(m);
			}
		} catch (JSONException e) {
		}
	}

	final JSONArray getSavedList() {

		SharedPreferences settings = getSharedPreferences("pref",
				Context.MODE_PRIVATE);
		String list_str = settings.getString("pref_list", "");
		JSONArray list;
		// A missing or malformed stored value fails to parse and gives an empty array, so callers
		// never get null.
		try {
			list = new JSONArray(list_str);
		} catch (JSONException e) {
			list = new JSONArray();
		}
		return list;
	}

	private void saveList(JSONArray list) {
		SharedPreferences settings = getSharedPreferences("pref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pref_list", list.toString());
		// commit writes to disk before it returns.
		editor.commit();

	}

	/**
	 * Copies every element except the one at index into a new array. An index outside 0 to
	 * length-1 matches nothing, so the list is saved unchanged.
	 */
	private void deleteItem(int index) {

		JSONArray array = getSavedList();
		try {
			JSONArray new_array = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				if (i != index) {
					new_array.put(array.get(i));
				}
			}
			refreshList(new_array);
			saveList(new_array);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
		}

	}

	/**
	 * Titles are compared ignoring case. For example, saving garage over a stored Garage replaces
	 * that entry in place, keeping its list position but taking the new url and login. Any other
	 * title is appended. If the new entry or a stored item has no title, getString throws and
	 * nothing is saved.
	 */
	private void saveEntry(JSONObject entry) {
		JSONArray array = getSavedList();
		try {
			String entry_title = entry.getString("title");
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj.getString("title").equalsIgnoreCase(entry_title)) {
					array.put(i, entry);
					refreshList(array);
					saveList(array);
					adapter.notifyDataSetChanged();
					return;
				}
			}
			array.put(entry);
			refreshList(array);
			saveList(array);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
		}

	}

	/**
	 * Copies the four fields of the stored item into the editor. If any key is missing, getString
	 * throws and the editor does not open. The edited result returns with request code 1 and is
	 * saved by title.
	 */
	private void openEditor(int index) {
		try {
			JSONObject selected_item = getSavedList().getJSONObject(index);
			Intent intent = new Intent(this, EditorActivity.class);
			intent.putExtra("title", selected_item.getString("title"));
			intent.putExtra("url", selected_item.getString("url"));
			intent.putExtra("user", selected_item.getString("user"));
			intent.putExtra("passwd", selected_item.getString("passwd"));
			startActivityForResult(intent, 1);
		} catch (JSONException e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		case R.id.menu_add:
			// Opens an empty editor; its result is handled the same way as an edit.
			startActivityForResult(new Intent(this, EditorActivity.class), 1);
			break;
		case R.id.menu_pref:
			openSettings(this);
			break;
		// The home icon opens the about screen instead of navigating up.
		case android.R.id.home:
			AboutActivity.showAbout(this, R.string.app_name, R.drawable.ic_launcher);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void shareItem(int index) {
		try {
			JSONObject obj = getSavedList().getJSONObject(index);
			Intent intent = new Intent(Intent.ACTION_SEND);
			// Shares the url as plain text with the title as its subject. The null chooser title
			// leaves the system's default heading.
			intent.setType("text/*");
			intent.putExtra(Intent.EXTRA_TEXT, obj.getString("url"));
			intent.putExtra(Intent.EXTRA_SUBJECT, obj.getString("title"));

			startActivity(Intent.createChooser(intent, null));
		} catch (JSONException e) {

		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the pressed row, which equals the index in the stored array.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.ctx_delete:
			deleteItem(info.position);
			result = true;
			break;
		case R.id.ctx_modify:
			openEditor(info.position);
			result = true;
			break;
		case R.id.ctx_share:
			shareItem(info.position);
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	static public boolean isWifiConnected(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// A link in the CONNECTING state counts as connected, so a link that is still coming up
		// already returns true.
		boolean connected = (wifiInfo != null
				&& (wifiInfo.getState() == NetworkInfo.State.CONNECTED || wifiInfo
						.getState() == NetworkInfo.State.CONNECTING));
		NetworkInfo ethInfo;
		// Ethernet is checked only when Wi-Fi is not up and the API level is 13 or later.
		if (!connected && Build.VERSION.SDK_INT >= 13
				&& (ethInfo = connMgr
						.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET)) != null) {
			connected = (ethInfo.getState() == NetworkInfo.State.CONNECTED || ethInfo
					.getState() == NetworkInfo.State.CONNECTING);

		}

		return connected;
	}

	static public boolean isNetworkAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		boolean connected = (wifiInfo != null
				&& (wifiInfo.getState() == NetworkInfo.State.CONNECTED || wifiInfo
						.getState() == NetworkInfo.State.CONNECTING));

		// Wi-Fi or mobile data, either connected or connecting, is enough. Ethernet is tried last,
		// only on API level 13 and up. A false result means none of the three links is up or
		// coming up.
		if (connected
				|| (mobileInfo != null
						&& (mobileInfo.getState() == NetworkInfo.State.CONNECTED || mobileInfo
								.getState() == NetworkInfo.State.CONNECTING))) {
			return true;
		}

		NetworkInfo ethInfo;

		if (Build.VERSION.SDK_INT >= 13
				&& (ethInfo = connMgr
						.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET)) != null) {
			return (ethInfo.getState() == NetworkInfo.State.CONNECTED || ethInfo
					.getState() == NetworkInfo.State.CONNECTING);

		}
		return false;
	}

	/** Opens the settings screen from any screen. */
	public static void openSettings(Context context) {
		context.startActivity(new Intent(context, SettingsActivity.class));
	}

	/** Puts the running server into picture-in-picture and brings this screen up over it. */
	static void enterPipAndOpenHome(BaseServerActivity activity) {
		// PictureInPictureParams needs API level 26. Picture-in-picture is requested first, then
		// this screen is started.
		activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
		activity.startActivity(new Intent(activity, WebCamActivity.class));
	}

	/** Builds the screen again, so the list and the network check are fresh. */
	void retry() {
		recreate();
	}

}
