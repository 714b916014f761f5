/*
 * Walks a view tree depth first and gives each leaf the app typeface through ARFontUtils, with two
 * exceptions. Circular sliders get the typeface set on them directly, and drop-down lists are
 * handed whole to ARFontUtils instead of being walked into.
 */
package com.renrinix.freeflight3.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARDropDownList;
import com.renrinix.arsdk.argraphics.ARFontUtils;

/**
 * Puts the application font (assets/fonts/helveticaneue-condensedbold.otf) on a view hierarchy.
 */
public class FontUtils {

    /**
     * Like {@link ARFontUtils#applyFont(Context, View)}, and also reaches the circular sliders,
     * which draw their title and value themselves.
     */
    public static void applyFont(Context context, View view) {
        if (view instanceof ARCircularSlider) {
            ((ARCircularSlider) view).setTypeface(ARFontUtils.TYPEFACE.Helvetica(context));
        } else if ((view instanceof ViewGroup) && !(view instanceof ARDropDownList)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(context, group.getChildAt(i));
            }
        } else if (view != null) {
            // Reached by leaf views and by ARDropDownList, which is a ViewGroup but is not walked
            // into. A null child is skipped.
            ARFontUtils.applyFont(context, view);
        }
    }
}
