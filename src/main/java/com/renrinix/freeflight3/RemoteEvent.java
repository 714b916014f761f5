/*
 * Integer codes for remote-control inputs: the buttons use 0 to 10 and the joystick axes use 20 to
 * 23.
 */
package com.renrinix.freeflight3;

public class RemoteEvent
{
    public static final int REMOTECODE_BUTTON_TAKEOFF = 0;
    public static final int REMOTECODE_BUTTON_1 = 1;
    public static final int REMOTECODE_BUTTON_2 = 2;
    public static final int REMOTECODE_BUTTON_3 = 3;
    public static final int REMOTECODE_BUTTON_4 = 4;
    public static final int REMOTECODE_BUTTON_JOY_LEFT = 5;
    public static final int REMOTECODE_BUTTON_JOY_RIGHT= 6;
    public static final int REMOTECODE_BUTTON_R1 = 7;
    public static final int REMOTECODE_BUTTON_R2 = 8;
    public static final int REMOTECODE_BUTTON_L1 = 9;
    public static final int REMOTECODE_BUTTON_L2 = 10;
 
    /**
     * The axis codes start at 20, leaving a gap after the last button code, 10, so an axis code
     * can never equal a button code.
     */
    public static final int REMOTECODE_JOYSTICK_LEFT_X = 20;
    public static final int REMOTECODE_JOYSTICK_LEFT_Y = 21;
    public static final int REMOTECODE_JOYSTICK_RIGHT_X = 22;
    public static final int REMOTECODE_JOYSTICK_RIGHT_Y = 23;
}
