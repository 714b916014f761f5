/*
 * Draws a centred row of page dots plus one filled dot that slides between them as the pager
 * scrolls. Position and offset come only from the forwarded OnPageChangeListener calls. The dot
 * count comes from setCount or, while that is negative, from the adapter of the pager given to
 * setViewPager. Each dot sits in a cell twice the dot size wide and high, which both measuring and
 * drawing rely on.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots, one per page, the dot of the current page filled. The owner of the pager passes
 * the page change events on (this view does not listen to the pager itself). With a count set,
 * page positions are taken modulo that count (for pagers that loop over their pages).
 */
public class ARViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize;
    private ViewPager viewPager;
    /**
     * Negative means the adapter count is used; calling setCount with a negative value returns to
     * that behavior.
     */
    private int count = -1;
    private int currentPage = 0;
    private float pageOffset = 0f;

    public ARViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ARViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ARViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dotSize = getResources().getDimension(R.dimen.settings_page_indicator_dot_size);
        pagePaint.setColor(getResources().getColor(R.color.viewPagerIndicator_pageColor));
        fillPaint.setColor(getResources().getColor(R.color.viewPagerIndicator_fillColor));
    }

    /**
     * Sets the number of dots; without it the pager adapter count is used.
     */
    public void setCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        if (viewPager != null) {
            // Starts from the pager's current item so the fill is right before the first page
            // event arrives.
            currentPage = viewPager.getCurrentItem();
        }
        requestLayout();
        invalidate();
    }

    private int getCount() {
        int result = count;
        if (result < 0) {
            PagerAdapter adapter = (viewPager != null) ? viewPager.getAdapter() : null;
            result = (adapter != null) ? adapter.getCount() : 0;
        }
        return result;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        // The fraction of the scroll from position toward the next page, which lets the fill slide
        // between dots.
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        pageOffset = 0f;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Clears any leftover fraction once scrolling stops, so the fill rests exactly on a
            // dot.
            pageOffset = 0f;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dots = Math.max(getCount(), 0);
        int width = (int) (dots * dotSize * 2) + getPaddingLeft() + getPaddingRight();
        int height = (int) (dotSize * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int dots = getCount();
        if (dots <= 0) {
            return;
        }
        float radius = dotSize / 2;
        float spacing = dotSize * 2;
        // This is the centre of the first cell, with the row centred in the view. For example,
        // with 3 dots, dot size 10 and width 100, spacing is 20 and startX = (100 − 60) / 2 + 10 =
        // 30, so the dots sit at 30, 50 and 70.
        float startX = (getWidth() - dots * spacing) / 2 + spacing / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < dots; i++) {
            canvas.drawCircle(startX + i * spacing, y, radius, pagePaint);
        }
        // For example, page 5 of a looping pager over 3 dots with offset 0.5 gives 2 + 0.5 = 2.5,
        // which is past the last dot at 2, so the fill jumps to the first dot.
        float filled = (currentPage % dots) + pageOffset;
        if (filled > dots - 1) {
            // Moving from the last page to the first one of a looping pager.
            filled = 0;
        }
        canvas.drawCircle(startX + filled * spacing, y, radius, fillPaint);
    }
}
