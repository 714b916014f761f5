/*
 * Builds ARTheme color settings for Academy widgets from the app's color resources, one static
 * getter per widget kind. The rename and delete button themes start from the register button
 * theme. The edit button theme copies the application's default button theme, and the other themes
 * start from a plain ARTheme.
 */
package com.renrinix.freeflight3.ARAcademy;

import android.content.res.Resources;
import android.graphics.Color;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

public class ARAcademyTheme {

    /**
     * Starts from the default button theme and overrides background, foreground and text colors
     * for the normal, highlighted and disabled states.
     */
    public static ARTheme getDronesRegisterButtonTheme()
    {
        ARTheme theme = ApplicationTheme.buttonDefaultTheme();
        Resources r = ARApplication.getAppContext().getResources();
        theme.getColorSetDisabled().setBackgroundColor(Color.TRANSPARENT);
        theme.getColorSetNormal().setBackgroundColor(r.getColor(R.color.academy_drones_register_button_normal_bg));
        theme.getColorSetNormal().setForegroundColor(r.getColor(R.color.academy_drones_register_button_normal_fg));
        theme.getColorSetNormal().setTextColor(r.getColor(R.color.academy_drones_register_button_normal_text));
        theme.getColorSetHighlighted().setBackgroundColor(r.getColor(R.color.academy_drones_register_button_highlighted_bg));
        theme.getColorSetHighlighted().setForegroundColor(r.getColor(R.color.academy_drones_register_button_highlighted_fg));
        theme.getColorSetHighlighted().setTextColor(r.getColor(R.color.academy_drones_register_button_highlighted_text));
        theme.getColorSetDisabled().setBackgroundColor(r.getColor(R.color.academy_drones_register_button_disabled_bg));
        theme.getColorSetDisabled().setForegroundColor(r.getColor(R.color.academy_drones_register_button_disabled_fg));
        theme.getColorSetDisabled().setTextColor(r.getColor(R.color.academy_drones_register_button_disabled_text));
        return theme;
    }

    /**
     * Uses the register theme's highlighted colors for the normal state, then gives the
     * highlighted state the register button's normal text color.
     */
    public static ARTheme getDronesRenameButtonTheme()
    {
        ARTheme theme = getDronesRegisterButtonTheme();
        Resources r = ARApplication.getAppContext().getResources();
        theme.setColorSetNormal(theme.getColorSetHighlighted());
        theme.getColorSetHighlighted().setTextColor(r.getColor(R.color.academy_drones_register_button_normal_text));
        return theme;
    }

    /**
     * Delete buttons share every register button color.
     */
    public static ARTheme getDronesDeleteButtonTheme()
    {
        return getDronesRegisterButtonTheme();
    }

    /**
     * Background and foreground use the same drone image color in the normal and disabled states.
     * The highlighted state keeps the ARTheme defaults.
     */
    public static ARTheme getDroneImageTheme()
    {
        ARTheme theme = new ARTheme();
        Resources r = ARApplication.getAppContext().getResources();
        theme.getColorSetNormal().setBackgroundColor(r.getColor(R.color.academy_drones_image_color));
        theme.getColorSetNormal().setForegroundColor(r.getColor(R.color.academy_drones_image_color));
        theme.getColorSetDisabled().setBackgroundColor(r.getColor(R.color.academy_drones_image_color));
        theme.getColorSetDisabled().setForegroundColor(r.getColor(R.color.academy_drones_image_color));
        return theme;
    }

    /**
     * Copies the default button theme, then gives it a transparent normal background and white
     * text. The highlighted state is filled with the activation main color.
     */
    public static ARTheme getEditButtonTheme ()
    {
        ARTheme theme = new ARTheme(ApplicationTheme.buttonDefaultTheme());
        Resources r = ARApplication.getAppContext().getResources();
        theme.getColorSetNormal().setTextColor(r.getColor(R.color.white));
        theme.getColorSetNormal().setBackgroundColor(Color.TRANSPARENT);
        theme.getColorSetHighlighted().setTextColor(r.getColor(R.color.white));
        theme.getColorSetHighlighted().setForegroundColor(r.getColor(R.color.activation_main_color));
        theme.getColorSetHighlighted().setBackgroundColor(r.getColor(R.color.activation_main_color));
        return theme;
    }

    /**
     * Only the normal state is set: a transparent background, with the profile color used for both
     * foreground and text.
     */
    public static ARTheme getProfilTheme()
    {
        ARTheme theme = new ARTheme();
        Resources r = ARApplication.getAppContext().getResources();
        theme.getColorSetNormal().setBackgroundColor(Color.TRANSPARENT);
        theme.getColorSetNormal().setForegroundColor(r.getColor(R.color.academy_profile_color));
        theme.getColorSetNormal().setTextColor(r.getColor(R.color.academy_profile_color));
        return theme;
    }
}
