/*
 * Abstract base activity that turns the device into a network camera server, recorder and
 * motion-triggered recorder, with subclasses supplying the actual camera through the abstract
 * hooks. The IpCameraServer and VideoRecorder created in onCreate receive each frame and audio
 * buffer, while the activity draws a text overlay and an optional watermark into the frames and
 * saves queued snapshots. onStart restores the saved camera settings and, when resourcesReleased
 * is set, starts the server, receivers, wake lock and location updates; onStop saves the settings
 * and calls releaseResources only while the device is still interactive. Motion recording runs in
 * stages: a lead-in, then detection, then a segmented recording for each detection.
 */
package com.gallalio.android.WebCam.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioRecord;
import android.media.Image;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.encoder.UriPathResolver;
import app.encoder.VideoRecorder;
import app.upload.FileItem;

import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.RTMPPublisher.IErrorCallback;
import com.gallalio.android.UI.AspectRatioTextureView;
import com.gallalio.android.UI.ToastHelper;
import com.gallalio.android.WebCam.AppUtils;
import com.gallalio.android.WebCam.IpCameraServer;
import com.gallalio.android.WebCam.PicturePickerPreference;
import com.gallalio.android.WebCam.R;
import com.gallalio.android.WebCam.WebCamApplication;

import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The protected frame methods (blendOverlay, feedMotionBuffer/Bytes/Image and processFrame) are
 * the entry points for camera frames; nothing in this class calls them itself. The server reaches
 * the activity through the ServerCallback overrides, and the motion detector reaches it through
 * onDetectionResult.
 */
