/*
 * Plays a stream with IjkMediaPlayer drawn onto a zoomable TextureView, and serves as its own
 * MediaController.MediaPlayerControl. onStart calls the inherited connectToHost and onStop
 * releases the player, so each visible period gets a fresh player built in connectDirect.
 * onNewIntent takes the URL either from the four extras or from an ACTION_VIEW data URI. The
 * Surface made from the texture is registered with a SurfaceHost under its hash code and removed
 * when the texture is destroyed. Player events go to separate listener classes that receive this
 * activity.
 */
package com.gallalio.android.WebCam.Activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.WebCam.AppUtils;
import com.gallalio.android.WebCam.R;

import app.render.SurfaceHost;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.MediaInfo;

@TargetApi(14)
public final class MediaPlayerPlusActivity extends BaseVideoActivity implements MediaController.MediaPlayerControl {
    /**
     * Created in onCreate and released and cleared in onDestroy, so the surface callbacks check it
     * for null.
     */
    SurfaceHost surfaceRenderer;
    ZoomableTextureView textureView;
    MediaController controller;
    private IjkMediaPlayer player;
    /**
     * Surface over the TextureView's texture. It is replaced whenever the texture becomes
     * available and released when the texture is destroyed.
     */
    private Surface surface;

    @Override
    protected void connectDirect()
    {

        // An empty or null URL returns before anything else, leaving any existing player in place.
        if(TextUtils.isEmpty(currentUrl))
            return;

        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        invalidateOptionsMenu();

        // The previous player is released first, so at most one native player is held at a time.
        releasePlayer();

        player = new IjkMediaPlayer();
        player.setDisplay(null);

        player.setOnErrorListener(new MediaPlayerPlusErrorListener(this));
        player.setOnPreparedListener(new MediaPlayerPlusPreparedListener(this));
        player.setOnVideoSizeChangedListener(new MediaPlayerPlusSizeListener(this));
        player.setOnCompletionListener(new MediaPlayerPlusCompletionListener(this));

        try {
            String connectUrl = currentUrl;

            // put the credentials into the URL unless it already carries some
            URI uri = URI.create(connectUrl);
            if (username.length() > 0
                    && password.length() > 0
                    && TextUtils.isEmpty(uri.getUserInfo())) {
                int pos = connectUrl.indexOf("://");
                if (pos != -1) {
                    StringBuilder sb = new StringBuilder(connectUrl);
                    sb.insert(pos + 3, username + ":" + password + "@");
                    connectUrl = sb.toString();
                }
            }

            // The order matters: the player is reset, then its options are set, and only then is
            // the data source assigned.
            player.reset();

            applyPlayerOptions();

            player.setDataSource(connectUrl);
            // prepareAsync returns at once. The prepared and error listeners report the result
            // later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A data-source IOException or a URL that is no URI closes the activity.
            Toast.makeText(this, R.string.unknown_host_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The running player is released before the intent is read, even if the new intent then
        // closes the activity.
        releasePlayer();

        setIntent(intent);

        // Extras take precedence over an ACTION_VIEW data URI. In the ACTION_VIEW case, username
        // and password keep their previous values.
        if(intent != null
                && intent.hasExtra("title")
                && intent.hasExtra("url")
                && intent.hasExtra("user")
                && intent.hasExtra("passwd")) {

            originalUrl = intent.getStringExtra("title");
            setTitle(originalUrl);
            currentUrl = intent.getStringExtra("url");
            username = intent.getStringExtra("user");
            password = intent.getStringExtra("passwd");

        } else if(intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if(uri != null)
            {
                originalUrl = currentUrl = uri.toString();
                setTitle(originalUrl);
            }
            else
            {
                finish();
                return;
            }
        }
        else
        {
            finish();
            return;
        }

        connectToHost();
    }

    private void applyPlayerOptions()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean useSoftwareDecoderForVideo = prefs.getBoolean("use_software_decoder_on_livevideo", false);
        // The format options ask RTSP to use TCP, and they keep stream probing short.
        // analyzeduration is in microseconds, so 200000 is 0.2 s, and probesize is in bytes.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_flags", "prefer_tcp");
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 200000);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10000);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user-agent", AppUtils.buildUserAgent(this));
        // Packet buffering is turned off and frame dropping on, to keep latency low.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        // The preference is inverted here. Setting it to true turns MediaCodec decoding off with
        // 0, and leaving it false turns it on with 1.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", useSoftwareDecoderForVideo ? 0 : 1);

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV16);
        player.setLogEnabled(false);
    }

    private void releasePlayer()
    {
        if(player != null) {
            // The player is stopped only while it plays. The audio callback is cleared before the
            // native player is released.
            if (player.isPlaying())
                player.stop();

            player._setAudioCallback(null);
            player.release();
            // A null player means none is active. Every control method and menu check tests for
            // this.
            player = null;
        }
    }

    @Override
    protected void toggleFullscreen() {
        super.toggleFullscreen();
        // The playback controller is flipped along with the fullscreen state.
        if (controller.isShowing()) {
            controller.hide();
        } else {
            controller.show();
        }
    }

    @Override
    protected void dispatchTouch(MotionEvent ev) {
        // Touches go to the zoomable texture view, which handles pan and zoom up to the 4x limit
        // set in onCreate.
        textureView.onTouch(ev);
    }

    @Override
    public boolean canPause()
    {
        return true;
    }

    @Override
    public boolean canSeekBackward()
    {
        return true;
    }

    @Override
    public boolean canSeekForward()
    {
        return true;
    }

    @Override
    public int getAudioSessionId()
    {
        // Returns 0 for the audio session ID and for the buffer percentage, so the controller
        // shows no buffered part.
        return 0;
    }

    @Override
    public int getBufferPercentage()
    {
        return 0;
    }

    @Override
    public int getCurrentPosition()
    {
        // Position and duration are read only while the player is playable, otherwise they are 0.
        // The long millisecond values are cast to int.
        return player != null && player.isPlayable() ? (int) player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration()
    {
        return player != null && player.isPlayable() ? (int) player.getDuration() : 0;
    }

    @Override
    public boolean isPlaying()
    {
        return player != null && player.isPlaying();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.media_player_2_layout);
        super.onCreate(savedInstanceState);

        View mAdView = loadBannerAd();
        if (mAdView != null) {
            ((FrameLayout) findViewById(R.id.container)).addView(mAdView);
        }


        // The native libraries are loaded before any player is created. The log level is set to
        // warn here and to silent at the end of onCreate.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_WARN);

        controller = new MediaController(this);
        // The controller drives this activity through the MediaPlayerControl methods and is
        // anchored to the content view.
        controller.setMediaPlayer(this);
        controller.setAnchorView(findViewById(android.R.id.content));
        controller.setEnabled(true);

        surfaceRenderer = new SurfaceHost(640, 480);

        textureView = (ZoomableTextureView) findViewById(R.id.textureView);
        textureView.setMaxScale(4);
        textureView.setSurfaceTextureListener(surfaceListener);
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_SILENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_media_player_2, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (surfaceRenderer != null) {
            surfaceRenderer.release();
            surfaceRenderer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.menu_media_info)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.media_info_layout, null);
            final TextView txtSize = (TextView)layout.findViewById(R.id.txtSize);
            final TextView txtUrl = (TextView)layout.findViewById(R.id.txtUrl);
            // The frame size is shown only while playing, otherwise "not available".
            if (player != null && player.isPlaying()) {
                txtSize.setText(String.format(Locale.US, "%dx%d",
                        player.getVideoWidth(), player.getVideoHeight()));
            } else {
                txtSize.setText(R.string.not_available);
            }
            txtUrl.setText(resolvedUrl);

            // When either credential is set, the lock-status field shows the user name.
            if(username.length() > 0 || password.length() > 0){
                ((TextView) layout.findViewById(R.id.txtLockStatus)).setText(username);
            }

            TextView txtCodec = (TextView)layout.findViewById(R.id.txtCodec);
            if (player != null) {
                MediaInfo info = player.getMediaInfo();
                // Decoder names come from the player's media info as "video,impl/audio,impl".
                txtCodec.setText(String.format(Locale.US, "%s,%s/%s,%s", info.mVideoDecoder, info.mVideoDecoderImpl, info.mAudioDecoder, info.mAudioDecoderImpl));
            }

            TextView txtServer = (TextView)layout.findViewById(R.id.txtServer);
            // A currentUrl that does not parse leaves the server field empty.
            try {
                URI uri = new URI(currentUrl);
                txtServer.setText(uri.getHost());
            } catch (Exception e) {}

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.media_info)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Taking a snapshot is enabled only while the player is playing. The other hidden items
        // are not offered in this player.
        final boolean playing = player != null && player.isPlaying();

        menu.findItem(R.id.menu_reconnect).setVisible(true);
        menu.findItem(R.id.menu_vp9_mode).setVisible(false);
        menu.findItem(R.id.menu_h265_mode).setVisible(false);
        menu.findItem(R.id.menu_hls_low_latency_mode).setVisible(false);
        menu.findItem(R.id.menu_low_latency_mode).setVisible(false);
        menu.findItem(R.id.menu_fullscreen_mode).setVisible(false);
        menu.findItem(R.id.menu_reset_zoom).setVisible(false);
        menu.findItem(R.id.menu_aspect_video).setVisible(false);

        menu.findItem(R.id.menu_snapshot).setEnabled(playing);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A connection is made on every start, matching the release in onStop.
        connectToHost();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The player is released on every stop, so playback never continues in the background.
        releasePlayer();
    }

    @Override
    public void pause()
    {
        // pause, seekTo and start do nothing when no player exists, or when it is not playing or
        // playable.
        if(player != null && player.isPlaying())
            player.pause();
    }

    @Override
    public void seekTo(int pos)
    {
        if(player != null && player.isPlayable())
            player.seekTo(pos);
    }

    @Override
    public void start()
    {
        if(player != null && player.isPlayable())
            player.start();
    }

    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The surface is removed under the same hash code it was added with, and then
            // released.
            if(MediaPlayerPlusActivity.this.surface != null && surfaceRenderer != null)
                surfaceRenderer.removeSurface(MediaPlayerPlusActivity.this.surface.hashCode());
            if(MediaPlayerPlusActivity.this.surface != null) {
                MediaPlayerPlusActivity.this.surface.release();
                MediaPlayerPlusActivity.this.surface = null;
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
                                              int width, int height) {
            // Any earlier Surface is released before a new one is wrapped around the texture and
            // registered.
            if(MediaPlayerPlusActivity.this.surface != null)
                MediaPlayerPlusActivity.this.surface.release();
            MediaPlayerPlusActivity.this.surface = new Surface(textureView.getSurfaceTexture());
            if(surfaceRenderer != null)
                surfaceRenderer.addSurface(MediaPlayerPlusActivity.this.surface.hashCode(),
                        MediaPlayerPlusActivity.this.surface);
        }
    };
}
