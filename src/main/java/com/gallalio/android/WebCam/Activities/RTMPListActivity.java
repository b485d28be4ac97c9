/*
 * Shows the saved RTMP server addresses and lets the user add, scan into a field, rename, delete,
 * search and pick one, returning the picked entry to the caller. The saved addresses live as one
 * JSON array string under key "pref_tmp_addr_list" in the "pref" preferences file. The static
 * helpers readSavedArray, parseEntries, saveEntries and addEntry form the storage path. Each
 * change reads that array fresh, edits it, writes it back, and refills the items list in place.
 * The adapter shares the items list by reference, and its filter swaps which list it displays, so
 * list positions match saved-array indexes only while no search is active.
 */
package com.gallalio.android.WebCam.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.gallalio.android.WebCam.AppUtils;
import com.gallalio.android.WebCam.R;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApplySharedPref is suppressed because saveEntries uses commit(), which writes synchronously; the
 * boolean it returns is ignored.
 */
@SuppressLint("ApplySharedPref")
public final class RTMPListActivity extends AppCompatActivity {

    /**
     * This list object is handed to the adapter in onCreate and becomes its allItems, so every
     * change clears and refills it instead of replacing it; a new list would leave the adapter
     * showing stale data.
     */
    private final ArrayList<ServerEntry> items = new ArrayList<>();
    /**
     * adapter is only read when the query text changes, which can happen only after
     * onCreateOptionsMenu, and by then onCreate has assigned it.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(final String s) {
            adapter.getFilter().filter(s);
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(final String s) {
            return false;
        }
    };
    /**
     * The field the next scan result should fill, set by the dialog's scan button and consumed in
     * onActivityResult; it is held weakly, so a field that has since been collected simply
     * receives nothing.
     */
    private WeakReference<EditText> pendingScanTarget;
    private RtmpAdapter adapter;
    private SearchView searchView;
    private Menu menu;
    /**
     * Starts at 0 and is updated on every onScroll call so the next call can tell scroll
     * direction.
     */
    private int lastFirstVisibleItem;

