/*
 * A ViewPager that ignores touch input, so pages change only through setCurrentItem, such as from
 * tab taps. It refuses to move to tab ids registered as having no view. The fragment registers
 * these ids, then reads them back to pick page classes and tab colours.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ARPilotingDetailsViewPager extends ViewPager
{
    private Set<Integer> noViewTabIdList;

    private Set<Integer> disableSlideTabList;

    public ARPilotingDetailsViewPager(Context context)
    {
        super(context);
    }

    public ARPilotingDetailsViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Both touch methods return false, so swipes never reach the pager.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent arg0)
    {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return false;
    }

    @Override
    public void setCurrentItem(int item)
    {
        // A tab registered as having no view is never selected, so the current page stays where it
        // is.
        if (noViewTabIdList == null || !noViewTabIdList.contains(item))
        {
            super.setCurrentItem(item);
        }
    }

    public void addTabIdWithoutView(int tabId)
    {
        if (noViewTabIdList == null)
        {
            noViewTabIdList = new HashSet<Integer>();
        }

        noViewTabIdList.add(tabId);
    }

    public boolean isTabHasView(int tabId)
    {
        // With no ids registered, every tab counts as having a view.
        boolean retVal = true;
        if (noViewTabIdList != null)
        {
            if (!noViewTabIdList.contains(tabId))
            {
                retVal = true;
            }
            else
            {
                retVal = false;
            }
        }
        return retVal;
    }

    public Iterator<Integer> getTabIdWithoutViewList()
    {
        // Returns null instead of an empty iterator, and callers test for null.
        return (noViewTabIdList == null || noViewTabIdList.isEmpty()) ? null : noViewTabIdList.iterator();
    }


    /**
     * Kept in a set of its own; setCurrentItem consults only the no-view set.
     */
    public void addDisableSlideTabId(int tabId)
    {
        if (disableSlideTabList == null)
        {
            disableSlideTabList = new HashSet<Integer>();
        }
        disableSlideTabList.add(tabId);
    }

}