@SuppressLint({"ApplySharedPref", "SetTextI18n", "WakelockTimeout"})
public abstract class BaseServerActivity extends AppCompatActivity
        implements MotionDetection.DetectionListener,
        IpCameraServer.ServerCallback {
    // ===== Timestamps ======================================================================
    private static final SimpleDateFormat timestampFormat =
        new SimpleDateFormat ("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);
    private static final SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    // Partial wake lock taken in onStart when the server is rebuilt and released in
    // releaseResources, so the CPU keeps running for the server while the screen is off.
    private PowerManager.WakeLock wakeLock;
    // Created once in onCreate and kept for the activity's life; the server callbacks and UI
    // handlers all read this one instance.
    private IpCameraServer cameraServer;
    // Created in onCreate; a recording is started by startMotionFile and stopped by
    // finishSegmentFile, and its ready flags decide whether frames and audio are written.
    private VideoRecorder recorder;
    // ===== OSD ==========================================
    private final class LocationTracker implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Location speed is in metres per second, so 10 m/s becomes 36 km/h with the metric
            // factor or about 22.4 mph with the imperial one.
            locationText = useMetricSpeed
                    ? getString(R.string.text_location, location.getLatitude(), location.getLongitude(), location.getSpeed() * 3.6f)
                    : getString(R.string.text_location_miles, location.getLatitude(), location.getLongitude(), location.getSpeed() * 2.2369363f);
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // An AVAILABLE status leaves the last text in place until the next fix replaces it.
            if (status != LocationProvider.AVAILABLE) {
                locationText = getString(R.string.text_location_connecting);
            }
        }
        @Override
        public void onProviderEnabled(String provider) {
            locationText = getString(R.string.text_location_connecting);
        }
        @Override
        public void onProviderDisabled(String provider) {
            locationText = getString(R.string.text_location_disabled);
        }
    }
    // ===== Capture ============================================================
    private ByteBuffer osdI420Buffer;
    private ByteBuffer osdAlphaBuffer;
    // Watermark planes built by loadWatermark; unlike the OSD buffers they are read without
    // bufferLock, and null means no watermark is drawn.
    private ByteBuffer watermarkI420Buffer;
    private ByteBuffer watermarkAlphaBuffer;
    // Registered in onStart only when the battery overlay is on, and unregistered and nulled in
    // releaseResources.
    private BatteryReceiver batteryReceiver;
    // Turns each sticky battery broadcast into batteryText: a percentage plus a charging suffix
    // that is set only while the status is charging.
    private final class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String prefix = "";
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int pluggedType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                if (pluggedType == BatteryManager.BATTERY_PLUGGED_AC) {
                    prefix = getString(R.string.text_charging_ac);
                } else if (pluggedType == BatteryManager.BATTERY_PLUGGED_USB) {
                    prefix = " \u26A1USB";
                } else if (pluggedType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                    prefix = getString(R.string.text_charging_wireless);
                }
            }
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // The percentage uses integer math, so level 45 with scale 100 gives 45, and level 3
            // with scale 4 gives 75.
            batteryText = getString(R.string.text_battery_status, level * 100 / scale, prefix);
        }
    }
    // Microphone source owned by startAudio and stopAudio, which are synchronized;
    // AudioRecordThread reads from it while it is non-null.
    private AudioRecord audioRecord;
    // Both stay 0 when no microphone could be started, and those zeros are what the recorder and
    // server receive as the audio format.
    private int audioSampleRate = 0, audioChannels = 0;
    private AudioRecordThread audioThread;
    // Reads PCM from audioRecord in a loop and hands each chunk to the recorder, when it accepts
    // audio, and to the server, when it has active outputs.
    private final class AudioRecordThread extends Thread {
        /**
         * Volatile so that stopThread, called from the UI thread by stopAudio, is seen by the loop
         * at its next pass.
         */
        private volatile boolean isRunning = true;
        public void stopThread() { isRunning = false; }
        @Override
        public void run() {
            setName("AudioThread");
            try {
                // The buffer holds 2048 bytes per channel, so mono reads up to 2048 bytes and
                // stereo up to 4096.
                int bufferSize = audioRecord.getChannelCount() * 2048;
                ByteBuffer audioBuffer = ByteBuffer.allocateDirect(bufferSize);
                while (isRunning) {
                    // The buffer is rewound before every read so each chunk starts at index 0, and
                    // both consumers are given the same byte count.
                    audioBuffer.position(0);
                    int bytesRead = audioRecord.read(audioBuffer, bufferSize);
                    // A result of 0 or a negative error code sends the loop to sleep for 20 ms
                    // instead of spinning.
                    if(bytesRead > 0) {
		        if (recorder.isAudioInputReady()) {
                            recorder.writeAudioFrame(audioBuffer, bytesRead);
                        }
                        if (cameraServer.isRunning() && cameraServer.hasActiveOutputs()) {
                            cameraServer.pushFrame(audioBuffer, bytesRead);
                        }
                    } else {
                        Thread.sleep(20);
                    }
		}
            } catch(Exception e) {
                // Any exception ends the loop and the thread. startAudio builds a new thread only
                // while audioRecord or audioThread is null.
                e.printStackTrace();
            }
        }
    }
    // Set only in onStart when the GPS overlay is enabled; releaseResources removes the listener
    // through it.
    private LocationManager locationManager;
    // Texture views taken from the layout in onCreate for subclasses to render into; the second
    // view's role is up to the subclass.
    protected AspectRatioTextureView previewView;
    protected AspectRatioTextureView previewView2;
    // Reflect streaming state: rtmpCheckBox is disabled while a connection attempt is pending, and
    // rtspCheckBox follows isRtspActive rather than the user's click.
    private CheckBox rtspCheckBox, rtmpCheckBox;
    // Persisted tree URI loaded in onStart. When it is writable, snapshots and recordings go
    // through DocumentFile; otherwise they go to MediaStore under scoped storage or to the app's
    // camera directory.
    private Uri storageUri;
    // ===== Handler =================================
    private final ActivityHandler handler = new ActivityHandler(this);

    // Holds the activity only weakly, so a message still queued after the activity is gone is
    // dropped instead of keeping the activity alive.
    private static final class ActivityHandler extends Handler {
        final WeakReference<BaseServerActivity> activityRef;
        ActivityHandler(BaseServerActivity activity) { activityRef = new WeakReference<>(activity); }

        @Override
        public void handleMessage(Message message) {
            BaseServerActivity activity = activityRef.get();
            if (activity == null) return;
            // Message codes are internal: 0 means the client count changed, 1 toggles the torch,
            // 2 switches the camera, and 5 is the one-second recording tick.
            switch (message.what) {
                case 0: {
                    // The visible count adds HTTP clients, sessions and Opus clients, and each
                    // change decides whether capture starts or stops.
                    final int clientCount = activity.cameraServer.getClientCount() +
                            activity.cameraServer.getSessionCount() +
                            activity.cameraServer.getOpusClientCount();
                    String status = activity.getString(R.string.text_clients_status, clientCount);
                    ((Button) activity.findViewById(R.id.status)).setText(status);
                    ((TextView) activity.findViewById(R.id.ips_status)).setText(status);
                    // Capture runs while any encoder or stream needs frames; otherwise stopCapture
                    // lets the camera and microphone go, unless motion or startOnConnect still
                    // requires them.
                    if (activity.cameraServer.needsEncoding() ||
                            activity.cameraServer.hasActiveStreams()) {
                        activity.startCapture();
                    } else {
                        activity.stopCapture();
                    }
                    break;
                }
                case 1: activity.toggleTorch(); break;
                case 2: activity.switchCamera(); break;
                case 5: {
                    activity.recordSeconds++;
                    TextView tv = activity.findViewById(R.id.recording_status);
                    // REC is appended only on even seconds, so the label blinks once per second
                    // while the elapsed time keeps counting.
                    tv.setText(BaseVideoActivity.formatElapsed(activity.recordSeconds) + (activity.recordSeconds % 2 == 0 ? " REC" : ""));
                    break;
                }
            }
        }
    }
    // ===== Camera ========================================================================
    protected int cameraWidth = 640;
    protected int cameraHeight = 480;
    protected int encodeWidth = 640;
    protected int encodeHeight = 480;
    protected int cameraId = 0;
    // The camera selection is stored as a string under its own preference key, separate from the
    // numeric cameraId.
    protected String cameraKey = "0";
    // Whether this detector is initialized is the "detection running" flag used by isMotionActive,
    // the menu and the feed methods.
    private final MotionDetection motionDetection = new MotionDetection();
    // True from a manual start until startDetectionRunnable initializes detection ten seconds
    // later; meanwhile the menu item is disabled and getMotionStatus reports -1.
    private boolean motionLeadIn = false;
    // ===== Preferences ==========================================================
    private boolean sendMailNotify = false;
    // Skip redundant email sends within one detection cycle
    private boolean motionNotified = false;
    // When false, shouldCaptureVideo is always true, so the camera stays open even with no client
    // connected.
    protected boolean startOnConnect = false;
    // Enables the check in motionTickRunnable that cuts a new segment once the elapsed recording
    // time crosses a fixed limit.
    private boolean fourGbLimit = true;
    // Length of timed segments; 0 disables the segment timer, and negative values read from
    // preferences are reset to 10.
    private int segmentMinutes = 10;
    private boolean showTimestamp = true;
    private boolean showDevName = true;
    private boolean showBattery = true;
    private boolean showGps = false;
    private boolean showCustomText = false;
    private String customText = "";
    protected String deviceName = "";
    // A single thread, so overlay redraws never overlap and each redraw replaces the buffers of
    // the previous one.
    private final ExecutorService overlayExecutor = Executors.newSingleThreadExecutor();
    private int osdWidth = 0, osdHeight = 0;
    // textPosition values 1 and 3 right-align the OSD lines; the position and padding are passed
    // to the native blend.
    private int textPosition = 0, osdPadding = 1;
    // Guards osdI420Buffer, osdAlphaBuffer, osdWidth and osdHeight together, so a blend never sees
    // a buffer paired with another redraw's size.
    private final Object bufferLock = new Object();
    private int textColor = Color.WHITE;
    private Typeface textTypeface = Typeface.DEFAULT;
    // The watermark is scaled so its longer side fits within watermarkMaxAreaPercent of the
    // smaller encode dimension; see loadWatermarkBitmap.
    private int watermarkWidth = 0, watermarkHeight = 0, watermarkPadding = 0, watermarkMaxAreaPercent = 10;
    private int watermarkPosition = 0;
    // Written by BatteryReceiver on the UI thread and read by drawOverlayBitmap; an empty value
    // hides the battery line.
    private String batteryText = "";
    private final LocationTracker locationListener = new LocationTracker();
    private String locationText = "";
    private boolean useMetricSpeed = true;
    // processFrame queues at most three encode tasks per frame and runs the first one itself, so
    // at most two of these threads are busy per frame.
    private final ExecutorService frameExecutor = Executors.newFixedThreadPool(3);
    // Scratch lists reused for every frame and cleared once the frame is finished; only
    // processFrame touches them.
    private final ArrayList<Runnable> pendingFrameTasks = new ArrayList<Runnable>(4);
    private final ArrayList<Future<?>> pendingFrameFutures = new ArrayList<Future<?>>(4);
    //保存快照队列
    private final LinkedList<SnapshotSaver> snapshotQueue = new LinkedList<>();

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onStop() {
        super.onStop();
        // Stop display listener
        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // Paired with the registration at the end of onStart, so display changes reach the
        // subclass only while the activity is started.
        if (dm != null) dm.unregisterDisplayListener(displayListener);
        // Save camera settings
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("server_last_camera_width", cameraWidth);
        editor.putInt("server_last_camera_height", cameraHeight);
        editor.putInt("server_last_camera_id", cameraId);
        editor.putString("server_last_camera2_key", cameraKey);
        // commit writes synchronously, so onStart reads back these values even if the process
        // moves on at once.
        editor.commit();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // resourcesReleased ends up true when the device is still interactive or no
        // PowerManager exists. In that case everything is released here and rebuilt in onStart.
        resourcesReleased = pm == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn());
        if (resourcesReleased) {
            // Keep serving while the screen is off, release otherwise
            releaseResources();
        }
    }
    // Returns true when the legacy write permission is granted, when the tree URI is writable, or
    // when the app targets scoped storage; only otherwise does it post a toast and return false.
    private boolean hasStoragePermission() {
        if (ContextCompat.checkSelfPermission(BaseServerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
            !AppUtils.canWriteUri(BaseServerActivity.this, storageUri)) {
            // Scoped storage: don't block
            if (AppUtils.targetsScopedStorage(BaseServerActivity.this)) return true;
            // The toast is posted to the UI thread because this check is also reached from server
            // callbacks such as getMotionStatus and requestSnapshot.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseServerActivity.this, R.string.message_permission_write_storage, Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
        return true;
    }
    // Starts as true and is set again in onCreate, so the first onStart always builds the server;
    // onStop recomputes it.
    private boolean resourcesReleased = true;
    // Ends the manual lead-in by starting real motion detection and clearing motionLeadIn. Skipped
    // once the activity is finishing or destroyed.
    private final Runnable startDetectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isDestroyed() && !isFinishing()) {
                motionDetection.init();
                motionLeadIn = false;
                invalidateOptionsMenu();
            }
        }
    };
    // Time of the last queued overlay redraw; processFrame queues a new one only after 1000 ms
    // have passed.
    private long lastOverlayTime = 0;
    // Run on the UI thread by the segment TimerTask, so segment switches happen on the UI thread.
    private final Runnable segmentRunnable = new Runnable() {
        @Override
        public void run() {
            saveTimedSegment();
        }
    };
    // Reposts itself every 10 s while a recording is running and returns without reposting once
    // recording stops; stopSegmentTimer also removes it.
    private final Runnable motionTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRecording()) return;
            // The limit is 3,800,000,000 µs, about 63 minutes of recording, after which the file
            // is split right away.
            if (fourGbLimit && recorder.getElapsedUs() >= 3800000000L) {
                // The timer is rebuilt only if one existed, so with segmentMinutes at 0 no timer
                // is created; the next timed cut then comes a full interval after this forced one.
                if (segmentTimer != null) {
                    segmentTimer.cancel(); segmentTimer.purge();
                }
                saveTimedSegment();
                if (segmentTimer != null) {
                    // 10 minutes gives 600,000 ms, used as both the first delay and the period.
                    long delayMs = segmentMinutes * 60L * 1000;
                    segmentTimer = new Timer(true);
                    segmentTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(segmentRunnable);
                        }
                    }, delayMs, delayMs);
                }
            }
            handler.postDelayed(this, 10000);
        }
    };
    private Timer segmentTimer;
    // Drives the one-second REC label through handler message 5 while recordSeconds counts up.
    private Timer recordTimer;
    private int recordSeconds = 0;

    // Chooses the snapshot destination and opens its output stream when it is constructed.
    // writeJpeg later encodes one frame into that stream, and the saver is used only once.
    private final class SnapshotSaver {
        private final String fileName, filePath;
        private final Uri fileUri;
        private OutputStream outputStream;
        final boolean notifyOnSave;
        String getFileName() { return fileName; }
        SnapshotSaver(String timeStr, boolean notify) {
            notifyOnSave = notify;
            // A writable tree URI wins; otherwise MediaStore under scoped storage, otherwise a
            // plain file in the app's camera directory.
            if (AppUtils.canWriteUri(BaseServerActivity.this, storageUri)) {
                String name = "IPC_" + timeStr;
                DocumentFile treeDir = DocumentFile.fromTreeUri(BaseServerActivity.this, storageUri);
                DocumentFile file;
                // If the tree or the new document cannot be made, fileUri is null, no stream is
                // opened, and the queued job cannot produce a file.
                if (treeDir != null && (file = treeDir.createFile("image/jpeg", name)) != null) {
                    fileUri = file.getUri();
                } else {
                    fileUri = null;
                }
                // createFile was given the bare name with a JPEG MIME type, so ".jpg" is added
                // here only for the reported name and path.
                fileName = name + ".jpg";
                filePath = UriPathResolver.getPathFromTreeUri(storageUri, BaseServerActivity.this)+ "/" + fileName;
            } else {
                fileName = "IPC_" + timeStr + ".jpg";
                if (AppUtils.targetsScopedStorage(BaseServerActivity.this)) {
                    fileUri = AppUtils.insertImageToMediaStore(BaseServerActivity.this, fileName, "DCIM/IPCamera");
                    filePath = "DCIM/IPCamera/" + fileName;
                } else {
                    filePath = SettingsActivity.getIpCameraDir() + "/" + fileName;
                    fileUri = Uri.fromFile(new File(filePath));
                }
            }
            if (fileUri != null) {
                try {
                    outputStream = getContentResolver().openOutputStream(fileUri, "rw");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * Encodes the I420 frame to JPEG at quality 100 into a scratch buffer of two bytes per
         * pixel (614,400 bytes for 640x480); the native call returns the encoded length, and a
         * result of 0 or less is a failure.
         */
        boolean writeJpeg(ByteBuffer i420Buffer, int width, int height) {
            i420Buffer.position(0);
            ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 2);
            int result = com.gallalio.android.LibJpeg.Decoder.nativeI420ToJpeg(i420Buffer, buffer, width, height, 100);
            try {
                if (result <= 0) return false;
                WritableByteChannel channel = Channels.newChannel(outputStream);
                buffer.position(0);
                // The limit stops the channel at the encoded length, so the unused tail of the
                // scratch buffer is not written.
                buffer.limit(result);
                channel.write(buffer);
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                return false;
            } finally {
                // The stream is closed and dropped even on failure, so a saver cannot write twice.
                try { if (outputStream != null) outputStream.close(); } catch (Exception ignored) { }
                outputStream = null;
            }
            return true;
        }
        String getFilePath() { return filePath; }
        Uri getFileUri() { return fileUri; }
    }
    // onCreate broadcasts the finish action before registering this receiver, so a new instance
    // closes any other instance that is in picture-in-picture mode and not itself.
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (("_action_finish").equals(intent.getAction()) && isInPictureInPictureMode()) {
                finish();
            }
        }
    };

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayChanged(int i) { onDisplayChangedUi(); }
        @Override
        public void onDisplayAdded(int i) { }
        @Override
        public void onDisplayRemoved(int i) { }
    };

    // Registered in onStart for connectivity changes, so the shown addresses follow network
    // switches.
    private final BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAddressDisplay();
        }
    };

    // True while automatic RTMP reconnection is pending; a successful connection or onRtmpStopped
    // clears it, which cancels the next retry.
    private boolean rtmpConnecting = false;
    // Error types 1 and 4 stop streaming and either schedule a reconnect or give up, type 2 lowers
    // the bitrate, type 0 pauses the encoder, and type 3 marks a successful connection.
    private final IErrorCallback errorCallback = new IErrorCallback() {
        @Override
        public void onError(final int errorType) {
            // Checkbox changes are posted to the UI thread because this callback arrives from the
            // publisher.
            if (errorType == 1 || errorType == 4) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rtmpCheckBox.setEnabled(true);
                        if (cameraServer != null) cameraServer.stopStreaming();
                        // Type 4, or any failure while already reconnecting, retries after 10 s;
                        // the retry runs only if rtmpConnecting is still set, so unchecking the
                        // box in between cancels it.
                        if (errorType == 4 || rtmpConnecting) {
                            rtmpCheckBox.setChecked(true);
                            rtmpCheckBox.setText(R.string.rtmp_reconnecting);
                            rtmpConnecting = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (rtmpConnecting) {
                                        rtmpCheckBox.setEnabled(false);
                                        rtmpCheckBox.setChecked(true);
                                        startRtmp(SettingsActivity.getRtmpUrl(BaseServerActivity.this));
                                    }
                                }
                            }, 10000);
                            return;
                        }
                        // Any other connection failure gives up: the box is unchecked, capture may
                        // stop, and an error toast is shown.
                        rtmpCheckBox.setText(R.string.rtmp_push);
                        rtmpCheckBox.setChecked(false);
                        stopCapture();
                        ToastHelper.showToast(BaseServerActivity.this, R.string.rtmp_connserver_error, Toast.LENGTH_LONG);
                    }
                });
            } else if(errorType == 2) {
                // Bitrate and pause changes are applied directly on the callback thread, with no
                // UI involved.
                cameraServer.lowerBitrate();
            } else if(errorType == 0) {
                cameraServer.pauseEncoder();
            } else if(errorType == 3) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rtmpConnecting = false;
                        rtmpCheckBox.setEnabled(true);
                        rtmpCheckBox.setChecked(true);
                        rtmpCheckBox.setText(R.string.rtmp_push);
                        // On success capture is started in case it was stopped, and key frames are
                        // forced so the new stream can begin decoding at once.
                        startCapture();
                        cameraServer.setMediumBitrate();
                        cameraServer.forceKeyFrames();

                        String message = getString(R.string.rtmp_connect_successed,
                            SettingsActivity.getRtmpUrl(BaseServerActivity.this));
                        ToastHelper.showToast(BaseServerActivity.this, message, Toast.LENGTH_LONG);
                    }
                });
            }
        }
    };

    // Shown only in the server's message toast as the save location.
    protected abstract String getSavePath();
    // Called on the UI thread by requestSize, with the index taken from the server request.
    protected abstract void selectPreviewSize(int index);
    // Reached through handler message 2 and through requestCameraSwitch, both on the UI thread.
    protected abstract void switchCamera();
    protected abstract void toggleTorch();
    // Called by startCapture and initCameraServer whenever video capture is needed.
    protected abstract void openCameraIfReady();
    protected abstract void updatePreviewLayout();
    // Turned off 5 s into a manual motion lead-in and back on by stopMotionDetection.
    protected abstract void setAutoFocus(boolean enabled);
    protected abstract void showFpsDialog();
    protected abstract void showSizeDialog();
    // Called from the display listener while the activity is started.
    protected abstract void onDisplayChangedUi();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Lock orientation
        if (prefs.getBoolean("ignore_device_rotation", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (!AppUtils.isOwnAppSignatureValid(this)) finish();

        setContentView(R.layout.activity_base_server);

        LinearLayout actionBarContainer = findViewById(R.id.action_bar_container);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitleTextAppearance(this, R.style.ServerActivityTheme);
        toolbar.setTitleTextColor(Color.WHITE);
        actionBarContainer.addView(toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) { actionbar.setDisplayHomeAsUpEnabled(true); actionbar.setDisplayShowTitleEnabled(true); }

        // Broadcasting before registering closes other instances in picture-in-picture mode
        // without reaching this one.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("_action_finish"));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("_action_finish");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, intentFilter);

        recorder = new VideoRecorder(this);
        cameraServer = new IpCameraServer(this);
        // The server reports back through this activity's ServerCallback methods.
        cameraServer.setCallback(this);

        // ===== Load user preferences ===========

        sendMailNotify = prefs.getBoolean("mail_smtp_notify", false);
        if (prefs.getBoolean("is_onedrive_login", false)) {
            ((WebCamApplication) getApplication()).restoreOneDriveLogin(this);
        }
        startOnConnect = prefs.getBoolean("start_camera_on_connect", true);
        showTimestamp = prefs.getBoolean("display_timestamp", true);
        showDevName = prefs.getBoolean("display_dev_name", true);
        showBattery = prefs.getBoolean("display_battery_info", true);
        showGps = prefs.getBoolean("display_gps_location", false);
        customText = prefs.getString("text_custom", "");
        // Custom text counts as enabled only when it is non-empty, regardless of any separate
        // switch.
        showCustomText = !TextUtils.isEmpty(customText);

        int style = AppUtils.parseIntOrDefault(prefs.getString("font_style", "0"), 0);
        // A custom font file overrides the font family preference; either one gets the parsed
        // style, with 0 used when the stored value does not parse.
        File fontFile = SettingsActivity.getCustomFontFile(this);
        if (fontFile != null) {
            textTypeface = Typeface.create(Typeface.createFromFile(fontFile), style);
        } else {
            textTypeface = Typeface.create(prefs.getString("text_font", SettingsActivity.defaultFontFamily), style);
        }
        textColor = prefs.getInt("text_color", Color.WHITE);
        osdPadding = prefs.getInt("osd_padding_int", 1);
        textPosition = AppUtils.parseIntOrDefault(prefs.getString("text_position", "0"), 0);
        watermarkPosition = AppUtils.parseIntOrDefault(prefs.getString("watermark_position", "0"), 0);

        watermarkPadding = prefs.getInt("watermark_padding_int", 0);
        watermarkMaxAreaPercent = prefs.getInt("watermark_max_area_occupied_int", 10);

        // Also shown to the user in the confirmation dialog of toggleMotionRecording.
        motionDetection.resetIntervalSeconds = prefs.getInt("motion_timeout", 15);

        fourGbLimit = prefs.getBoolean("four_gb_limit", true);
        segmentMinutes = AppUtils.parseIntOrDefault(prefs.getString("each_segment_length", "10"), 10);
        // Only negative values are replaced; 0 passes through and disables segment timers.
        if (segmentMinutes < 0) segmentMinutes = 10;
        // Speed unit "0" selects km/h; any other value selects mph.
        useMetricSpeed = "0".equals(prefs.getString("speed_unit", "0"));

	// ===== Client count button =======
        Button status = this.findViewById(R.id.status);
        status.setText(getString(R.string.text_clients_status, 0));
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraServer != null && cameraServer.isRunning()) {
                    cameraServer.showStatusDialog(BaseServerActivity.this);
                }
            }
        });
        ((TextView) findViewById(R.id.ips_status)).setText(getString(R.string.text_clients_status, 0));
        // ===== Show URLs =========
        Button btnShow = this.findViewById(R.id.show);
        btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraServer != null && cameraServer.isRunning()) {
                    // This dialog lists only IPv4 addresses; an RTSP line is added for each
                    // address only while RTSP is active.
                    List<String> ips = AppUtils.getIpAddresses(BaseServerActivity.this, 4);
                    StringBuilder message = new StringBuilder(256);
                    final int rtspPort = cameraServer.getRtspPort();
                    final int port = cameraServer.getPort();
                    for (String ip : ips) {
                        if (cameraServer.isRtspActive()) {
                            message.append(String.format(Locale.US, "\nRTSP: rtsp://%s:%d/live", ip, rtspPort));
                        }
                        message.append(String.format(Locale.US, "\nMJPEG: http://%s:%d/video", ip, port));
                        message.append(String.format(Locale.US, "\nOPUS: http://%s:%d/audio.opus", ip, port));
                        message.append(String.format(Locale.US, "\nFLV: http://%s:%d/live.flv\n", ip, port));
                    }
                    AlertDialog dialog = new AlertDialog.Builder(BaseServerActivity.this)
                        .setTitle(R.string.title_server_addr)
                        .setMessage(getString(R.string.text_server_list) + "\n" + message.toString())
                        .setPositiveButton(android.R.string.ok, null).create();
                    dialog.show();
                }
            }
        });
        // ===== Show URLs list ========
        Button btnUrls = this.findViewById(R.id.show_urls);
        btnUrls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraServer != null && cameraServer.isRunning()) {
                    List<String> ipsV4 = AppUtils.getIpAddresses(BaseServerActivity.this, 4);
                    List<String> ipsV6 = AppUtils.getIpAddresses(BaseServerActivity.this, 6);
                    // The two lists grow together, so the tapped row index picks the matching URL
                    // for the QR code dialog. Order: RTSP IPv4, RTSP IPv6, HTTP IPv4, the server
                    // URL, then HTTP IPv6.
                    final ArrayList<String> localUrls = new ArrayList<String>();
                    final ArrayList<String> displayList = new ArrayList<String>();
                    final int port = cameraServer.getPort();

                    if (cameraServer.isRtspActive()) {
                        final int rtspPort = cameraServer.getRtspPort();
                        for (String ip : ipsV4) {
                            final String url = String.format(Locale.US, "rtsp://%s:%d/live", ip, rtspPort);
                            localUrls.add(url);
                            displayList.add("RTSP: " + url);
                        }
                        for (String ip6 : ipsV6) {
                            final String urlv6 = String.format(Locale.US, "rtsp://[%s]:%d/live", ip6, rtspPort);
                            localUrls.add(urlv6);
                            displayList.add("RTSP IPv6: " + urlv6);
                        }
                    }
                    for (String ip : ipsV4) {
                        final String url = String.format(Locale.US, "http://%s:%d", ip, port);
                        localUrls.add(url);
                        displayList.add(getString(R.string.text_server_addr) + ": " + url);
                    }
                    if (!TextUtils.isEmpty(cameraServer.getServerUrl())) {
                        localUrls.add(cameraServer.getServerUrl());
                        displayList.add(getString(R.string.text_server_url) + ": " + cameraServer.getServerUrl());
                    }
                    for (String ip6 : ipsV6) {
                        final String url6 = String.format(Locale.US, "http://[%s]:%d", ip6, port);
                        localUrls.add(url6);
                        displayList.add("IPv6: " + url6);
                    }
                    String[] array = new String[displayList.size()];
                    displayList.toArray(array);
                    AlertDialog dialog = new AlertDialog.Builder(BaseServerActivity.this).setTitle(R.string.title_show_addrs)
                        .setPositiveButton(android.R.string.ok, null).setItems(array, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.showQrCodeDialog(BaseServerActivity.this,
                                    cameraServer.getPageTitle(), localUrls.get(which), cameraServer.getUser(), cameraServer.getPassword());
                            }
                        }).create();
                    dialog.show();
                }
            }
        });
        // ===== RTMP ==========
        rtmpCheckBox = this.findViewById(R.id.rtmp_push);
        rtmpCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking stops streaming at once; checking checks the URL first and then
                // either connects directly or asks which saved server to use.
                final CheckBox checkBox = (CheckBox)v;
                checkBox.setText(R.string.rtmp_push);
                if (!checkBox.isChecked()) {
                    onRtmpStopped();
                    return;
                }
                final String rtmpUrl = SettingsActivity.getRtmpUrl(BaseServerActivity.this);
                if (!AppUtils.isRtmpUrl(rtmpUrl)) {
                    checkBox.setChecked(false);
                    AlertDialog dialog = new AlertDialog.Builder(BaseServerActivity.this)
                        .setTitle(R.string.rtmp_push).setMessage(R.string.rtmp_addr_error)
                        .setPositiveButton(android.R.string.ok, null).create();
                    dialog.show();
                    return;
                }
                final ArrayList<RTMPListActivity.ServerEntry> entries = RTMPListActivity.loadEntries(BaseServerActivity.this);
                // With at most one saved entry, or with asking turned off, the current URL is used
                // without a dialog.
                if (entries.size() <= 1 || !PreferenceManager.getDefaultSharedPreferences(BaseServerActivity.this)
                    .getBoolean("rtmp_addr_ask", true)) {
                    // The box stays disabled until the error callback reports success or failure.
                    checkBox.setEnabled(false);
                    ToastHelper.showToast(BaseServerActivity.this, R.string.connecting, Toast.LENGTH_SHORT);
                    startRtmp(rtmpUrl); return;
                }
                RTMPListActivity.RtmpAdapter adapter = new RTMPListActivity.RtmpAdapter(BaseServerActivity.this, entries);
                // Left unchecked until the user picks an entry, so cancelling the dialog leaves
                // streaming off.
                checkBox.setChecked(false);
                AlertDialog dialog = new AlertDialog.Builder(BaseServerActivity.this)
                    .setTitle(R.string.title_select_rtmp_address).setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final RTMPListActivity.ServerEntry data = entries.get(which);
                            SettingsActivity.saveRtmpSettings(BaseServerActivity.this, data.rtmpServer, data.streamKey);

                            final String rtmpUrl = SettingsActivity.getRtmpUrl(BaseServerActivity.this);
                            if (AppUtils.isRtmpUrl(rtmpUrl)) {
                                checkBox.setChecked(true);
                                checkBox.setEnabled(false);
                                ToastHelper.showToast(BaseServerActivity.this, R.string.connecting, Toast.LENGTH_SHORT);
                                startRtmp(rtmpUrl);
                            } else {
                                // The box is unchecked here, so performClick checks it and reruns
                                // this listener, which finds the invalid URL, unchecks it and
                                // shows the address error dialog.
                                checkBox.performClick();
                            }
                        }
                    })
                    .setPositiveButton(android.R.string.cancel, null).create();
                dialog.show();
            }
        });
        // ===== RTSP =========
        rtspCheckBox = this.findViewById(R.id.rtsp_checkbox);
        rtspCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is set from isRtspActive after the call rather than from the click,
                // so it always shows the server's real state.
                cameraServer.startRtspPublish();
                if (cameraServer.isRtspActive()) {
                    rtspCheckBox.setChecked(true);
                    updateAddressDisplay();
                } else {
                    rtspCheckBox.setChecked(false);
                    rtspCheckBox.setText(R.string.text_enable_rtsp_server);
                    stopCapture();
                }
            }
        });

        previewView = this.findViewById(R.id.texture_view);
        previewView2 = this.findViewById(R.id.texture_view_2);

        motionDetection.setListener(this);

        // Forces the first onStart to build the server and receivers.
        resourcesReleased = true;

        String[] permissions;
        if (getPackageManager().hasSystemFeature("android.hardware.microphone")) {
            permissions = new String[] { android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO };
        } else {
            permissions = new String[] { android.Manifest.permission.CAMERA };
        }
        // Any missing camera or microphone permission finishes the activity; the microphone is
        // required only when the device reports one.
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                finish(); break;
            }
        }
        // WiFi SSID requires Location permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            prefs.getBoolean("show_location_permission_ssid", true)) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setCancelable(false)
                .setMessage(R.string.message_location_permission_for_wifi)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @SuppressLint("InlinedApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 301 comes back in onRequestPermissionsResult, which
                        // refreshes the SSID line.
                        ActivityCompat.requestPermissions(BaseServerActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 301);
                    }
                })
                .setNeutralButton(R.string.message_do_not_ask, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("show_location_permission_ssid", false);
                        editor.commit();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create().show();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the server and receivers even when onStop kept them running with the screen
        // off.
        releaseResources();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        frameExecutor.shutdown();
        super.onDestroy();
    }
    // ===== Picture in picture ========================================================================
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        TextView status = findViewById(R.id.hidden_status);
        // In picture-in-picture mode the controls are hidden and the compact client count is shown
        // instead; the subclass then relayouts the preview.
        if (isInPictureInPictureMode()) {
            findViewById(R.id.control_bar).setVisibility(View.GONE);
            findViewById(R.id.action_bar_container).setVisibility(View.GONE);
            findViewById(R.id.ips_status).setVisibility(View.VISIBLE);
            status.setTextAppearance(this, android.R.style.TextAppearance_Small);
        } else {
            findViewById(R.id.control_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.action_bar_container).setVisibility(View.VISIBLE);
            findViewById(R.id.ips_status).setVisibility(View.GONE);
            status.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        }
        updatePreviewLayout();
    }

    // Motion activity blocks the switch silently, connected clients block it with a toast, and
    // otherwise the switch is queued as handler message 2.
    protected void requestSwitchCamera() {
        if (isMotionActive()) return;
        if (cameraServer.hasClients()) {
            ToastHelper.showToast(this, getString(R.string.message_stop_clients_first_camera), Toast.LENGTH_SHORT); return;
        }
        handler.sendEmptyMessage(2);
    }
    // ===== Frames ========================================================================
    protected void processFrame(final ByteBuffer frameBuffer, final int frameWidth, final int frameHeight) {
        // Periodically update OSD bitmap
        if ((showTimestamp || showBattery || showGps || showCustomText) &&
                (recorder.isVideoInputReady() || cameraServer.isRunning() && cameraServer.needsEncoding() || !snapshotQueue.isEmpty())) {
            final long now = System.currentTimeMillis();
            if (now - lastOverlayTime >= 1000L) {
                lastOverlayTime = now;
                overlayExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        drawOverlayBitmap();
                    }
                });
            }
        }
        // Save queued snapshot
        if (!snapshotQueue.isEmpty()) {
            // One job is saved per frame. A job flagged for notification is also handed to the
            // send task, and every success is reported to the media scanner and shown in a toast.
            synchronized (snapshotQueue) {
                SnapshotSaver job = snapshotQueue.remove();
                if (job.writeJpeg(frameBuffer, frameWidth, frameHeight)) {
                    if (job.notifyOnSave) {
                        FileItem fileItem = new FileItem(getApplicationContext(),
                            job.getFileUri(), job.getFileName(), "image/jpeg");
                        new SettingsActivity.SendFilesTask(BaseServerActivity.this).execute(fileItem);
                    }
                    final String filePath = job.getFilePath();
                    AppUtils.notifyMediaScannerForUri(BaseServerActivity.this, job.getFileUri());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showToast(BaseServerActivity.this,
                                getString(R.string.text_save_client_capture) + "\"" + filePath + "\"", Toast.LENGTH_SHORT);
                        }
                    });
                }
            }
        }
        // Record video
        if (recorder.isVideoInputReady()) {
            try {
                recorder.writeVideoFrame(frameBuffer, frameWidth, frameHeight);
            } catch (Exception ignored) { }
        }
        // Streaming server
        if (cameraServer.isRunning() && cameraServer.needsEncoding()) {
            // Up to three consumers (FLV/RTMP, HEVC RTSP and MJPEG) each get a task that reads the
            // same frameBuffer.
            if (cameraServer.needsFlvEncoding()) {
                pendingFrameTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        cameraServer.onRawFrame(frameBuffer, frameWidth, frameHeight);
                    }
                });
            }
            if (cameraServer.needsHevcRtsp()) {
                pendingFrameTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        cameraServer.onHevcFrame(frameBuffer, frameWidth, frameHeight);
                    }
                });
            }
            // MJPEG encoding
            if (cameraServer.hasMjpegClients()) {
                pendingFrameTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        cameraServer.onJpegFrame(frameBuffer, frameWidth, frameHeight);
                    }
                });
            }
            final int count = pendingFrameTasks.size();
            if (count != 0) {
                // Tasks 1 and up go to the pool while task 0 runs on this thread; with FLV and
                // MJPEG both needed, FLV encodes here while MJPEG runs on a pool thread.
                for (int i = 1; i < count; i++) {
                    pendingFrameFutures.add(frameExecutor.submit(pendingFrameTasks.get(i)));
                }
                // Run first task on calling thread
                pendingFrameTasks.get(0).run();

                for (Future<?> f : pendingFrameFutures) {
                    // Each result is awaited so the frame buffer is not released early; one
                    // encoder's exception does not stop the others.
                    try { f.get(); } catch (Exception ignored) { }
                }
                pendingFrameFutures.clear();
            }
            pendingFrameTasks.clear();
        } else {
            // When the server is idle or nothing needs encoding, the encoders are stopped instead
            // of left holding resources.
            cameraServer.stopEncoders();
            cameraServer.stopHevc();
        }
    }
    // ===== Menu =====================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_base, menu);
        for(int i=0;i<menu.size();i++) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids map to actions as written: player opens the size dialog, toggle_preview opens
        // the FPS dialog, osd_style toggles the torch, and save_to_playlist toggles motion
        // recording.
        switch (item.getItemId()) {
            case R.id.player:
                showSizeDialog();
                return true;
            case R.id.toggle_preview:
                showFpsDialog();
                return true;
            case R.id.switch_camera:
		requestSwitchCamera();
                return true;
            case R.id.osd_style:
                // The torch cannot be toggled while motion recording or its lead-in is active.
                if (isMotionActive()) return true;
                handler.sendEmptyMessage(1);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.preview:
                // Picture-in-picture needs API 26 or later; older devices get a toast instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.message_enter_pip_title)
                        .setCancelable(false).setMessage(R.string.message_enter_pip)
                        .setPositiveButton(R.string.webcam_server, new WebCamServerClickListener(this))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton(R.string.preview, new BaseServerClickListener(this)).create();
                    dialog.show();
                } else {
                    ToastHelper.showToast(this, getString(R.string.message_no_pip), Toast.LENGTH_LONG);
                }
                return true;
            case R.id.save_to_playlist:
                // A false result from hasStoragePermission implies the legacy permission is
                // missing, so the request with code 300 follows.
                if (hasStoragePermission()) {
                    toggleMotionRecording(false);
                } else if (ContextCompat.checkSelfPermission(BaseServerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(BaseServerActivity.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 300);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Switching uses the legacy camera count and is possible only with two or more cameras.
        menu.findItem(R.id.switch_camera).setEnabled(Camera.getNumberOfCameras() > 1);
        menu.findItem(R.id.preview).setVisible(false);
        boolean isMotionOn = isMotionActive();
        MenuItem item = menu.findItem(R.id.save_to_playlist);

        item.setTitle(isMotionOn ? R.string.text_stop_recording : R.string.message_recording_menu_text);
        // Disabled during the lead-in, so motion recording cannot be toggled again until detection
        // has started.
        item.setEnabled(!motionLeadIn);
        int[] items = new int[] { R.id.player, R.id.osd_style, R.id.switch_camera };
        for (int id : items) {
            menu.findItem(id).setEnabled(!isMotionOn);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The old toolbar is detached from the action bar before removal and a new one is created,
        // so it picks up resources for the new configuration.
        LinearLayout linearLayout = this.findViewById(R.id.action_bar_container);
        setSupportActionBar(null);
        linearLayout.removeAllViews();
        Toolbar toolbar = new Toolbar(BaseServerActivity.this);
        toolbar.setTitleTextAppearance(BaseServerActivity.this, R.style.ServerActivityTheme);
        toolbar.setTitleTextColor(Color.WHITE);
        linearLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) { actionbar.setDisplayHomeAsUpEnabled(true); actionbar.setDisplayShowTitleEnabled(true); }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back always asks for confirmation before finishing.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.exit)
            .setMessage(R.string.quit_confirm)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BaseServerActivity.this.finish();
                }
            })
            .setNegativeButton(android.R.string.no, null).create();
        dialog.show();
    }
    // ===== Permissions ========================================================================
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 300) {
            // For request 300 only the first denied permission shows the dialog; the break stops
            // it from stacking more dialogs.
            for (int i = 0, len = Math.min(permissions.length, grantResults.length); i < len; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setCancelable(false)
                            .setMessage(R.string.message_permission_write_storage)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(BaseServerActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setNeutralButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent(BaseServerActivity.this, SettingsActivity.class));
                                }
                            })
                            .create();
                    dialog.show();
                    break;
                }
            }
        } else if (requestCode == 301) {
            // For request 301 the SSID is refreshed whatever the result, because getWifiSsid
            // checks the permission itself and returns an empty string without it.
            TextView tvSSID = this.findViewById(R.id.ssid_text);
            String SSID = getWifiSsid();
            if (!TextUtils.isEmpty(SSID)) {
                tvSSID.setText("SSID: " + SSID);
                tvSSID.setVisibility(View.VISIBLE);
            } else {
                tvSSID.setVisibility(View.GONE);
            }
        }
    }
    // ===== Watermark =======================================================================
    protected void loadWatermark() {
        watermarkI420Buffer = null;
        watermarkAlphaBuffer = null;
        if (!PreferenceManager.getDefaultSharedPreferences(BaseServerActivity.this).getBoolean("watermark_overlay", false))
            return;
        try {
            Bitmap bitmap = loadWatermarkBitmap();
            watermarkWidth = bitmap.getWidth();
            watermarkHeight = bitmap.getHeight();
            if (watermarkWidth * watermarkHeight > 0) {
                // I420 needs 1.5 bytes per pixel and the alpha plane 1 byte, so a 64x64 logo takes
                // 6,144 and 4,096 bytes.
                watermarkI420Buffer = ByteBuffer.allocateDirect(watermarkWidth * watermarkHeight * 3 / 2);
                watermarkAlphaBuffer = ByteBuffer.allocateDirect(watermarkWidth * watermarkHeight);
                Decoder.nativeBitmapRGBAToI420Alpha(bitmap, watermarkI420Buffer, watermarkAlphaBuffer);
                bitmap.recycle();
                return;
            }
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        watermarkI420Buffer = null;
        watermarkAlphaBuffer = null;
    }

    private Bitmap loadWatermarkBitmap() {
        File watermarkFile = PicturePickerPreference.getLogoFile(this);
        // A bounds-only decode reads the size first so the real decode can subsample; if the file
        // is missing or decoding throws, the bundled watermark resource is used.
        if (watermarkFile.exists()) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(watermarkFile.getAbsolutePath(), opts);
                // For 640x480 at 10%, min(64, 48) is 48, and rounding up gives (48/16+1)*16 = 64;
                // an exact multiple of 16 still moves up to the next one.
                int maxSz = Math.min(encodeWidth * watermarkMaxAreaPercent / 100, encodeHeight * watermarkMaxAreaPercent / 100);
                maxSz = (maxSz / 16 + 1) * 16;
                opts.inSampleSize = AppUtils.calculateInSampleSize(opts, maxSz, maxSz);
                opts.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile(watermarkFile.getAbsolutePath(), opts);
            } catch (Exception ignored) {
            }
        }
        return BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
    }
    // ===== OSD drawing ===============================================================
    private void drawOverlayBitmap() {
        final int NORMAL_HEIGHT = 400;
        final int displayHeight = cameraHeight;
        // Text scales with the camera height against a 400-pixel reference: 480 gives 16*480/400 =
        // 19 px and a 2 px gap, so each line is 21 px.
        final int textSize = (int) ((float) (16 * displayHeight) / NORMAL_HEIGHT);
        final Paint fontPaint = new Paint();
        fontPaint.setTypeface(textTypeface);
        fontPaint.setColor(textColor);
        fontPaint.setShadowLayer(2.0f, 1, 1, Color.GRAY);
        // Anti-aliasing is used only at heights of 480 or less.
        fontPaint.setAntiAlias(displayHeight <= 480);
        fontPaint.setTextSize(textSize);

        final int lineSpacing = (int) ((float) (2 * displayHeight) / NORMAL_HEIGHT);	//行间距
        final int lineHeight = textSize + lineSpacing;
        final Date now = new Date(System.currentTimeMillis());
        final String nowStr;
        // The formatter is shared by the overlay executor and the UI thread.
        synchronized (dateFormat) { nowStr = dateFormat.format(now); }
        String[] customTextLines = null;

        int textWidth = 0;
        int textHeight = 0;
        // The measuring pass and the drawing pass below follow the same order (timestamp, battery,
        // device name, location, custom lines), and each line adds one lineHeight.
        if (showTimestamp) {
            textWidth = (int) fontPaint.measureText(nowStr);
            textHeight += lineHeight;
        }
        if (showBattery && !TextUtils.isEmpty(batteryText)) {
            final int width = (int) fontPaint.measureText(batteryText);
            if (width > textWidth) textWidth = width;
            textHeight += lineHeight;
        }
        if (showDevName && !TextUtils.isEmpty(deviceName)) {
            final int width = (int) fontPaint.measureText(deviceName);
            if (width > textWidth) textWidth = width;
            textHeight += lineHeight;
        }
        if (showGps && !TextUtils.isEmpty(locationText)) {
            final int width = (int) fontPaint.measureText(locationText);
            if (width > textWidth) textWidth = width;
            textHeight += lineHeight;
        }
        if (showCustomText && !TextUtils.isEmpty(customText)) {
            String lineSep = System.getProperty("line.separator");
            if (lineSep == null) lineSep = "\n";
            // Custom text is split on the system line separator, so every line is measured and
            // drawn on its own.
            customTextLines = customText.split(lineSep);
            for (final String line : customTextLines) {
                final int width = (int) fontPaint.measureText(line);
                if (width > textWidth) textWidth = width;
                textHeight += lineHeight;
            }
        }

        // Both sides round up to the next multiple of 16, always adding at least one step: 150
        // becomes 160 and 160 becomes 176.
        textWidth = (textWidth / 16 + 1) * 16;
        textHeight = (textHeight / 16 + 1) * 16;

        final Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
        final Canvas bitmapCanvas = new Canvas(bitmap);
        Rect bounds = new Rect();
        fontPaint.getTextBounds(nowStr, 0, nowStr.length() - 1, bounds);
        // Starting at minus the text's top bound places the first baseline so that its ascent fits
        // inside the bitmap.
        int currentY = 0 - bounds.top;
        // Right-aligned lines are shifted by their own width so that their right edges line up
        // with the bitmap's.
        final boolean rightAlign = textPosition == 1 || textPosition == 3;

        if (showTimestamp) {
            float startX = 0;
            if (rightAlign) {
                startX = textWidth - (int)fontPaint.measureText(nowStr);
            }
            bitmapCanvas.drawText(nowStr, startX, currentY, fontPaint); currentY += lineHeight;
        }
        if (showBattery && !TextUtils.isEmpty(batteryText)) {
            float startX = 0;
            if (rightAlign) {
                startX = textWidth - (int)fontPaint.measureText(batteryText);
            }
            bitmapCanvas.drawText(batteryText, startX, currentY, fontPaint); currentY += lineHeight;
        }
        if (showDevName && !TextUtils.isEmpty(deviceName)) {
            float startX = 0;
            if (rightAlign) {
                startX = textWidth - (int)fontPaint.measureText(deviceName);
            }
            bitmapCanvas.drawText(deviceName, startX, currentY, fontPaint); currentY += lineHeight;
        }
        if (showGps && !TextUtils.isEmpty(locationText)) {
            float startX = 0;
            if (rightAlign) {
                startX = textWidth - (int)fontPaint.measureText(locationText);
            }
            bitmapCanvas.drawText(locationText, startX, currentY, fontPaint); currentY += lineHeight;
        }
        if (customTextLines != null) {
            for (final String line : customTextLines) {
                float startX = 0;
                if (rightAlign) {
                    startX = textWidth - (int)fontPaint.measureText(line);
                }
                bitmapCanvas.drawText(line, startX, currentY, fontPaint); currentY += lineHeight;
            }
        }
        final int size = textWidth * textHeight;

        // Dimensions and pixels are updated under one lock, and the buffers are reallocated only
        // when the new overlay is larger than their capacity.
        synchronized (bufferLock) {
            osdWidth = textWidth;
            osdHeight = textHeight;
            if (osdAlphaBuffer == null || osdAlphaBuffer.capacity() < size) {
                osdAlphaBuffer = ByteBuffer.allocateDirect(size);
            }
            if (osdI420Buffer == null || osdI420Buffer.capacity() < size * 3 / 2) {
                osdI420Buffer = ByteBuffer.allocateDirect(size * 3 / 2);
            }
            Decoder.nativeBitmapRGBAToI420Alpha(bitmap, osdI420Buffer, osdAlphaBuffer);
        }
        bitmap.recycle();
    }

    // Cancels a pending hand-over, releases the detector, ends the current segment and timers,
    // then restores autofocus, lets capture stop and hides the tint.
    private void stopMotionDetection() {
        handler.removeCallbacks(startDetectionRunnable);
        if (motionDetection.isInitialized()) {
            ToastHelper.showToast(this, getString(R.string.stop_recording), Toast.LENGTH_SHORT);
        }
        motionDetection.release();
        motionLeadIn = false;
        stopSegmentTimer();
        setAutoFocus(true);
        stopCapture();
        findViewById(R.id.semi_transparent).setVisibility(View.GONE);
        invalidateOptionsMenu();
    }

    // Opens a new recording file at the encode size. The overlay is redrawn synchronously first so
    // the earliest frames carry it, and on failure the empty entry or document is deleted.
    private void startMotionFile() {
        drawOverlayBitmap();
        final String timeStr = timestampFormat.format(new Date());
        if (!AppUtils.canWriteUri(BaseServerActivity.this, storageUri)) {
            final String name = "IPS_" + timeStr + ".mp4";
            if (AppUtils.targetsScopedStorage(BaseServerActivity.this)) {
                final Uri mediaUri = AppUtils.insertVideoToMediaStore(BaseServerActivity.this, name, "DCIM/IPCamera/MD");
                if (mediaUri != null) {
                    DocumentFile outFile = DocumentFile.fromSingleUri(BaseServerActivity.this, mediaUri);
                    if (recorder.startRecording(outFile,
                            encodeWidth, encodeHeight, audioSampleRate, audioChannels, false)) {
                        recorder.setOutputPath("DCIM/IPCamera/MD/" + name);
                    }
                    // A MediaStore entry left by a failed start is deleted so that no empty video
                    // remains.
                    if (!recorder.isRecording()) {
                        getApplicationContext().getContentResolver().delete(mediaUri, null, null);
                    }
                }
            } else {
                String mdDir = SettingsActivity.getIpCameraDir() + "/MD";
                File dirFile = new File(mdDir);
                if (!dirFile.exists()) dirFile.mkdirs();
                mdDir += "/";
                recorder.startRecording(mdDir + name, encodeWidth, encodeHeight, audioSampleRate, audioChannels, false);
            }
        } else {
            //添加文件夹路径
            final String name = "IPS_" + timeStr;
            DocumentFile treeDir = DocumentFile.fromTreeUri(BaseServerActivity.this, storageUri);
            if (treeDir == null) return;
            // Recordings go into an MD folder under the tree; a non-directory entry with that name
            // is deleted and recreated as a folder.
            DocumentFile folder = treeDir.findFile("MD");
            if (folder == null) {
                folder = treeDir.createDirectory("MD");
            }
            if (folder == null) return;
            if (!folder.isDirectory()) {
                folder.delete();
                folder = treeDir.createDirectory("MD");
            }
            if (folder == null) return;
            DocumentFile file = folder.createFile("video/mp4", name);
            if (file == null) return;
            if (!recorder.startRecording(file, encodeWidth, encodeHeight, audioSampleRate, audioChannels, false)) {
                file.delete();
            }
        }
    }

    // Synchronized because the segment timer, the ten-second tick and detection callbacks can all
    // reach it.
    private synchronized void saveTimedSegment() {
        if (!isRecording()) return;
        // Must run before startMotionFile, which replaces the recorder's output path and document.
        finishSegmentFile();
        startMotionFile();
    }

    // The path and document are captured before stopping, because the callback needs the finished
    // file's identity after the recorder has moved on to the next one.
    private void finishSegmentFile() {
        if (!recorder.isRecording()) return;
        final String outputPath = recorder.getOutputPath();
        final DocumentFile outputDocument = recorder.getOutputDocument();
        recorder.stopRecording(new MotionRecordingCallback(this, outputPath, outputDocument));
    }

    // Called on every positive detection; while a recording is running it returns at once, so one
    // recording spans repeated detections.
    private synchronized void startMotionRecording() {
        if (isRecording()) return;
        if (!hasStoragePermission()) return;

        startCapture();
        // Reset per recording, so each new recording can send one notification snapshot.
        motionNotified = false;
        startMotionFile();

        if (isRecording()) {
            startRecordingTimer();
            handler.postDelayed(motionTickRunnable, 10000);
            if (segmentMinutes > 0) {
                long delayMs = segmentMinutes * 60L * 1000;
                segmentTimer = new Timer(true);
                segmentTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(segmentRunnable);
                    }
                }, delayMs, delayMs);
            }
        }
    }

    // Returns an empty string without location permission or with Wi-Fi off; a name reported as
    // "\"Home\"" comes back as Home.
    private String getWifiSsid() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                String SSID = wifiManager.getConnectionInfo().getSSID();
                // Strip enclosing double-quotes around SSID
                if (SSID != null) {
                    if (SSID.startsWith("\"")) {
                        SSID = SSID.substring(1);
                    }
                    if (SSID.endsWith("\"")) {
                        SSID = SSID.substring(0, SSID.length()-1);
                    }
                }
                return SSID;
            }
        }
        return "";
    }

    // Refreshes the address, IPv6, SSID and RTSP labels from the current network. Hotspot mode
    // shows a fixed hotspot address and help text instead of the interface list.
    private void updateAddressDisplay() {
        TextView tvAddr = this.findViewById(R.id.http_addr);
        TextView tvPerm = this.findViewById(R.id.permission_text);
        TextView tvAddrIPv6 = this.findViewById(R.id.http_addr_ipv6);
        TextView tvSSID = this.findViewById(R.id.ssid_text);

        String SSID = "";
        int port = cameraServer.getPort();
        if (AppUtils.isWifiApEnabled(this)) {
            String hotspotUrl = "http://192.168.43.1:" + port;
            tvAddr.setText(getString(R.string.text_server_addr) + ": " + hotspotUrl);
            tvPerm.setText(R.string.message_wifi_ap_mode_help);

            tvAddrIPv6.setText(R.string.message_hotspot_run_as_not_root);
            tvAddrIPv6.setVisibility(View.VISIBLE);

            if (cameraServer.isRtspActive()) {
                rtspCheckBox.setChecked(true);
                String rtspAddr = String.format(Locale.US, "rtsp://192.168.43.1:%d/live", cameraServer.getRtspPort());
                rtspCheckBox.setText("RTSP: " + rtspAddr);
            }
        } else {
            List<String> ipsV4 = AppUtils.getIpAddresses(this, 4);
            List<String> ipsV6 = AppUtils.getIpAddresses(this, 6);

            if (!ipsV4.isEmpty()) {
                String firstIp = ipsV4.get(0);
                String addrStr = String.format(Locale.US,
                    ipsV4.size() > 1 ? "http://%s:%d ..." : "http://%s:%d",
                    firstIp, port);
                tvAddr.setText(getString(R.string.text_server_addr) + ": " + addrStr);
                if (cameraServer.isRtspActive()) {
                    rtspCheckBox.setChecked(true);
                    String rtspAddr = String.format(Locale.US,
                        ipsV4.size() > 1 ? "rtsp://%s:%d/live ..." : "rtsp://%s:%d/live",
                        firstIp, cameraServer.getRtspPort());
                    rtspCheckBox.setText("RTSP: " + rtspAddr);
                }
            }
            tvAddrIPv6.setVisibility(View.GONE);

            if (!ipsV6.isEmpty()) {
                String firstIpv6 = ipsV6.get(0);
                String addrStrV6 = String.format(Locale.US,
                    ipsV6.size() > 1 ? "http://[%s]:%d ..." : "http://[%s]:%d",
                    firstIpv6, port);
                tvAddrIPv6.setText("IPv6: " + addrStrV6);
                tvAddrIPv6.setVisibility(View.VISIBLE);
            }

            SSID = getWifiSsid();
        }
        if (!TextUtils.isEmpty(SSID)) {
            tvSSID.setText("SSID: " + SSID);
            tvSSID.setVisibility(View.VISIBLE);
        } else {
            tvSSID.setVisibility(View.GONE);
        }

        // Runs in both branches, so the RTSP box is reset whenever publishing is inactive.
        if (!cameraServer.isRtspActive()) {
            rtspCheckBox.setChecked(false);
            rtspCheckBox.setText(R.string.text_enable_rtsp_server);
        }
    }
    // ===== Capture state =======================================================================
    private boolean shouldCaptureVideo() {
        return isMotionActive() || hasFrameConsumers() || !startOnConnect;
    }

    // Audio is needed only for motion recording or an output that consumes audio.
    private boolean shouldCaptureAudio() {
        return isMotionActive() || isOutputActive();
    }

    // Returns the snapshot's file name, or the permission message when storage is not writable;
    // the JPEG is written later, by the next frame through processFrame.
    private synchronized String queueSnapshot(boolean forNotification) {
        if (!hasStoragePermission()) return getString(R.string.message_permission_write_storage);
        SnapshotSaver saveJob = new SnapshotSaver(timestampFormat.format(new Date()), forNotification);
        String fileName = saveJob.getFileName();
        synchronized (snapshotQueue) {
            snapshotQueue.offer(saveJob);
        }
        return fileName;
    }

    // Manual start shows the tint and starts capture at once. After 5 s the subclass turns autofocus
    // off, and after 10 s motion detection takes over.
    private void beginManualMotion() {
        motionLeadIn = true;
        findViewById(R.id.semi_transparent).setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
        startCapture();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseServerActivity.this.setAutoFocus(false);
            }
        }, 5000L);
        // Hand over to motion detection after 10s
        handler.postDelayed(startDetectionRunnable, 10 * 1000);
    }

    // When detection is initialized, this stops it. Otherwise, a request from the server starts at
    // once and the menu asks first. The lead-in is not treated as running, so callers block this
    // method while motionLeadIn is set.
    private void toggleMotionRecording(boolean immediate) {
        if (motionDetection.isInitialized()) {
            stopMotionDetection();
        } else {
            if (immediate) {
                beginManualMotion();
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(BaseServerActivity.this)
                .setTitle(R.string.message_recording_menu_text)
                .setMessage(getString(R.string.message_recording_menu_help, motionDetection.resetIntervalSeconds))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.message_recording_menu_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        beginManualMotion();
                    }
                }).create();
            dialog.show();
        }
    }

    // Covers both the lead-in and running detection; camera switching, size changes and the torch
    // are refused while it is true.
    protected boolean isMotionActive() {
        return motionDetection.isInitialized() || motionLeadIn;
    }

    // True while the recorder takes video, the server needs encoded frames, or a snapshot is
    // waiting.
    protected boolean hasFrameConsumers() {
        return recorder.isVideoInputReady()
            || cameraServer.isRunning() && cameraServer.needsEncoding()
            || !snapshotQueue.isEmpty();
    }

    protected boolean hasClients() {
        return cameraServer.hasClients();
    }

    protected boolean isOutputActive() {
        return recorder.isAudioInputReady() || cameraServer.isRunning() && cameraServer.hasActiveStreams();
    }

    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    // Frames are ignored until the lead-in ends and the detector is initialized.
    protected void feedMotionBuffer(ByteBuffer frameBuffer, int width, int height) {
        if (motionDetection.isInitialized()) {
            motionDetection.processBuffer(frameBuffer, width, height);
        }
    }

    protected void feedMotionBytes(byte[] frameBytes, int width, int height) {
        if (motionDetection.isInitialized()) {
            motionDetection.processBytes(frameBytes, width, height);
        }
    }

    protected void feedMotionImage(Image image, int width, int height) {
        if (motionDetection.isInitialized()) {
            motionDetection.processImage(image, width, height);
        }
    }

    // When a source and thread already exist, only the format fields are refreshed. Otherwise a
    // source is found and started and its state is verified; on failure the fields stay 0 and a
    // toast is shown.
    private synchronized void startAudio() {
        if (audioRecord == null || audioThread == null) {
            Log.w("Audio", "Start");
            audioRecord = AppUtils.findAudioRecord(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_stereo", false));
            if (audioRecord == null) {
                audioSampleRate = 0; audioChannels = 0; return;
            }
            audioSampleRate = audioRecord.getSampleRate();
            audioChannels = audioRecord.getChannelCount();
            audioRecord.startRecording();
            // startRecording can return without actually recording, so the state is checked and
            // the source is released if it did not start.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                audioSampleRate = 0; audioChannels = 0;
                ToastHelper.showToast(this, getString(R.string.message_start_audio_failed), Toast.LENGTH_SHORT);
            } else {
                audioThread = new AudioRecordThread();
                audioThread.start();
            }
        } else {
            audioSampleRate = audioRecord.getSampleRate();
            audioChannels = audioRecord.getChannelCount();
        }
    }
    // ===== Release =========================================================================
    private synchronized void stopAudio() {
        audioSampleRate = 0;
        audioChannels = 0;
        if (audioThread != null) {
            audioThread.stopThread();
        }
        if (audioRecord != null) {
            try {
              audioRecord.stop();
            } catch (Exception ignored) {
            } finally {
                audioRecord.release();
                audioRecord = null;
            }
        }
        Log.w("Audio", "Stop");
        audioThread = null;
    }

    // Stops the REC label, the segment timer and the ten-second tick, then closes the current
    // file; detection itself keeps running.
    private synchronized void stopSegmentTimer() {
        stopRecordingTimer();

        if (segmentTimer != null) {
            segmentTimer.cancel();
            segmentTimer.purge();
            segmentTimer = null;
        }
        handler.removeCallbacks(motionTickRunnable);
        if (!isRecording()) return;
        finishSegmentFile();
    }

    // Audio and video are checked separately, so a stream that needs only audio does not open the
    // camera.
    protected synchronized void startCapture() {
        if (shouldCaptureAudio()) {
            startAudio();
        }
        if (shouldCaptureVideo()) {
            openCameraIfReady();
            findViewById(R.id.hidden_status).setVisibility(View.GONE);
        }
    }

    // The timer thread only posts message 5; the label is updated by the handler on the UI thread.
    protected void startRecordingTimer() {
        stopRecordingTimer();
        TextView tv = findViewById(R.id.recording_status);
        tv.setText("00:00:00 REC");
        tv.setVisibility(View.VISIBLE);
        recordTimer = new Timer(true);
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(5);
            }
        }, 1000, 1000);
    }

    // Also ends the segment timer and the current recording, so closing the camera finishes any
    // file that is being written.
    protected synchronized void clearOverlayBuffers() {
        stopSegmentTimer();
        synchronized (bufferLock) {
            osdI420Buffer = null;
            osdAlphaBuffer = null;
        }
    }

    // The conditions are read now, but the camera and microphone are released later on the UI
    // thread.
    protected synchronized void stopCapture() {
        if (!shouldCaptureVideo()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopCamera();
                    findViewById(R.id.hidden_status).setVisibility(View.VISIBLE);
                }
            });
        }
        if (!shouldCaptureAudio()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopAudio();
                }
            });
        }
    }

    // Subclasses close their camera, then call this: the overlay buffers sized for that camera go,
    // and the overlay comes back with the next redraw.
    protected void stopCamera() {
        // Subclass overrides are expected to close the camera and then call this method.
        clearOverlayBuffers();
    }

    // Clearing rtmpConnecting first cancels a pending reconnect before streaming stops.
    public synchronized void onRtmpStopped() {
        rtmpConnecting = false;
        cameraServer.stopStreaming();
        stopCapture();
        rtmpCheckBox.setText(R.string.rtmp_push);
        rtmpCheckBox.setChecked(false);
    }

    protected void stopRecordingTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer.purge();
            recordTimer = null;
        }
        // Resets the counter and clears the label, so the next recording starts again at zero.
        recordSeconds = 0;
        TextView tv = findViewById(R.id.recording_status);
        tv.setText("");
        tv.setVisibility(View.INVISIBLE);
    }

    // Undoes what onStart set up: receivers, location updates, the camera and its overlay buffers,
    // timers, motion detection, the wake lock and the server.
    private synchronized void releaseResources() {
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        // The receiver may never have been registered (for example, when the first onStart runs
        // this), so the exception from unregistering is ignored.
        try {
            unregisterReceiver(addressReceiver);
        } catch (Exception ignored) { }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        stopCamera();
        stopSegmentTimer();
        stopMotionDetection();
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        cameraServer.stopServer();
    }

    @Override
    public boolean isInPictureInPictureMode() {
        // Picture-in-picture exists only from API 24, so older devices report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && super.isInPictureInPictureMode();
    }

    @Override
    public void onDetectionResult(boolean found) {
        if (found && motionDetection.isInitialized()) {
            if (recorder.isRecording() && !motionNotified) {
                motionNotified = true;
                if (sendMailNotify) {
                    queueSnapshot(true);
                }
            }
            startMotionRecording();
        } else {
            Log.d("Motion Detection", "Not Found !");
            stopSegmentTimer();
        }
    }

    // Rebuilds the overlay and camera for the current encode size, and restarts RTSP publishing
    // when it was active.
    protected void initCameraServer() {
        clearOverlayBuffers();
        openCameraIfReady();
        cameraServer.setFrameSize(encodeWidth, encodeHeight);
        cameraServer.stopPublishing();
        if (cameraServer.isRtspActive()) {
            cameraServer.startRtspPublish();
            cameraServer.startRtspPublish();
        }
    }

    // The watermark is blended first and the OSD second, so text lands on top where they overlap.
    protected void blendOverlay(ByteBuffer i420Buffer, int width, int height) {
        if (watermarkI420Buffer != null && watermarkAlphaBuffer != null) {
            Decoder.nativeI420Blend(i420Buffer, width, height, watermarkI420Buffer, watermarkAlphaBuffer, watermarkWidth, watermarkHeight, watermarkPosition, watermarkPadding);
        }

        synchronized (bufferLock) {
            if (osdI420Buffer != null && osdAlphaBuffer != null) {
                Decoder.nativeI420Blend(i420Buffer, width, height, osdI420Buffer, osdAlphaBuffer, osdWidth, osdHeight, textPosition, osdPadding);
            }
        }
    }

    // ===== Service callbacks ==================================================================
    public synchronized void startRtmp(String streamUrl) {
        // Publishing is requested only while the server is running; otherwise the call does
        // nothing.
        if (cameraServer != null && cameraServer.isRunning()) {
            cameraServer.startPublish(streamUrl, errorCallback);
        }
    }
    @Override
    public void showMessage(String message) {
        // Audio is started so its format can be passed to the server; stopCapture afterwards
        // releases it again if nothing needs it.
        startAudio();
        cameraServer.setFrameSize(encodeWidth, encodeHeight);
        cameraServer.setAudioFormat(audioSampleRate, audioChannels);
        // Full message with save path
        ToastHelper.showToast(this, message + "\n" + getString(R.string.text_save_to) + ":" + getSavePath(), Toast.LENGTH_LONG);
        stopCapture();
    }
    @Override
    public void onServerUrlChanged(final String serverUrl, boolean changed) {
        // Posted to the UI thread; the label turns red with a toast when the server URL is
        // unreachable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                TextView tvPerm = findViewById(R.id.permission_text);
                tvPerm.setText(getString(R.string.text_server_url) + ": " + serverUrl);
                if (!cameraServer.isServerUrlReachable()) {
                    tvPerm.setTextColor(Color.RED);
                    Toast.makeText(BaseServerActivity.this, R.string.message_server_url_error, Toast.LENGTH_LONG).show();
                } else {
                    tvPerm.setTextColor(Color.WHITE);
                }
            }
        });
    }
    @Override
    public void onClientsChanged() {
        // Routed through handler message 0, so the recount and the capture decision run on the UI
        // thread.
        handler.sendEmptyMessage(0);
    }
    @Override
    public void onNetworkChanged() {
        updateAddressDisplay();
    }
    @Override
    public void setPublishing(final boolean isPublish) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isPublish) {
                    startCapture();
                } else {
                    stopCapture();
                }
            }
        });
    }
    @Override
    public void onServerStopped() {
        stopCapture();
        onRtmpStopped();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public String requestCameraSwitch() {
        // Opus clients are left out of this count, unlike the status label. One client plus one
        // session makes 2, which is refused; a single client alone passes.
        final int clientCount = cameraServer.getClientCount() + cameraServer.getSessionCount();
        if (clientCount > 1) {
            return getString(R.string.text_stop_clients_first);
        } else {
            final int cameraCount = Camera.getNumberOfCameras();
            if (cameraCount >= 2) {
                if (!isMotionActive()) {
                    // The switch runs on the UI thread and this call blocks until it finishes.
                    // Called on the UI thread itself, runOnUiThread runs it inline, so get returns
                    // at once.
                    FutureTask<Void> switchTask = new FutureTask<Void>(new Runnable() {
                        @Override
                        public void run() {
                            switchCamera();
                        }
                    }, null);
                    runOnUiThread(switchTask);
                    try {
                        switchTask.get();
                    } catch (Exception e) { e.printStackTrace(); }
                    return "";
                } else {
                    return getString(R.string.text_stop_recording_first);
                }
            } else {
                return getString(R.string.text_only_camera);
            }
        }
    }

    @Override
    public int getMotionStatus() {
        // -1 means unavailable (lead-in, or no writable storage), 1 means detection is running,
        // and 0 means it is off.
        if (motionLeadIn) return -1;
        if (!hasStoragePermission()) return -1;
        return (motionDetection.isInitialized()) ? 1 : 0;
    }

    @Override
    public String requestSnapshot() {
        // The snapshot is not flagged for sending; the file name or the permission message goes
        // back to the server.
        return queueSnapshot(false);
    }

    @Override
    public void onUpnpFailed() {
        // In hotspot mode the hotspot help text replaces the UPnP failure message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tvPerm = findViewById(R.id.permission_text);
                tvPerm.setText(AppUtils.isWifiApEnabled(BaseServerActivity.this) ?
                    R.string.message_wifi_ap_mode_help : R.string.message_upnp_failed);
            }
        });
    }

    @Override
    public String requestSize(final int sizeIdx) {
        // Same client limit as requestCameraSwitch. The size change also runs on the UI thread and
        // blocks until it is done.
        final int clientCount = cameraServer.getClientCount() + cameraServer.getSessionCount();
        if (clientCount > 1) {
            return getString(R.string.text_stop_clients_first);
        } else {
            if (!isMotionActive()) {
                FutureTask<Void> sizeTask = new FutureTask<Void>(new Runnable() {
                    @Override
                    public void run() {
                        selectPreviewSize(sizeIdx);
                    }
                }, null);
                runOnUiThread(sizeTask);
                try {
                    sizeTask.get();
                } catch (Exception e) { e.printStackTrace(); }
                return "";
            } else {
                return getString(R.string.text_stop_recording_first);
            }
        }
    }

    @Override
    public String requestLightToggle() {
        final int clientCount = cameraServer.getClientCount() + cameraServer.getSessionCount();
        if (clientCount > 1) {
            return getString(R.string.text_stop_clients_first);
        } else {
            if (!isMotionActive()) {
                // The torch toggle is queued on the handler and the call returns without waiting.
                handler.sendEmptyMessage(1);
                return "";
            } else {
                return getString(R.string.text_stop_recording_first);
            }
        }
    }

    @Override
    public void toggleMotion() {
        // Ignored during the lead-in and without storage; otherwise it toggles immediately without
        // the dialog.
        if (motionLeadIn) return;
        if (!hasStoragePermission()) return;
        toggleMotionRecording(true);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        cameraWidth = prefs.getInt("server_last_camera_width", cameraWidth);
        cameraHeight = prefs.getInt("server_last_camera_height", cameraHeight);
        cameraId = prefs.getInt("server_last_camera_id", cameraId);
        cameraKey = prefs.getString("server_last_camera2_key", cameraKey);

        // The rebuild happens only after a full release. A stop with the screen off kept
        // everything running, so nothing is restarted then.
        if (resourcesReleased) {
            // Re-acquire resources
            releaseResources();

            // The server is rebuilt at the restored encode size before streaming starts.
            initCameraServer();
            cameraServer.startStreaming();
            registerReceiver(addressReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            prefs = PreferenceManager.getDefaultSharedPreferences(BaseServerActivity.this);
            Button status = this.findViewById(R.id.status);
             status.setText(getString(R.string.text_clients_status, 0));
            // Keep CPU alive
            PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            if (pm != null) {
                // A partial wake lock keeps the CPU running for the server while the screen is
                // off; it is held until releaseResources.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
                wakeLock.acquire();
            }
            // Battery monitor
            if (showBattery) {
                batteryReceiver = new BatteryReceiver();
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(batteryReceiver, intentFilter);
            }
            // GPS
            if (showGps) {
                locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    // Without a GPS provider, or when the request throws, the overlay shows the
                    // disabled text; a missing permission shows the denied text.
                    if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            ToastHelper.showToast(this, getString(R.string.turn_on_gps_location), Toast.LENGTH_SHORT);
                        }
                        if (ContextCompat.checkSelfPermission(BaseServerActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            locationText = getString(R.string.text_location_permission_denied);
                        } else {
                            try {
                                // Updates are requested every 2000 ms with no minimum distance.
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
                                locationText = getString(R.string.text_location_connecting);
                            } catch (Exception ignored) {
                                locationText = getString(R.string.text_location_disabled);
                            }
                        }
                    } else locationText = getString(R.string.text_location_disabled);
                }
            }
            // Storage location
            storageUri = AppUtils.getPersistedSdcardUri(this);
            // Reset streaming controls
            rtmpCheckBox.setChecked(false);
            // Both boxes are reset because the server was just rebuilt without any publishing.
            rtspCheckBox.setChecked(false);
            rtspCheckBox.setText(R.string.text_enable_rtsp_server);
            rtmpCheckBox.setText(R.string.rtmp_push);
            // Auto RTMP runs only with a valid URL and disables the box exactly as a manual
            // connect does.
            if (prefs.getBoolean("auto_rtmp_after_turn_on", false)) {
                final String rtmpUrl = SettingsActivity.getRtmpUrl(BaseServerActivity.this);
                if (AppUtils.isRtmpUrl(rtmpUrl)) {
                    rtmpCheckBox.setChecked(true);
                    rtmpCheckBox.setEnabled(false);
                    ToastHelper.showToast(BaseServerActivity.this, getString(R.string.connecting), Toast.LENGTH_SHORT);
                    startRtmp(rtmpUrl);
                }
            }
            if (prefs.getBoolean("auto_rtsp_after_turn_on", false) && !cameraServer.isRtspActive()) {
                // performClick checks the box and reuses its listener, which sets the final state
                // from isRtspActive.
                rtspCheckBox.performClick();
            }
        }


        // Start display listener
        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // Registered on every start and unregistered on every stop, whether or not resources were
        // rebuilt.
        if (dm != null) dm.registerDisplayListener(displayListener, null);
    }
}
