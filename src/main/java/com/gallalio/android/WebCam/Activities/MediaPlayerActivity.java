/*
 * Shows one remote media item, picked by the URL's suffix: ".mp4" URLs stream into a VideoView
 * with optional Basic auth headers, and ".jpg" URLs are downloaded on a background task into a
 * zoomable ImageView. onNewIntent stores the URL, title and credentials in inherited fields and
 * hands off to the inherited connectToHost, and connectDirect stops the previous video and empties
 * the image before each load. The decoded image is kept in the bitmap field, which saveMedia
 * writes as JPEG either to the IP camera directory or into the document tree in outputUri,
 * refreshed on every onStart. A playback error offers a switch to MediaPlayerPlusActivity, turning
 * a preference off and passing the same four extras along.
 */
package com.gallalio.android.WebCam.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.gallalio.android.WebCam.AppUtils;
import com.gallalio.android.WebCam.R;

import app.encoder.UriPathResolver;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The lint suppression covers the synchronous commit() in the error dialog, which writes the
 * preference before the next activity is started.
 */
@SuppressLint("ApplySharedPref")
public final class MediaPlayerActivity extends BaseVideoActivity {
    private ImageView imageView;
    private VideoView videoView;
    private MediaController mediaController;
    private PhotoViewAttacher photoViewAttacher;
    /**
     * Last downloaded image. Only ImageLoadTask sets it, connectDirect recycles it before each
     * load, and saveMedia does nothing while it is null.
     */
    private Bitmap bitmap;
    /**
     * Frame size the player reports once a video is prepared.
     */
    private int videoWidth, videoHeight;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The current stream is paused before the intent is replaced, so it does not keep playing
        // while the new one is checked and loaded.
        videoView.pause();

        setIntent(intent);

