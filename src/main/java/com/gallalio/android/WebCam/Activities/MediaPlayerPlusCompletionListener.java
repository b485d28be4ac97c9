/*
 * When playback reaches the end, the activity stays open and its controller is shown again instead
 * of the activity finishing.
 */
package com.gallalio.android.WebCam.Activities;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class MediaPlayerPlusCompletionListener implements IMediaPlayer.OnCompletionListener {
    final MediaPlayerPlusActivity activity;

    MediaPlayerPlusCompletionListener(MediaPlayerPlusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(final IMediaPlayer mp) {
        activity.controller.show();
    }
}