    /**
     * JSONArray.put(index, obj) overwrites the element at index; a negative index throws
     * JSONException, which leaves storage, items and the adapter unchanged.
     */
    void putItemAt(JSONObject obj, int index) {
        try {
            JSONArray src = readSavedArray(this);
            src.put(index, obj);
            items.clear();
            items.addAll(parseEntries(src));
            saveEntries(this, src);
            adapter.notifyDataSetChanged();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Returns a fresh list parsed from storage, independent of any activity instance.
     */
    public static ArrayList<ServerEntry> loadEntries(Context context) {
        JSONArray src = readSavedArray(context);
        return parseEntries(src);
    }

    /**
     * Missing keys default to "" through optString. An element that is not a JSON object throws
     * inside the loop and ends parsing, so for a saved array of [object, 5, object] only the first
     * entry is returned.
     */
    private static ArrayList<ServerEntry> parseEntries(JSONArray src) {
        ArrayList<ServerEntry> list = new ArrayList<>();
        try {
            for (int i = 0; i < src.length(); ++i) {
                JSONObject obj = src.getJSONObject(i);
                ServerEntry entry = new ServerEntry();
                entry.title = obj.optString("title", "");
                entry.rtmpServer = obj.optString("rtmp_server", "");
                entry.streamKey = obj.optString("rtmp_stream_key", "");
                list.add(entry);
            }
        } catch (JSONException ignored) {
        }
        return list;
    }

    /**
     * Nothing is saved when the server is empty, when the joined URL fails isRtmpUrl, when an
     * equal joined URL is already saved, or when java.net.URI yields no host. An empty title falls
     * back to that host; a URL whose host is live.example.com gets the title "live.example.com".
     */
    public static void addEntry(Context context, String server, String streamKey, String title) {
        if (TextUtils.isEmpty(server)) return;
        String url = AppUtils.joinPath(server, streamKey);
        if (!AppUtils.isRtmpUrl(url)) return;

        JSONArray src = readSavedArray(context);
        try {
            // Skip addresses that are already saved
            for (int i = 0; i < src.length(); ++i) {
                JSONObject obj = src.getJSONObject(i);
                // getString throws if an older entry lacks either key; control then jumps to the
                // outer catch and the new entry is not added.
                if (url.equals(AppUtils.joinPath(obj.getString("rtmp_server"), obj.getString("rtmp_stream_key"))))
                    return;
            }
            // A malformed URL makes the URI constructor throw URISyntaxException, caught by the
            // outer catch, so nothing is saved.
            String host = new URI(url).getHost();
            if (TextUtils.isEmpty(host)) return;
            if (TextUtils.isEmpty(title)) title = host;

            // The new entry goes to the top of the list
            JSONObject obj = new JSONObject();
            obj.put("title", title);
            obj.put("rtmp_server", server);
            obj.put("rtmp_stream_key", streamKey);
            JSONArray dest = new JSONArray();
            dest.put(obj);
            // Old entries follow the new one; any element that is not an object is skipped here
            // and so disappears from storage on this save.
            for (int i = 0, n = src.length(); i < n; ++i) {
                try {
                    dest.put(src.getJSONObject(i));
                } catch (Exception ignored) {
                }
            }
            saveEntries(context, dest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void saveEntries(Context context, JSONArray array) {
        final SharedPreferences pref = context.getSharedPreferences("pref", MODE_PRIVATE);
        SharedPreferences.Editor et = pref.edit();
        et.putString("pref_tmp_addr_list", array.toString());
        et.commit();
    }

    /**
     * No saved value gives "" and malformed text also throws, so both cases yield an empty array
     * and an empty list rather than an error.
     */
    private static JSONArray readSavedArray(Context context) {
        final SharedPreferences pref = context.getSharedPreferences("pref", MODE_PRIVATE);
        final String addrList = pref.getString("pref_tmp_addr_list", "");
        JSONArray src;
        try {
            src = new JSONArray(addrList);
        } catch (JSONException e) {
            src = new JSONArray();
        }
        return src;
    }

    /**
     * Refills in place so the adapter, which holds this same list, sees the change.
     */
    private void setItems(JSONArray src) {
        items.clear();
        items.addAll(parseEntries(src));
    }

    /**
     * Only request code 1, started by the scan button, is handled; the scanned text comes from the
     * Intent.EXTRA_TEXT extra and replaces the whole content of the remembered field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1:
                final String value = data.getStringExtra("android.intent.extra.TEXT");
                if (!TextUtils.isEmpty(value)) {
                    final WeakReference<EditText> editTextWR = pendingScanTarget;
                    if (editTextWR != null) {
                        final EditText editText = editTextWR.get();
                        if (editText != null) {
                            editText.setText(value);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the Up arrow is handled, by closing the screen; other items return false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * items must be filled before the adapter is built, since the adapter takes that list object
     * as both its full and visible list.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_addresses_activity);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Keeps the soft keyboard hidden when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setItems(readSavedArray(this));
        adapter = new RtmpAdapter(RTMPListActivity.this, items);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View v) {
                final View dialogView = LayoutInflater.from(RTMPListActivity.this).inflate(R.layout.dialog_add_rtmp_server, null);
                final EditText title = (EditText) dialogView.findViewById(R.id.title);
                final EditText server = (EditText) dialogView.findViewById(R.id.server);
                final EditText streamKey = (EditText) dialogView.findViewById(R.id.stream_key);
                // setCancelable(false) means the dialog can only be left through one of its three
                // buttons.
                new AlertDialog.Builder(RTMPListActivity.this)
                        .setTitle(R.string.add_btn)
                        .setView(dialogView)
                        .setCancelable(false)
                        .setPositiveButton(R.string.add_btn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final String titleText = title.getText().toString();
                                final String serverText = server.getText().toString();
                                final String streamKeyText = streamKey.getText().toString();
                                // The dialog checks the joined URL itself; addEntry repeats that
                                // check and also silently rejects duplicates and host-less URLs.
                                // The list is then re-read from storage so it shows exactly what
                                // addEntry saved.
                                if (AppUtils.isRtmpUrl(AppUtils.joinPath(serverText, streamKeyText))) {
                                    AppUtils.setDialogShowing(dialog, true);
                                    RTMPListActivity.addEntry(RTMPListActivity.this, serverText, streamKeyText, titleText);
                                    setItems(readSavedEntries());
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // Invalid input moves focus to the server field and passes
                                    // false to setDialogShowing instead of true.
                                    server.requestFocus();
                                    AppUtils.setDialogShowing(dialog, false);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.setDialogShowing(dialog, true);
                            }
                        })
                        .setNeutralButton(R.string.scan_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.setDialogShowing(dialog, false);

                                // The scan fills whichever field has focus. A TextInputLayout is
                                // resolved through getEditText(). With no usable field, the hint toast is
                                // shown and no scan starts.
                                final View focusedChild = ((ViewGroup) dialogView).getFocusedChild();
                                WeakReference<EditText> editTextWR = null;
                                if (focusedChild instanceof TextInputLayout) {
                                    final EditText text = ((TextInputLayout) focusedChild).getEditText();
                                    if (text == null) {
                                        Toast.makeText(RTMPListActivity.this, R.string.scan_input_hint, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    editTextWR = new WeakReference<>(text);
                                } else if (focusedChild instanceof EditText) {
                                    final EditText editText = (EditText) focusedChild;
                                    editTextWR = new WeakReference<>(editText);
                                } else {
                                    Toast.makeText(RTMPListActivity.this, R.string.scan_input_hint, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                pendingScanTarget = editTextWR;

                                Toast.makeText(RTMPListActivity.this, R.string.scan_begin_msg, Toast.LENGTH_LONG).show();
                                try {
                                    // Request code 1 ties the scanner's reply to onActivityResult.
                                    // If no activity handles this action, startActivityForResult
                                    // throws ActivityNotFoundException, and the catch calls
                                    // showRateDialog instead.
                                    Intent intent = new Intent("BarMaker.Scanner");
                                    startActivityForResult(intent, 1);
                                } catch (Exception e) {
                                    AppUtils.showRateDialog(RTMPListActivity.this);
                                }
                            }
                        })
                        .create()
                        .show();
            }
        });
        final ListView list = (ListView) findViewById(android.R.id.list);
        // The view with android.R.id.empty is shown whenever the adapter's getCount() is 0.
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The picked entry goes back under the same three keys used in storage, and the screen
            // closes with RESULT_OK.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ServerEntry entry = adapter.getItem(position);
                if (entry == null) return;
                final Intent data = new Intent();
                data.putExtra("title", entry.title);
                data.putExtra("rtmp_server", entry.rtmpServer);
                data.putExtra("rtmp_stream_key", entry.streamKey);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu is offered only when isIconified() reports true. Delete and rename then use the
                // adapter position as an index into the saved array, and the two line up only when
                // the visible list is the full list.
                if (searchView != null && !searchView.isIconified()) return;
                // ListView supplies AdapterContextMenuInfo, so the cast holds for menus opened on
                // its rows.
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                final int position = info.position;
                final ServerEntry entry = adapter.getItem(position);
                if (entry != null)
                    menu.setHeaderTitle(entry.title);
                RTMPListActivity.this.getMenuInflater().inflate(R.menu.list_addresses_popup, menu);
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // hide(true) is called when the first visible position increases and show(true)
                // when it decreases. Equal positions leave the button alone. The stored position
                // must be updated after the comparison.
                if (firstVisibleItem > lastFirstVisibleItem) {
                    fab.hide(true);
                } else if (firstVisibleItem < lastFirstVisibleItem) {
                    fab.show(true);
                }
                lastFirstVisibleItem = firstVisibleItem;
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
    }

    /**
     * Builds a copy of the saved array without the element at index. An out-of-range index copies
     * everything, so nothing is removed. Unlike addEntry, non-object elements are kept because
     * get(i) is used.
     */
    private void removeItem(int index) {
        JSONArray src = readSavedArray(this);
        try {
            final JSONArray dest = new JSONArray();
            for (int i = 0; i < src.length(); ++i) {
                if (i == index) continue;
                dest.put(src.get(i));
            }
            items.clear();
            items.addAll(parseEntries(dest));
            saveEntries(this, dest);
            adapter.notifyDataSetChanged();
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        // When isIconified() is false and the menu exists, Back resets the search instead of closing the
        // screen.
        if (searchView != null && !searchView.isIconified() && menu != null) {
            handled = true;
            // Submitting "" fires onQueryTextChange(""), and the filter's empty-constraint branch
            // then restores allItems as the visible list.
            searchView.setQuery("", true);
            searchView.setIconified(true);
            menu.findItem(R.id.search).collapseActionView();
        }
        if (handled) return;
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.list_addresses, menu);

        final MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();
        // Every onQueryTextChange refilters the adapter. onQueryTextSubmit does nothing.
        searchView.setOnQueryTextListener(queryListener);
        // Returning false lets SearchView carry out its own close handling after the empty-list
        // message is restored.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                ((TextView) findViewById(android.R.id.empty)).setText(R.string.msg_addrlist_empty);
                return false;
            }
        });
        // While searching, the empty-list message is blanked so a query with no matches does not
        // say that no addresses are saved.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) findViewById(android.R.id.empty)).setText("");
            }
        });

