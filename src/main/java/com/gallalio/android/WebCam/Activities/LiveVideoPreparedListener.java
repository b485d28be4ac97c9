/*
 * Starts live playback once the player is prepared, sizing the renderer and texture view to the
 * decoded video before attaching the renderer's surface.
 */
package com.gallalio.android.WebCam.Activities;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class LiveVideoPreparedListener implements IMediaPlayer.OnPreparedListener {
    final LiveVideoActivity activity;

    LiveVideoPreparedListener(LiveVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        // Without a renderer the player gets no surface and is never started.
        if(activity.renderer == null)
            return;
        int videoWidth = mp.getVideoWidth();
        int videoHeight =mp.getVideoHeight();
        activity.renderer.setVideoSize(videoWidth, videoHeight);
        // Float division keeps the fraction: 1280x720 gives about 1.78 rather than 1.
        activity.textureView.setAspectRatio(videoWidth / (float)videoHeight, false);
        // The size is set before the surface is attached, and start comes last.
        mp.setSurface(activity.renderer.getSurface());
        mp.start();
    }
}
