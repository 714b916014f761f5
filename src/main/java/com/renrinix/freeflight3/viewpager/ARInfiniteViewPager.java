/*
 * Wraps ViewPager so callers never see the thousands of pager positions a looping adapter uses.
 * getCurrentItem, setCurrentItem and every added page listener translate between pager positions
 * and real positions through the adapter's getRealPosition. An unwrapped tracker listener records
 * the real page and the page count on each selection. A data set observer uses those two values to
 * put the pager back on that page when the page count changes. setAdapter moves the observer from
 * the old adapter to the new one and starts a looping adapter in the middle of its range, so there
 * is room to swipe both ways.
 */
package com.renrinix.freeflight3.viewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

/**
 * A view pager over an {@link ARInfiniteViewPagerAdapter} whose current item and page listeners
 * deal in real positions: going one page before the first page shows the last one, and one page
 * after the last shows the first.
 */
public class ARInfiniteViewPager extends ViewPager {

    /**
     * Maps each caller's listener to the wrapper actually registered, so
     * removeOnPageChangeListener can find the wrapper to remove.
     */
    private final Map<OnPageChangeListener, OnPageChangeListener> wrappedListeners = new HashMap<>();
    /** While set, getCurrentItem answers the pager's own position (see onSizeChanged). */
    private boolean pagerPositions;
    /** The real page shown and the real page count it was taken with, kept across count changes. */
    private int realPosition;
    private int realCount;

    /**
     * A looping pager's position is a real position only for the count it was taken with: when
     * pages come or go, the pager is put back on the real page it showed.
     */
    private final DataSetObserver countObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            ARInfiniteViewPagerAdapter adapter = getInfiniteAdapter();
            if ((adapter != null) && (adapter.getRealCount() != realCount) && (adapter.getRealCount() > 0)) {
                int count = adapter.getRealCount();
                // Clamps to the new last page. For example, showing real page 4 of 5 when the
                // count drops to 3 gives page 2, at pager position 3000 / 2 + 2 = 1502.
                int position = Math.min(realPosition, count - 1);
                realCount = count;
                // The middle of a looping range is the count times LOOPS / 2, which is a multiple
                // of the count, so adding the real position lands exactly on that real page.
                ARInfiniteViewPager.super.setCurrentItem(adapter.isLooping() ? (adapter.getCount() / 2) + position : position, false);
            }
        }
    };

    private final OnPageChangeListener positionTracker = new SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            ARInfiniteViewPagerAdapter adapter = getInfiniteAdapter();
            if (adapter != null) {
                realPosition = adapter.getRealPosition(position);
                realCount = adapter.getRealCount();
            }
        }
    };

    public ARInfiniteViewPager(Context context) {
        super(context);
        // Registered through super so it is not wrapped and receives pager positions, which it
        // converts itself.
        super.addOnPageChangeListener(positionTracker);
    }

    public ARInfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.addOnPageChangeListener(positionTracker);
    }

    private ARInfiniteViewPagerAdapter getInfiniteAdapter() {
        PagerAdapter adapter = getAdapter();
        return (adapter instanceof ARInfiniteViewPagerAdapter) ? (ARInfiniteViewPagerAdapter) adapter : null;
    }

    /**
     * Starts a looping adapter on its middle copy of the first page.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        ARInfiniteViewPagerAdapter oldAdapter = getInfiniteAdapter();
        if (oldAdapter != null) {
            // Unregistered before the adapter changes, so the old adapter no longer moves this
            // pager.
            oldAdapter.unregisterDataSetObserver(countObserver);
        }
        super.setAdapter(adapter);
        ARInfiniteViewPagerAdapter infiniteAdapter = getInfiniteAdapter();
        // A new adapter always starts on real page 0.
        realPosition = 0;
        if (infiniteAdapter != null) {
            realCount = infiniteAdapter.getRealCount();
            infiniteAdapter.registerDataSetObserver(countObserver);
            if (infiniteAdapter.isLooping()) {
                // getCount() / 2 is real page 0. For example, 4 pages give 4000 positions and 2000
                // % 4 = 0, leaving 2000 positions to swipe in each direction.
                super.setCurrentItem(infiniteAdapter.getCount() / 2, false);
            }
        }
    }

    /**
     * @return the real position of the page shown
     */
    @Override
    public int getCurrentItem() {
        ARInfiniteViewPagerAdapter adapter = getInfiniteAdapter();
        // Without a looping-aware adapter, or while onSizeChanged runs, the pager's own position
        // is returned.
        return ((adapter != null) && !pagerPositions) ? adapter.getRealPosition(super.getCurrentItem()) : super.getCurrentItem();
    }

    /**
     * The pager itself reads getCurrentItem when its size changes, and needs its own position.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        pagerPositions = true;
        try {
            // The finally block clears the flag even if the call throws, so later callers never
            // get pager positions.
            super.onSizeChanged(w, h, oldw, oldh);
        } finally {
            pagerPositions = false;
        }
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /**
     * Shows the real page of the item, taken modulo the page count (-1 is the last page), going
     * there the shortest way round.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        ARInfiniteViewPagerAdapter adapter = getInfiniteAdapter();
        // Other adapters, and an adapter with no pages, get the item passed on unchanged.
        if ((adapter == null) || (adapter.getRealCount() == 0)) {
            super.setCurrentItem(item, smoothScroll);
        } else {
            int count = adapter.getRealCount();
            int target = adapter.getRealPosition(item);
            if (adapter.isLooping()) {
                // getCurrentItem here gives the real current page, and offset is the forward
                // distance to the target, wrapped into the range 0 to count - 1.
                int offset = adapter.getRealPosition(target - getCurrentItem());
                // Forward distances over half the count are taken backwards instead. For example,
                // with 5 pages, going from page 0 to page 4 gives offset 4, which becomes -1.
                if (offset > count / 2) {
                    offset -= count;
                }
                // Moves relative to the pager's own position, so the pager steps to the nearest
                // copy of the target instead of jumping across the looped range.
                super.setCurrentItem(super.getCurrentItem() + offset, smoothScroll);
            } else {
                // Without looping the item is still wrapped. For example, with 2 pages an item of
                // -1 shows page 1.
                super.setCurrentItem(target, smoothScroll);
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // null clears the listener without making a wrapper.
        super.setOnPageChangeListener((listener != null) ? wrap(listener) : null);
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        super.addOnPageChangeListener(wrap(listener));
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        OnPageChangeListener wrapped = wrappedListeners.remove(listener);
        // A listener that was never wrapped is passed on unchanged.
        super.removeOnPageChangeListener((wrapped != null) ? wrapped : listener);
    }

    /**
     * @return a listener that passes real positions on to the given one
     */
    private OnPageChangeListener wrap(final OnPageChangeListener listener) {
        OnPageChangeListener wrapped = new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScrolled(toReal(position), positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Positions are converted when the event arrives, using whatever adapter is set at
                // that moment.
                listener.onPageSelected(toReal(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Scroll states carry no position, so they pass through as they are.
                listener.onPageScrollStateChanged(state);
            }
        };
        wrappedListeners.put(listener, wrapped);
        return wrapped;
    }

    private int toReal(int position) {
        ARInfiniteViewPagerAdapter adapter = getInfiniteAdapter();
        return (adapter != null) ? adapter.getRealPosition(position) : position;
    }
}
