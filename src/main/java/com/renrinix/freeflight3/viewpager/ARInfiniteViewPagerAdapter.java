/*
 * Lays out fragment pages for a pager, repeating them LOOPS times when there are enough pages to
 * loop. Every pager position is mapped to a real position before the subclass is called. Pages are
 * added or re-attached in instantiateItem and detached in destroyItem, all on one transaction per
 * pager update, which finishUpdate commits at once. setPrimaryItem turns on the menu and
 * visibility hint of the current page only. getItemPosition finds a fragment's real position by
 * its tag, which lets the subclass drop pages.
 */
package com.renrinix.freeflight3.viewpager;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment pages that loop: with three pages or more the pager holds LOOPS copies of the real
 * pages, so that swiping past the last page shows the first one again and back. Subclasses deal
 * in real positions (0 to getRealCount() - 1) only. Each page's fragment is added under the tag
 * the subclass gives for its real position, and is detached (kept in the fragment manager) when
 * scrolled away, so getItem can find it there again.
 */
public abstract class ARInfiniteViewPagerAdapter extends PagerAdapter {

    /** Copies of the real pages laid end to end; even, so the middle copy starts at a real 0. */
    static final int LOOPS = 1000;
    /** Fewer pages than this do not loop: one page would have to show on both sides of itself. */
    static final int MIN_LOOPING_COUNT = 3;

    private final FragmentManager fragmentManager;
    /**
     * Opened by the first add, attach or detach of a pager update and kept open until
     * finishUpdate, so the whole update lands in one commit.
     */
    private FragmentTransaction currentTransaction;
    /**
     * The only fragment whose menu and user visibility hint are on.
     */
    private Fragment currentPrimaryItem;

    public ARInfiniteViewPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public FragmentManager getAttachedFragmentManager() {
        return fragmentManager;
    }

    /**
     * @return the number of real pages
     */
    public abstract int getRealCount();

    /**
     * @return the fragment of a real position, found in the fragment manager or new
     */
    public abstract Fragment getItem(int realPosition);

    /**
     * @return the tag of the fragment at a real position
     */
    public abstract String getTagForFragment(int realPosition, Fragment fragment);

    /**
     * @return whether a page's fragment still belongs at its real position; by default it does
     */
    public boolean existInDataSet(Object object, int realPosition) {
        // Returning false for a fragment makes getItemPosition answer POSITION_NONE, so the pager
        // removes that page.
        return true;
    }

    public boolean isLooping() {
        // Two pages do not loop: getCount is then 2 and the pager stops at each end.
        return getRealCount() >= MIN_LOOPING_COUNT;
    }

    @Override
    public int getCount() {
        // For example, 5 real pages give 5000 pager positions.
        return isLooping() ? getRealCount() * LOOPS : getRealCount();
    }

    /**
     * @return the real position shown at a pager position
     */
    public int getRealPosition(int position) {
        int count = getRealCount();
        // The second modulo makes negative positions wrap: -1 with 5 pages gives (-1 + 5) % 5 = 4.
        // With no pages the result is 0 rather than a division by zero.
        return (count == 0) ? 0 : ((position % count) + count) % count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int realPosition = getRealPosition(position);
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(realPosition);
        String tag = getTagForFragment(realPosition, fragment);
        // A fragment the manager already knows is re-attached. A new one is added into the pager's
        // view under its tag, so later lookups by that tag find it.
        if (fragment.isAdded() || fragment.isDetached()) {
            // already in the fragment manager (detached when it was scrolled away)
            currentTransaction.attach(fragment);
        } else {
            currentTransaction.add(container.getId(), fragment, tag);
        }
        // A new page starts hidden; setPrimaryItem turns on only the current one.
        if (fragment != currentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        destroyItemAtRealPosition(container, getRealPosition(position), object);
    }

    /**
     * Detaches the page of a real position.
     */
    public void destroyItemAtRealPosition(ViewGroup container, int realPosition, Object object) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        // Detaching destroys the view but keeps the fragment and its tag in the manager, so
        // instantiateItem can attach it again.
        currentTransaction.detach((Fragment) object);
    }

    @Override
    public int getItemPosition(Object object) {
        int position = POSITION_NONE;
        if (object instanceof Fragment) {
            // Tries each real position's tag against the fragment's own tag. A fragment whose tag
            // no position claims gets POSITION_NONE.
            for (int realPosition = 0; realPosition < getRealCount(); realPosition++) {
                String tag = getTagForFragment(realPosition, (Fragment) object);
                if ((tag != null) && tag.equals(((Fragment) object).getTag())) {
                    position = existInDataSet(object, realPosition) ? POSITION_UNCHANGED : POSITION_NONE;
                    break;
                }
            }
        }
        return position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            // A null object only turns the old page off.
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // Committed now so that fragments added in this update are in the manager before the
            // next instantiateItem asks getItem for them. Allowing state loss lets the commit run
            // even after the activity has saved its state.
            currentTransaction.commitNowAllowingStateLoss();
            currentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A view belongs to a page only if it is that fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // The adapter keeps no state of its own to restore.
        return null;
    }
}
