package com.renrinix.arsdk.argraphics;

/**
 * listener interface for classes concrete implementation in order to intercept
 * ARJoystick callbacks
 */
public interface ARJoystickListener {

    /**
     * Value is in [-1, 1], or one-sided when the thumb rests at an edge, with positive meaning
     * right or up.
     */
    void onValueChangedInDirection( ARJoystick joystick, float value, ARJoystick.eARJOYSTICK_DIRECTION direction );

    void onDoubleTap( ARJoystick joystick );
    /**
     * onDoubleTap is called only when this returns true.
     */
    boolean shouldImplementDoubleTap();

    void onPressed( ARJoystick joystick, boolean pressed );
}