        this.menu = menu;
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both actions use info.position, the row's position in the adapter's visible list, as the
        // index into the saved array.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.delete:
                final ServerEntry entry = adapter.getItem(info.position);
                if (entry == null) return true;
                new AlertDialog.Builder(RTMPListActivity.this)
                        .setTitle(R.string.delete_btn)
                        .setMessage(getString(R.string.msg_confirm_delete_item, entry.title))
                        .setPositiveButton(R.string.delete_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index is read when the confirm button is pressed, from the
                                // info captured when the menu opened.
                                removeItem(info.position);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            case R.id.rename:
                final int position = info.position;
                final ServerEntry renamedEntry = adapter.getItem(position);
                if (renamedEntry == null) return true;
                // The side margins are 20 dp converted to pixels; at density 2.0 each margin is 40
                // px.
                final float density = getResources().getDisplayMetrics().density;
                final FrameLayout container = new FrameLayout(this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) (density * 20.0f);
                params.rightMargin = params.leftMargin;
                final EditText editText = new EditText(RTMPListActivity.this);
                editText.setText(renamedEntry.title);
                editText.setSingleLine();
                editText.setLayoutParams(params);
                container.addView(editText);
                // The listener receives the edit field, the entry and its position, so the new
                // title is read only when the button is pressed.
                new AlertDialog.Builder(RTMPListActivity.this)
                        .setTitle(R.string.rename_btn)
                        .setView(container)
                        .setPositiveButton(R.string.rename_btn, new RTMPRenameClickListener(this, editText, renamedEntry, position))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Delegates to readSavedArray with this activity as the context.
     */
    private JSONArray readSavedEntries() {
        return readSavedArray(this);
    }

    /**
     * Fields start as "" and parseEntries also defaults to "", so the filter's toLowerCase calls
     * get non-null strings for parsed entries.
     */
    static final class ServerEntry {
        String title = "";
        String rtmpServer = "";
        String streamKey = "";
    }
    /**
     * getCount, getItem and getView all read visibleItems, so what the list shows is decided here
     * and not by ArrayAdapter's own storage. allItems is the activity's items list and is never
     * reassigned. visibleItems starts as that same list and is replaced by each filter result.
     */
    static final class RtmpAdapter extends ArrayAdapter<ServerEntry> {
        private final AddressFilter filter = new AddressFilter();
        private final List<ServerEntry> allItems;
        private final String selectedKey;
        private List<ServerEntry> visibleItems;

        RtmpAdapter(Context context, ArrayList<ServerEntry> objects) {
            super(context, R.layout.list_addresses_item, objects);
            visibleItems = objects;
            allItems = objects;
            // The current URL is read once at construction; rows whose joined URL equals it show a
            // checked radio button.
            selectedKey = SettingsActivity.getRtmpUrl(context);
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        public ServerEntry getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions in the visible list, so they change whenever the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ServerEntry entry = visibleItems.get(position);
            // A recycled row is reused as is; all three child views are reset below, so no state
            // from its previous entry survives.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_addresses_item, parent, false);
            }
            RadioButton radio = (RadioButton) convertView.findViewById(R.id.select_radio);
            TextView title = (TextView) convertView.findViewById(android.R.id.text1);
            TextView address = (TextView) convertView.findViewById(android.R.id.text2);

            String url = AppUtils.joinPath(entry.rtmpServer, entry.streamKey);
            radio.setChecked(url.equals(selectedKey));
            title.setText(entry.title);
            address.setText(url);
            return convertView;
        }

        /**
         * Matching is a case-insensitive substring test on title, server and stream key. For
         * example, the query "Live" matches an entry titled "my live feed". An empty or null
         * constraint returns allItems itself, so clearing the search makes the adapter show the
         * shared list again, including later changes.
         */
        private final class AddressFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs performFiltering on a worker thread and publishResults on the UI
                // thread.
                final FilterResults results = new FilterResults();
                if (constraint != null && constraint.length() != 0) {
                    int count;
                    int i;
                    ServerEntry e;
                    // toLowerCase() here and on each field uses the default locale for both sides
                    // of the comparison.
                    final String query = constraint.toString().toLowerCase();
                    final List<ServerEntry> list = RtmpAdapter.this.allItems;
                    count = list.size();
                    final ArrayList<ServerEntry> matches = new ArrayList<>(count);
                    for (i = 0; i < count; ++i) {
                        e = list.get(i);
                        if (e.title.toLowerCase().contains(query) || e.rtmpServer.toLowerCase().contains(query) || e.streamKey.toLowerCase().contains(query)) {
                            matches.add(e);
                        }
                    }
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                } else {
                    results.values = RtmpAdapter.this.allItems;
                    results.count = RtmpAdapter.this.allItems.size();
                    return results;
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replacing the list and then notifying makes the ListView re-read getCount and
                // the rows from the new visible list.
                RtmpAdapter.this.visibleItems = (ArrayList<ServerEntry>) results.values;
                RtmpAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
