package com.gallalio.android.WebCam.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.documentfile.provider.DocumentFile;

import com.gallalio.android.WebCam.R;
import com.gallalio.android.WebCam.WebCamApplication;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen's FTP check, and the upload of a saved file, against an FTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFtpCheckTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FtpServer server;
    private int port;
    private File home;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void start() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        home = folder.newFolder("ftp");
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        serverFactory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("cam");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(user);
        serverFactory.setUserManager(users);
        server = serverFactory.createServer();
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

    /** Presses the check and waits for its result dialog. */
    private String check() throws InterruptedException {
        tap("verify_ftp_server");
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != progress && dialog.isShowing()) return shadowOf(dialog).getMessage().toString();
            Thread.sleep(20);
        }
        throw new AssertionError("no result");
    }

    @Test
    public void logsInAndMakesTheFolder() throws Exception {
        typeInto("ftp_url", "ftp://127.0.0.1:" + port + "/cam");
        typeInto("ftp_user", "cam");
        typeInto("ftp_password", "secret");
        assertEquals(activity.getString(R.string.ftp_verify_ok), check());
        assertTrue(new File(home, "cam/IPCamera").isDirectory());
    }

    @Test
    public void savedFileIsUploadedThenDeleted() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("upload_to_ftp_server", true)
                .putBoolean("delete_after_upload", true).putString("ftp_url", "ftp://127.0.0.1:" + port + "/")
                .putString("ftp_user", "cam").putString("ftp_password", "secret").commit();
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        File saved = new File(activity.getCacheDir(), "motion.jpg");
        Files.write(saved.toPath(), bytes);
        WebCamApplication.uploadPhoto(activity, DocumentFile.fromFile(saved), "motion.jpg");
        assertArrayEquals(bytes, Files.readAllBytes(new File(home, "IPCamera/motion.jpg").toPath()));
        assertFalse(saved.exists());
    }

    @Test
    public void wrongPasswordShowsTheReply() throws Exception {
        typeInto("ftp_url", "ftp://127.0.0.1:" + port + "/");
        typeInto("ftp_user", "cam");
        typeInto("ftp_password", "wrong");
        assertEquals(activity.getString(R.string.ftp_verify_failed) + " 530", check());
    }
}
