/*
 * Passes the context and view straight to FontUtils.applyFont, so the whole view tree gets the
 * application font; it keeps no state.
 */
package com.renrinix.freeflight3.application;

import android.content.Context;
import android.view.View;

import com.renrinix.freeflight3.utils.FontUtils;

/**
 * Look of the screens shown before the main activity.
 */
public class ThemeUtils {

    /**
     * Puts the application font on the view and everything in it.
     */
    public static void applyFont(Context context, View view) {
        FontUtils.applyFont(context, view);
    }
}
