package com.gallalio.android.WebCam.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the settings screen under Robolectric: taps a preference's row in the screen's
 * list, types into a preference's edit dialog, and waits for the result dialog of a check.
 */
public final class SettingsScreen {
    private SettingsScreen() {
    }

    /** The settings screen's preference fragment, once its pending transactions have run. */
    public static PreferenceFragment fragment(SettingsActivity activity) {
        activity.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the screen's list. */
    public static void tap(PreferenceFragment fragment, String key) {
        Preference p = fragment.findPreference(key);
        assertNotNull(key, p);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) {
                // Scrolled into view first, as a user would, so the row is bound.
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("not on the screen: " + key);
    }

    /** The first EditText in the view or below it, or null. */
    public static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the preference's edit dialog and presses OK. */
    public static void typeInto(PreferenceFragment fragment, String key, String text) {
        tap(fragment, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the check's preference and waits up to timeoutMillis for its result dialog's message. */
    public static String check(PreferenceFragment fragment, String key, long timeoutMillis) throws InterruptedException {
        tap(fragment, key);
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The result may already be up when the tap returns; the progress dialog is not it.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (!(dialog instanceof ProgressDialog) && dialog.isShowing()) return shadowOf(dialog).getMessage().toString();
            Thread.sleep(20);
        }
        throw new AssertionError("no result");
    }
}
