/*
 * Handles any player error by showing a long toast with the play-error text followed by both error
 * codes, then finishing the activity.
 */
package com.gallalio.android.WebCam.Activities;

import android.widget.Toast;

import com.gallalio.android.WebCam.R;

import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class MediaPlayerPlusErrorListener implements IMediaPlayer.OnErrorListener {
    final MediaPlayerPlusActivity activity;

    MediaPlayerPlusErrorListener(MediaPlayerPlusActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
        // Locale.US fixes the digit format; framework code 1 with implementation code 5 renders as
        // the text followed by " 1/5".
        String errmsg = String.format(Locale.US,"%s %d/%d", activity.getString(R.string.live_play_error), framework_err, impl_err);
        Toast.makeText(activity, errmsg, Toast.LENGTH_LONG).show();
        activity.finish();
        // Returns true to report the error as handled.
        return true;
    }
}
