/*
 * Shows a live camera stream fetched over HTTP, plays a parallel Opus audio stream, and records
 * the stream or saves snapshots. connectDirect tears down any earlier session, then runs a
 * ProbeTask GET against currentUrl while fetching /audio.opus from the same host and port. The
 * probe's answer picks the path: a multipart reply goes to a VideoStreamReader drawing into the
 * SurfaceHost, any other 200 passes the extras to LiveVideoActivity, a 401 asks for credentials,
 * and anything else ends the activity. The SurfaceHost feeds the on-screen surface and, while
 * recording, the recorder's input surface, both keyed by Surface.hashCode(); audio reaches the
 * recorder through onBuffer. onStart connects and onStop tears down, so leaving the screen also
 * stops and saves a running recording.
 */
package com.gallalio.android.WebCam.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.WebCam.AppUtils;
import com.gallalio.android.WebCam.OggOpusStreamPlayer;
import com.gallalio.android.WebCam.R;
import com.gallalio.android.WebCam.RecordButton;

import app.encoder.UriPathResolver;
import app.encoder.VideoRecorder;
import app.render.SurfaceHost;
import app.video.stream.StreamPlayer;
import app.video.stream.VideoStreamReader;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectionReleaseTrigger;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * currentUrl, username, password, originalUrl, recordButton and outputUri are inherited from
 * BaseVideoActivity; this class fills them from intents, the auth dialog and settings.
 */
