/*
 * Extends ListView so a row's front view can be dragged sideways to reveal what lies behind it,
 * then snapped fully open or back closed. dispatchTouchEvent picks the row under each ACTION_DOWN
 * and, on ACTION_UP, calls flyingToCorrectPosition, which starts a Scroller animation that
 * computeScroll applies frame by frame to itemFrontView. The drag itself is handled by the
 * GestureListener attached through the touch listener, which scrolls itemFrontView while it stays
 * on the allowed side. Only one row is tracked at a time, and backViewShownPosition records which
 * row was left open.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Scroller;

import com.renrinix.freeflight3.academy.R;

public class SwipeListView extends ListView {

    private static final String TAG = SwipeListView.class.getSimpleName();

    /**
     * Pixels per second, matching computeCurrentVelocity(1000) in getScrollVelocity.
     */
    private static final int SNAP_VELOCITY = 600;

    private VelocityTracker velocityTracker;
    /**
     * -1 means no row; reset from pointToPosition on each ACTION_DOWN taken while no snap is
     * running.
     */
    private int slidePosition = -1;
    private Scroller scroller;
    private int downX;
    private int downY;
    private int mTouchSlop;
    private boolean isSliding = false;
    /**
     * The view that is actually scrolled: the row's child with id frontView when present,
     * otherwise the whole row. It is kept after the gesture so a later touch can close it.
     */
    private View itemFrontView;

    /**
     * The position of the Item which its backView is shown
     */
    private int backViewShownPosition = -1;

    private boolean enableLeftSwipe = true;
    private boolean enableRightSwipe = false;

    private int screenWidth;

    /**
     * The max width can be swiped on left
     */
    private int leftSwipeMaxDis;

    /**
     * The max width can be swiped on right
     */
    private int rightSwipeMaxDis;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        screenWidth = display.getWidth();
        // On a 1080-pixel-wide screen both limits start at 270 pixels, and a row snaps open only
        // when dragged past half of that.
        leftSwipeMaxDis = screenWidth / 4;
        rightSwipeMaxDis = screenWidth / 4;
        scroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        final GestureDetector mGestureDetector = new GestureDetector(context, new GestureListener());

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When onScroll consumes a horizontal drag the event does not reach the ListView's
                // own touch handling, so the list does not also scroll vertically.
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isItemSwipEnabled()) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                addVelocityTracker(ev);
                // While a snap animation runs, a new down event keeps the current row as the
                // target.
                if (scroller.isFinished()) {
                    downX = (int) ev.getX();
                    downY = (int) ev.getY();
                    int tempSlidePostion = slidePosition;
                    slidePosition = pointToPosition(downX, downY);
                    // Touching a different row while another is still scrolled closes the open one
                    // and clears slidePosition, so onScroll ignores the rest of this gesture.
                    if (itemFrontView != null && itemFrontView.getScrollX() != 0
                            && tempSlidePostion != slidePosition) {
                        slidePosition = -1;
                        flyingToCorrectPosition(true);
                        Log.d(TAG, "hide previous itemView's backView");
                        break;
                    }
                    if (slidePosition == -1)
                        break;
                    // pointToPosition gives an adapter position, so subtracting the first visible
                    // position yields the child index.
                    itemFrontView = getChildAt(slidePosition - getFirstVisiblePosition());
                    if (itemFrontView.findViewById(R.id.frontView) != null) {
                        itemFrontView = itemFrontView.findViewById(R.id.frontView);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                isSliding = Math.abs(ev.getX() - downX) > mTouchSlop
                        && Math.abs(ev.getY() - downY) < mTouchSlop;
                isSliding |= Math.abs(getScrollVelocity()) > SNAP_VELOCITY;
                break;
            }
            case MotionEvent.ACTION_UP: {
                recycleVelocityTracker();
                flyingToCorrectPosition(false);
                isSliding = false;
                break;
            }
            default:
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * When not resetting, the outcome depends on the current scrollX: with leftSwipeMaxDis 270, a
     * scrollX of 150 is past 135 and animates 120 more to 270, marking the row open, while 100
     * animates by -100 back to 0. Right swipe, using negative scrollX, is considered only when
     * left swipe is off.
     */
    public void flyingToCorrectPosition(boolean resetToOriginPosition) {
        if (itemFrontView != null) {
            int dx = 0;
            backViewShownPosition = -1;
            int currentScrollX = itemFrontView.getScrollX();
            if (resetToOriginPosition) {
                dx = -currentScrollX;
            } else {
                if (enableLeftSwipe) {
                    if (currentScrollX < leftSwipeMaxDis / 2) {
                        dx = -currentScrollX;
                    } else {
                        backViewShownPosition = slidePosition;
                        dx = leftSwipeMaxDis - currentScrollX;
                    }
                } else if (enableRightSwipe) {
                    if (-currentScrollX < rightSwipeMaxDis / 2) {
                        dx = -currentScrollX;
                    } else {
                        backViewShownPosition = slidePosition;
                        dx = -rightSwipeMaxDis - currentScrollX;
                    }
                }
            }

            if (dx != 0) {
                // The duration in milliseconds equals the distance in pixels.
                scroller.startScroll(currentScrollX, 0, dx, 0, Math.abs(dx));
            }
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Each frame copies the scroller's position to the front view, and postInvalidate keeps
        // computeScroll being called until the animation ends.
        if (scroller.computeScrollOffset()) {
            itemFrontView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    private void addVelocityTracker(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Relies on addVelocityTracker having run for this gesture, because the tracker is released on
     * ACTION_UP.
     */
    private int getScrollVelocity() {
        velocityTracker.computeCurrentVelocity(1000);
        return (int) velocityTracker.getXVelocity();
    }

    /**
     * With both directions off, dispatchTouchEvent, onFling and onScroll skip all swipe handling.
     */
    public void disableItemSwipe() {
        enableLeftSwipe = false;
        enableRightSwipe = false;
    }

    public boolean isItemSwipEnabled() {
        return enableLeftSwipe || enableRightSwipe;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (isItemSwipEnabled()) {
                // A mostly vertical fling closes any open row.
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    flyingToCorrectPosition(true);
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is positive when the finger moves left, and scrollBy with a positive value
            // reveals the right side; the drag is applied only while scrollX stays on the enabled
            // side of 0, otherwise a moved row snaps back. Either way the event is consumed.
            if (isItemSwipEnabled() && Math.abs(distanceX) > Math.abs(distanceY)
                    && itemFrontView != null && slidePosition != -1) {
                int currentScrollX = itemFrontView.getScrollX();
                if (enableLeftSwipe && currentScrollX + distanceX >= 0 || enableRightSwipe
                        && currentScrollX + distanceX <= 0) {
                    itemFrontView.scrollBy((int) distanceX, 0);
                    return true;
                } else if (currentScrollX != 0) {
                    flyingToCorrectPosition(true);
                }
                return true;
            } else {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Item clicks are dispatched by hand for taps on rows other than footers; other taps
            // go to the default handler.
            int itemIndex = pointToPosition((int) e.getX(), (int) e.getY());
            if (itemIndex != AdapterView.INVALID_POSITION
                    && itemIndex < getAdapter().getCount() - getFooterViewsCount()) {

                performItemClick(getChildAt(itemIndex - getFirstVisiblePosition()), itemIndex,
                        getAdapter().getItemId(itemIndex));

                return true;
            }

            return super.onSingleTapConfirmed(e);
        }
    }

    public int getLeftSwipeMaxDis() {
        return leftSwipeMaxDis;
    }

    public void setLeftSwipeMaxDis(int leftSwipeMaxDis) {
        // Zero or negative values fall back to a quarter of the screen width read in the
        // constructor.
        this.leftSwipeMaxDis = leftSwipeMaxDis > 0 ? leftSwipeMaxDis : screenWidth / 4;
    }

    public int getRightSwipeMaxDis() {
        return rightSwipeMaxDis;
    }

    public void setRightSwipeMaxDis(int rightSwipeMaxDis) {
        this.rightSwipeMaxDis = rightSwipeMaxDis > 0 ? rightSwipeMaxDis : screenWidth / 4;
    }

    public boolean isBackViewShownForPosition(int position) {
        // True only if the last snap opened this position and the tracked front view is still
        // offset.
        return itemFrontView != null && itemFrontView.getScrollX() != 0
                && backViewShownPosition == position;
    }

}
