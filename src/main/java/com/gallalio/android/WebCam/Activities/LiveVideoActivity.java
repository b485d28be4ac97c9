/*
 * Plays a network camera stream through IjkMediaPlayer and records it in one of two ways. In
 * direct mode the player writes the stream straight into a file descriptor. Otherwise a
 * VideoRecorder encodes frames from a SurfaceHost renderer, plus audio handed over in onAudio.
 * onStart calls connectToHost and onStop calls releasePlayer, which also ends any recording in
 * progress. recorder.isRecording() tracks encoder recording and a visible recordingView tracks
 * direct recording; both are checked before the screen may close. Videos and snapshots go to a
 * writable document tree, to MediaStore under DCIM/IPCamera, or to a plain directory, chosen by
 * the same three-way test.
 */
package com.gallalio.android.WebCam.Activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.WebCam.AppUtils;
import com.gallalio.android.WebCam.R;
import com.gallalio.android.WebCam.RecordButton;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IAudioCallback;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.MediaInfo;

import app.encoder.UriPathResolver;
import app.encoder.VideoRecorder;
import app.render.SurfaceHost;

@TargetApi(14)
@SuppressLint({"SetTextI18n", "ApplySharedPref"})
public final class LiveVideoActivity extends BaseVideoActivity implements IAudioCallback {

    // The product stays 0 until onAudio has reported a format, so volume touch is off before any
    // audio arrives; for example 44100 × 2 = 88200 turns it on.
    @Override
    protected boolean isVolumeTouchEnabled() {
        return (this.audioSampleRate * this.audioChannels) > 0;
    }

