/*
 * Loads the application font once and pushes it down a view tree. applyFont gets the cached
 * typeface and walks the views depth first, setting it on text views and on the custom controls
 * that accept a typeface, and recursing into any other view group.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives the application font to text views, buttons and segmented controls.
 */
public class ARFontUtils {

    private static final String TAG = ARFontUtils.class.getSimpleName();

    /** Asset path of the application font. */
    public static final String FONT_ASSET_PATH = "fonts/helveticaneue-condensedbold.otf";

    /**
     * The typefaces of the application, loaded from the assets once.
     */
    public static final class TYPEFACE {

        /**
         * Cached for the whole process, and read and written only inside the synchronized getter.
         */
        private static Typeface helvetica;

        private TYPEFACE() {
        }

        /**
         * The application font, or the default bold font when the asset cannot be read.
         */
        public static synchronized Typeface Helvetica(Context context) {
            if (helvetica == null) {
                try {
                    // The application context's assets are used, so the cached typeface does not
                    // depend on which context was passed in.
                    helvetica = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_ASSET_PATH);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Cannot load " + FONT_ASSET_PATH + ": " + e);
                    // The fallback is cached too, so a failed load is not tried again.
                    helvetica = Typeface.DEFAULT_BOLD;
                }
            }
            return helvetica;
        }
    }

    private ARFontUtils() {
    }

    /**
     * Sets the application font on the view and on every view below it (a button's label
     * included).
     */
    public static void applyFont(Context context, View view) {
        Typeface typeface = TYPEFACE.Helvetica(context);
        applyTypeface(view, typeface);
    }

    private static void applyTypeface(View view, Typeface typeface) {
        // The checks stop at the first match, and a matched view is not descended into; only a
        // view matching none of the listed types but being a ViewGroup has its children walked. A
        // button is a TextView, so it is set directly.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ARSegmentedControl) {
            ((ARSegmentedControl) view).setTypeface(typeface);
        } else if (view instanceof SegmentedControl) {
            ((SegmentedControl) view).setTypeface(typeface);
        } else if (view instanceof ARDropDownList) {
            ((ARDropDownList) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i), typeface);
            }
        }
    }
}
