/*
 * Lets a user reorder list rows by dragging a floating copy of a row, or remove a row by a
 * horizontal fling or a tap on a remove view; the adapter is never changed here. Every touch event
 * reaches the touch listener first, then goes through onInterceptTouchEvent and onTouchEvent into
 * handleGesture. On a down, handleGesture starts a drag at once, or posts a long-press start, or
 * waits for a mostly vertical move. While a drag runs, dispatchDraw draws the bitmap copy at
 * floatTop, and autoScroll repeats every 16 ms to scroll the list near its edges. Both moves and
 * scrolls recompute the drop target, and stopDrag reports the drop using positions without
 * headers.
 */
package com.renrinix.arsdk.arplan.dragsortlistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.renrinix.arsdk.argraphics.R;

/**
 * ListView whose items can be dragged to another place (sort) and removed by a horizontal fling
 * or by a click on a remove view. The list does not change its adapter: it tells the listeners,
 * which change the data.
 * <p>XML attributes (DragSortListView styleable): drag_enabled, sort_enabled, remove_enabled
 * (default true, true, false); drag_start_mode onDown, onMove or onLongPress (default); remove_mode
 * clickRemove or flingRemove (default); drag_handle_id, fling_handle_id, click_remove_id (ids of
 * views in the items; 0 = the whole item, or no click remove); float_alpha and
 * float_background_color of the dragged copy; drag_scroll_start (share of the height near each
 * edge where the list scrolls while dragging) and max_drag_scroll_speed (pixels per step);
 * track_drag_sort (tell the drag listener on each move); use_default_controller false turns the
 * built-in gestures off. collapsed_height, slide_shuffle_speed and the animation durations are
 * accepted but the list does not animate.</p>
 */
public class DragSortListView extends ListView {

    public static final int DRAG_ON_DOWN = 0;
    public static final int DRAG_ON_MOVE = 1;
    public static final int DRAG_ON_LONG_PRESS = 2;
    /**
     * checkRemove treats any value other than FLING_REMOVE as click remove.
     */
    public static final int CLICK_REMOVE = 0;
    public static final int FLING_REMOVE = 1;

    /** Told when a dragged item is dropped at another place. */
    public interface DropListener {
        /**
         * from and to are data positions with header views excluded; the listener has to move the
         * item in its own data.
         */
        void drop(int from, int to);
    }

    /** Told while an item is dragged over another place (with track_drag_sort). */
    public interface DragListener {
        /**
         * Called only when trackDragSort is on, each time the target changes; from stays the start
         * position during the whole drag.
         */
        void drag(int from, int to);
    }

    /** Told when an item is removed by the user. */
    public interface RemoveListener {
        void remove(int which);
    }

    /** All three listeners at once. */
    public interface DragSortListener extends DropListener, DragListener, RemoveListener {
    }

    /** Told of every touch event the list receives, before it handles it. */
    public interface TouchListener {
        /**
         * Receives events the list goes on to consume as well; since it returns nothing, it cannot
         * stop them.
         */
        void onTouch(View v, MotionEvent event);
    }

    private DropListener dropListener;
    private DragListener dragListener;
    private RemoveListener removeListener;
    private TouchListener touchListener;

    private boolean dragEnabled = true;
    private boolean sortEnabled = true;
    private boolean removeEnabled = false;
    private boolean trackDragSort = false;
    private boolean useDefaultController = true;
    private int dragStartMode = DRAG_ON_LONG_PRESS;
    private int removeMode = FLING_REMOVE;
    private int dragHandleId = 0;
    private int flingHandleId = 0;
    private int clickRemoveId = 0;
    private float floatAlpha = 1f;
    private int floatBackgroundColor = Color.TRANSPARENT;
    private float dragScrollStart = 0.3f;
    private float maxDragScrollSpeed;

    /**
     * A touch that moves no more than this many pixels still counts as a tap, which keeps taps
     * apart from moves and flings.
     */
    private final int touchSlop;
    private final Paint floatPaint = new Paint();

    /**
     * Where the current gesture began, and the row it hit; INVALID_POSITION when the down missed
     * every row.
     */
    private float downX, downY;
    private int downPosition = INVALID_POSITION;
    /**
     * Set once a gesture has become a drag or a remove, so that no second action starts in the
     * same gesture; reset on each down.
     */
    private boolean gestureHandled = false;
    /**
     * Time and action of the last handled event, used to spot the same event arriving a second
     * time.
     */
    private long lastEventTime = -1;
    private int lastAction = -1;

