/*
 * Follows video size changes reported by the player, resizing the surface renderer and texture
 * view, hiding the loading view and asking the activity to rebuild its options menu.
 */
package com.gallalio.android.WebCam.Activities;

import android.view.View;

import com.gallalio.android.WebCam.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class MediaPlayerPlusSizeListener implements IMediaPlayer.OnVideoSizeChangedListener {
    final MediaPlayerPlusActivity activity;

    MediaPlayerPlusSizeListener(MediaPlayerPlusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height,
                                   int sar_num, int sar_den) {
        // Without a surface renderer nothing is updated, not even the loading view.
        if(activity.surfaceRenderer == null)
            return;
        activity.surfaceRenderer.setVideoSize(width, height);
        // Width is cast before dividing, so 640x480 yields about 1.333 instead of integer 1.
        activity.textureView.setAspectRatio((float)width / height, false);
        View v = activity.findViewById(R.id.loading_view);
        v.setVisibility(View.GONE);
        activity.invalidateOptionsMenu();
    }
}
