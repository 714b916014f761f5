package com.renrinix.freeflight3.generic;

import android.view.MotionEvent;
import android.view.View;

/**
 * Callback for two-finger touch events routed by the touch controller.
 */
public interface ARTwoFingerTouchListener
{
    /**
     * This function is called when a Two finger touch is detected on Touch controller
     * @param touchFrame Touchframe from Touch controller
     * @param events Events of Two finger touch
     */
    void onTwoFingerTouch(View touchFrame, MotionEvent events);
}