    /** Drag state */
    private boolean dragging = false;
    /**
     * List positions that count header views; they are converted only when passed to listeners.
     */
    private int dragFrom = INVALID_POSITION;
    private int dragTo = INVALID_POSITION;
    private Bitmap floatBitmap;
    /**
     * The finger y minus touchOffsetY, so the copy keeps the spot where the row was grabbed.
     */
    private float floatTop;
    private float touchOffsetY;
    /**
     * Kept between touch events so that autoScroll can recompute the target while the finger holds
     * still.
     */
    private float lastY;
    private View dimmedView;

    /**
     * Removed on a move past the slop, on up and on cancel, so it runs only if the finger stayed
     * still for the long-press timeout; the gestureHandled check skips it if another action
     * already took the gesture.
     */
    private final Runnable startDragOnLongPress = new Runnable() {
        @Override
        public void run() {
            if (downPosition != INVALID_POSITION && !gestureHandled) {
                startDrag(downPosition, downY);
            }
        }
    };

    /**
     * Reposts itself only while dragging, and stopDrag also removes any pending post, so the loop
     * ends with the drag.
     */
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (dragging) {
                int height = getHeight();
                // For example, a height of 1000 with dragScrollStart 0.3 gives a 300 px zone at
                // each edge.
                float zone = height * dragScrollStart;
                int delta = 0;
                if (lastY < zone) {
                    // The speed grows toward the edge, and the extra 1 keeps the step at one pixel
                    // or more; for example, zone 300, lastY 150 and speed 20 give -(20*150/300)-1
                    // = -11.
                    delta = -(int) (maxDragScrollSpeed * (zone - lastY) / zone) - 1;
                } else if (lastY > height - zone) {
                    // Mirrors the top zone; with height 1000, zone 300 and lastY 850, the step is
                    // (20*150/300)+1 = 11.
                    delta = (int) (maxDragScrollSpeed * (lastY - (height - zone)) / zone) + 1;
                }
                if (delta != 0) {
                    scrollListBy(delta);
                    // The rows moved under a finger that did not move, so the target has to be
                    // found again.
                    updateDropTarget();
                }
                postDelayed(this, 16);
            }
        }
    };

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Default of 20 dp converted to pixels; when the attribute is set, its raw value replaces
        // this.
        maxDragScrollSpeed = 20 * getResources().getDisplayMetrics().density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView);
            dragEnabled = a.getBoolean(R.styleable.DragSortListView_drag_enabled, dragEnabled);
            sortEnabled = a.getBoolean(R.styleable.DragSortListView_sort_enabled, sortEnabled);
            removeEnabled = a.getBoolean(R.styleable.DragSortListView_remove_enabled, removeEnabled);
            trackDragSort = a.getBoolean(R.styleable.DragSortListView_track_drag_sort, trackDragSort);
            useDefaultController = a.getBoolean(R.styleable.DragSortListView_use_default_controller, useDefaultController);
            dragStartMode = a.getInt(R.styleable.DragSortListView_drag_start_mode, dragStartMode);
            removeMode = a.getInt(R.styleable.DragSortListView_remove_mode, removeMode);
            dragHandleId = a.getResourceId(R.styleable.DragSortListView_drag_handle_id, 0);
            flingHandleId = a.getResourceId(R.styleable.DragSortListView_fling_handle_id, 0);
            clickRemoveId = a.getResourceId(R.styleable.DragSortListView_click_remove_id, 0);
            floatAlpha = a.getFloat(R.styleable.DragSortListView_float_alpha, floatAlpha);
            floatBackgroundColor = a.getColor(R.styleable.DragSortListView_float_background_color, floatBackgroundColor);
            // Clamped to the range 0 to 0.5 so that the top and bottom zones never overlap.
            dragScrollStart = Math.max(0f, Math.min(0.5f, a.getFloat(R.styleable.DragSortListView_drag_scroll_start, dragScrollStart)));
            maxDragScrollSpeed = a.getFloat(R.styleable.DragSortListView_max_drag_scroll_speed, maxDragScrollSpeed);
            a.recycle();
        }
        // floatAlpha is clamped to 0..1 and scaled to 0..255, so 0.5 becomes 127.
        floatPaint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, floatAlpha))));
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    /**
     * The same object takes all three roles.
     */
    public void setDragSortListener(DragSortListener listener) {
        setDropListener(listener);
        setDragListener(listener);
        setRemoveListener(listener);
    }

    public void setTouchListener(TouchListener listener) {
        touchListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public boolean isDragging() {
        return dragging;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(this, event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;
        // Checking gestures here lets the list take events away from child views once a drag or a
        // remove begins.
        if (useDefaultController && isEnabled()) {
            intercept = handleGesture(event);
        }
        return intercept || dragging || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (useDefaultController && isEnabled()) {
            handled = handleGesture(event);
        }
        // While dragging, or after a remove, the ListView's own scrolling and item clicks are
        // skipped.
        if (dragging || handled) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * @return true when the gesture belongs to the list (a drag or a fling remove)
     */
    private boolean handleGesture(MotionEvent event) {
        // The same event may come through onInterceptTouchEvent and then onTouchEvent.
        if (event.getEventTime() == lastEventTime && event.getActionMasked() == lastAction) {
            // Returns the state stored from the first pass, so the action does not run twice and
            // both callers get the same answer.
            return dragging || gestureHandled;
        }
        lastEventTime = event.getEventTime();
        lastAction = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new down during a running drag leaves the drag state as it is.
                if (dragging) {
                    break;
                }
                downX = x;
                downY = y;
                gestureHandled = false;
                downPosition = pointToPosition((int) x, (int) y);
                // With a handle id of 0, any spot on the row counts. In move mode nothing starts
                // here; the code waits for movement.
                if (downPosition != INVALID_POSITION && dragEnabled && hitsView(downPosition, dragHandleId, x, y)) {
                    if (dragStartMode == DRAG_ON_DOWN) {
                        startDrag(downPosition, y);
                    } else if (dragStartMode == DRAG_ON_LONG_PRESS) {
                        postDelayed(startDragOnLongPress, ViewConfiguration.getLongPressTimeout());
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveDrag(y);
                } else if (!gestureHandled && downPosition != INVALID_POSITION) {
                    float dx = x - downX;
                    float dy = y - downY;
                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        removeCallbacks(startDragOnLongPress);
                        // Only a mostly vertical move starts a drag, and a horizontal one is left
                        // for fling remove on up; for example, dx 5, dy 30 and slop 16 start a
                        // drag.
                        if (dragEnabled && dragStartMode == DRAG_ON_MOVE && Math.abs(dy) > Math.abs(dx)
                                && hitsView(downPosition, dragHandleId, downX, downY)) {
                            // Starting at downY keeps the grab offset true to where the row was
                            // touched, and moveDrag then jumps the copy to the current y.
                            startDrag(downPosition, downY);
                            moveDrag(y);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(startDragOnLongPress);
                if (dragging) {
                    stopDrag(true);
                    gestureHandled = true;
                } else if (!gestureHandled && downPosition != INVALID_POSITION && removeEnabled) {
                    // Remove is judged on up from the total distance moved since the down, not
                    // from velocity.
                    gestureHandled = checkRemove(x, y);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startDragOnLongPress);
                if (dragging) {
                    // Cancel ends the drag without telling the drop listener.
                    stopDrag(false);
                }
                break;
            default:
                break;
        }
        return dragging || gestureHandled;
    }

    private boolean checkRemove(float x, float y) {
        boolean removed = false;
        float dx = x - downX;
        float dy = y - downY;
        if (removeMode == FLING_REMOVE) {
            View child = getChildAt(downPosition - getFirstVisiblePosition());
            // The fling distance must exceed a third of the row width and twice the vertical
            // distance; on a 900 px row, dx 400 passes only if dy is under 200.
            boolean fling = child != null && Math.abs(dx) > child.getWidth() / 3f && Math.abs(dx) > 2 * Math.abs(dy);
            // The fling handle is tested at the down point, where the gesture started.
            if (fling && hitsView(downPosition, flingHandleId, downX, downY)) {
                removed = notifyRemove(downPosition);
            }
        } else if (clickRemoveId != 0 && Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop
                && hitsView(downPosition, clickRemoveId, x, y)) {
            removed = notifyRemove(downPosition);
        }
        return removed;
    }

    private boolean isDataPosition(int position) {
        // Excludes header and footer rows; with 1 header, 5 items and 1 footer the count is 7, and
        // data positions are 1 to 5.
        return position >= getHeaderViewsCount() && position < getCount() - getFooterViewsCount();
    }

    private boolean notifyRemove(int position) {
        if (removeListener != null && isDataPosition(position)) {
            // The listener gets the index in the data, so list position 1 becomes 0 when there is
            // one header.
            removeListener.remove(position - getHeaderViewsCount());
            return true;
        }
        return false;
    }

    /**
     * @return true when (x, y) is over the view of the given id in the item (any place of the
     *         item for id 0)
     */
    private boolean hitsView(int position, int viewId, float x, float y) {
        // Children cover only the visible rows, so a row scrolled off screen gives null.
        View child = getChildAt(position - getFirstVisiblePosition());
        if (child == null) {
            return false;
        }
        if (viewId == 0) {
            return true;
        }
        View target = child.findViewById(viewId);
        // A hidden or gone view never counts as hit.
        if (target == null || target.getVisibility() != VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        target.getDrawingRect(rect);
        // Moves the view's own drawing rectangle into list coordinates, the same coordinates as
        // the touch x and y.
        offsetDescendantRectToMyCoords(target, rect);
        return rect.contains((int) x, (int) y);
    }

    private void startDrag(int position, float y) {
        View child = getChildAt(position - getFirstVisiblePosition());
        // Header rows, footer rows, rows off screen and rows not yet laid out are never dragged.
        if (child == null || !isDataPosition(position) || child.getWidth() <= 0 || child.getHeight() <= 0) {
            return;
        }
        // Stops parent views from taking the gesture away while the drag runs.
        getParent().requestDisallowInterceptTouchEvent(true);
        // A snapshot taken once; the copy does not change if the row's content changes during the
        // drag.
        floatBitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(floatBitmap);
        canvas.drawColor(floatBackgroundColor);
        child.draw(canvas);
        dimmedView = child;
        child.setAlpha(0.3f);
        // For example, a finger at y 250 on a row whose top is 200 gives 50, so the copy's top
        // stays 50 px above the finger.
        touchOffsetY = y - child.getTop();
        dragFrom = position;
        dragTo = position;
        dragging = true;
        gestureHandled = true;
        moveDrag(y);
        post(autoScroll);
    }

    private void moveDrag(float y) {
        lastY = y;
        floatTop = y - touchOffsetY;
        updateDropTarget();
        invalidate();
    }

    private void updateDropTarget() {
        // Probes the list's horizontal middle at the finger's y, clamped inside the view, so a
        // finger above or below the list still hits the edge row.
        int position = pointToPosition(getWidth() / 2, (int) Math.max(0, Math.min(getHeight() - 1, lastY)));
        if (position == INVALID_POSITION) {
            // With no row under the probe (a divider or empty space), the current target is kept
            // unless the finger is below the last visible row, in which case the last visible row
            // becomes the target.
            position = (lastY < 0 || getChildCount() == 0
                    || lastY < getChildAt(getChildCount() - 1).getBottom()) ? dragTo : getLastVisiblePosition();
        }
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        // Clamped to data rows; with 1 header and 5 items, the target stays between 1 and 5.
        position = Math.max(first, Math.min(last, position));
        if (position != dragTo) {
            dragTo = position;
            if (trackDragSort && dragListener != null) {
                dragListener.drag(dragFrom - first, dragTo - first);
            }
        }
    }

    private void stopDrag(boolean drop) {
        // Ends the scroll loop before the drag state is cleared.
        removeCallbacks(autoScroll);
        dragging = false;
        if (dimmedView != null) {
            dimmedView.setAlpha(1f);
            dimmedView = null;
        }
        if (floatBitmap != null) {
            // The bitmap is freed and set to null; dispatchDraw checks for null before drawing.
            floatBitmap.recycle();
            floatBitmap = null;
        }
        invalidate();
        int first = getHeaderViewsCount();
        // Nothing is reported when the row was dropped where it started, or when sorting is off,
        // even though drag callbacks may already have fired.
        if (drop && sortEnabled && dropListener != null && dragFrom != INVALID_POSITION && dragTo != dragFrom) {
            dropListener.drop(dragFrom - first, dragTo - first);
        }
        dragFrom = INVALID_POSITION;
        dragTo = INVALID_POSITION;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && floatBitmap != null) {
            // Drawn after the children so the copy floats above them; x is 0 because a drag moves
            // only vertically.
            canvas.drawBitmap(floatBitmap, 0, floatTop, floatPaint);
        }
    }
}
