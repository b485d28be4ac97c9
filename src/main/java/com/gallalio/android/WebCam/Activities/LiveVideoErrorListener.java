package com.gallalio.android.WebCam.Activities;

import android.widget.Toast;

import com.gallalio.android.WebCam.R;

import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class LiveVideoErrorListener implements IMediaPlayer.OnErrorListener {
    final LiveVideoActivity activity;

    LiveVideoErrorListener(LiveVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
        // This one implementation code (an HTTP 401) asks for credentials and keeps the activity
        // open; every other error closes it.
        if(impl_err == -825242872) {
            activity.showAuthDialog();
            return true;
        }
        String errmsg = String.format(Locale.US,"%s %d/%d", activity.getString(R.string.live_play_error), framework_err, impl_err);
        Toast.makeText(activity, errmsg, Toast.LENGTH_LONG).show();
        activity.finish();
        // Returning true reports the error as handled.
        return true;
    }
}
