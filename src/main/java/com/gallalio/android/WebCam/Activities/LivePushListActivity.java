/*
 * Keeps a list of saved stream server entries (RTMP or SRT server, stream key and SRT options),
 * stored as one JSON array string in the "pref" shared preferences under "pref_tmp_addr_list". The
 * static helpers load, parse and save that array, and saveRecentUrl puts a new URL at the front
 * unless the same URL is already stored. The activity fills the entries list that its adapter
 * shows, wires the list, floating button, context menu and search box to listeners, and opens an
 * editor dialog to add, edit or duplicate an entry. A scan result coming back through
 * onActivityResult is written into the URL field held by urlFieldRef.
 */
package com.gallalio.android.WebCam.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.c0_2;
import androidx.fragment.app.b0_2;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.Other.AppEdgeToEdgeActivity;
import com.gallalio.android.WebCam.LiveUrlEditorView;
import com.gallalio.android.WebCam.PrefFragment.ScanButtonListener;
import com.gallalio.android.WebCam.R;

import helper.DeleteClickListener;
import helper.UrlHelper;

import ui.ActivityClickListener;
import ui.ContextMenuCreator;
import ui.FabScrollListener;
import ui.ItemClickListener;
import ui.LiveUrlAdapter;
import ui.LiveUrlEntry;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

import actionbar.ActionBarHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import search.SearchDelegate;

import query.SearchQueryListener;

/**
 * The lint suppression covers the synchronous commit() in saveEntries.
 */
@SuppressLint("ApplySharedPref")
public final class LivePushListActivity extends AppEdgeToEdgeActivity {
    public static final int NO_REQUEST = 0;

    public SearchView searchView;

    public Menu optionsMenu;

    public LiveUrlAdapter adapter;

    /**
     * Filled in place in onCreate and passed to the adapter, so it must not be replaced by another
     * list.
     */
    public final ArrayList entries = new ArrayList();

    public final SearchDelegate searchDelegate = new SearchDelegate(25, this);

    public int statusFlag;

    /**
     * Read in onActivityResult; a cleared or empty reference means a scan result is dropped.
     */
    public WeakReference urlFieldRef;

    /**
     * Missing keys get defaults: empty strings, -1 for latency, max bandwidth, overhead bandwidth
     * and key length, and 0 for loss max TTL. A JSONException stops the loop and returns the
     * entries read up to that point.
     */
    public static ArrayList parseEntries(JSONArray jsonArray) {
        ArrayList result = new ArrayList();
        try {
            JSONObject obj;
            LiveUrlEntry entry;
            for (int i = 0; i < jsonArray.length(); i++) {
                obj = jsonArray.getJSONObject(i);

                entry = new LiveUrlEntry();
                
                entry.title = obj.optString("title", "");
                entry.url = obj.optString("rtmp_url", "");   
                entry.server = obj.optString("rtmp_server", "");
                entry.streamKey = obj.optString("rtmp_stream_key", "");
                entry.srtMode = obj.optString("srt_mode_key", "");
                entry.srtLatency = obj.optLong("srt_latency_key", -1L);
                entry.srtLossMaxTtl = obj.optInt("srt_lossmaxttl_key", 0);
                entry.srtMaxBw = obj.optLong("srt_maxbw_key", -1L);
                entry.srtOheadBw = obj.optInt("srt_oheadbw_key", -1);
                entry.srtPbKeyLen = obj.optInt("srt_pbkeylen_key", -1);
                entry.srtPassphrase = obj.optString("srt_passphrase_key", ""); 
                result.add(entry);
                
            }
            
        } catch (JSONException e) {
            // Ignore
        }
        
        return result;
    }

