package com.renrinix.arsdk.argraphics;

/**
 * Gravity manager for text view
 * Converts custom gravity flag values
 * to android.view.Gravity compatibles values
 *
 */
public class GravityManager {

    /**
     * Custom flags are one bit each, so several may be combined in one value and each is tested
     * independently below.
     */
    private static final int LEFT            = 0x01;
    private static final int RIGHT           = 0x02;
    private static final int CENTER_HORIZONTAL       = 0x04;
    private static final int TOP             = 0x08;
    private static final int BOTTOM          = 0x10;
    private static final int CENTER_VERTICAL       = 0x20;
    private static final int CENTER       = 0x40;

    /**
     * Convert given custom gravity values into android.view.Gravity compatible values
     * @param gravity the custom gravity flag values to convert
     * @return the android.view.Gravity compatible values
     */
    public static int convertCustomGravity (int gravity)
    {
        // With no recognised bit set the result stays 0, which is android.view.Gravity.NO_GRAVITY.
        int returnedGravity = 0;

        if ((gravity & TOP) == TOP)
        {
            returnedGravity |= android.view.Gravity.TOP;
        }
        if ((gravity & BOTTOM) == BOTTOM)
        {
            returnedGravity |= android.view.Gravity.BOTTOM;
        }
        if ((gravity & LEFT) == LEFT)
        {
            returnedGravity |= android.view.Gravity.LEFT;
        }
        if ((gravity & RIGHT) == RIGHT)
        {
            returnedGravity |= android.view.Gravity.RIGHT;
        }
        if ((gravity & CENTER_HORIZONTAL) == CENTER_HORIZONTAL)
        {
            returnedGravity |= android.view.Gravity.CENTER_HORIZONTAL;
        }
        if ((gravity & CENTER_VERTICAL) == CENTER_VERTICAL)
        {
            returnedGravity |= android.view.Gravity.CENTER_VERTICAL;
        }
        // Checked last, and combined by OR, so CENTER adds to any edge flags already collected
        // instead of replacing them.
        if ((gravity & CENTER) == CENTER)
        {
            returnedGravity |= android.view.Gravity.CENTER;
        }

        return returnedGravity;
    }
}
