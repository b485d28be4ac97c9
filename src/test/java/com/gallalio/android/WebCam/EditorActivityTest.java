/*
 * Tests the editor's scan path. scan builds an editor, presses paste_button, checks that it
 * launched the "BarMaker.Scanner" action with request code 5, and returns the given intent as
 * RESULT_OK. The scanned text travels in EXTRA_TEXT. JSON with title, url, user and password fills
 * all four fields. An http or https URL fills only the address field. JSON without a password, or
 * plain text, leaves the form empty and shows the qr_decode_failed toast.
 */
package com.gallalio.android.WebCam;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's scanned QR text (request 5): a camera's JSON fills the form, other text is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /** Presses the scan button and hands the scanner's result back to the editor. */
    private static EditorActivity scan(Intent result) {
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        editor.findViewById(R.id.paste_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // The editor must use this action and request code 5, because receiveResult routes the
        // reply back by that code.
        assertEquals("BarMaker.Scanner", started.intent.getAction());
        assertEquals(5, started.requestCode);
        // The result is delivered as RESULT_OK, so each test only varies the text the scanner
        // returns.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
        return editor;
    }

    private static String text(EditorActivity editor, int id) {
        return ((EditText) editor.findViewById(id)).getText().toString();
    }

    @Test
    public void cameraJsonFillsForm() {
        EditorActivity editor = scan(new Intent().putExtra(Intent.EXTRA_TEXT,
                "{\"title\":\"Door\",\"url\":\"http://127.0.0.1:8081\",\"user\":\"admin\",\"password\":\"secret\"}"));
        assertEquals("Door", text(editor, R.id.name_edit));
        assertEquals("http://127.0.0.1:8081", text(editor, R.id.url_edit));
        assertEquals("admin", text(editor, R.id.user_edit));
        assertEquals("secret", text(editor, R.id.password_edit));
        // No toast at all means a successful scan stays silent.
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void plainUrlFillsAddressOnly() {
        EditorActivity editor = scan(new Intent().putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:8081/"));
        assertEquals("http://127.0.0.1:8081/", text(editor, R.id.url_edit));
        // A bare URL leaves the name untouched, so name_edit keeps its empty start.
        assertEquals("", text(editor, R.id.name_edit));
    }

    @Test
    public void secureUrlFillsAddressOnly() {
        // An https URL is accepted the same way as http, again without a toast.
        EditorActivity editor = scan(new Intent().putExtra(Intent.EXTRA_TEXT, "https://127.0.0.1:8081/"));
        assertEquals("https://127.0.0.1:8081/", text(editor, R.id.url_edit));
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void otherTextIsRefused() {
        String refused = RuntimeEnvironment.getApplication().getString(R.string.qr_decode_failed);
        // JSON without a password, and plain text.
        for (Intent result : new Intent[] {
                new Intent().putExtra(Intent.EXTRA_TEXT, "{\"title\":\"Door\",\"url\":\"http://127.0.0.1:8081\",\"user\":\"admin\"}"),
                new Intent().putExtra(Intent.EXTRA_TEXT, "hello") }) {
            // Clearing toasts on each pass makes the latest toast belong to this scan, not the
            // previous one.
            ShadowToast.reset();
            EditorActivity editor = scan(result);
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
            assertEquals("", text(editor, R.id.name_edit));
            assertEquals("", text(editor, R.id.url_edit));
        }
    }
}
