package com.gallalio.android.UI;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewers' zoomable video view in a 1000x1000 parent, fed touches the way the screens pass
 * them on to onTouch: a pinch with the first finger still and the second moving away, then a drag.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomableTextureViewTest {
    private ZoomableTextureView view;

    @Before
    public void layOut() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        view = new ZoomableTextureView(RuntimeEnvironment.getApplication());
        parent.addView(view);
        parent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 1000, 1000);
    }

    // One event with a finger at each x,y pair; index is the finger that goes down or up.
    private void touch(int action, int index, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.onTouch(e);
        e.recycle();
    }

    // Zooms in by about 2: the first finger stays at (500, 200), the second moves from 320 px
    // below it to 640 px below it.
    private void pinch() {
        touch(MotionEvent.ACTION_DOWN, 0, 500, 200);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 500, 200, 500, 500);
        for (int y = 520; y <= 840; y += 40) touch(MotionEvent.ACTION_MOVE, 0, 500, 200, 500, y);
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void fitModePansOverTheOverflowingContent() {
        // 16:9 filling a square parent is 1777x1000; at zoom 2 it may move 500 px up or down.
        view.setAspectRatio(16 / 9.0, true);
        pinch();
        touch(MotionEvent.ACTION_POINTER_UP, 1, 500, 200, 500, 840);
        touch(MotionEvent.ACTION_MOVE, 0, 500, 500);
        settle();
        assertEquals(300, view.getTranslationY(), 0);
    }

    @Test
    public void liftingTheFirstFingerOfAPinchKeepsThePan() {
        view.setAspectRatio(1, false);
        pinch();
        // The second finger stays down and moves 10 px to the right.
        touch(MotionEvent.ACTION_POINTER_UP, 0, 500, 200, 500, 840);
        touch(MotionEvent.ACTION_MOVE, 0, 510, 840);
        settle();
        assertEquals(10, view.getTranslationX(), 0);
        assertEquals(0, view.getTranslationY(), 0);
    }
}
