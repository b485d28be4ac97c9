/*
 * Each test starts a local SMTP server that collects every received message into the received
 * list, then builds the settings activity and takes its preference fragment. Two tests enter the
 * mail settings through the preferences' own edit dialogs and press the verify entry, comparing
 * the message of the dialog it ends with. The third writes the same settings straight into shared
 * preferences and runs the send task on a small JPEG file, polling until a message arrives.
 */
package com.gallalio.android.WebCam.Activities;

import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.gallalio.android.WebCam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.subethamail.smtp.server.SMTPServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.upload.FileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen's test mail and the mailed snapshot, against an SMTP server on 127.0.0.1
 * that takes user "cam" with password "secret".
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMailTest {
    /**
     * Filled by the SMTP server's handling as messages arrive while the test thread reads it, so a
     * list that tolerates concurrent access is used.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private SMTPServer server;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void start() throws Exception {
        server = LocalServers.startSmtpServer(received);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = SettingsScreen.fragment(activity);
    }

    @After
    public void stop() {
        // Frees the server's port so the next test's start() can bind a fresh one.
        server.stop();
    }

    private void typeInto(String key, String text) {
        SettingsScreen.typeInto(fragment, key, text);
    }

    /**
     * Must run after start(), because the port typed in is the one the running server was given.
     * Each typeInto taps the row and confirms its dialog before the next, so the values land in
     * order.
     */
    private void fill(String password) {
        typeInto("mail_address", "owner@example.com");
        typeInto("mail_smtp_server", "127.0.0.1");
        typeInto("mail_smtp_server_port", Integer.toString(server.getPortAllocated()));
        typeInto("mail_smtp_user", "cam");
        typeInto("mail_smtp_password", password);
    }

    /** Presses the test and waits for its result dialog. */
    private String sendTest() throws InterruptedException {
        // Twenty seconds of polling the main looper for a dialog that is not the progress dialog.
        return SettingsScreen.check(fragment, "verify_smtp_settings", 20000);
    }

    @Test
    public void testMailIsSent() throws Exception {
        fill("secret");
        assertEquals(activity.getString(R.string.mail_test_ok), sendTest());
        // Exactly one message: the verify action sends a single test mail.
        assertEquals(1, received.size());
        assertTrue(received.get(0).contains("Subject: " + activity.getString(R.string.mail_subject_prefix)));
        assertTrue(received.get(0).contains(activity.getString(R.string.mail_test_body)));
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        fill("wrong");
        // Only the prefix up to the newline is compared, so whatever detail follows it may change
        // freely.
        assertTrue(sendTest().startsWith(activity.getString(R.string.mail_test_failed) + "\n"));
        // A refused login must leave the server with nothing delivered.
        assertEquals(0, received.size());
    }

    @Test
    public void snapshotIsMailedAsAttachment() throws Exception {
        // commit() writes synchronously, so the send task started below already sees these values.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("mail_address", "owner@example.com").putString("mail_smtp_server", "127.0.0.1")
                .putString("mail_smtp_server_port", Integer.toString(server.getPortAllocated()))
                .putString("mail_smtp_user", "cam").putString("mail_smtp_password", "secret").commit();
        // Four bytes are enough, since only the attachment's headers and its encoded body are
        // checked.
        File jpeg = new File(activity.getCacheDir(), "snap.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        new SettingsActivity.SendFilesTask(activity).execute(new FileItem(activity, Uri.fromFile(jpeg), "snap.jpg", "image/jpeg"));
        // Twenty-second deadline. The main looper is idled each round so that the task's
        // main-thread callbacks run under Robolectric.
        long end = System.currentTimeMillis() + 20000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, received.size());
        // The attachment keeps the MIME type and file name passed to FileItem.
        assertTrue(received.get(0).contains("Content-Type: image/jpeg; name=snap.jpg"));
        assertTrue(received.get(0).contains("/9j/2Q=="));
    }
}
