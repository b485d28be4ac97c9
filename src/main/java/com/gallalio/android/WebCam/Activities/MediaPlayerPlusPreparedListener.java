/*
 * Starts playback when the player is prepared: the video size goes to the surface renderer and the
 * texture view's aspect ratio, then the renderer's surface is attached and the player started.
 */
package com.gallalio.android.WebCam.Activities;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class MediaPlayerPlusPreparedListener implements IMediaPlayer.OnPreparedListener {
    final MediaPlayerPlusActivity activity;

    MediaPlayerPlusPreparedListener(MediaPlayerPlusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        // With no surface renderer the method returns early, so the player is never given a
        // surface or started.
        if(activity.surfaceRenderer == null)
            return;
        int videoWidth = mp.getVideoWidth();
        int videoHeight =mp.getVideoHeight();
        activity.surfaceRenderer.setVideoSize(videoWidth, videoHeight);
        activity.textureView.setAspectRatio(videoWidth / (float)videoHeight, false);
        mp.setSurface(activity.surfaceRenderer.getSurface());
        mp.start();
    }
}
