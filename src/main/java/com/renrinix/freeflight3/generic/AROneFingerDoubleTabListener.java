/*
 * Callback receiving the view and motion event of a one-finger double tap.
 */
package com.renrinix.freeflight3.generic;

import android.view.MotionEvent;
import android.view.View;

public interface AROneFingerDoubleTabListener
{
    public abstract void onOneFingerDoubleTap(View view, MotionEvent event);
    
}
