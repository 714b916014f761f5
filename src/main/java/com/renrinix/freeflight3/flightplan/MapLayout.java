/*
 * Wraps the map view so a listener sees every touch first and can keep down and move events from
 * the map; it also reports each size change.
 */
package com.renrinix.freeflight3.flightplan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Layout holding the map: it reports its size, and shows each touch to a listener before the map
 * gets it. A move the listener consumes (an object being dragged) does not reach the map, so the
 * map does not pan under it.
 */
public class MapLayout extends FrameLayout
{
    private OnMapUserActionListener onMapUserActionListener;
    private OnMapLayoutSizeChangedListener onMapLayoutSizeChangedListener;

    public MapLayout(Context context)
    {
        super(context);
    }

    public MapLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnMapUserActionListener(OnMapUserActionListener listener)
    {
        onMapUserActionListener = listener;
    }

    public void setOnMapLayoutSizeChangedListener(OnMapLayoutSizeChangedListener listener)
    {
        onMapLayoutSizeChangedListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Read once, so a listener swapped during this call is not half used.
        final OnMapUserActionListener listener = onMapUserActionListener;
        boolean consumed = false;
        if (listener != null)
        {
            // Coordinates are those of the first pointer, in this view's pixels, truncated to int.
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    consumed = listener.onMapTouched(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    consumed = listener.onMapMotion(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                // Up and cancel are never consumed, so the map always sees the gesture end, even
                // when the listener took the moves.
                case MotionEvent.ACTION_CANCEL:
                    listener.onMapReleased();
                    break;
                // Extra pointers, as in a pinch, go only to the map.
                default:
                    break;
            }
        }
        // When the listener consumed the event, super is skipped and the map never receives it.
        return consumed || super.dispatchTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // w and h are the new size in pixels; the old size is not passed on.
        if (onMapLayoutSizeChangedListener != null)
        {
            onMapLayoutSizeChangedListener.onSizeChanged(w, h);
        }
    }
}
