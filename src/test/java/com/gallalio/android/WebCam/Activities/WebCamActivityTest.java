/*
 * Robolectric tests that drive the home activity through its own callbacks rather than real
 * touches. startHome stores the privacy flag before the activity is built. runEditor takes the
 * editor launch the home screen just queued, builds the editor from that same intent, fills and
 * clicks it, and then feeds its result back to the home screen. contextItem fakes a context-menu
 * choice for a list position. rowText and saved then check the visible row and the JSON array
 * stored under "pref_list" in the "pref" preferences file.
 */
package com.gallalio.android.WebCam.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallalio.android.WebCam.EditorActivity;
import com.gallalio.android.WebCam.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen: saved cameras added through the editor's result, edited, deleted, opened and
 * shared; the server screen that camera_api picks; about and settings; the first-start privacy dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCamActivityTest {

    /**
     * The flag must be committed before the activity is built, because setup() runs onCreate at
     * once; without it the first-start privacy dialog appears, as privacyDialogUntilAccepted
     * shows.
     */
    private WebCamActivity startHome() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("_dont_show_privacy_policy", true).commit();
        return Robolectric.buildActivity(WebCamActivity.class).setup().get();
    }

    /** Runs the editor the home screen started, lets fill() type into it, presses the button. */
    private void runEditor(WebCamActivity home, int buttonId, java.util.function.Consumer<EditorActivity> fill) {
        // This takes the queued launch-for-result, so each runEditor call must follow exactly one
        // action that opens the editor.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), started.intent.getComponent().getClassName());
        // receiveResult later matches the result to this request code, so the home screen's
        // handling of code 1 is what stores the entry.
        assertEquals(1, started.requestCode);
        // The editor is built from the launch intent itself, so any extras the home screen put
        // there (the prefilled entry when editing) reach it.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started.intent).setup().get();
        fill.accept(editor);
        editor.findViewById(buttonId).performClick();
        // Only a finishing editor has set its final result code and intent, which are read on the
        // next line.
        assertTrue(editor.isFinishing());
        // Robolectric looks up the request code recorded for started.intent and calls the home
        // screen's onActivityResult with the editor's code and data.
        shadowOf(home).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static void contextItem(WebCamActivity home, int id, final int position) {
        // A bare RoboMenuItem carries no menu info, so the subclass supplies an
        // AdapterContextMenuInfo whose position and id both equal the given row; the target view
        // is null.
        home.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    private static String rowText(WebCamActivity home, int position, int textId) {
        ListView list = home.findViewById(android.R.id.list);
        // Passing a null convertView inflates a fresh row, so the check does not depend on the
        // ListView having been laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    private static JSONArray saved() throws Exception {
        // The "[]" default makes an absent key read as an empty array, not as an error.
        return new JSONArray(RuntimeEnvironment.getApplication()
                .getSharedPreferences("pref", Context.MODE_PRIVATE).getString("pref_list", "[]"));
    }

    @Test
    public void addEditDeleteSavedCamera() throws Exception {
        WebCamActivity home = startHome();
        ListView list = home.findViewById(android.R.id.list);
        // Each Robolectric test starts with fresh preferences, so the list is empty before
        // anything is added.
        assertEquals(0, list.getAdapter().getCount());

        // Add: menu "add" opens an empty editor; its delete button discards the form, saving returns
        // the entry to the list.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        // The name typed here is discarded: deleting from a new editor returns no entry, so the
        // count stays 0.
        runEditor(home, R.id.delete_button, editor -> ((EditText) editor.findViewById(R.id.name_edit)).setText("Gone"));
        assertEquals(0, list.getAdapter().getCount());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        runEditor(home, R.id.save_button, editor -> {
            ((EditText) editor.findViewById(R.id.name_edit)).setText("Door");
            ((EditText) editor.findViewById(R.id.url_edit)).setText("http://127.0.0.1:8081");
            ((EditText) editor.findViewById(R.id.user_edit)).setText("admin");
            ((EditText) editor.findViewById(R.id.password_edit)).setText("secret");
        });
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Door", rowText(home, 0, R.id.list_title));
        assertEquals("http://127.0.0.1:8081", rowText(home, 0, R.id.list_url));
        // The stored JSON keeps the password under the key "passwd", as typed.
        assertEquals("secret", saved().getJSONObject(0).getString("passwd"));

        // Edit: the editor comes prefilled with the name locked; the new URL replaces the entry.
        contextItem(home, R.id.ctx_modify, 0);
        // The checks inside the lambda run while the editor is open, before save is pressed.
        runEditor(home, R.id.save_button, editor -> {
            EditText name = editor.findViewById(R.id.name_edit);
            assertEquals("Door", name.getText().toString());
            assertFalse(name.isEnabled());
            assertEquals(View.GONE, editor.findViewById(R.id.delete_button).getVisibility());
            assertEquals("admin", ((EditText) editor.findViewById(R.id.user_edit)).getText().toString());
            ((EditText) editor.findViewById(R.id.url_edit)).setText("http://127.0.0.1:8082");
        });
        // The count stays 1, so saving an edit replaces the entry at position 0 rather than
        // appending a second one.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("http://127.0.0.1:8082", rowText(home, 0, R.id.list_url));
        assertEquals("http://127.0.0.1:8082", saved().getJSONObject(0).getString("url"));

        // Delete from the context menu: the list and the saved array become empty.
        contextItem(home, R.id.ctx_delete, 0);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, saved().length());
    }

    @Test
    public void savedCameraOpensInViewerAndShares() throws Exception {
        WebCamActivity home = startHome();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        runEditor(home, R.id.save_button, editor -> {
            ((EditText) editor.findViewById(R.id.name_edit)).setText("Yard");
            ((EditText) editor.findViewById(R.id.url_edit)).setText("http://127.0.0.1:8081");
        });
        ListView list = home.findViewById(android.R.id.list);
        // A click on row 0 launches the viewer with that entry's fields as extras.
        list.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Yard", viewer.getStringExtra("title"));
        assertEquals("http://127.0.0.1:8081", viewer.getStringExtra("url"));
        // User and password were never typed, so they arrive as empty strings, not null.
        assertEquals("", viewer.getStringExtra("user"));
        assertEquals("", viewer.getStringExtra("passwd"));

        contextItem(home, R.id.ctx_share, 0);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, where the URL is the text and
        // the name the subject.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:8081", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Yard", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void cameraApiPicksServerScreen() {
        WebCamActivity home = startHome();
        home.findViewById(R.id.button_manage).performClick();
        // With camera_api unset, the manage button opens ServerNgActivity. After "0" is committed,
        // the same button opens ServerActivity, so the setting is read at each click.
        assertEquals(ServerNgActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("camera_api", "0").commit();
        home.findViewById(R.id.button_manage).performClick();
        assertEquals(ServerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutAndSettings() {
        WebCamActivity home = startHome();
        // android.R.id.home, the action-bar home item, opens the about dialog rather than
        // navigating.
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 1.0", ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pref));
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyDialogUntilAccepted() {
        // No flag is stored here, so the privacy dialog shows on this first start.
        ActivityController<WebCamActivity> first = Robolectric.buildActivity(WebCamActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the button click, so the flag has been
        // written before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(first.get())
                .getBoolean("_dont_show_privacy_policy", false));
        first.pause().stop().destroy();

        // reset clears the remembered latest dialog. A null on the next check then means the
        // second start showed no dialog at all.
        ShadowDialog.reset();
        Robolectric.buildActivity(WebCamActivity.class).setup();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
