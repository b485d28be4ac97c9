/*
 * Registers a file-backed media store, copying encoders for 640x480 AVC and AAC, a local FTP
 * server and an SMTP server, then writes preferences that point the server screen at them. Each
 * test opens the screen through startMotionRecording, feeds NV21 frame files through feedUntil,
 * and checks the outcome on disk: segments under storage/DCIM/IPCamera/MD, snapshots in
 * DCIM/IPCamera, uploads under the FTP home and mails in the shared list. The SMTP handler threads
 * write mails while the test thread reads it. The FTP statistics give the test the points to wait
 * for. setUp must finish before a test starts the screen, because the screen reads its preferences
 * and provider on creation.
 */
package com.gallalio.android.WebCam.Activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.WebCam.R;

import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.subethamail.smtp.server.SMTPServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Motion recording from the legacy-camera server screen, with fed NV21 frames, an FTP and an SMTP
 * server on 127.0.0.1, and a media store (MediaFolder) that keeps its files below a temporary storage
 * folder. The signature check finishes the screen, so the lead-in does not hand over to the
 * detector; each test begins behind the check by starting the detector itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionRecordingTest {
    /**
     * Each test gets a fresh folder, so files left by one test never count in another's
     * motionFiles, snapshots or uploads.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The SMTP server adds to this list from its own threads while the test thread polls it, hence
     * a thread-safe list.
     */
    private final List<String> mails = new CopyOnWriteArrayList<>();
    private FtpServer ftp;
    private SMTPServer smtp;
    private File ftpHome, storage;
    /**
     * Set by startMotionRecording; tearDown skips the screen while it is still null.
     */
    private ActivityController<ServerActivity> controller;
    private ServerActivity activity;
    /**
     * HTTP port written to the "Port" preference; stillFramesRecordNothingButSnapshotIsSaved sends
     * its /getsnapshot request to it.
     */
    private int port;

    /** The device's media store, kept in files below the storage folder by RELATIVE_PATH and DISPLAY_NAME. */
    public static class MediaFolder extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself; setUp assigns it before
         * building the provider.
         */
        static File root;
        /**
         * Maps each Uri handed out by insert to its file; openFile, query and delete only know
         * Uris found here.
         */
        private final Map<Uri, File> files = new ConcurrentHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // RELATIVE_PATH becomes a folder below root, e.g. "DCIM/IPCamera/MD" gives
            // storage/DCIM/IPCamera/MD, the folder motionFiles lists.
            File dir = new File(root, values.getAsString("relative_path"));
            dir.mkdirs();
            // Items are numbered by the map's size: the first insert on a collection Uri gets
            // ".../1", the second ".../2".
            Uri item = uri.buildUpon().appendPath(Integer.toString(files.size() + 1)).build();
            files.put(item, new File(dir, values.getAsString("_display_name")));
            return item;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A Uri this provider never issued ends in FileNotFoundException instead of a
            // descriptor.
            File file = files.get(uri);
            if (file == null) throw new FileNotFoundException(uri.toString());
            // The caller's mode string, such as "w" or "r", is turned into open flags by
            // parseMode.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the display name and size columns exist; an unknown Uri yields an empty cursor,
            // not null.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
            File file = files.get(uri);
            if (file != null) cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The Uri leaves the map even when the file cannot be deleted; the count is 1 only
            // when both steps succeed.
            File file = files.remove(uri);
            return file != null && file.delete() ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        storage = folder.newFolder("storage");
        MediaFolder.root = storage;
        // Registers the provider under authority "media", the MediaStore authority, so the app's
        // media inserts land in this provider; root must already be set.
        Robolectric.buildContentProvider(MediaFolder.class).create("media");
        // The host's encoders copy each whole frame or PCM block to the output.
        CameraFrames.addCopyingEncoders(640, 480, null, MediaFormat.MIMETYPE_VIDEO_AVC);

        // Each server gets its own free port so runs do not clash.
        int ftpPort = LocalServers.freePort();
        ftpHome = folder.newFolder("ftp");
        ftp = LocalServers.startFtpServer(ftpPort, ftpHome);
        // Port 0 makes the SMTP server choose a port; getPortAllocated reads it back for the
        // preferences below.
        smtp = LocalServers.startSmtpServer(mails);

        port = LocalServers.freePort();
        // The ftp_url path "/cam" is why uploads looks below ftpHome/cam/IPCamera; motion_timeout
        // 2 keeps the idle wait short.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("Port", Integer.toString(port)).putBoolean("upnp_on", false)
                .putString("User", "admin").putString("Password", "secret")
                .putBoolean("show_location_permission_ssid", false)
                .putInt("motion_timeout", 2)
                .putBoolean("upload_to_ftp_server", true).putString("ftp_url", "ftp://127.0.0.1:" + ftpPort + "/cam")
                .putString("ftp_user", "cam").putString("ftp_password", "secret")
                .putBoolean("mail_smtp_notify", true).putString("mail_address", "owner@example.com")
                .putString("mail_smtp_server", "127.0.0.1").putString("mail_smtp_server_port", Integer.toString(smtp.getPortAllocated()))
                .putString("mail_smtp_user", "cam").putString("mail_smtp_password", "secret")
                .commit();
        // Runs after the preferences are committed and before any screen exists, so the screen
        // finds the device id, permissions and cameras on creation.
        CameraFrames.prepareDevice(app);
    }

    @After
    public void tearDown() {
        // The screen is taken down through its lifecycle first, and only then the servers it may
        // still be talking to.
        if (controller != null) controller.pause().stop().destroy();
        ftp.stop();
        smtp.stop();
    }

    /** Opens the screen, turns motion recording on from its menu and waits out the lead-in. */
    private MotionDetection startMotionRecording() throws Exception {
        controller = CameraFrames.startServerActivity(RuntimeEnvironment.getApplication());
        activity = controller.get();
        // The menu item opens a confirmation dialog, and the positive button turns motion
        // recording on.
        shadowOf(activity).clickMenuItem(R.id.save_to_playlist);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Moves the main looper's clock 11 s ahead at once, so the lead-in delay runs out without
        // a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // getDeclaredField with setAccessible reads the detector whatever the field's access
        // modifier.
        Field field = BaseServerActivity.class.getDeclaredField("motionDetection");
        field.setAccessible(true);
        MotionDetection detection = (MotionDetection) field.get(activity);
        // The finishing screen skipped the hand-over to the detector: the test does that step.
        assertFalse(detection.isInitialized());
        // The test must call init here, or the detector never starts.
        detection.init();
        return detection;
    }

    /** Feeds frames from the file, about 15 a second, until done or the seconds are over; tells whether done. */
    private boolean feedUntil(File frames, double seconds, BooleanSupplier done) throws Exception {
        // The deadline is wall-clock time because recording, upload and mail run on other threads
        // with real timing.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        for (int i = 0; System.currentTimeMillis() < end; i++) {
            // Posted main-thread work runs before done is checked, so state changes from the last
            // frame are visible.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            // feed picks frame i modulo the file's frame count: a 7-frame file cycles through
            // changing brightness, and a 1-frame file repeats one still picture. While the camera
            // is not previewing, feed returns false and the frame is skipped.
            CameraFrames.feed(activity, frames, i);
            // 66 ms between frames gives about 15 frames a second.
            Thread.sleep(66);
        }
        return false;
    }

    private File[] motionFiles() {
        // listFiles returns null until the folder exists; an empty array keeps the length checks
        // simple.
        File[] files = new File(storage, "DCIM/IPCamera/MD").listFiles();
        return files == null ? new File[0] : files;
    }

    private File[] snapshots() {
        // Only IPC_*.jpg directly in DCIM/IPCamera counts; the MD subfolder and segment files are
        // left out.
        File[] files = new File(storage, "DCIM/IPCamera").listFiles((dir, name) -> name.matches("IPC_.*\\.jpg"));
        return files == null ? new File[0] : files;
    }

    private File[] uploads() {
        File[] files = new File(ftpHome, "cam/IPCamera").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void stillFramesRecordNothingButSnapshotIsSaved() throws Exception {
        MotionDetection detection = startMotionRecording();
        // With one frame every fed picture is identical, so the detector sees no change.
        File still = CameraFrames.writeFrames(folder.newFile(), activity.encodeWidth, activity.encodeHeight, 1);
        // The condition never holds, so frames are fed for the full 4 s.
        feedUntil(still, 4, () -> false);
        assertTrue(detection.isInitialized());
        assertFalse(activity.isRecording());
        assertEquals(0, motionFiles().length);
        assertEquals(0, uploads().length);
        // /getsnapshot names the IPC_ file that the next frame is written to.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // The request runs on its own thread because the reply depends on a frame being fed, which
        // only this thread does.
        Future<String> reply = pool.submit(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/getsnapshot").openConnection();
            c.setReadTimeout(10000);
            // Basic credentials match the User and Password preferences set in setUp.
            c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("admin:secret".getBytes(), Base64.NO_WRAP));
            try (InputStream in = c.getInputStream()) { return IOUtils.toString(in, StandardCharsets.UTF_8); }
        });
        // Waits for the reply and for a single, non-empty snapshot file, since the file may appear
        // before it is written.
        assertTrue(feedUntil(still, 10, () -> reply.isDone() && snapshots().length == 1 && snapshots()[0].length() > 0));
        assertTrue(reply.get().contains(snapshots()[0].getName()));
        pool.shutdown();
    }

    @Test
    public void motionRecordsSegmentsThatAreUploadedAndMailed() throws Exception {
        startMotionRecording();
        // Frame i has luma 40 + 30 * i, so the seven frames run 40, 70, ... 220 and each fed frame
        // differs from the one before.
        File moving = CameraFrames.writeFrames(folder.newFile(), activity.encodeWidth, activity.encodeHeight, 7);
        File still = CameraFrames.writeFrames(folder.newFile(), activity.encodeWidth, activity.encodeHeight, 1);
        // Motion starts a segment in MD/; the next hit mails a snapshot.
        assertTrue(feedUntil(moving, 10, () -> motionFiles().length == 1 && !mails.isEmpty()));
        assertTrue(activity.isRecording());
        // motion_timeout seconds without motion end the segment, which then goes to the FTP server.
        FtpStatistics stats = ((DefaultFtpServer) ftp).getServerContext().getFtpStatistics();
        // Still frames stop the motion, so after motion_timeout seconds the segment closes and is
        // uploaded.
        assertTrue(feedUntil(still, 10, () -> stats.getTotalUploadNumber() == 1));
        // Lets the main looper apply the end of recording before isRecording is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isRecording());
        File segment = motionFiles()[0];
        assertTrue(segment.getName().matches("IPS_.*\\.mp4"));
        assertTrue(segment.length() > 0);
        assertEquals(1, uploads().length);
        // The uploaded copy must match the local segment byte for byte.
        assertArrayEquals(Files.readAllBytes(segment.toPath()), Files.readAllBytes(uploads()[0].toPath()));
        // The toast is the saved-capture text followed by the segment's relative path in quotes.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.text_save_client_capture)
                + "\"DCIM/IPCamera/MD/" + segment.getName() + "\""));
        assertEquals(1, snapshots().length);
        // The mail carries the snapshot as a JPEG part named after the saved IPC_ file.
        assertTrue(mails.get(0).contains("Content-Type: image/jpeg; name=" + snapshots()[0].getName()));
        // The detector keeps watching: new motion starts the next segment.
        assertTrue(feedUntil(moving, 10, () -> motionFiles().length == 2));
    }

    @Test
    public void wrongFtpPasswordKeepsTheFile() throws Exception {
        // Written before the screen starts so it reads them. delete_after_upload is on so the file
        // would be gone had the upload passed, and mail is off so the mail list must stay empty.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ftp_password", "wrong").putBoolean("delete_after_upload", true)
                .putBoolean("mail_smtp_notify", false).commit();
        startMotionRecording();
        File moving = CameraFrames.writeFrames(folder.newFile(), activity.encodeWidth, activity.encodeHeight, 7);
        File still = CameraFrames.writeFrames(folder.newFile(), activity.encodeWidth, activity.encodeHeight, 1);
        assertTrue(feedUntil(moving, 10, () -> motionFiles().length == 1));
        FtpStatistics stats = ((DefaultFtpServer) ftp).getServerContext().getFtpStatistics();
        // One failed login marks the upload attempt; 500 ms more gives the app time to act on the
        // failure before the file is checked.
        assertTrue(feedUntil(still, 10, () -> stats.getTotalFailedLoginNumber() == 1));
        Thread.sleep(500);
        assertEquals(1, motionFiles().length);
        assertTrue(motionFiles()[0].length() > 0);
        assertEquals(0, uploads().length);
        assertTrue(mails.isEmpty());
    }

    @Test
    public void refusedFtpTransferKeepsTheFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("delete_after_upload", true).putBoolean("mail_smtp_notify", false).commit();
        startMotionRecording();
        File moving = CameraFrames.writeFrames(folder.newFile(), activity.encodeWidth, activity.encodeHeight, 7);
        File still = CameraFrames.writeFrames(folder.newFile(), activity.encodeWidth, activity.encodeHeight, 1);
        assertTrue(feedUntil(moving, 10, () -> motionFiles().length == 1));
        // The account has lost its write right, so the server refuses the transfer.
        BaseUser readOnly = new BaseUser();
        readOnly.setName("cam");
        readOnly.setPassword("secret");
        readOnly.setHomeDirectory(ftpHome.getAbsolutePath());
        ((DefaultFtpServer) ftp).getServerContext().getUserManager().save(readOnly);
        FtpStatistics stats = ((DefaultFtpServer) ftp).getServerContext().getFtpStatistics();
        // One login and no open connection mean the refused attempt has finished.
        assertTrue(feedUntil(still, 10, () -> stats.getTotalLoginNumber() == 1 && stats.getCurrentConnectionNumber() == 0));
        // The extra wait gives the app time to act on the refusal before the file is checked.
        Thread.sleep(500);
        assertEquals(1, motionFiles().length);
        assertTrue(motionFiles()[0].length() > 0);
    }
}