        // All four extras are required. If any one is missing, the activity closes instead of
        // reconnecting. The "title" value becomes originalUrl, which is shown in the window title.
        if(intent.hasExtra("title")
                && intent.hasExtra("url")
                && intent.hasExtra("user")
                && intent.hasExtra("passwd")) {

            originalUrl = intent.getStringExtra("title");
            currentUrl = intent.getStringExtra("url");
            username = intent.getStringExtra("user");
            password = intent.getStringExtra("passwd");

            connectToHost();
        } else {
            finish();
        }
    }

    @Override
    protected void connectDirect() {
        // Stopping playback releases the previous stream. Invalidating the menu re-runs
        // onPrepareOptionsMenu, so the save item follows the new URL's suffix.
        videoView.stopPlayback();
        invalidateOptionsMenu();
        setTitle(originalUrl + " - " + getString(R.string.app_name));

        // The view is emptied before the bitmap is recycled, so it never draws a recycled bitmap,
        // and the attacher is updated for the empty drawable.
        imageView.setImageBitmap(null);
        photoViewAttacher.update();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        try {
            // The match is case-sensitive: "clip.MP4" or any other ending matches neither branch,
            // so nothing is loaded and the views keep their last visibility.
            if (currentUrl.endsWith(".mp4")) {
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                Uri uri = Uri.parse(currentUrl);
                Map<String, String> headers = new HashMap<String, String>();
                // Both fields must be non-empty here. NO_WRAP keeps the value on one line; e.g.
                // "user:pass" gives "Basic dXNlcjpwYXNz".
                if (username.length() > 0 && password.length() > 0) {
                    headers.put(
                            "Authorization",
                            "Basic "
                                    + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
                }
                // From Lollipop on, the public overload with headers is called directly. An empty
                // map means no Authorization header is sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    videoView.setVideoURI(uri, headers);
                else {
                    // the overload taking headers is only reachable by reflection on older releases
                    Method method =
                            videoView.getClass().getMethod("setVideoURI", Uri.class, Map.class);
                    // Built under the same rule as headers: both fields must be non-empty.
                    Map<String, String> legacyHeaders = new HashMap<String, String>(1);
                    if (username.length() > 0 && password.length() > 0)
                        legacyHeaders.put(
                                "Authorization",
                                "Basic " + Base64.encodeToString((username + ":" + password).getBytes(),
                                        Base64.NO_WRAP));

                    method.invoke(videoView, uri, legacyHeaders);
                }
                // start() may be called before the stream is prepared. The VideoView begins
                // playback once preparation finishes.
                videoView.start();
                videoView.requestFocus();
            } else if (currentUrl.endsWith(".jpg")) {
                videoView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                // The parameter order is url, user, password, matching the indexes doInBackground
                // reads.
                new ImageLoadTask(this).execute(currentUrl, username, password);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches and decodes the image off the main thread. It holds the activity only weakly, so a
     * slow download does not keep a closed activity in memory.
     */
    private static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        private ProgressDialog progressDialog;
        private final WeakReference<MediaPlayerActivity> activityRef;

        ImageLoadTask(MediaPlayerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MediaPlayerActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // The dialog cannot be cancelled, so it blocks the screen until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            String username = params[1];
            String password = params[2];
            if (url != null) {
                try {
                    URI uri = new URI(url);
                    HttpParams httpParameters = new BasicHttpParams();
                    // Only the connection timeout is set, 5000 ms. Reading the body uses the
                    // client's default settings.
                    HttpConnectionParams.setConnectionTimeout(
                            httpParameters, 5000);
                    HttpClient client = new DefaultHttpClient(httpParameters);
                    HttpGet request = new HttpGet(uri);
                    request.setHeader("Accept", "image/*");
                    request.setHeader(
                            "User-Agent",
                            "IP Camera for Android On " + Build.MODEL);
                    // Unlike the video path, one non-empty field is enough here. For example, user
                    // "admin" with an empty password sends the Base64 of "admin:".
                    if (username.length() > 0 || password.length() > 0) {
                        request.addHeader(
                                "Authorization",
                                "Basic "
                                        + Base64
                                        .encodeToString(
                                                (username
                                                        + ":" + password)
                                                        .getBytes(),
                                                Base64.NO_WRAP));
                    }
                    HttpResponse response = client.execute(request);
                    // Only status 200 is decoded. Any other status, an exception or undecodable
                    // data returns null, which onPostExecute still shows as an empty image.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        return BitmapFactory.decodeStream(response
                                .getEntity().getContent());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // If the activity is gone the result is dropped, and its dialog went with its window.
            // Otherwise the bitmap is kept for saving and for recycling on the next load.
            MediaPlayerActivity activity = activityRef.get();
            // The isDestroyed check avoids touching views or dismissing a dialog of a destroyed
            // activity.
            if (activity != null && !activity.isDestroyed()) {
                progressDialog.dismiss();
                activity.imageView.setImageBitmap(result);
                activity.photoViewAttacher.update();
                activity.bitmap = result;
            }
        }
    }

    @Override
    protected void toggleFullscreen() {
        super.toggleFullscreen();
        // The media controller is flipped along with the fullscreen state, so entering or leaving
        // fullscreen also shows or hides the playback controls.
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    @Override
    protected void saveMedia(MenuItem item) {
        if(item.getItemId() == R.id.menu_save_image) {
            // Saving needs a downloaded bitmap and a non-empty title. Without either, the menu
            // item does nothing.
            if(bitmap == null || TextUtils.isEmpty(originalUrl))
                return;

            Uri savedUri = null;

            final Date now = new Date();
            String savedPath = null;
            // When canWriteUri rejects outputUri, the file goes to the IP camera directory as
            // IPC_<time>.jpg.
            if(!AppUtils.canWriteUri(this, outputUri))
            {
                final String fileName = "IPC_" + timeFormat.format(now) + ".jpg";
                final String externalPath = SettingsActivity.getIpCameraDir() + "/" + fileName;
                final File file = new File(externalPath);
                savedUri = Uri.fromFile(file);
                savedPath = externalPath;
            }
            else
            {
                // The document name has no extension because the MIME type is given separately.
                // ".jpg" is appended only to the path shown in the toast.
                String fileName = "IPC_" + timeFormat.format(now);
                DocumentFile sdcardDir = DocumentFile.fromTreeUri(this, outputUri);
                // If the tree or the new file cannot be obtained, savedUri stays null and nothing
                // is written.
                if(sdcardDir != null)
                {
                    DocumentFile imageFile = sdcardDir.createFile("image/jpeg", fileName);
                    if(imageFile != null)
                        savedUri = imageFile.getUri();
                    fileName += ".jpg";

                    savedPath = UriPathResolver.getPathFromTreeUri(outputUri, this);
                    savedPath += "/" + fileName;
                }
            }

            if(savedUri != null)
            {
                try {
                    OutputStream os = getContentResolver().openOutputStream(savedUri, "rw");
                    // Quality 90 of 100. The media scanner is notified and the toast is shown only
                    // when compression reports success.
                    if(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os))
                    {
                        AppUtils.notifyMediaScannerForUri(MediaPlayerActivity.this, savedUri);
                        Toast.makeText(this, getString(R.string.saved_on) + "\"" + savedPath + "\"", Toast.LENGTH_LONG).show();
                    }
                    os.flush();
                    os.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void dispatchTouch(MotionEvent event) {
        // Touches are forwarded to the VideoView, which shows or hides its attached
        // MediaController.
        videoView.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is in place before the inherited onCreate runs.
        setContentView(R.layout.media_player_layout);
        super.onCreate(savedInstanceState);

        // An ad banner is added to the container only when one is returned.
        View mAdView = loadBannerAd();
        if (mAdView != null) {
            ((FrameLayout) findViewById(R.id.container)).addView(mAdView);
        }


        imageView = (ImageView) findViewById(R.id.imageView);
        videoView = (VideoView) findViewById(R.id.videoView);
        mediaController = new MediaController(this);
        photoViewAttacher = new PhotoViewAttacher(imageView);
        videoView.setMediaController(mediaController);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not call the completion listener.
                new AlertDialog.Builder(MediaPlayerActivity.this)
                        .setMessage(
                                R.string.slow_software_decoder_tip)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // "OK" just closes the player.
                                        finish();
                                    }
                                })
                        .setNegativeButton(
                                R.string.use_plusverison,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        SharedPreferences.Editor editor =
                                                PreferenceManager.getDefaultSharedPreferences(MediaPlayerActivity.this)
                                                        .edit();
                                        // With this preference turned off, the chosen player stays
                                        // switched. commit() writes it before
                                        // MediaPlayerPlusActivity starts.
                                        editor.putBoolean("use_videoview", false);
                                        editor.commit();
                                        Intent intent = new Intent(MediaPlayerActivity.this,
                                                MediaPlayerPlusActivity.class);
                                        intent.putExtra("title", originalUrl);
                                        intent.putExtra("url", currentUrl);
                                        intent.putExtra("user", username);
                                        intent.putExtra("passwd", password);
                                        startActivity(intent);
                                        finish();
                                    }
                                }).create().show();

                return true;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
            }
        });

        videoView
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // At the end of a clip the controls are shown, so the user can replay or
                        // seek.
                        mediaController.show();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_media_player, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // suspend() releases the VideoView's player when the activity is destroyed.
        videoView.suspend();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Saving is offered only for ".jpg" URLs, the only kind that fills the bitmap.
        menu.findItem(R.id.menu_save_image).setVisible(currentUrl.endsWith(".jpg"));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start, so a storage tree chosen while the activity was stopped is
        // used for the next save.
        outputUri = AppUtils.getPersistedSdcardUri(this);
    }

    @Override
    protected void onStop() {
        // Playback is paused before the activity leaves the screen.
        videoView.pause();
        super.onStop();
    }
}
