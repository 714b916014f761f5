/*
 * Gives the settings pages one shared theme applicator that picks a specific theme for certain
 * widget kinds. Circular sliders always get a theme: one built from the custom theme when there is
 * one, and the fixed settings circle theme otherwise. The other listed widgets get a theme only
 * when a custom theme is given. The applicator returns whether it set a theme itself, so the
 * caller can tell the views it handled from those it left alone.
 */
package com.renrinix.freeflight3.utils;

import android.view.View;

import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARCustomTheme;
import com.renrinix.arsdk.argraphics.ARDropDownList;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;

/**
 * Theming rules shared by the settings pages.
 */
public class ThemeUtils {

    /**
     * Circular sliders always get the settings circle look; with a product's custom colors the
     * buttons, check boxes, segmented controls, drop-down lists and edit texts take those colors.
     * Any other view is left to the theme being applied.
     */
    private static final ARTheme.ThemeApplicator SETTINGS_THEME_APPLICATOR = new ARTheme.ThemeApplicator() {
        @Override
        public boolean applyTheme(View view, ARTheme theme, ARCustomTheme customTheme) {
            // Stays null for any view this applicator does not theme, which makes the return value
            // false.
            ARTheme specific = null;
            if (view instanceof ARCircularSlider) {
                specific = (customTheme != null) ? ApplicationTheme.generateCircularSliderTheme(customTheme)
                        : ApplicationTheme.getPilotingSettingsCircleTheme();
                ((ARCircularSlider) view).setARTheme(specific);
            } else if (customTheme != null) {
                // Only the first matching branch runs, so if a view were an instance of more than
                // one of these types, the earlier type's theme would be used.
                if (view instanceof ARSegmentedControl) {
                    specific = ApplicationTheme.generateSegmentedControlTheme(customTheme);
                    ((ARSegmentedControl) view).setARTheme(specific);
                } else if (view instanceof ARDropDownList) {
                    specific = ApplicationTheme.generateARDropDownListTheme(customTheme);
                    ((ARDropDownList) view).setARTheme(specific);
                } else if (view instanceof AREditText) {
                    specific = ApplicationTheme.generateAREdittextTheme(customTheme);
                    ((AREditText) view).setARTheme(specific);
                } else if (view instanceof ARButton) {
                    specific = ApplicationTheme.generateButtonTheme(customTheme);
                    ((ARButton) view).setARTheme(specific);
                }
            }
            // True means a theme was set here. For example, an ARButton with no custom theme is
            // not touched and gets false.
            return specific != null;
        }
    };

    /**
     * The applicator has no fields, so every page shares this one instance.
     */
    public static ARTheme.ThemeApplicator getSettingsThemeApplicator() {
        return SETTINGS_THEME_APPLICATOR;
    }
}
