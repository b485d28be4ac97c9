/*
 * Turns touch gestures into VolumeChangeListener callbacks: a single tap is forwarded as-is, and a
 * mostly vertical drag that began near the left or right screen edge becomes a volume delta scaled
 * to the screen height.
 */
package com.gallalio.android.VolumeView;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

public class VolumeGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final VolumeChangeListener listener;
    private final Context context;

    public VolumeGestureListener(Context ctx, VolumeChangeListener l) {
        context = ctx;
        listener = l;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Unlike onScroll, this does not check the listener for null before calling it.
        listener.onSingleTap();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        try {
            // Deltas are measured from the gesture's first touch, not from the previous scroll
            // event, so each callback carries the total travel so far; positive deltaY means the
            // finger moved up.
            float deltaX = e1.getRawX() - e2.getRawX();
            float deltaY = e1.getRawY() - e2.getRawY();

            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);

            int w = outMetrics.widthPixels;

            // Only drags starting in the outer eighths count; with w = 1080, a start x between 135
            // and 945 (exclusive) is rejected, and w / 8 uses integer division.
            if (e1.getRawX() > w / 8 && e1.getRawX() < w * 7 / 8) return false;

            // Requires under 60 px of sideways drift and over 60 px of vertical travel, so short
            // or diagonal moves are ignored.
            if (Math.abs(deltaX) < 60 && Math.abs(deltaY) > 60 && listener != null) {
                WindowManager wm2 = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics outMetrics2 = new DisplayMetrics();
                wm2.getDefaultDisplay().getMetrics(outMetrics2);

                // A drag over half the screen height means the full range; an upward move of 480
                // px on a 1920 px tall screen gives 480 * 2 / 1920 = 0.5.
                listener.onVolumeScroll(deltaY * 2 / outMetrics2.heightPixels);

                return true;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return false;
    }
}
