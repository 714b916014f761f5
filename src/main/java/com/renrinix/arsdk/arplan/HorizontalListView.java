/*
 * Lays out adapter items in a row shifted left by scrollOffset, rebuilding the children from
 * scratch on every layout. Old children go to per-type recycle bins, only items overlapping the
 * padded area get views, and widths are measured once per position and then cached. Drags and
 * flings, fed through a GestureDetector that sees every touch event, change scrollOffset and
 * request a new layout; fling steps arrive through computeScroll. Data changes clear the width
 * cache so the next layout remeasures, and a tap maps to a position through the child index plus
 * firstVisiblePosition.
 */
package com.renrinix.arsdk.arplan;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.renrinix.arsdk.argraphics.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the adapter items laid out from left to right, scrolled by dragging or flinging. Only
 * the visible items have views (recycled by view type). Items get their own measured width and
 * the list height; a divider (android:divider, dividerWidth wide) is drawn between items.
 * A tap on an item calls the item click listener, a long press the item long click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Spare views per adapter view type, handed back as convertView; negative types are never
     * stored.
     */
    private final SparseArray<List<View>> recycled = new SparseArray<>();
    /**
     * Measured width by adapter position, cleared on data change, on a new adapter and on a size
     * change.
     */
    private final SparseIntArray itemWidths = new SparseIntArray();
    /**
     * View type of each child by child index, recorded when the child is added, so onLayout can
     * bin old children without asking the adapter, whose positions may have changed.
     */
    private final SparseIntArray childTypes = new SparseIntArray();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private Drawable divider;
    private int dividerWidth = 0;
    /**
     * Pixels scrolled from the start, kept within 0..maxScrollOffset by onLayout and
     * scrollToOffset.
     */
    private int scrollOffset = 0;
    /**
     * Total content width minus the visible width, or 0 when everything fits.
     */
    private int maxScrollOffset = 0;
    private int firstVisiblePosition = 0;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // On a plain change the binned views stay reusable, and only the widths are
            // remeasured.
            itemWidths.clear();
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            itemWidths.clear();
            // Invalidated data may no longer match the binned views, so those are dropped too.
            recycled.clear();
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView);
            divider = a.getDrawable(R.styleable.HorizontalListView_android_divider);
            dividerWidth = a.getDimensionPixelSize(R.styleable.HorizontalListView_dividerWidth, 0);
            if (dividerWidth == 0 && divider != null) {
                dividerWidth = Math.max(divider.getIntrinsicWidth(), 0);
            }
            int fadingEdgeLength = a.getDimensionPixelSize(R.styleable.HorizontalListView_android_fadingEdgeLength, -1);
            if (fadingEdgeLength >= 0) {
                setFadingEdgeLength(fadingEdgeLength);
            }
            setHorizontalFadingEdgeEnabled(a.getInt(R.styleable.HorizontalListView_android_requiresFadingEdge, 0) != 0);
            a.recycle();
        }
        setWillNotDraw(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Old children belong to the old adapter, so they are removed rather than binned.
        removeAllViewsInLayout();
        recycled.clear();
        itemWidths.clear();
        scrollOffset = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so the item at the position is the first one shown (as far as the list allows).
     */
    @Override
    public void setSelection(int position) {
        int x = 0;
        // For example, widths 50 and 60 with divider 4 and position 2 give x = 54 + 64 = 118; the
        // next layout clamps this to maxScrollOffset.
        for (int i = 0; adapter != null && i < position && i < adapter.getCount(); i++) {
            x += widthOf(i) + dividerWidth;
        }
        // Stops a running fling so it cannot overwrite the new offset on the next computeScroll.
        scroller.forceFinished(true);
        scrollOffset = x;
        requestLayout();
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return firstVisiblePosition + getChildCount() - 1;
    }

    private View obtainView(int position) {
        int type = adapter.getItemViewType(position);
        List<View> bin = (type >= 0) ? recycled.get(type) : null;
        View convertView = (bin != null && !bin.isEmpty()) ? bin.remove(bin.size() - 1) : null;
        View view = adapter.getView(position, convertView, this);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            // Items without params wrap their width and fill the height, which measureItem turns
            // into an unbounded width.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    private void recycle(int position, View view) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        recycleAs(adapter.getItemViewType(position), view);
    }

    private void recycleAs(int type, View view) {
        if (type >= 0) {
            List<View> bin = recycled.get(type);
            if (bin == null) {
                bin = new ArrayList<>();
                recycled.put(type, bin);
            }
            bin.add(view);
        }
    }

    private void measureItem(View view) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only a fixed positive width is exact; MATCH_PARENT and WRAP_CONTENT both measure with
        // unlimited width, so the item reports its natural width.
        int widthSpec = (params.width > 0) ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY));
    }

    private int widthOf(int position) {
        int width = itemWidths.get(position, -1);
        if (width < 0) {
            // Measures a throwaway view and then bins it, so the next obtainView for the same type
            // reuses it.
            View view = obtainView(position);
            measureItem(view);
            width = view.getMeasuredWidth();
            itemWidths.put(position, width);
            recycle(position, view);
        }
        return width;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each child is binned under the type recorded when it was added; an unrecorded index gets
        // -1 and is dropped.
        for (int i = 0; i < getChildCount(); i++) {
            recycleAs(childTypes.get(i, -1), getChildAt(i));
        }
        removeAllViewsInLayout();
        childTypes.clear();
        if (adapter == null) {
            return;
        }
        // A size change alters item heights, so widths measured for the old height are discarded.
        if (changed) {
            itemWidths.clear();
        }
        int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int count = adapter.getCount();
        int total = 0;
        // Sums all items, measuring any position not yet cached; dividers count only between
        // items.
        for (int i = 0; i < count; i++) {
            total += widthOf(i) + (i > 0 ? dividerWidth : 0);
        }
        maxScrollOffset = Math.max(0, total - visibleWidth);
        // Clamped here because data or size may have shrunk the content since the offset was set.
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset));

        int x = getPaddingLeft() - scrollOffset;
        int itemTop = getPaddingTop();
        int itemBottom = getHeight() - getPaddingBottom();
        firstVisiblePosition = -1;
        for (int i = 0; i < count; i++) {
            int width = widthOf(i);
            // An item is visible if it overlaps the area between the paddings. For example, with
            // no padding, width 100, items 50 wide, no divider and offset 70, item 0 spans
            // −70..−20 and is skipped, items 1 to 3 are added, and item 4 starts at 130 and ends
            // the loop.
            if (x + width > getPaddingLeft() && x < getWidth() - getPaddingRight()) {
                if (firstVisiblePosition < 0) {
                    firstVisiblePosition = i;
                }
                View child = obtainView(i);
                addViewInLayout(child, -1, child.getLayoutParams(), true);
                childTypes.put(getChildCount() - 1, adapter.getItemViewType(i));
                // This child must be measured itself before layout; the measurement behind the
                // cached width was made on another view.
                measureItem(child);
                child.layout(x, itemTop, x + child.getMeasuredWidth(), itemBottom);
            } else if (firstVisiblePosition >= 0) {
                break;
            }
            x += width + dividerWidth;
        }
        // When nothing is visible, because the adapter is empty or there is no room, the first
        // position reports 0.
        if (firstVisiblePosition < 0) {
            firstVisiblePosition = 0;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (divider != null && dividerWidth > 0) {
            for (int i = 0; i < getChildCount() - 1; i++) {
                View child = getChildAt(i);
                divider.setBounds(child.getRight(), child.getTop(), child.getRight() + dividerWidth, child.getBottom());
                divider.draw(canvas);
            }
        }
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        int length = getHorizontalFadingEdgeLength();
        // Fades in over the first fading-edge length of scroll. For example, length 20 and offset
        // 10 give 0.5, and an offset of 20 or more gives 1.
        return (length > 0) ? Math.min(1f, scrollOffset / (float) length) : 0f;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        int length = getHorizontalFadingEdgeLength();
        return (length > 0) ? Math.min(1f, (maxScrollOffset - scrollOffset) / (float) length) : 0f;
    }

    private void scrollToOffset(int offset) {
        int clamped = Math.max(0, Math.min(maxScrollOffset, offset));
        if (clamped != scrollOffset) {
            scrollOffset = clamped;
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollToOffset(scroller.getCurrX());
            // Keeps frames coming, and with them calls to this method, until the scroller
            // finishes.
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event reaches the detector before normal dispatch, even one a child then consumes,
        // so drags over items still scroll the list.
        boolean handled = isEnabled() && gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event) || handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When enabled, claims every event so the rest of a gesture keeps arriving even if no
        // child takes the down event.
        return isEnabled() || super.onTouchEvent(event);
    }

    private int positionAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return firstVisiblePosition + i;
            }
        }
        return INVALID_POSITION;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling; returning true lets the detector follow the rest of
            // the gesture.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Stops parents, such as a vertical scroller, from taking over a horizontal drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            // distanceX is positive when the finger moves left, which scrolls forward.
            scrollToOffset(scrollOffset + (int) distanceX);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is negated because a leftward fling, which has negative velocity, must
            // raise the offset; the range 0..maxScrollOffset bounds the fling.
            scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0, maxScrollOffset, 0, 0);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int position = positionAt(e.getX(), e.getY());
            if (position != INVALID_POSITION && adapter != null && adapter.isEnabled(position)) {
                performItemClick(getChildAt(position - firstVisiblePosition), position, adapter.getItemId(position));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int position = positionAt(e.getX(), e.getY());
            OnItemLongClickListener listener = getOnItemLongClickListener();
            if (position != INVALID_POSITION && listener != null) {
                listener.onItemLongClick(HorizontalListView.this, getChildAt(position - firstVisiblePosition),
                        position, adapter.getItemId(position));
            }
        }
    }
}
