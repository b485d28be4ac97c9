/*
 * Ends live playback when the stream finishes: the player's completion callback shows a long
 * end-of-stream toast and then finishes the owning LiveVideoActivity.
 */
package com.gallalio.android.WebCam.Activities;

import android.widget.Toast;

import com.gallalio.android.WebCam.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class LiveVideoCompletionListener implements IMediaPlayer.OnCompletionListener {
    final LiveVideoActivity activity;

    LiveVideoCompletionListener(LiveVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(final IMediaPlayer mp) {
        Toast.makeText(activity, R.string.end_of_stream, Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
