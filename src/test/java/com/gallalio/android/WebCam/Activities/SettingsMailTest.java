package com.gallalio.android.WebCam.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.gallalio.android.WebCam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
    private final List<String> received = new CopyOnWriteArrayList<>();
    private SMTPServer server;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void start() throws Exception {
        server = SMTPServer.port(0).bindAddress(InetAddress.getByName("127.0.0.1"))
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, password, context) -> {
                    if (!"cam".equals(user) || !"secret".equals(password)) throw new LoginFailedException();
                }))
                .messageHandler((context, from, to, data) -> received.add(new String(data, StandardCharsets.UTF_8)))
                .build();
        server.start();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.getFragmentManager().executePendingTransactions();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void tap(String key) {
        Preference p = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) {
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("not on the screen: " + key);
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void typeInto(String key, String text) {
        tap(key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fill(String password) {
        typeInto("mail_address", "owner@example.com");
        typeInto("mail_smtp_server", "127.0.0.1");
        typeInto("mail_smtp_server_port", Integer.toString(server.getPortAllocated()));
        typeInto("mail_smtp_user", "cam");
        typeInto("mail_smtp_password", password);
    }

    /** Presses the test and waits for its result dialog. */
    private String sendTest() throws InterruptedException {
        tap("verify_smtp_settings");
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != progress && dialog.isShowing()) return shadowOf(dialog).getMessage().toString();
            Thread.sleep(20);
        }
        throw new AssertionError("no result");
    }

    @Test
    public void testMailIsSent() throws Exception {
        fill("secret");
        assertEquals(activity.getString(R.string.mail_test_ok), sendTest());
        assertEquals(1, received.size());
        assertTrue(received.get(0).contains("Subject: " + activity.getString(R.string.mail_subject_prefix)));
        assertTrue(received.get(0).contains(activity.getString(R.string.mail_test_body)));
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        fill("wrong");
        assertTrue(sendTest().startsWith(activity.getString(R.string.mail_test_failed) + "\n"));
        assertEquals(0, received.size());
    }

    @Test
    public void snapshotIsMailedAsAttachment() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("mail_address", "owner@example.com").putString("mail_smtp_server", "127.0.0.1")
                .putString("mail_smtp_server_port", Integer.toString(server.getPortAllocated()))
                .putString("mail_smtp_user", "cam").putString("mail_smtp_password", "secret").commit();
        File jpeg = new File(activity.getCacheDir(), "snap.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        new SettingsActivity.SendFilesTask(activity).execute(new FileItem(activity, Uri.fromFile(jpeg), "snap.jpg", "image/jpeg"));
        long end = System.currentTimeMillis() + 20000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, received.size());
        assertTrue(received.get(0).contains("Content-Type: image/jpeg; name=snap.jpg"));
        assertTrue(received.get(0).contains("/9j/2Q=="));
    }
}