    /**
     * Returns an empty array when nothing is stored, because parsing "" throws a JSONException and
     * the catch turns that into new JSONArray().
     */
    public static JSONArray loadEntries(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        String obj = pref.getString("pref_tmp_addr_list", "");
        try {
            return new JSONArray(obj);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * commit() writes to disk before returning, so a loadEntries call right after sees the new
     * list.
     */
    public static void saveEntries(Context context, JSONArray jsonArray) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("pref_tmp_addr_list", jsonArray.toString());
        editor.commit();
    }

    /**
     * Does nothing for an empty server, for a URL that UrlHelper rejects, or for a URL that
     * already matches some stored "rtmp_url".
     */
    public static void saveRecentUrl(Context context, LiveUrlEntry entry) {
        if (TextUtils.isEmpty(entry.server)) return;                  

        String url = UrlHelper.buildUrl(entry);
        if (!UrlHelper.isValidUrl(url)) return;

        JSONArray jsonArray = loadEntries(context);
        boolean isNew = true;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (url.equals(jsonArray.getJSONObject(i).optString("rtmp_url", ""))) {
                    isNew = false;
                    break;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            // A malformed stored array aborts the save instead of risking a duplicate entry.
            return;
        }

        if (!isNew) return;

        try {
            final String host = (new URI(url)).getHost();
            int port = (new URI(url)).getPort();
            String shortUrl = (((new URI(url)).getScheme() != null) ? (new URI(url)).getScheme().toUpperCase() : (new URI(url)).getScheme()) + " - " + host + (port > 0 ? (":" + port) : "");

            if (TextUtils.isEmpty(shortUrl)) return;

            final JSONObject obj = new JSONObject();
            // The user's title is kept when present; otherwise the short form built above is used.
            obj.put("title", (TextUtils.isEmpty(entry.title)? shortUrl : entry.title));
            obj.put("rtmp_url", url);
            
            obj.put("rtmp_server", entry.server);
            obj.put("rtmp_stream_key", entry.streamKey);
            obj.put("srt_mode_key", entry.srtMode);
            obj.put("srt_latency_key", entry.srtLatency);
            obj.put("srt_lossmaxttl_key", entry.srtLossMaxTtl);
            obj.put("srt_maxbw_key", entry.srtMaxBw);
            obj.put("srt_oheadbw_key", entry.srtOheadBw);
            obj.put("srt_pbkeylen_key", entry.srtPbKeyLen);
            obj.put("srt_passphrase_key", entry.srtPassphrase);

            // newest entry goes first, followed by the existing ones
            final JSONArray newArray = new JSONArray();
            newArray.put(obj);
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                try {
                    // Stored items that are not JSON objects are skipped, so they are dropped from
                    // the saved list.
                    newArray.put(jsonArray.getJSONObject(i));
                } catch(Exception ex) {
                }
            }

            saveEntries(context, newArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request code 1 is used; any other result is ignored.
        if (resultCode != RESULT_OK || requestCode != 1) return;  
        String scanned = data.getStringExtra("android.intent.extra.TEXT");
        if (!TextUtils.isEmpty(scanned)) {
            // The URL field may no longer exist, so the referent is checked for null before the
            // scanned text is written into it.
            EditText urlEdit = (EditText) UrlHelper.getReferent(urlFieldRef);
            if (urlEdit != null) urlEdit.setText(scanned);
        }
    }

    @Override
    public final boolean onContextItemSelected(final MenuItem item) {           //長押しメニュー　編集、複製、削除
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (menuInfo == null) return false;

        switch (item.getItemId()) {
            case R.id.item_del:
                // The menu position indexes adapter.items, the list the adapter shows, and not the
                // entries field.
                final LiveUrlEntry entry = (LiveUrlEntry) ((ArrayList) adapter.items).get(menuInfo.position);
                if (entry == null) return true;

                new AlertDialog.Builder(this)
                        .setTitle(R.string.delete)
                        .setMessage(getString(R.string.del_prompt, entry.title))
                        .setPositiveButton(R.string.delete, new DeleteClickListener(this, entry, menuInfo, 1))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();

                return true;
            case R.id.item_edit:
                showEditDialog(menuInfo.position, false);
                return true;
            case R.id.item_dup:
                showEditDialog(menuInfo.position, true);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_rtmp_mgr);

        final ActionBarHelper actionBar = o();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Keeps the keyboard hidden when the screen opens, even though the layout has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Stored JSON is parsed into the shared entries list before the adapter is built, so the
        // first layout already shows the saved items.
        final JSONArray jsonArray = loadEntries(this);
        entries.clear();
        entries.addAll(parseEntries(jsonArray));
        adapter = new LiveUrlAdapter(this, entries, SettingsActivity.getListSetting(this));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floating_action_add);
        fab.setOnClickListener(new ActivityClickListener(this, 0));

        ListView listView = (ListView) findViewById(android.R.id.list);
        View emptyView = findViewById(android.R.id.empty);
        // The empty view is shown while the adapter has no items.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new c0_2(3, this));
        listView.setOnCreateContextMenuListener(new ContextMenuCreator(this, 0));
        listView.setOnScrollListener(new FabScrollListener(this, fab, 0));

        a().b(new b0_2(this, 3));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_rtmp_mgr, menu);

        MenuItem searchItem = menu.findItem(R.id.item_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.T = searchDelegate;
        searchView.U = new SearchQueryListener(24, this);
        searchView.V = new ActivityClickListener(this, 1);

        optionsMenu = menu;

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    /**
     * A position outside adapter.items, such as -1, leaves the editor at its defaults, which suits
     * a new entry. When isAdd is true the dialog saves a new item even if it was filled from an
     * existing one, which is how duplicate works.
     */
    public final void showEditDialog(int initialPos, boolean isAdd) {
        final LiveUrlEditorView view = new LiveUrlEditorView(this);

        boolean isEdit = !isAdd;
        if (initialPos >= 0 && initialPos < ((ArrayList) adapter.items).size()) {
            final LiveUrlEntry entry = (LiveUrlEntry) ((ArrayList) adapter.items).get(initialPos);
            if (entry != null) {
                view.titleEdit.setText(entry.title);   
                view.serverEdit.setText(entry.server);
                view.streamKeyEdit.setText(entry.streamKey);

                   // Any other mode string leaves the spinner where the editor view put it.
                   if ("caller".equals(entry.srtMode)) view.modeSpinner.setSelection(0);
                else if ("listener".equals(entry.srtMode)) view.modeSpinner.setSelection(1);
                else if ("rendezvous".equals(entry.srtMode)) view.modeSpinner.setSelection(2);

                // Zero and negative values, including the -1 default, show as an empty field
                // rather than a number.
                if (entry.srtLatency > 0) view.latencyEdit.setText(Long.toString(entry.srtLatency));
                else view.latencyEdit.setText("");

                if (entry.srtLossMaxTtl > 0) view.lossMaxTtlEdit.setText(Integer.toString(entry.srtLossMaxTtl));
                else view.lossMaxTtlEdit.setText("");

                if (entry.srtMaxBw > 0) view.maxBandwidthEdit.setText(Long.toString(entry.srtMaxBw));
                else view.maxBandwidthEdit.setText("");

                if (entry.srtOheadBw > 0) view.overheadBandwidthEdit.setText(Integer.toString(entry.srtOheadBw));
                else view.overheadBandwidthEdit.setText("");

                // Maps key length to a spinner index: 24 gives 1, 32 gives 2, and anything else,
                // including the -1 default, gives 0.
                if (entry.srtPbKeyLen == 24) view.keyLengthSpinner.setSelection(1);
                else if (entry.srtPbKeyLen == 32) view.keyLengthSpinner.setSelection(2);
                else view.keyLengthSpinner.setSelection(0);

                view.passphraseEdit.setText(entry.srtPassphrase);

                // The more-options checkbox is set only for SRT servers. For any other server it keeps
                // the state the editor view gives it.
                if (UrlHelper.isSrtUrl(entry.server)) {
                    // checked unless every SRT option is still at its default
                    view.moreOptionsCheck.setChecked(!(
                            (view.modeSpinner.getSelectedItemPosition() == 0) &&
                                    (entry.srtLatency <= 0) &&
                                    (entry.srtLossMaxTtl <= 0) &&
                                    (entry.srtMaxBw <= 0) &&
                                    (entry.srtOheadBw <= 0) &&
                                    (entry.srtPbKeyLen != 24 && entry.srtPbKeyLen != 32 && TextUtils.isEmpty(entry.srtPassphrase))
                    ));
                }
            }
        }

        int title = isAdd ? R.string.add : R.string.edit;

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(title, new ItemClickListener(this, view, isEdit, initialPos))
                .setNegativeButton(android.R.string.cancel, new androidx.preference.g_2(8, this))
                .setNeutralButton(R.string.scan, new ScanButtonListener(this, 9, view))
                .create().show();

        // Locks the screen orientation once the dialog is shown, so that rotating the device does
        // not rebuild the activity while the edit is open.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