public final class VideoActivity extends BaseVideoActivity
        implements OggOpusStreamPlayer.PlayerListener {

    /**
     * Taken from the Server header of an accepted 200 reply; while null, the properties dialog
     * leaves its server row untouched.
     */
    private String serverName;
    private ZoomableTextureView videoView;
    private TextView fpsView;
    private VideoRecorder recorder;
    private LinearLayout loadingView;
    private ProbeTask probeTask;
    private SurfaceHost renderer;
    private Surface surface;
    private final StreamPlayer streamController = new StreamPlayer();
    /**
     * Built with this activity as its PlayerListener, so decoded audio arrives in onBuffer and
     * state changes in onStateChanged.
     */
    private final OggOpusStreamPlayer audioPlayer = new OggOpusStreamPlayer(this);
    /**
     * Read from preferences in applyIntentExtras and copied into each new VideoStreamReader, so a
     * changed preference only applies on the next connection.
     */
    private boolean useHardwareDecoder = false;
    /**
     * Only ever set to true, by onStateChanged. It decides whether recordings get audio
     * parameters, whether the codec label adds OPUS, and whether volume touch is on.
     */
    private boolean audioEnabled = false;

    /**
     * Runs one HTTP GET off the main thread, then on the main thread decides what the activity
     * does with the answer. The activity is held weakly, so a slow connection does not keep a
     * closed activity alive.
     */
    private static class ProbeTask extends AsyncTask<String, Void, HttpResponse> {
        private final WeakReference<VideoActivity> activityRef;

        ProbeTask(VideoActivity activity) {
            activityRef = new WeakReference<VideoActivity>(activity);
        }

        /**
         * params must be URL, user and password in that order. Any failure, including a null
         * credential or a bad URL, is printed and yields null, which onPostExecute treats as a
         * failed connection.
         */
        @Override
        protected HttpResponse doInBackground(String... params) {
            HttpResponse response = null;
            try {
                final String url = params[0];
                final String user = params[1];
                final String pass = params[2];
                final BasicHttpParams httpParams = new BasicHttpParams();
                // Both the connect and the read timeout are 15000 ms, so a server that stays
                // silent ends the probe after about 15 seconds.
                HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
                HttpConnectionParams.setSoTimeout(httpParams, 15000);
                final DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                final HttpGet request = new HttpGet(URI.create(url));
                request.setHeader("Accept", "multipart/x-mixed-replace");
                request.setHeader("User-Agent", AppUtils.buildUserAgent(activityRef.get()));
                if (user.length() > 0 || pass.length() > 0) {
                    // Sent only if either credential is non-empty. NO_WRAP keeps the value on one
                    // line; user "a", pass "b" gives "a:b" and the header "Basic YTpi".
                    request.addHeader("Authorization", "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_WRAP));
                }
                response = httpClient.execute(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        // A streamed answer holds its connection until read to the end; this closes it at once.
        private static void abort(HttpResponse response) {
            try {
                // Only an entity implementing ConnectionReleaseTrigger can be aborted; a null
                // response or any other entity is left as it is.
                if (response != null && response.getEntity() instanceof ConnectionReleaseTrigger)
                    ((ConnectionReleaseTrigger) response.getEntity()).abortConnection();
            } catch (IOException ignored) {
            }
        }

        /**
         * Runs on the main thread. Only a 200 or a 401 handled without an exception returns early;
         * a null response, any other status, a missing entity or a thrown exception reaches the
         * failure toast and finish at the end.
         */
        @Override
        protected void onPostExecute(HttpResponse response) {
            // If the activity is gone, the response is dropped (its connection closed) without a
            // toast.
            final VideoActivity activity = activityRef.get();
            if (activity == null) {
                abort(response);
                return;
            }
            // The probe is over; a later connect (a new intent, the picture-in-picture retry) may
            // start the next one.
            activity.probeTask = null;
            try {
                if (response != null) {
                    final StatusLine statusLine = response.getStatusLine();
                    final HttpEntity entity = response.getEntity();
                    if (statusLine != null && entity != null) {
                        if (statusLine.getStatusCode() == 200) { // OK
                            final Header contentType = entity.getContentType();
                            final Header serverHeader = response.getFirstHeader("Server");
                            if (serverHeader != null) {
                                activity.serverName = serverHeader.getValue();
                            }

                            // The type check is case-insensitive. Only a multipart/x-mixed-replace
                            // reply is read here; any other 200 reply is handed to
                            // LiveVideoActivity.
                            if (contentType != null && contentType.getValue().toLowerCase().contains("multipart/x-mixed-replace")) {
                                // Takes the text between the first and second '=' and strips
                                // quotes. For multipart/x-mixed-replace; boundary="frame" this
                                // gives frame, then --frame, and the separator \r\n--frame\r\n. A
                                // type without '=' throws here, and the catch turns that into the
                                // failure toast.
                                String boundary = contentType.getValue().split("=")[1].replace("\"", "");
                                if (!boundary.startsWith("--")) {
                                    boundary = "--" + boundary;
                                }
                                final byte[] endPattern = ("\r\n" + boundary + "\r\n").getBytes();
                                // The reader decodes the response body into the shared
                                // SurfaceHost; once attached, streamController owns the
                                // connection, so this path does not abort it.
                                final VideoStreamReader reader = new VideoStreamReader(entity.getContent(), endPattern, activity.renderer);
                                reader.hardwareDecode = activity.useHardwareDecoder;
                                activity.streamController.attachStream(reader);
                                // Hiding the spinner, enabling recording and refreshing the menu
                                // happen only here. invalidateOptionsMenu makes
                                // onPrepareOptionsMenu re-check isPlaying.
                                activity.loadingView.setVisibility(View.INVISIBLE);
                                activity.recordButton.setEnabled(true);
                                activity.invalidateOptionsMenu();
                            } else {
                                // The next screen opens its own connection; this one is dropped
                                // without reading on.
                                abort(response);
                                // The extras use the same four keys applyIntentExtras requires,
                                // and carry the current URL and credentials rather than asking
                                // again.
                                final Intent intent = new Intent(activity, LiveVideoActivity.class);
                                intent.putExtra("title", activity.originalUrl);
                                intent.putExtra("url", activity.currentUrl);
                                intent.putExtra("user", activity.username);
                                intent.putExtra("passwd", activity.password);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                            return;
                        } else if (statusLine.getStatusCode() == 401) { // Auth
                            abort(response);
                            // In picture-in-picture mode no dialog is shown; the activity
                            // relaunches itself with its current intent instead.
                            if (activity.isInPictureInPictureMode()) {
                                activity.startActivity(activity.getIntent());
                                return;
                            }
                            // The dialog's OK button starts the next probe; probeTask was already
                            // cleared above, so that new probe is not blocked.
                            activity.showAuthDialog();
                            return;
                        }
                    }
                }
                // Any other answer is dropped too.
                abort(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Toast.makeText(activity, R.string.descConnectedFailed, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    /**
     * Stores the entered user and password in the shared fields, so later reconnects from
     * connectDirect use them too. OK starts a new probe and audio fetch; Cancel or dismissing the
     * dialog finishes the activity.
     */
    private void showAuthDialog() {
        final View authLayout = LayoutInflater.from(this).inflate(R.layout.auth, null);
        final EditText editName = (EditText) authLayout.findViewById(R.id.editName);
        final EditText editPass = (EditText) authLayout.findViewById(R.id.editPass);

        new AlertDialog.Builder(this).setTitle(R.string.Authentication).setView(authLayout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        username = editName.getText().toString();
                        password = editPass.getText().toString();
                        // Started with execute, so it runs on AsyncTask's default serial executor,
                        // while connectDirect uses the thread pool.
                        probeTask = new ProbeTask(VideoActivity.this);
                        probeTask.execute(currentUrl, username, password);

                        // Start audio
                        try {
                            // If currentUrl cannot be parsed, the exception is swallowed and only
                            // the video probe runs.
                            final URL url = new URL(currentUrl);
                            final int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                            final String audioUrl = url.getProtocol() + "://" + url.getHost() + ":" + port + "/audio.opus";
                            audioPlayer.startFetch(audioUrl, username, password);
                        } catch (MalformedURLException ignored) {
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        }).create().show();
    }

    /**
     * Stops an active recording first, so it is saved and announced through StopSaveListener. Then
     * it tears down audio, video and any pending probe. Clearing probeTask is what lets
     * connectDirect run again while a probe is pending.
     */
    private void stopStream() {
        if (recorder.isRecording()) {
            // The input surface is removed under the same hashCode key onRecordKey added it with,
            // before stopRecording is called.
            final Surface recorderSurface = recorder.getInputSurface();
            if (renderer != null && recorderSurface != null) {
                renderer.removeSurface(recorderSurface.hashCode());
            }
            // Path and document are read before stopRecording so the save listener can scan and
            // name the file afterwards.
            final String recordedFileName = recorder.getOutputPath();
            final DocumentFile sharedFile = recorder.getOutputDocument();
            recorder.stopRecording(new StopSaveListener(this, sharedFile, recordedFileName));
        }
        // optionsMenu stays null until onCreateOptionsMenu has run.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_record).setTitle(R.string.Record);
        }
        stopRecordingTimer();
        // The player is released here; connectDirect calls resetDecoder on it before the next
        // fetch.
        audioPlayer.stopPlayback();
        audioPlayer.release();
        streamController.stop();
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a late answer to
        // this probe is never acted on.
        if (probeTask != null) {
            probeTask.cancel(true);
            probeTask = null;
        }
    }

    /**
     * Keeps a display Surface registered with the renderer while the TextureView's texture exists,
     * and tells the recorder about each displayed frame.
     */
    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture st, final int w, final int h) {
            // A Surface left from an earlier texture is released before the new one takes its
            // place.
            if (surface != null) {
                surface.release();
            }
            surface = new Surface(videoView.getSurfaceTexture());
            // renderer is null after onDestroy, so nothing is registered then. The surface is
            // keyed by its hashCode, which onSurfaceTextureDestroyed uses to remove it.
            if (renderer != null) {
                renderer.addSurface(surface.hashCode(), surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
            if (VideoActivity.this.surface != null && renderer != null) {
                renderer.removeSurface(VideoActivity.this.surface.hashCode());
            }
            if (VideoActivity.this.surface != null) {
                VideoActivity.this.surface.release();
                VideoActivity.this.surface = null;
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(final SurfaceTexture st) {
            // Runs for each frame drawn to the view; while the recorder's video input is ready, it
            // is told a frame is available, so recorded frames follow displayed ones.
            if (recorder.isVideoInputReady()) {
                recorder.frameAvailable();
            }
        }
    };

    /**
     * All four extras are required; otherwise the activity finishes and this returns false. Empty
     * credentials may be filled in from the URL's user info.
     */
    private boolean applyIntentExtras(Intent intent) {
        if (intent == null || !intent.hasExtra("title") || !intent.hasExtra("url")
                || !intent.hasExtra("user") || !intent.hasExtra("passwd")) {
            finish();
            return false;
        }
        originalUrl = intent.getStringExtra("title");
        this.setTitle(originalUrl);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // disp_fps defaults to showing the frame rate. The decoder flag is inverted: hardware
        // decoding is used unless the software preference is set.
        fpsView.setVisibility(sp.getBoolean("disp_fps", true) ? View.VISIBLE : View.GONE);
        useHardwareDecoder = !sp.getBoolean("use_software_decoder_on_livevideo", false);
        currentUrl = intent.getStringExtra("url");
        username = intent.getStringExtra("user");
        password = intent.getStringExtra("passwd");
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            try {
                final URL url = new URL(currentUrl);
                final String userInfo = url.getUserInfo();
                if (userInfo != null) {
                    final String[] auth = userInfo.split(":");
                    if (auth.length == 2) {
                        username = auth[0];
                        password = auth[1];
                    }
                }
            } catch (MalformedURLException ignored) {
                // A malformed URL finishes the activity, but the method still returns true, so
                // onNewIntent goes on to call connectToHost.
                finish();
            }
        }
        return true;
    }

    /**
     * Synchronized on the activity, so concurrent calls go one at a time through the probeTask
     * check and assignment. It launches the video probe and the audio fetch side by side with the
     * same credentials.
     */
    @Override
    protected synchronized void connectDirect() {
        // probeTask is set only while a probe is pending, and then this returns without
        // connecting.
        if (TextUtils.isEmpty(currentUrl) || probeTask != null) {
            return;
        }
        // stopStream also saves a running recording and releases the audio player before anything
        // new starts.
        stopStream();
        loadingView.setVisibility(View.VISIBLE);
        // outputUri is read again on each connect; onRecordKey and saveMedia use it to choose
        // where files go.
        outputUri = AppUtils.getPersistedSdcardUri(this);
        recordButton.setEnabled(false);

        audioPlayer.resetDecoder();

        probeTask = new ProbeTask(this);
        // THREAD_POOL_EXECUTOR lets the probe run alongside other AsyncTasks instead of queuing
        // behind them on the serial default.
        probeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentUrl, username, password);

        // Start audio fetch
        try {
            final URL url = new URL(currentUrl);
            final int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            final String audioUrl = url.getProtocol() + "://" + url.getHost() + ":" + port + "/audio.opus";
            audioPlayer.startFetch(audioUrl, username, password);
        } catch (MalformedURLException ignored) {
        }
    }

    /**
     * Volume touch is offered only after the audio player has reported state 0.
     */
    @Override
    protected boolean isVolumeTouchEnabled() {
        return audioEnabled;
    }

    /**
     * Set in onCreateOptionsMenu; stopStream uses it to reset the record item's title and checks
     * it for null first.
     */
    private Menu optionsMenu;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_video_live);
        recorder = new VideoRecorder(this);
        super.onCreate(savedInstanceState);

        // loadBannerAd may return null, and then nothing is added to the frame.
        final View rootView = loadBannerAd();
        if (rootView != null) {
            final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.rootFrameLayout);
            frameLayout.addView(rootView);
        }

        // One render host serves every output surface for the activity's lifetime; only onDestroy
        // releases it.
        renderer = new SurfaceHost(640, 480);

        videoView = (ZoomableTextureView) findViewById(R.id.videoView);
        // Zoom is capped at 4x; touch events reach the view through dispatchTouch.
        videoView.setMaxScale(4);
        videoView.setSurfaceTextureListener(surfaceListener);
        loadingView = (LinearLayout) findViewById(R.id.loading);
        fpsView = (TextView) findViewById(R.id.textFps);
        recordButton = (RecordButton) findViewById(R.id.buttonRecord);
        recordButton.setRecordListener(voiceRecordListener);

        streamController.setListener(new StreamPlayer.PlayerListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                // The aspect ratio is width over height as a float, so 640x480 gives about 1.333.
                videoView.setAspectRatio((float) width / height, false);
            }

            @Override
            public void onFpsUpdated(String text) {
                fpsView.setText(text);
            }

            @Override
            public void onError(String error) {
                // A null message becomes empty, so the toast shows just the error prefix. Any
                // player error ends the activity.
                if (error == null) error = "";
                error = getString(R.string.error) + error;
                Toast.makeText(VideoActivity.this, error, Toast.LENGTH_LONG).show();
                finish();
            }
        });

        // The return value is ignored because missing extras have already finished the activity.
        // Connecting waits for onStart.
        applyIntentExtras(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.video_menu, menu);
        optionsMenu = menu;
        return true;
    }

    /**
     * The stream is stopped before the renderer its reader draws into is released. Setting
     * renderer to null makes the surface callbacks and onRecordKey skip it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        streamController.stop();
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    /**
     * setIntent makes getIntent return this intent, which the picture-in-picture retry in
     * ProbeTask relaunches with. If the new extras are complete, it reconnects with them.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (applyIntentExtras(intent))
            connectToHost();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                // Up is refused while recording, the same rule onBackPressed applies.
                if (recorder.isRecording()) {
                    Toast.makeText(this, R.string.cannotBackWhileRecord, Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
                return true;
            }
            case R.id.action_video_properties: {
                final View layout = LayoutInflater.from(this).inflate(R.layout.video_properties, null);
                final TextView textViewRes = (TextView) layout.findViewById(R.id.textviewRes);
                final TextView textViewUrl = (TextView) layout.findViewById(R.id.textviewUrl);
                final TextView textViewCodec = (TextView) layout.findViewById(R.id.textViewCodec);

                // Zero by zero means no frame size has been reported yet, so both resolution and
                // codec read as unknown.
                if (streamController.getWidth() == 0 && streamController.getHeight() == 0) {
                    textViewRes.setText(R.string.descUnknown);
                    textViewCodec.setText(R.string.descUnknown);
                } else {
                    // A 640x480 stream with 48000 Hz stereo audio reads 640x480, then 48000Hz@2Ch
                    // on a second line. Locale.US keeps the digits ASCII.
                    final String techInfo = String.format(Locale.US, "%dx%d\n%dHz@%dCh",
                            streamController.getWidth(), streamController.getHeight(),
                            audioPlayer.getSampleRate(), audioPlayer.getChannels());
                    textViewRes.setText(techInfo);
                    // isMjpeg picks the video label, and /OPUS is appended only once audio has
                    // started, giving for example MJPEG/OPUS.
                    String codecInfo = streamController.isMjpeg() ? "MJPEG" : "H.264";
                    if (audioEnabled) codecInfo += "/OPUS";
                    textViewCodec.setText(codecInfo);
                }
                textViewUrl.setText(resolvedUrl);
                // The user row is filled only when some credential is set; the password is not
                // shown.
                if (username.length() > 0 || password.length() > 0) {
                    final TextView textViewUserName = (TextView) layout.findViewById(R.id.textviewUserName);
                    textViewUserName.setText(username);
                }
                if (serverName != null) {
                    final TextView textServer = (TextView) layout.findViewById(R.id.textviewServerName);
                    textServer.setText(serverName);
                }
                new AlertDialog.Builder(this).setTitle(R.string.properties)
                        .setView(layout).setPositiveButton(android.R.string.ok, null)
                        .create().show();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each stream-dependent item is enabled only while streamController reports playing. ProbeTask
     * calls invalidateOptionsMenu once a stream is attached, so this runs again then. The record
     * title follows the recorder's state.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean bEnabled = streamController.isPlaying();
        menu.findItem(R.id.action_snapshot).setEnabled(bEnabled);
        menu.findItem(R.id.action_record).setEnabled(bEnabled);
        menu.findItem(R.id.action_help).setEnabled(bEnabled);
        menu.findItem(R.id.action_button_aux1).setEnabled(bEnabled);
        menu.findItem(R.id.action_button_aux2).setEnabled(bEnabled);
        menu.findItem(R.id.action_button_home).setEnabled(bEnabled);
        menu.findItem(R.id.action_button_back).setEnabled(bEnabled);
        menu.findItem(R.id.action_button_search).setEnabled(bEnabled);

        if (recorder.isRecording()) {
            menu.findItem(R.id.action_record).setTitle(R.string.Recording);
        } else {
            menu.findItem(R.id.action_record).setTitle(R.string.Record);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives decoded audio from audioPlayer. While the recorder's audio input is not ready, the
     * buffer is dropped.
     */
    @Override
    public void onBuffer(ByteBuffer buffer) {
        try {
            if (!recorder.isAudioInputReady()) {
                return;
            }
            // Rewinding to 0 makes the frame span from the buffer's start to its limit, whatever
            // position the player left. Exceptions are swallowed so a recorder error does not
            // reach the audio player.
            buffer.position(0);
            recorder.writeAudioFrame(buffer, buffer.remaining());
        } catch (final Exception ignored) {
        }
    }

    @Override
    public void onStateChanged(int state) {
        // State 0 marks the audio stream as available
        if (state == 0) {
            // Nothing here sets it back to false, so later states or audio errors do not remove
            // audio from recordings or the codec label.
            audioEnabled = true;
        }
    }

    @Override
    public void onError(int errorCode, String msg) {
        // Audio stream error — don't disconnect video
    }

    /**
     * Toggles recording. Stopping detaches the encoder surface and saves through
     * RecordSaveListener. Starting picks a destination: the tree URI from settings when writable,
     * otherwise a MediaStore video under DCIM/IPCamera on scoped storage, or a file in the legacy
     * save folder.
     */
    @Override
    protected void onRecordKey() {
        if (recorder.isRecording()) {
            final Surface recorderSurface = recorder.getInputSurface();
            if (renderer != null && recorderSurface != null) {
                renderer.removeSurface(recorderSurface.hashCode());
            }
            final String recordedFileName = recorder.getOutputPath();
            final DocumentFile sharedFile = recorder.getOutputDocument();
            recorder.stopRecording(new RecordSaveListener(this, sharedFile, recordedFileName));
            stopRecordingTimer();
        } else {
            // The file is named IPS_ followed by this time string, formatted with the base class's
            // timeFormat.
            final String timeStr = timeFormat.format(new Date());

            // Get audio parameters if audio is enabled
            final int audioSampleRate = audioEnabled ? audioPlayer.getSampleRate() : 0;
            final int audioChannels = audioEnabled ? audioPlayer.getChannels() : 0;

            // canWriteUri chooses between the user-picked folder in outputUri and the default
            // locations below.
            if (!AppUtils.canWriteUri(this, outputUri)) {
                String filename = "IPS_" + timeStr;
                filename += ".mp4";
                if (AppUtils.targetsScopedStorage(this)) {
                    final Uri videoUri = AppUtils.insertVideoToMediaStore(this, filename, "DCIM/IPCamera");
                    if (videoUri != null) {
                        DocumentFile video = DocumentFile.fromSingleUri(this, videoUri);
                        if (recorder.startRecording(video, streamController.getWidth(), streamController.getHeight(),
                                audioSampleRate, audioChannels, true)) {
                            // The output path is set only after a successful start, and serves as
                            // the name in the save toast.
                            recorder.setOutputPath("DCIM/IPCamera/" + filename);
                        }
                        // If recording did not start, the MediaStore entry just inserted is
                        // deleted, so no empty video remains.
                        if (!recorder.isRecording()) {
                            getApplicationContext().getContentResolver().delete(videoUri, null, null);
                        }
                    }
                } else {
                    final String path = SettingsActivity.getSavePath();
                    final File dir = new File(path);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    final String fullPath = path + "/" + filename;
                    // This branch passes a file path rather than a document to startRecording.
                    recorder.startRecording(fullPath, streamController.getWidth(), streamController.getHeight(),
                            audioSampleRate, audioChannels, true);
                }
            } else {
                final String filename = "IPS_" + timeStr;
                final DocumentFile sharedDir = DocumentFile.fromTreeUri(this, outputUri);
                // If the tree cannot be opened, this returns before the check below, so nothing is
                // recorded and no toast is shown.
                if (sharedDir == null) {
                    return;
                }
                // The display name has no extension; the MIME type is passed separately.
                DocumentFile video = sharedDir.createFile("video/mp4", filename);
                // A created document is deleted when recording fails to start. If createFile
                // returned null, startRecording is not tried and the toast below reports the
                // failure.
                if (video != null && !recorder.startRecording(video, streamController.getWidth(), streamController.getHeight(),
                        audioSampleRate, audioChannels, true)) {
                    video.delete();
                }
            }
            // Only now does the encoder's input surface join the renderer, under the hashCode key
            // that the stop branch and stopStream remove it by.
            if (recorder.isRecording()) {
                if (renderer != null) {
                    final Surface recorderSurface = recorder.getInputSurface();
                    if (recorderSurface != null) {
                        renderer.addSurface(recorderSurface.hashCode(), recorderSurface);
                    }
                }
                startRecordingTimer();
            } else {
                Toast.makeText(this, R.string.cannotopenfortrecord, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Back is refused while recording; the user must stop the recording first.
     */
    @Override
    public void onBackPressed() {
        if (recorder.isRecording()) {
            Toast.makeText(this, R.string.cannotBackWhileRecord, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Connecting on each start pairs with onStop's teardown.
     */
    @Override
    public void onStart() {
        super.onStart();
        connectToHost();
    }

    /**
     * stopStream here also stops and saves a running recording once the activity is no longer
     * visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopStream();
    }

    /**
     * An empty reply is handled as a dropped connection: the session is torn down and a new
     * connection attempt is made.
     */
    @Override
    protected void onEmptyResponse() {
        stopStream();
        connectToHost();
    }

    /**
     * The record item toggles recording. The snapshot item saves the view as a JPEG at the
     * stream's size, into the same kinds of destination recording uses.
     */
    @Override
    protected void saveMedia(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_record:
                onRecordKey();
                break;
            case R.id.action_snapshot: {
                final Date now = new Date();
                Uri imageUri = null;
                String filename = null;
                if (!AppUtils.canWriteUri(this, outputUri)) {
                    // filename only holds the text for the toast: the scoped branch shows
                    // DCIM/IPCamera/IPC_ plus the time and .jpg, while the legacy branch shows the
                    // full path.
                    filename = "IPC_" + timeFormat.format(now) + ".jpg";
                    final String relativePath = "DCIM/IPCamera";
                    if (AppUtils.targetsScopedStorage(this)) {
                        imageUri = AppUtils.insertImageToMediaStore(this, filename, relativePath);
                        filename = relativePath + "/" + filename;
                    } else {
                        final String path = SettingsActivity.getSavePath();
                        final File dir = new File(path);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        filename = path + "/" + filename;
                        imageUri = Uri.fromFile(new File(filename));
                    }
                } else {
                    final String baseName = "IPC_" + timeFormat.format(now);
                    final DocumentFile sharedDir = DocumentFile.fromTreeUri(this, outputUri);
                    if (sharedDir != null) {
                        final DocumentFile outputImageFile = sharedDir.createFile("image/jpeg", baseName);
                        imageUri = outputImageFile != null ? outputImageFile.getUri() : null;
                        // The toast name is the resolved folder path plus baseName.jpg, while the
                        // document itself is created from baseName and the JPEG MIME type.
                        filename = baseName + ".jpg";
                        filename = UriPathResolver.getPathFromTreeUri(outputUri, this) + "/" + filename;
                    }
                }
                // Without a URI no file could be created, so the snapshot is skipped without a
                // message.
                if (imageUri == null) break;
                try {
                    final OutputStream outputStream = getContentResolver().openOutputStream(imageUri, "rw");
                    if (outputStream != null) {
                        // getBitmap draws the view's content scaled to the stream's width and
                        // height.
                        final Bitmap snapshot = videoView.getBitmap(streamController.getWidth(), streamController.getHeight());
                        // Scanning and the saved toast happen only if compress reports success;
                        // the stream is flushed and closed in either case.
                        if (snapshot != null && snapshot.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                            AppUtils.notifyMediaScannerForUri(this, imageUri);
                            Toast.makeText(this, getString(R.string.fileSaved) + "\"" + filename + "\"",
                                    Toast.LENGTH_LONG).show();
                        }
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Touch events passed on by the base class go to the zoomable video view.
     */
    @Override
    protected void dispatchTouch(MotionEvent event) {
        videoView.onTouch(event);
    }
}
