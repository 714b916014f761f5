/*
 * Adds to ScrollView three flags that callers set. During a drag it asks its parent to stop
 * intercepting touches, so an enclosing container does not take the gesture, unless
 * disallowParentToInterceptTouchEvent is true. When disallowScrollingByKeys is true, every key
 * event is reported as unhandled and ScrollView's own key handling is skipped.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ARScrollView extends ScrollView
{
    
    private boolean disallowParentToInterceptTouchEvent = false;
    
    private boolean disallowScrollingByKeys = false;
    
    private boolean isScrollable = true;

    public ARScrollView(Context context)
    {
        super(context);
    }
    
    public ARScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public ARScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only ACTION_MOVE sends the request, and the parent is checked for null because a
        // detached view has none. ScrollView still handles the touch in either case.
        if(!disallowParentToInterceptTouchEvent && 
                event.getAction() == MotionEvent.ACTION_MOVE && 
                getParent() != null)
        {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        
        return super.onTouchEvent(event);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Returning false marks the key as not consumed, so arrow or page keys cannot scroll this
        // view.
        return (disallowScrollingByKeys) ? false : super.dispatchKeyEvent(event);
    }
    
    public boolean isScrollable()
    {
        return isScrollable;
    }
    
    public void setScrollable(boolean isScrollable)
    {
        this.isScrollable = isScrollable;
    }
    
    public boolean isDisallowParentToInterceptTouchEvent()
    {
        return disallowParentToInterceptTouchEvent;
    }

    public void setDisallowParentToInterceptTouchEvent(boolean disallowParentToInterceptTouchEvent)
    {
        this.disallowParentToInterceptTouchEvent = disallowParentToInterceptTouchEvent;
    }

    public boolean isDisallowScrollingByKeys()
    {
        return disallowScrollingByKeys;
    }

    public void setDisallowScrollingByKeys(boolean disallowScrollingByKeys)
    {
        this.disallowScrollingByKeys = disallowScrollingByKeys;
    }
}
