package com.gallalio.android.WebCam.Activities;

import android.view.View;

import com.gallalio.android.WebCam.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class LiveVideoSizeListener implements IMediaPlayer.OnVideoSizeChangedListener {
    final LiveVideoActivity activity;

    LiveVideoSizeListener(LiveVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height,
                                   int sar_num, int sar_den) {
        // Without a renderer nothing is resized, so the loading view and options menu are left as
        // they are.
        if(activity.renderer == null)
            return;
        activity.renderer.setVideoSize(width, height);
        // Ratio is width over height, e.g. 1280x720 gives about 1.78.
        activity.textureView.setAspectRatio((float)width / height, false);
        View v = activity.findViewById(R.id.loading_view);
        v.setVisibility(View.GONE);
        activity.invalidateOptionsMenu();
    }
}
