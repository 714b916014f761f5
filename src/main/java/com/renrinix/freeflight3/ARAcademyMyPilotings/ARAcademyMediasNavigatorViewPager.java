/*
 * Detects double taps on the pager itself, so it works even when a child view such as the YouTube
 * player consumes clicks. onInterceptTouchEvent sees every ACTION_DOWN before the children, and
 * those downs are timed with the wall clock. A listener fires on the second quick down, and the
 * event still goes to normal ViewPager handling.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Used for manage check when use double tap for show/Hide view
 */
public class ARAcademyMediasNavigatorViewPager extends ViewPager{
    private long lastClickTime = 0;
    private ARAcademyMediasNavigatorFragment.OnDoubleClickListener doubleClickListener;

    public ARAcademyMediasNavigatorViewPager(Context context) {
        super(context);
    }

    public ARAcademyMediasNavigatorViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (doubleClickListener != null && ev.getAction() == MotionEvent.ACTION_DOWN){
            long currentTime = System.currentTimeMillis();
            // Times are in milliseconds. Downs at 1000 and 1250 differ by 250, under 300, so the
            // listener fires. lastClickTime moves with every down, so a third quick down fires
            // again.
            if ((currentTime - lastClickTime) < 300){
                doubleClickListener.onDoubleClick(this, getCurrentItem());
            }
            lastClickTime = currentTime;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setDoubleClickListener(ARAcademyMediasNavigatorFragment.OnDoubleClickListener doubleClickListener) {
        this.doubleClickListener = doubleClickListener;
    }
}
