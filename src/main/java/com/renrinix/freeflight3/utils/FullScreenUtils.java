/*
 * Sets the system UI flags on an activity's decor view. One call turns on sticky immersive mode
 * with both bars hidden and the layout drawn under them; the other clears every flag to bring the
 * bars back. A null activity or window makes either call do nothing.
 */
package com.renrinix.freeflight3.utils;

import android.app.Activity;
import android.view.View;

/**
 * Hides and brings back the system bars while a piloting screen is shown.
 */
public class FullScreenUtils {

    /**
     * The LAYOUT_* flags lay the content out as if the bars were already hidden, so it does not
     * jump when they hide or reappear.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void enterImmersiveMode(Activity activity) {
        setSystemUiVisibility(activity, IMMERSIVE_FLAGS);
    }

    public static void exitImmersiveMode(Activity activity) {
        setSystemUiVisibility(activity, View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private static void setSystemUiVisibility(Activity activity, int flags) {
        if ((activity != null) && (activity.getWindow() != null)) {
            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }
}