    @Override
    protected void connectDirect() {
        // Without a URL nothing is set up, shown or released.
        if (TextUtils.isEmpty(this.currentUrl))
            return;
        // Re-read on each connect, so onRecordKey and saveMedia decide where to save using the
        // current value.
        this.outputUri = AppUtils.getPersistedSdcardUri(this);
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        // Rebuilds the menu so onPrepareOptionsMenu disables the playing-only items for the new,
        // not yet playing, player.
        invalidateOptionsMenu();

        // Ends any recording and frees the old player before a new one takes the field, so only
        // one player and one audio callback exist.
        this.releasePlayer();

        player = new IjkMediaPlayer();
        player.setDisplay(null);
        player.setOnErrorListener(new LiveVideoErrorListener(this));
        player.setOnInfoListener(new LiveVideoInfoListener(LiveVideoActivity.this));
        player.setOnPreparedListener(new LiveVideoPreparedListener(LiveVideoActivity.this));
        player.setOnVideoSizeChangedListener(new LiveVideoSizeListener(LiveVideoActivity.this));
        player.setOnCompletionListener(new LiveVideoCompletionListener(LiveVideoActivity.this));
        try {
            String url = this.currentUrl;
            final URI rawUri = URI.create(url);
            if (rawUri.getPath() == null || rawUri.getPath().equals("/") || rawUri.getPath().equals(""))
                url += ((url.endsWith("/") ? "" : "/") + "live.flv");
            if (this.username.length() > 0 && this.password.length() > 0 && TextUtils.isEmpty(rawUri.getUserInfo())) {
                final int pos = url.indexOf("://");
                if (pos != -1) {
                    final StringBuilder sb = new StringBuilder(url);
                    sb.insert(pos + 3, this.username + ":" + this.password + "@");
                    url = sb.toString();
                }
            }
            // Reset comes first so the options applied next are the ones the following
            // setDataSource and prepare use.
            this.player.reset();
            this.applyPlayerOptions();
            this.player.setDataSource(url);
            // Preparation is asynchronous; readiness arrives through LiveVideoPreparedListener.
            this.player.prepareAsync();
        } catch (IOException | IllegalArgumentException ex) {
            Toast.makeText(this, R.string.strLiveVideoFailed, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // Applies live-stream options to the current player; both callers run it after reset and
    // before setDataSource.
    private void applyPlayerOptions() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // mediacodec-all-videos gets 0 when the software decoder is preferred and 1 otherwise.
        long hwdecodeOpt = (prefs.getBoolean("use_software_decoder_on_livevideo", false)) ? 0L : 1L;
        this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_flags", prefs.getBoolean("rtsp_prefer_tcp", true) ? "prefer_tcp" : "none");
        this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        // analyzeduration and stimeout are FFmpeg values in microseconds, so 5000000 means 5
        // seconds; probesize is in bytes.
        this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 5000000L);
        this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 500000L);
        this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "stimeout", 5000000L);
        if (prefs.getBoolean("low_delay_playback", false))
            this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
        this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
        this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1L);
        this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user-agent", AppUtils.buildUserAgent(this));

        this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 0);
        this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);
        this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", -1);
        this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", hwdecodeOpt);
        this.player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", "fcc-_es2");
        this.player.setLogEnabled(false);

        // Registers this activity for decoded audio, which onAudio uses to learn the audio format
        // and to feed the encoder.
        this.player._setAudioCallback(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The old stream and any recording end before the intent's URL replaces the current one.
        this.releasePlayer();
        setIntent(intent);
        boolean handled = false;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Preferences are re-read on every intent, so changes apply from the next stream on.
        this.fpsView.setVisibility(prefs.getBoolean("disp_fps", true) ? View.VISIBLE : View.GONE);
        // These two flags decide in onRecordKey whether the player records directly or the encoder
        // is used.
        this.preferNoTranscodes = prefs.getBoolean("viewer_prefer_no_transcodes", false);
        this.saveAsMkv = prefs.getBoolean("save_to_mkv", false);

        // Two intent shapes are accepted: all four extras, or ACTION_VIEW with a data URI. In the
        // second case the title is the URI itself, and username and password keep whatever values
        // they already had.
        if (intent != null && intent.hasExtra("title") && intent.hasExtra("url") && intent.hasExtra("user") && intent.hasExtra("passwd")) {
            this.originalUrl = intent.getStringExtra("title");
            this.setTitle(this.originalUrl);
            this.currentUrl = intent.getStringExtra("url");
            this.username = intent.getStringExtra("user");
            this.password = intent.getStringExtra("passwd");
            handled = true;
        } else if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            final Uri data = intent.getData();
            if (data != null) {
                this.currentUrl = data.toString();
                this.originalUrl = this.currentUrl;
                this.setTitle(this.originalUrl);
                handled = true;
            }
        }
        // Any other intent closes the screen instead of connecting.
        if (!handled) {
            this.finish();
            return;
        }
        this.connectToHost();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The recorder is created first because releasePlayer, onPrepareOptionsMenu and the
        // surface listener all dereference it without a null check.
        this.recorder = new VideoRecorder(this);

        this.setContentView(R.layout.activity_live_video);
        super.onCreate(savedInstanceState);

        // When loadBannerAd returns a view, it is stacked on top of the root layout.
        final View overlayView = loadBannerAd();
        if (overlayView != null) {
            ((FrameLayout) findViewById(R.id.rootLayout)).addView(overlayView);
        }

        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_WARN);

        recordButton = (RecordButton) findViewById(R.id.recordButton);
        recordButton.setRecordListener(this.voiceRecordListener);

        // The renderer keeps surfaces registered under their hashCode; the preview surface and,
        // while encoding, the recorder's input surface are both added to it.
        this.renderer = new SurfaceHost(640, 480);

        this.textureView = (ZoomableTextureView) findViewById(R.id.textureView);
        this.textureView.setMaxScale(4.F);
        // The listener creates the preview surface and registers it with the renderer once the
        // texture exists.
        this.textureView.setSurfaceTextureListener(this.surfaceListener);

        this.recordingView = (TextView) findViewById(R.id.recordingTextView);
        this.fpsView = (TextView) findViewById(R.id.fpsTextView);

        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_SILENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_video_viewer, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // onStop has already released the player, so only the renderer is left to free.
        super.onDestroy();
        if (this.renderer != null) {
            this.renderer.release();
            this.renderer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                // Leaving is refused while direct recording is shown as running, the same rule as
                // onBackPressed.
                if (this.recordingView.getVisibility() == View.VISIBLE) {
                    Toast.makeText(this, R.string.strExitWhileRecording, Toast.LENGTH_SHORT).show();
                } else {
                    this.finish();
                }
                return true;
            case R.id.menu_camera_info: {
                final View view = LayoutInflater.from(this).inflate(R.layout.dialog_camera_info, null);
                final TextView sizeText = view.findViewById(R.id.camera_frame);
                final TextView urlText = view.findViewById(R.id.stream_url);

                // Size, audio format and decoders are only queried while playing. The first line
                // reads like 1280x720\n44100Hz@2Ch, with 0Hz@0Ch if no audio has arrived.
                if (this.player != null && this.player.isPlaying()) {
                    sizeText.setText(String.format(Locale.US, "%dx%d\n%dHz@%dCh", this.player.getVideoWidth(),
                            this.player.getVideoHeight(), audioSampleRate, audioChannels));
                    final TextView decoderText = view.findViewById(R.id.codec_text);
                    MediaInfo info = this.player.getMediaInfo();
                    decoderText.setText(String.format(Locale.US, "%s,%s/%s,%s",
                            info.mVideoDecoder, info.mVideoDecoderImpl,
                            info.mAudioDecoder, info.mAudioDecoderImpl
                    ));
                } else {
                    sizeText.setText(R.string.strVideoNotPlaying);
                }
                urlText.setText(resolvedUrl);

                // The username field is filled only when some credential is set.
                if (this.username.length() > 0 || this.password.length() > 0) {
                    ((TextView) view.findViewById(R.id.text_username)).setText(this.username);
                }
                final TextView hostText = view.findViewById(R.id.server_host);
                // An unparsable URL leaves the host field at its layout default.
                try {
                    hostText.setText(new URI(this.currentUrl).getHost());
                } catch (Exception ignore) {

                }

                new AlertDialog.Builder(this).setTitle(R.string.strCameraInformation).setView(view).setPositiveButton(android.R.string.ok, null).create().show();
                return true;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Capture, record and about stay disabled unless the player is playing.
        final boolean playing = this.player != null && this.player.isPlaying();
        menu.findItem(R.id.menu_stream_path).setVisible(true);
        menu.findItem(R.id.menu_capture).setEnabled(playing);
        menu.findItem(R.id.menu_record).setEnabled(playing);
        menu.findItem(R.id.menu_about).setEnabled(playing);

        // The title checks both recording paths: the encoder's own state, and the visible
        // indicator used by direct recording.
        menu.findItem(R.id.menu_record).setTitle((this.recorder.isRecording() || this.recordingView.getVisibility() == View.VISIBLE) ? R.string.strStopRecording : R.string.strStartRecording);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting here and releasing in onStop tie the player's life to the screen being
        // visible.
        this.connectToHost();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.releasePlayer();
    }

    // Ends whichever recording is active, stops direct output and frees the player. It can be
    // called repeatedly, because each step checks its state first.
    private void releasePlayer() {
        if (this.recorder.isRecording()) {
            // The input surface is detached from the renderer before stopping, so the renderer
            // stops drawing into a surface that is going away.
            Surface surface = recorder.getInputSurface();
            if (renderer != null && surface != null) {
                renderer.removeSurface(surface.hashCode());
            }
            // Path and document are read now, because MediaSaveCallback reports them only after
            // the recorder has stopped.
            String recordingPath = recorder.getOutputPath();
            DocumentFile lastDocument = recorder.getOutputDocument();
            this.recorder.stopRecording(new MediaSaveCallback(this, lastDocument, recordingPath));
        } else if (this.recordingView.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, getString(R.string.strFinishedRecording) + "\"" + this.lastSavedPath + "\"", Toast.LENGTH_LONG).show();
            this.recordingView.setVisibility(View.GONE);
        }
        // Must run while player is still set: switchRecordingOutput returns early on a null player
        // and would skip closing recordFd and clearing IS_PENDING.
        this.switchRecordingOutput(null);

        if (this.player != null) {
            if (this.player.isPlaying()) this.player.stop();
            // The audio callback is detached before release, after playback has stopped.
            this.player._setAudioCallback(null);
            this.player.release();
            this.player = null;
        }
        this.stopRecordingTimer();
    }

    // The latest recording target, shared by onRecordKey (empty-file check and deletion) and
    // switchRecordingOutput (clearing IS_PENDING).
    private DocumentFile outputDocument;
    // The descriptor the player records into, kept open until the recording stops.
    private ParcelFileDescriptor recordFd;

    // Passing null stops the player's direct recording; otherwise starts recording into the given file.
    private boolean switchRecordingOutput(DocumentFile file) {
        String outputFormat;
        // Without a player, a stop request counts as done and a start request fails.
        if (this.player == null) return file == null;
        if (file != null) {
            try {
                // The descriptor is kept in recordFd rather than closed here, because the player
                // writes through its number until told to stop.
                ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(file.getUri(), "rw");
                if (pfd != null) {
                    this.recordFd = pfd;
                    int fd = pfd.getFd();
                    // The container is mp4 unless saveAsMkv is set; the name passed along with the
                    // fd is test.mp4 or test.mkv.
                    outputFormat = "mp4";
                    if (saveAsMkv) outputFormat = "mkv";
                    String outputPath = "test." + outputFormat;
                    // Only a positive return from the player counts as a started recording.
                    return player._recordToFd(fd, outputFormat, outputPath) > 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;


        } else {
            // fd -1 with an empty format and name is the stop request to the player.
            this.player._recordToFd(-1, "", "");
            try {
                if (this.recordFd != null) this.recordFd.close();
                this.recordFd = null;
                // On Android 11 and later, for apps targeting it, the MediaStore entry is marked
                // as no longer pending so other apps can see the finished video.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R && this.outputDocument != null) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        getContentResolver().update(outputDocument.getUri(), values, null, null);
                    }
                }
            } catch (Exception ignore) {

            }
            // Stopping reports success even when closing or the update threw.
            return true;
        }

    }

    // Set by onAudio; both stay 0 until audio arrives. They are passed to the encoder when it
    // starts.
    private int audioSampleRate = 0, audioChannels = 0;

    private boolean preferNoTranscodes = false;

    private boolean saveAsMkv = false;
    // Path shown in the finished toast for direct recordings; written when a recording starts.
    private String lastSavedPath = "";

    @Override
    protected void onRecordKey() {
        // The record key does nothing unless external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Direct mode, where the player writes the stream itself, is used for mkv output, or
            // when transcoding is to be avoided and the player can write mp4. Otherwise the
            // encoder branch below re-encodes.
            if (saveAsMkv || (preferNoTranscodes && player._canRecordToMp4())) {
                // In direct mode the visible indicator doubles as the recording flag.
                if (this.recordingView.getVisibility() == View.VISIBLE) {
                    this.switchRecordingOutput(null);
                    this.stopRecordingTimer();
                    this.recordingView.setVisibility(View.GONE);
                    // A zero-byte result is deleted and reported, and the finished toast is
                    // skipped.
                    if (this.outputDocument != null) {
                        try {
                            ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(this.outputDocument.getUri(), "r");
                            if (pfd != null) {
                                long size = pfd.getStatSize();
                                pfd.close();
                                if (size == 0) {
                                    Toast.makeText(this, R.string.strEmptyVideoWillNotBeSaved, Toast.LENGTH_LONG).show();
                                    AppUtils.deleteDocumentFile(this, outputDocument);
                                    return;
                                }
                            }
                        } catch (Exception ex) {

                        }
                    }
                    Toast.makeText(this, getString(R.string.strFinishedRecording) + "\"" + this.lastSavedPath + "\"", Toast.LENGTH_LONG).show();
                } else {
                    final String timeStr = timeFormat.format(new Date());
                    boolean started = false;
                    // Three targets, with the same test as saveMedia. Without a writable tree URI,
                    // scoped storage uses a MediaStore entry and otherwise a plain file; with one,
                    // a new document is created in the tree.
                    if (!AppUtils.canWriteUri(this, this.outputUri)) {
                        // The name carries its extension here, for example IPS_<time>.mkv when
                        // saving as mkv.
                        final String videoFileName = "IPS_" + timeStr + (saveAsMkv ? ".mkv" : ".mp4");
                        if (AppUtils.targetsScopedStorage(this)) {
                            Uri uri = AppUtils.insertVideoToMediaStore(this, videoFileName, "DCIM/IPCamera");
                            if (uri != null) {
                                outputDocument = DocumentFile.fromSingleUri(this, uri);
                                started = switchRecordingOutput(outputDocument);
                                if (!started) {
                                    // A MediaStore row whose recording failed to start is removed
                                    // so no empty entry remains.
                                    this.getApplicationContext().getContentResolver().delete(uri, null, null);
                                }
                            }
                            lastSavedPath = "DCIM/IPCamera/" + videoFileName;
                        } else {
                            lastSavedPath = SettingsActivity.getIpCameraDir();

                            File dir = new File(lastSavedPath);
                            // The directory is created if missing. createNewFile then returns
                            // false for an existing name, and recording is not started.
                            if (!dir.exists()) dir.mkdirs();

                            lastSavedPath += "/";
                            lastSavedPath += videoFileName;

                            File outputFile = new File(lastSavedPath);
                            try {
                                if (outputFile.createNewFile()) {
                                    outputDocument = DocumentFile.fromFile(outputFile);
                                    started = switchRecordingOutput(outputDocument);
                                    if (!started) {
                                        outputFile.delete();
                                    }
                                }
                            } catch (Exception ignore) {

                            }

                        }
                    } else {
                        // No extension here: name and MIME type go to createFile, and the
                        // document's actual name is read back for the shown path.
                        final String videoFileName = "IPS_" + timeStr;
                        final DocumentFile destDir = DocumentFile.fromTreeUri(this, this.outputUri);
                        // Without a tree document the key does nothing, not even a failure toast.
                        if (destDir == null)
                            return;

                        outputDocument = destDir.createFile(saveAsMkv ? "video/x-matroska" : "video/mp4", videoFileName);
                        if (outputDocument != null) {
                            DocumentFile saveFolder = outputDocument.getParentFile();
                            if (saveFolder != null) {
                                // The shown path is the parent folder's resolved path plus the
                                // created document's actual name.
                                this.lastSavedPath = UriPathResolver.getPathFromTreeUri(saveFolder.getUri(), this);
                                this.lastSavedPath += ("/" + outputDocument.getName());
                                started = switchRecordingOutput(outputDocument);
                                if (!started) {
                                    outputDocument.delete();
                                }
                            }
                        }
                    }

                    // Indicator and timer start only after the player confirmed recording.
                    if (started) {
                        this.recordingView.setVisibility(View.VISIBLE);
                        this.startRecordingTimer();
                    } else {
                        Toast.makeText(this, R.string.strCameraRecordFailed, Toast.LENGTH_LONG).show();
                    }

                }
            } else {
                // Encoder mode: a running recording is stopped as in releasePlayer, but
                // FileSaveCallback reports it with its own saved message.
                if (this.recorder.isRecording()) {
                    Surface surface = recorder.getInputSurface();
                    if (renderer != null && surface != null) {
                        renderer.removeSurface(surface.hashCode());
                    }
                    String recordingPath = recorder.getOutputPath();
                    DocumentFile lastDocument = recorder.getOutputDocument();
                    this.recorder.stopRecording(new FileSaveCallback(this, lastDocument, recordingPath));
                    this.stopRecordingTimer();
                } else {
                    final String videoFileName = timeFormat.format(new Date());
                    // Encoder output is always mp4.
                    String extension = "mp4";
                    if (AppUtils.canWriteUri(this, this.outputUri)) {
                        final String finalVideoFileName = "IPS_" + videoFileName;
                        final DocumentFile destDir = DocumentFile.fromTreeUri(this, this.outputUri);
                        if (destDir == null) return;
                        outputDocument = destDir.createFile("video/" + extension, finalVideoFileName);
                        if (outputDocument != null) {
                            // Video size comes from the player and audio format from the last
                            // onAudio call; the document is deleted if the start fails.
                            if (!this.recorder.startRecording(outputDocument, player.getVideoWidth(), player.getVideoHeight(), audioSampleRate, audioChannels, true)) {
                                outputDocument.delete();
                            }
                        }
                    } else {
                        final String finalVideoFileName = "IPS_" + videoFileName + "." + extension;
                        if (AppUtils.targetsScopedStorage(this)) {
                            Uri uri = AppUtils.insertVideoToMediaStore(this, finalVideoFileName, "DCIM/IPCamera");
                            if (uri != null) {
                                outputDocument = DocumentFile.fromSingleUri(this, uri);
                                if (outputDocument != null) {
                                    if (this.recorder.startRecording(outputDocument, player.getVideoWidth(), player.getVideoHeight(), audioSampleRate, audioChannels, true)) {
                                        // Only the MediaStore target sets a display path on the
                                        // recorder, which getOutputPath later returns for the
                                        // saved message.
                                        recorder.setOutputPath("DCIM/IPCamera/" + finalVideoFileName);
                                    }
                                }
                                // Checks recorder state rather than the start result, so the row
                                // is removed whether the start failed or was never tried.
                                if (!recorder.isRecording()) {
                                    this.getApplicationContext().getContentResolver().delete(uri, null, null);
                                }
                            }
                        } else {
                            final String savePath = SettingsActivity.getIpCameraDir();
                            final File dir = new File(savePath);
                            if (!dir.exists()) dir.mkdirs();
                            // Plain-file target: the recorder gets a path string, not a document.
                            this.recorder.startRecording(savePath + "/" + finalVideoFileName, player.getVideoWidth(), player.getVideoHeight(), audioSampleRate, audioChannels, true);
                        }


                    }


                    // While recording, the input surface is registered with the renderer under its
                    // hashCode, the same key the stop paths remove.
                    if (this.recorder.isRecording()) {
                        if (renderer != null) {
                            Surface surface = recorder.getInputSurface();
                            if (surface != null) {
                                this.renderer.addSurface(surface.hashCode(), surface);
                            }
                        }
                        this.startRecordingTimer();
                    } else {
                        Toast.makeText(this, R.string.strCameraRecordFailed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onEmptyResponse() {
        // Starts the connection over when the stream returns nothing.
        this.releasePlayer();
        this.connectToHost();
    }

    @Override
    protected void saveMedia(final MenuItem item) {
        switch (item.getItemId()) {
            // Snapshot: the TextureView's current image, at the video's own width and height, is
            // written as a JPEG at quality 100.
            case R.id.menu_capture:
                if (this.player == null) return;
                final Date now = new Date();
                String savedPath = "";
                Uri dest = null;
                // Same three-way destination choice as recording; MediaStore and plain-file
                // snapshots are named IPC_<time>.jpg.
                if (!AppUtils.canWriteUri(this, this.outputUri)) {
                    String fileName = "IPC_" + timeFormat.format(now) + ".jpg";
                    if (AppUtils.targetsScopedStorage(this)) {
                        savedPath = "DCIM/IPCamera/" + fileName;
                        dest = AppUtils.insertImageToMediaStore(this, fileName, "DCIM/IPCamera");
                    } else {
                        savedPath = SettingsActivity.getIpCameraDir() + "/" + fileName;
                        dest = Uri.fromFile(new File(savedPath));
                    }
                } else {
                    // The tree document's name has no extension; .jpg is only added to the
                    // displayed path.
                    String fileName = "IPC_" + timeFormat.format(now);
                    DocumentFile folder = DocumentFile.fromTreeUri(this, this.outputUri);
                    if (folder != null) {
                        final DocumentFile mediaFile = folder.createFile("image/jpeg", fileName);
                        if (mediaFile != null) {
                            dest = mediaFile.getUri();
                        }
                        // The displayed path comes from the tree URI itself, not from the created
                        // file.
                        savedPath = UriPathResolver.getPathFromTreeUri(this.outputUri, this);
                        savedPath += ("/" + fileName + ".jpg");
                    }
                }

                if (dest != null) {
                    try {
                        final OutputStream stream = this.getContentResolver().openOutputStream(dest, "rw");
                        if (stream == null) break;
                        final Bitmap bitmap = textureView.getBitmap(player.getVideoWidth(), player.getVideoHeight());
                        if (bitmap != null) {
                            // Media scan and toast follow only a successful compress; the stream
                            // is flushed and closed either way.
                            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                                AppUtils.notifyMediaScannerForDocument(LiveVideoActivity.this, DocumentFile.fromSingleUri(this, dest));
                                Toast.makeText(this, getString(R.string.strFinishedRecording) + "\"" + savedPath + "\"", Toast.LENGTH_LONG).show();
                            }
                        }
                        stream.flush();
                        stream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case R.id.menu_record:
                this.onRecordKey();
                break;
            default:
                break;
        }
    }

    private IjkMediaPlayer player;
    ZoomableTextureView textureView;
    SurfaceHost renderer;
    private TextView recordingView;
    // Preview surface wrapping the TextureView's SurfaceTexture; the surface listener creates,
    // registers and releases it.
    private Surface surface;
    private TextView fpsView;
    private VideoRecorder recorder;

    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        // Time of the last FPS label refresh, reset when the texture becomes available.
        private long lastFrameTime;

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // A surface left over from an earlier texture is released before the new one is
            // wrapped.
            if (surface != null) {
                surface.release();
            }
            surface = new Surface(LiveVideoActivity.this.textureView.getSurfaceTexture());
            if (renderer != null) {
                // Registered under its hashCode; removal uses the same key, so it must be done
                // with this same Surface object.
                renderer.addSurface(surface.hashCode(), surface);
            }
            lastFrameTime = System.currentTimeMillis();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Detached from the renderer before release so nothing draws into it afterwards.
            if (surface != null) {
                if (renderer != null) {
                    renderer.removeSurface(surface.hashCode());
                }
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            // Each frame shown on the TextureView tells the encoder a frame is available, once its
            // video input is ready.
            if (recorder.isVideoInputReady()) {
                recorder.frameAvailable();
            }
            long now = System.currentTimeMillis();
            // Refresh the FPS label at most once per second
            if (now - lastFrameTime >= 1000L) {
                // For example, with lastFrameTime at 0, updates at 400 and 900 ms do nothing; one
                // at 1000 ms refreshes the label and moves lastFrameTime to 1000.
                lastFrameTime = now;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (player != null) {
                            // The label reads like 29.8FPS HW when MediaCodec decodes, and SW
                            // otherwise.
                            boolean mediaCodecPlayer = (player.getVideoDecoder() == IjkMediaPlayer.FFP_PROPV_DECODER_MEDIACODEC);
                            fpsView.setText(String.format(Locale.US, mediaCodecPlayer ? "%.1fFPS HW" : "%.1fFPS SW", player.getVideoOutputFramesPerSecond()));
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Same rule as the home button: no leaving while direct recording is shown.
        if (this.recordingView.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, R.string.strExitWhileRecording, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    // Asks for credentials and restarts the existing player with them; the cancel button and
    // dismissing the dialog both close the screen.
    final void showAuthDialog() {
        final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_camera_auth, null);
        final EditText usernameEdit = layout.findViewById(R.id.camera_username);
        final EditText passwordEdit = layout.findViewById(R.id.camera_passwd);
        new AlertDialog.Builder(this).setTitle(R.string.strEnterUsernameAndPassword).setView(layout).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Stored in the fields, so later reconnects through connectDirect reuse them.
                username = usernameEdit.getText().toString();
                password = passwordEdit.getText().toString();
                try {

                    {
                        // Builds the URL the same way as connectDirect, except that credentials
                        // are inserted even when the URL already has user info.
                        String url = currentUrl;
                        final URI rawUri = URI.create(url);
                        if (rawUri.getPath() == null || rawUri.getPath().equals("/") || rawUri.getPath().equals(""))
                            url += ((url.endsWith("/") ? "" : "/") + "live.flv");
                        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                            final int pos = url.indexOf("://");
                            if (pos != -1) {
                                final StringBuilder sb = new StringBuilder(url);
                                sb.insert(pos + 3, username + ":" + password + "@");
                                url = sb.toString();
                            }
                        }
                        // Reuses the current player instead of creating one: stop, reset, options,
                        // new source, asynchronous prepare.
                        player.stop();
                        player.reset();
                        applyPlayerOptions();
                        player.setDataSource(url);
                        player.prepareAsync();
                    }
                } catch (final IOException ex) {
                    Toast.makeText(LiveVideoActivity.this, R.string.strLiveVideoFailed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                finish();
            }
        }).create().show();
    }

    @Override
    protected void dispatchTouch(final MotionEvent ev) {
        // Touches go to the zoomable view, whose scale is capped at 4 in onCreate.
        this.textureView.onTouch(ev);
    }

    @Override
    public void onAudio(final ByteBuffer buffer, final int sampleRate, final int channels) {
        // The format is kept for recording starts, the info dialog and isVolumeTouchEnabled. The
        // buffer's remaining bytes go to the encoder only while its audio input is ready.
        this.audioSampleRate = sampleRate;
        this.audioChannels = channels;
        if (this.recorder.isAudioInputReady()) {
            this.recorder.writeAudioFrame(buffer, buffer.remaining());
        }
    }
}
