/*
 * Robolectric tests that seed two saved addresses with the static addEntry, build RTMPListActivity
 * and then drive it through its add dialog, context menu, search view and list clicks. Each test
 * checks both the adapter shown in the list and the JSON array stored under "pref_tmp_addr_list"
 * in the "pref" preferences. The helpers idle the main looper after every UI action, so posted
 * work and dialogs are in place before the assertions run.
 */
package com.gallalio.android.WebCam.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.gallalio.android.WebCam.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The saved RTMP address list: add with its check, search, rename, delete and pick.
 */
@RunWith(RobolectricTestRunner.class)
public class RTMPListActivityTest {
    private RTMPListActivity activity;
    private ListView list;

    @Before
    public void open() {
        // The second entry is added last and has a null title, so the list should show it first
        // and titled by its host alone.
        RTMPListActivity.addEntry(RuntimeEnvironment.getApplication(), "rtmp://127.0.0.1/live", "cam1", "Garden");
        RTMPListActivity.addEntry(RuntimeEnvironment.getApplication(), "rtmp://127.0.0.2/app", "door", null);
        activity = Robolectric.buildActivity(RTMPListActivity.class).setup().get();
        list = activity.findViewById(android.R.id.list);
    }

    /**
     * Reads the stored list straight from preferences rather than through the activity; the "[]"
     * default yields an empty array when nothing has been saved.
     */
    private static JSONArray saved() throws Exception {
        return new JSONArray(RuntimeEnvironment.getApplication()
                .getSharedPreferences("pref", Context.MODE_PRIVATE).getString("pref_tmp_addr_list", "[]"));
    }

    private String title(int position) {
        return ((RTMPListActivity.ServerEntry) list.getAdapter().getItem(position)).title;
    }

    /**
     * Calls onContextItemSelected directly with a menu item whose menu info points at the given
     * position, used as both position and id, with no row view. Idling afterwards lets the
     * resulting dialog appear.
     */
    private void contextItem(int id, final int position) {
        activity.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the add dialog through the floating button, fills its three fields and presses the
     * positive button.
     */
    private void addThroughDialog(String title, String server, String key) {
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.title)).setText(title);
        ((EditText) dialog.findViewById(R.id.server)).setText(server);
        ((EditText) dialog.findViewById(R.id.stream_key)).setText(key);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsSavedAddressesNewestFirst() {
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("127.0.0.2", title(0));
        assertEquals("Garden", title(1));
        // Asking the adapter for a fresh row with no recycled view checks that the second line
        // joins the server and the stream key with a slash.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("rtmp://127.0.0.1/live/cam1", ((android.widget.TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void addChecksTheUrl() throws Exception {
        // An http address is refused and nothing is stored. The dialog is then closed with its
        // negative button before the next add.
        addThroughDialog("Bad", "http://127.0.0.1/live", "k");
        assertEquals(2, saved().length());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        addThroughDialog("Yard", "rtmp://127.0.0.3/live", "k3");
        assertEquals(3, saved().length());
        // The new address is stored at index 0, so the saved array is kept newest first, like the
        // list.
        assertEquals("Yard", saved().getJSONObject(0).getString("title"));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Yard", title(0));

        // The same address again is not stored twice.
        addThroughDialog("Yard again", "rtmp://127.0.0.3/live", "k3");
        assertEquals(3, saved().length());
    }

    @Test
    public void searchFiltersTheList() throws Exception {
        // The search view is a private field, so it is read by reflection.
        Field field = RTMPListActivity.class.getDeclaredField("searchView");
        field.setAccessible(true);
        SearchView searchView = (SearchView) field.get(activity);
        searchView.setIconified(false);
        // The query is upper case but should still match "Garden", so the filter is expected to
        // ignore case.
        searchView.setQuery("GARD", false);
        // Filtering may finish off the main thread, so the loop idles the looper and sleeps until
        // one row remains or 5 seconds pass.
        long end = System.currentTimeMillis() + 5000;
        while (list.getAdapter().getCount() != 1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Garden", title(0));
    }

    @Test
    public void renameStoresTheNewTitle() throws Exception {
        // Position 1 is "Garden". SettingsScreen.findEditText finds the text field inside the
        // dialog's view tree.
        contextItem(R.id.rename, 1);
        AlertDialog dialog = dialog();
        EditText text = SettingsScreen.findEditText(dialog.getWindow().getDecorView());
        assertEquals("Garden", text.getText().toString());
        text.setText("Back garden");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rename keeps the entry at its index and leaves its stream key unchanged.
        assertEquals("Back garden", saved().getJSONObject(1).getString("title"));
        assertEquals("cam1", saved().getJSONObject(1).getString("rtmp_stream_key"));
        assertEquals("Back garden", title(1));
    }

    @Test
    public void deleteAfterConfirm() throws Exception {
        contextItem(R.id.delete, 0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, saved().length());
        assertEquals("Garden", saved().getJSONObject(0).getString("title"));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void pickReturnsTheAddress() {
        // Clicking position 1 with no row view should finish the activity with RESULT_OK and the
        // chosen entry's title, server and key as extras.
        list.performItemClick(null, 1, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Garden", result.getStringExtra("title"));
        assertEquals("rtmp://127.0.0.1/live", result.getStringExtra("rtmp_server"));
        assertEquals("cam1", result.getStringExtra("rtmp_stream_key"));
    }
}
