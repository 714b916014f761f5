package com.renrinix.arsdk.arplan;

import android.view.MotionEvent;
import android.view.View;

/**
 * OnViewScrolledInterface gives access to different scroll callbacks.
 *
 */
public interface OnViewScrolledInterface
{
    /**
     * This interface should be used with {@link ARHorizontalScrollView}.
     *
     * @param scrollView
     *            defines the scroll view to set onScrolling listener on.
     * @param l
     *            defines the deltaX set by the ScrollView
     * @param t
     *            defines the deltaY set by the ScrollView
     */
    public void onScrollBy(View scrollView, int l, int t);

    /**
     * This interface should be used with {@link ARHorizontalScrollView}.
     *
     * @param scrollView
     *            defines the scroll view to set onScrolling listener on.
     * @param l
     *            defines the newX movement set by the scroll of the ScrollView
     * @param t
     *            defines the newY movement set by the scroll of the ScrollView
     */
    public void onScrollTo(View scrollView, int l, int t);

    /**
     * This interface should be used with {@link ARHorizontalScrollView}.
     *
     * @param scrollView
     *            defines the scroll view to set onFling listener on.
     * @param velocity
     *            defines the fling velocity
     */
    public void onFling(View scrollView, int velocity);

    /**
     * If the concerned view has to transmit the touch event for others to manage dragging or simultaneous scrolls,
     * this method is helpful.
     *
     * @param scrollView
     *            View that received the event. Should not be used to modify its state of scrolling.
     * @param motionEvent
     *            Motion event to transmit to other widgets.
     */
    public void viewReceivedTouchEvent(View scrollView, MotionEvent motionEvent);
}
