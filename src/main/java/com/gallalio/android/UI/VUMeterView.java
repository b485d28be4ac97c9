/*
 * Draws a two-channel level meter: the left level as a bar in the upper half and the right level
 * in the lower half, each a translucent track with a gradient bar inset inside it. Bars are
 * painted into a cached offscreen bitmap, which is rebuilt when the content size changes and
 * recycled on detach, and then copied onto the view's canvas. setLevels may be called from any
 * thread; it stores the levels and asks for a redraw directly on the main thread, or through the
 * handler otherwise.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import tasks.DispatchRunnable;

public final class VUMeterView extends View {
    public Bitmap buffer;
    public Canvas canvas;
    public LinearGradient gradient;
    public final Paint levelPaint = new Paint();
    public final Paint trackPaint = new Paint();
    public int levelL = 0;
    public int levelR = 0;
    /**
     * Tied to the looper of the thread that constructs the view; it carries redraw requests from
     * other threads.
     */
    public final Handler handler = new Handler();
    public long lastUpdateTime = 0;

    public VUMeterView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        levelPaint.setColor(Color.argb(255, 255, 235, 238));
        trackPaint.setColor(Color.argb(102, 0, 0, 0));
    }

    public final void setLevels(int left, int right) {
        // Negative levels are clamped to 0, but there is no upper clamp; onDraw reads each level
        // as a percentage of the content width.
        int newLeft = Math.max(left, 0);
        int newRight = Math.max(right, 0);
        if (levelL == newLeft && levelR == newRight) {
            return;
        }
        levelL = newLeft;
        levelR = newRight;
        // Redraw on the UI thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            this.handler.post(new DispatchRunnable(17, this));
        }
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Bitmap bitmap = this.buffer;
        if (bitmap != null) {
            bitmap.recycle();
            this.buffer = null;
            // The canvas is dropped together with the bitmap it wraps, so a later onDraw builds
            // both anew.
            this.canvas = null;
        }
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int width = (getWidth() - paddingLeft) - paddingRight;
        int height = (getHeight() - paddingTop) - paddingBottom;
        Bitmap bitmap = this.buffer;
        // On a size change the gradient is dropped as well, because its end point is the old
        // width.
        if (bitmap != null && (bitmap.getWidth() != width || this.buffer.getHeight() != height)) {
            this.buffer.recycle();
            this.buffer = null;
            this.gradient = null;
        }
        if (this.buffer == null) {
            this.canvas = null;
            // Content width and height must be positive here, since Bitmap.createBitmap rejects
            // zero or negative sizes.
            this.buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        if (this.gradient == null) {
            LinearGradient linearGradient = new LinearGradient(0.0f, 0.0f, width, 0.0f, new int[]{-1, -256, -65536, Color.rgb(206, 147, 216)}, new float[]{0.0f, 0.3f, 0.5f, 0.7f}, Shader.TileMode.MIRROR);
            this.gradient = linearGradient;
            this.levelPaint.setShader(linearGradient);
        }
        if (this.canvas == null) {
            this.canvas = new Canvas(this.buffer);
        }
        float fullHeight = height;
        // Example: content of 200 by 40 gives inset 2 and halfHeight 20. A left level of 50 then
        // draws the track from x 0 to 100 and the gradient bar from x 2 to 98, y 2 to 18.
        float inset = fullHeight / 20.0f;
        float halfHeight = fullHeight / 2.0f;
        // Clearing first keeps a longer bar from the previous frame from showing through.
        this.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // Upper half: left channel, lower half: right channel
        int left = this.levelL;
        if (left > 0) {
            this.canvas.drawRect(0.0f, 0.0f, (left * width) / 100.0f, halfHeight, this.trackPaint);
            this.canvas.drawRect(inset, inset, ((this.levelL * width) / 100.0f) - inset, halfHeight - inset, this.levelPaint);
        }
        int right = this.levelR;
        if (right > 0) {
            this.canvas.drawRect(0.0f, halfHeight, (right * width) / 100.0f, fullHeight, this.trackPaint);
            this.canvas.drawRect(inset, inset + halfHeight, ((width * this.levelR) / 100.0f) - inset, fullHeight - inset, this.levelPaint);
        }
        canvas.drawBitmap(this.buffer, 0.0f, 0.0f, null);
    }

    public VUMeterView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.levelPaint.setColor(Color.argb(255, 255, 235, 238));
        this.trackPaint.setColor(Color.argb(102, 0, 0, 0));
    }
}
