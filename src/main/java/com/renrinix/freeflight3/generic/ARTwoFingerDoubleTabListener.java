package com.renrinix.freeflight3.generic;

import android.view.MotionEvent;
import android.view.View;

/**
 * Callback for a two-finger double tap on the touch controller frame.
 */
public interface ARTwoFingerDoubleTabListener
{
    
    /**
     * This function is called when a Two finger double tap is detected on Touch controller
     * @param touchFrame Touchframe from Touch controller
     * @param events Events of Two finger double tap 
     */
    void onTwoFingerDoubleTap(View touchFrame, MotionEvent events);
}
