/*
 * Runs the settings FTP check and the photo upload against an Apache FtpServer on a free local
 * port. start() runs before each test: it starts the server on a new temporary home folder and
 * builds the settings screen. stop() runs after each test and stops the server. The tests fill in
 * the address and user fields, or write them straight into preferences, then read the check's
 * dialog text or the files in the server's home.
 */
package com.gallalio.android.WebCam.Activities;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import com.gallalio.android.WebCam.R;
import com.gallalio.android.WebCam.WebCamApplication;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The settings screen's FTP check, and the upload of a saved file, against an FTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFtpCheckTest {
    /**
     * A new folder for each test, removed after it, so uploads from one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FtpServer server;
    private int port;
    private File home;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void start() throws Exception {
        // The server starts before the activity, so it is ready when the check runs.
        port = LocalServers.freePort();
        home = folder.newFolder("ftp");
        server = LocalServers.startFtpServer(port, home);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = SettingsScreen.fragment(activity);
    }

    @After
    public void stop() {
        // Stopping the server releases its port before the next test.
        server.stop();
    }

    private void typeInto(String key, String text) {
        SettingsScreen.typeInto(fragment, key, text);
    }

    /** Presses the check and waits for its result dialog. */
    private String check() throws InterruptedException {
        // Waits up to 10000 ms for the result dialog and returns its text.
        return SettingsScreen.check(fragment, "verify_ftp_server", 10000);
    }

    @Test
    public void logsInAndMakesTheFolder() throws Exception {
        typeInto("ftp_url", "ftp://127.0.0.1:" + port + "/cam");
        typeInto("ftp_user", "cam");
        typeInto("ftp_password", "secret");
        assertEquals(activity.getString(R.string.ftp_verify_ok), check());
        // A successful check also creates "IPCamera" inside the "cam" path under the server home.
        assertTrue(new File(home, "cam/IPCamera").isDirectory());
    }

    @Test
    public void savedFileIsUploadedThenDeleted() throws Exception {
        // Written straight into preferences, because uploadPhoto reads these settings rather than
        // the screen.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("upload_to_ftp_server", true)
                .putBoolean("delete_after_upload", true).putString("ftp_url", "ftp://127.0.0.1:" + port + "/")
                .putString("ftp_user", "cam").putString("ftp_password", "secret").commit();
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        File saved = new File(activity.getCacheDir(), "motion.jpg");
        Files.write(saved.toPath(), bytes);
        WebCamApplication.uploadPhoto(activity, DocumentFile.fromFile(saved), "motion.jpg");
        // Uploaded to the "/" root of the URL, so the file lands in IPCamera under the home
        // folder. The asserts right after the call rely on the upload and deletion being finished
        // when it returns.
        assertArrayEquals(bytes, Files.readAllBytes(new File(home, "IPCamera/motion.jpg").toPath()));
        // delete_after_upload is on, so the local copy must be gone.
        assertFalse(saved.exists());
    }

    @Test
    public void wrongPasswordShowsTheReply() throws Exception {
        typeInto("ftp_url", "ftp://127.0.0.1:" + port + "/");
        typeInto("ftp_user", "cam");
        typeInto("ftp_password", "wrong");
        // The failed text is followed by the server's reply code, 530, separated by a space.
        assertEquals(activity.getString(R.string.ftp_verify_failed) + " 530", check());
    }
}
