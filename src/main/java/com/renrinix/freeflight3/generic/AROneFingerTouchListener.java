/*
 * Callback receiving the view, an integer state and the event for one-finger touches.
 */
package com.renrinix.freeflight3.generic;

import android.view.MotionEvent;
import android.view.View;

public interface AROneFingerTouchListener
{
    public abstract void onOneFingerTouch(View view, int state, MotionEvent event);
}
