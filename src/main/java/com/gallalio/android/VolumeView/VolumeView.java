/*
 * Overlay that turns edge drags into music-stream volume changes. The host forwards touch events
 * to handleTouchEvent, which feeds a GestureDetector wrapping VolumeGestureListener. Its scroll
 * callbacks reach adjustVolume, which applies the cumulative delta to the volume captured at the
 * gesture's first scroll, shows the overlay, and updates an icon and a progress bar. Releasing or
 * cancelling the touch clears that baseline and hides the overlay again.
 */
package com.gallalio.android.VolumeView;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class VolumeView extends FrameLayout implements VolumeChangeListener {

    private GestureDetector gestureDetector;
    private AudioManager audioManager;
    private ProgressBar progressBar;
    /**
     * -1 means no baseline yet. Incoming deltas are totals since the gesture began, so they are
     * added to this fixed starting volume rather than to the current volume.
     */
    private int savedVolume = -1;
    /**
     * Stream maximum, read once at construction and used both for scaling deltas and as the upper
     * clamp.
     */
    private int maxVolume;
    

    /**
     * Every constructor ends here; the overlay layout starts hidden until the first volume scroll.
     */
    private void initView(Context ctx) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        LayoutInflater.from(ctx).inflate(R.layout.volume_view, this);
        progressBar = findViewById(R.id.progressBar);
        gestureDetector = new GestureDetector(ctx, new VolumeGestureListener(ctx, this));
        findViewById(R.id.layout).setVisibility(GONE);
    }

    public VolumeView(Context context) {
        super(context);
        initView(context);
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(value=21)
    public VolumeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void adjustVolume(float delta) {
        findViewById(R.id.layout).setVisibility(VISIBLE);
        // The baseline is captured only on the first scroll of a gesture; a negative reading is
        // treated as 0.
        if (savedVolume == -1) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (savedVolume < 0) savedVolume = 0;
        }

        // With maxVolume 15, savedVolume 5 and delta 0.5, this gives 5 + (int) 7.5 = 12. The cast
        // truncates toward zero, and the result is then clamped to 0..maxVolume.
        int volume = savedVolume + (int)(maxVolume * delta);
        if (volume > maxVolume) volume = maxVolume;
        if (volume < 0) volume = 0;

        // Flags 0 change the volume without asking the system to show its own volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        // Continuing the example, 12 * 100 / 15 = 80 percent. Above 60 shows the up icon, above 30
        // the down icon, above 0 the mute icon, and exactly 0 the off icon.
        int percent = volume * 100 / maxVolume;

        ImageView icon = findViewById(R.id.VolumeView_imageView);

        if (percent > 60) icon.setImageResource(R.drawable.ic_volume_up_black_24dp);
        else if (percent > 30) icon.setImageResource(R.drawable.ic_volume_down_black_24dp);
        else icon.setImageResource(percent > 0 ? R.drawable.ic_volume_mute_black_24dp : R.drawable.ic_volume_off_black_24dp);

        progressBar.setProgress(percent);
    }

    @Override
    public void onVolumeScroll(float delta) {
        try {
            // Any exception from the audio or view calls is swallowed, so a failed volume change
            // ends silently.
            adjustVolume(delta);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onSingleTap() {

    }

    /**
     * The host must forward its touch events here. ACTION_UP and ACTION_CANCEL clear the baseline
     * and hide the overlay before the detector sees the event.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            savedVolume = -1;
            findViewById(R.id.layout).setVisibility(GONE);
        }

        // With no detector the event is still reported as consumed.
        if (gestureDetector != null) {
            return gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

}
