/*
 * Measures like an ImageView for the width, then replaces the height with the width times
 * heightWidthRatio; for example, 200 px wide with ratio 1.5 gives 300 px.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ARImageView whose height follows its width: height = width * ratio (1 by default, a square).
 */
public class ARSquareImageView extends ARImageView {

    private float heightWidthRatio = 1f;

    public ARSquareImageView(Context context) {
        super(context);
    }

    public ARSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ARSquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param ratio height divided by width; 0 or less is ignored
     */
    public void setHeightWidthratio(float ratio) {
        // A relayout is requested only for a new positive ratio.
        if (ratio > 0 && ratio != heightWidthRatio) {
            heightWidthRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The cast truncates, so 101 px at ratio 0.5 gives 50 px; the parent's height spec is
        // overridden here.
        setMeasuredDimension(width, (int) (width * heightWidthRatio));
    }
}
