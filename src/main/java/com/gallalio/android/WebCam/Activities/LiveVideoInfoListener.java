/*
 * Shows the activity's loading view while the player buffers and hides it again when buffering
 * ends, driven by the player's info callback.
 */
package com.gallalio.android.WebCam.Activities;

import android.view.View;

import com.gallalio.android.WebCam.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class LiveVideoInfoListener implements IMediaPlayer.OnInfoListener {
    final LiveVideoActivity activity;

    LiveVideoInfoListener(LiveVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
            View v = activity.findViewById(R.id.loading_view);
            v.setVisibility(View.VISIBLE);
        }else if(what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
            View v = activity.findViewById(R.id.loading_view);
            v.setVisibility(View.GONE);
        }
        // Returning false reports the event as unhandled; any info code other than buffering start
        // and end leaves the view alone.
        return false;
    }
}
