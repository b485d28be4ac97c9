/*
 * TextureView whose measured size follows a set width-to-height ratio. Normally it shortens one
 * side to fit the space offered; in fit mode it grows one side so the ratio fills that space. Both
 * sides are then multiplied by a scale factor. Both setters request layout only when a value
 * changes, and a ratio of 0 or less leaves measuring to TextureView.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AspectRatioTextureView extends TextureView {
    /**
     * -1 means no ratio is set; onMeasure adjusts sizes only when this is above 0.
     */
    protected double aspectRatio = -1;
    protected boolean fitMode = false;
    /**
     * Multiplier applied to the measured size after the ratio; 1 leaves it unchanged.
     */
    private double scale = 1.0;

    public AspectRatioTextureView(Context context) {
        super(context);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScale(double newScale) {
        // Negative scales are rejected; 0 is accepted.
        if (newScale < 0) {
            throw new IllegalArgumentException();
        }
        if (scale != newScale) {
            scale = newScale;
            requestLayout();
        }
    }

    public void setAspectRatio(double newValue, boolean toFit) {
        if (newValue < 0) {
            throw new IllegalArgumentException();
        } else if (aspectRatio != newValue || fitMode != toFit) {
            aspectRatio = newValue;
            fitMode = toFit;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            // Views size
            int wSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int hSize = View.MeasureSpec.getSize(heightMeasureSpec);

            // horizontalPadding holds left + right padding and verticalPadding holds top + bottom.
            // They are subtracted from width and height respectively.
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();

            int finalWSize = wSize - horizontalPadding;
            int finalHSize = hSize - verticalPadding;
            double finalWSizeD = finalWSize;
            double finalHSizeD = finalHSize;

            // ratio
            double vRatio = finalWSizeD / finalHSizeD;

            // Final Dimension
            int w = wSize;
            int h = hSize;

            // Above 0 when the wanted ratio is wider than the padded area; for example, 16/9 in a
            // 1000x1000 box gives about 0.78.
            double derivation = (aspectRatio / vRatio) - 1.0;



            // Fit mode first fits the ratio inside the padded box, then scales the result until it
            // reaches the other side. Example: 16/9 in 1000x1000 fits as 1000x562, and scaleRatio
            // 1000/562 then makes roughly 1779x1000.
            if (fitMode) {
                double scaleRatio = 1.0F;
                int borderW = finalWSize;
                int borderH = finalHSize;

                if (derivation > 0.0) {
                    borderW = (int)(finalWSizeD);
                    borderH = (int)(finalWSizeD / aspectRatio);
                    scaleRatio = hSize * 1.0F / (borderH + verticalPadding);
                } else {
                    borderW = (int)(finalHSizeD * aspectRatio);
                    borderH = finalHSize;
                    scaleRatio = wSize * 1.0F / (borderW + horizontalPadding);
                }

                w = (int)((borderW + horizontalPadding) * scaleRatio);
                h = (int)((borderH + verticalPadding) * scaleRatio);
            } else {

                // Without fit mode, a wider ratio shortens the height (16/9 in 1000x1000 gives
                // 1000x562) and a narrower one shortens the width.
                if (derivation > 0) {
                    h = (int) (finalWSizeD / aspectRatio) + verticalPadding;
                } else {
                    w = (int)(finalHSizeD * aspectRatio) + horizontalPadding;
                }
            }

            // Apply new size
            w = (int)(w * scale);
            h = (int)(h * scale);

            // EXACTLY makes TextureView take these sizes even when they exceed what the parent
            // offered.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
