/*
 * Adds pinch zoom and drag panning to AspectRatioTextureView; the caller must forward touch events
 * to onTouch. The scale detector updates zoom, clamped between minScale and maxScale. At zoom 1 or
 * above, it enlarges the measured size through setScale and keeps the content matrix at scale 1;
 * below 1, it shrinks the content with the matrix. onTouch pans by setting the view's translation,
 * clamped so an enlarged view keeps covering its parent or a shrunken one stays inside it. A
 * change of ratio or configuration resets zoom, pan and matrix.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ZoomableTextureView extends AspectRatioTextureView {

    private final Context context;

    /**
     * Lower and upper zoom bounds; only maxScale has a setter.
     */
    private float minScale = 1.0F;
    private float maxScale = 7.0F;
    /**
     * Current zoom, the product of all scale factors since the last reset.
     */
    private float zoom = 1.f;
    /**
     * View translation in pixels; being int, each added drag delta loses its fractional part.
     */
    private int translateX = 0;
    private int translateY = 0;
    private ScaleGestureDetector scaleDetector;
    /**
     * Transform that setTransform applies to the texture content after each handled touch event.
     */
    private Matrix matrix = new Matrix();
    private PointF lastTouch = new PointF();
    /**
     * Screen position of the latest down; below zoom 1, it is used to check whether the gesture
     * began over the parent.
     */
    private PointF downRawPoint = new PointF();
    private PointF downPoint = new PointF();

    public ZoomableTextureView(Context context) {
        super(context);
        this.context = context;
        initDetector();
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initDetector();
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initDetector();
    }

    private void initDetector() {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void onTouch(MotionEvent e) {
        // The detector sees the event first, so a pinch updates zoom before this event pans.
        scaleDetector.onTouchEvent(e);

        PointF curr = new PointF(e.getX(), e.getY());

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new finger restarts the drag origin, so its first move does not jump.
                lastTouch.set(e.getX(), e.getY());
                downPoint.set(lastTouch);
                downRawPoint.set(e.getRawX(), e.getRawY());
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays is index 0 in the next moves, so movement is measured from
                // it and not from the finger that lifts.
                int kept = e.getActionIndex() == 0 ? 1 : 0;
                curr.set(e.getX(kept), e.getY(kept));
                lastTouch.set(curr);
                // fall through
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Above 1 the view is larger than its parent, so both axes pan.
                if (zoom > 1.0) {
                    // Handling the translate
                    float dx = curr.x - lastTouch.x;
                    float dy = curr.y - lastTouch.y;

                    translateX += dx;
                    translateY += dy;

                    View parentView = (View) getParent();
                    int pw = parentView.getWidth();
                    int ph = parentView.getHeight();

                    // A parent not yet laid out has zero size; the event then returns early
                    // without updating lastTouch or applying the matrix.
                    if (pw * ph <= 0) {
                        return;
                    }

                    // Recomputes the content size at zoom 1, as measuring does. Example: a
                    // 1000x1000 parent with ratio 16/9 gives 1000x562. At zoom 2 that is
                    // 2000x1124, so X pans within ±500 and Y within ±62. Fit mode fills the other
                    // axis instead: 1777x1000, at zoom 2 3554x2000.
                    double vRatio = pw * 1.0D / ph;
                    double derivation = (1.0D * aspectRatio / vRatio) - 1.0;
                    // Final Dimension
                    int w = pw;
                    int h = ph;
                    // A wider ratio without fit mode, or a narrower one with fit mode, keeps the
                    // parent width and derives the height; the other two cases keep the height and
                    // derive the width.
                    if ((derivation > 0.0D) != fitMode) {
                        h = (int)(pw / aspectRatio);
                    } else {
                        w = (int)(ph * aspectRatio);
                    }

                    int fw = (int)(w * zoom);
                    int fh = (int)(h * zoom);

                    // Handling X
                    if (fw <= pw) {
                        translateX = 0;
                    } else {
                        int minMX = -(fw - pw) / 2;
                        int maxMX = -minMX;

                        if (translateX > maxMX) {
                            translateX = maxMX;
                        } else if (translateX < minMX) {
                            translateX = minMX;
                        }
                    }

                    // Handling Y
                    if (fh <= ph) {
                        translateY = 0;
                    } else {
                        int minMY = -(fh - ph) / 2;
                        int maxMY = -minMY;

                        if (translateY > maxMY) {
                            translateY = maxMY;
                        } else if (translateY < minMY) {
                            translateY = minMY;
                        }
                    }

                    // A zero-duration animation applies the translation at once.
                    animate().translationX(translateX).translationY(translateY).setDuration(0).start();
                    // Saving the point makes the next delta relative to this event.
                    lastTouch.set(curr.x, curr.y);
                } else if (zoom < 1.0) {
                    // Handling the translate
                    float dx = curr.x - lastTouch.x;

                    View parentView = (View) getParent();
                    int screenMidX = (int)(downRawPoint.x);
                    int screenMidY = (int)(downRawPoint.y);
                    Rect outRect = new Rect();
                    int[] location = new int[2];
                    parentView.getDrawingRect(outRect);
                    parentView.getLocationOnScreen(location);
                    // The drawing rect is in the parent's own coordinates, so it is shifted by the
                    // parent's screen location before the containment test.
                    outRect.offset(location[0], location[1]);

                    // Reverse the direction when the gesture started outside the parent
                    if (!outRect.contains(screenMidX, screenMidY)) {
                        dx *= -1;
                    }

                    translateX += dx;
                    // Below zoom 1, only horizontal movement is applied.
                    translateY = 0;

                    int pw = parentView.getWidth();
                    int ph = parentView.getHeight();

                    if (pw * ph <= 0) {
                        return;
                    }

                    // Handling X
                    int fw = (int)(pw * zoom);

                    // A shrunken view may slide up to half its spare width each way: fw 500 in pw
                    // 1000 allows ±250.
                    if (fw >= pw) {
                        translateX = 0;
                    } else {
                        int maxMX = (pw - fw) / 2;
                        int minMX = -maxMX;

                        if (translateX > maxMX) {
                            translateX = maxMX;
                        } else if (translateX < minMX) {
                            translateX = minMX;
                        }
                    }

                    animate().translationX(translateX).translationY(translateY).setDuration(0).start();
                    lastTouch.set(curr.x, translateY);
                } else {
                    // At exactly zoom 1 the view is recentred.
                    translateX = 0;
                    translateY = 0;
                    animate().translationX(translateX).translationY(translateY).setDuration(0).start();
                }
                break;
        }

        // The matrix is applied on each event that reaches here, including events that only pan.
        setTransform(matrix);
        invalidate();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Factors accumulate: 1.5 and then 6 gives 9, which is clamped to maxScale 7.
            zoom *= detector.getScaleFactor();

            if (zoom > maxScale) {
                zoom = maxScale;
            } else if (zoom < minScale) {
                zoom = minScale;
            }

            // At 1 or above, zoom enlarges the layout through setScale, and the matrix stays at
            // scale 1 about the centre, so content is not scaled twice.
            if (zoom >= 1.0F) {
                setScale(zoom);
                matrix.setScale(1, 1, getWidth() / 2, getHeight() / 2);
            } else {
                // Below 1, the content shrinks about the view's centre through the matrix.
                matrix.setScale(zoom, zoom, getWidth() / 2, getHeight() / 2);
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on to deliver onScale calls for this gesture.
            return true;
        }
    }

    /**
     * Restores zoom 1, no pan and an identity matrix; setScale(1.0) requests layout only if the
     * scale had changed.
     */
    private void reset() {
        zoom = 1.0F;
        translateX = 0;
        translateY = 0;
        matrix.setTranslate(0, 0);
        matrix.setScale(1, 1);
        setScale(1.0);
        setTransform(matrix);
        invalidate();
        animate().translationX(translateX).translationY(translateY).setDuration(0).start();
    }

    @Override
    public void setAspectRatio(double newValue, boolean toFit) {
        // The check is made here as well as in the parent, so an unchanged ratio keeps the current
        // zoom and pan.
        if (aspectRatio != newValue || fitMode != toFit) {
            super.setAspectRatio(newValue, toFit);
            // The view's scale properties return to 1 along with the zoom state.
            setScaleX(1);
            setScaleY(1);
            reset();
        }
    }

    public void setMaxScale(float value) {
        // Not checked against minScale; the current zoom is clamped to the new value only at the
        // next pinch.
        maxScale = value;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new configuration can change the parent size, so zoom and pan are cleared rather than
        // re-clamped.
        reset();
    }
}
