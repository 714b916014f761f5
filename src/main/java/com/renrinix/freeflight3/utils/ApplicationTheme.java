/*
 * Builds the ARTheme objects that give each kind of control its colors for normal, prehighlighted,
 * highlighted, checked and disabled states. Each public factory returns a new ARTheme. Many start
 * from a base factory, such as getHomeCellTheme, buttonDefaultTheme, getPilotingButtonsTheme,
 * getPilotingSettingsTheme, getFormScreenTheme or getActivationScreenTheme, and then overwrite
 * chosen values, so editing a base changes every derived theme except where a derived theme
 * overwrites the same value. Colors come from app resources through
 * ARApplication.getAppContext().getResources(), from fixed ARGB literals, or from an ARCustomTheme
 * that is passed in. Translucent and paler variants come from the alpha and blending helpers. The
 * class holds no mutable state.
 */
package com.renrinix.freeflight3.utils;

import android.animation.ArgbEvaluator;
import android.content.res.Resources;
import android.graphics.Color;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.ARCustomTheme;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.arutils.R;

public class ApplicationTheme {
    /**
     * Already opaque (alpha 0xff), so directorModeTheme's applyAlphaOnColor with 0xff passes it
     * through unchanged as the normal background.
     */
    private static final int DIRECTOR_MODE_COLOR = 0xff42ac7a; // solid fill
    // color
    private static final int FLIGHT_PLAN_COLOR = 0xff309dd8; // solid fill
    // color
    private static final int MEDIA_GALLERY_COLOR = 0xfff3ab25; // solid fill
    // color

    private static final int MAP_MY_HOUSE_COLOR = Color.rgb(244, 97, 75);

    private static final int ACADEMY_COLOR = Color.rgb(128, 128, 128);
    /**
     * Color.rgb fixes alpha at 0xff, so this equals 0xffb4b4b4; mediaPlayerTheme applies alpha
     * 0xff again, which leaves it unchanged.
     */
    private static final int MEDIA_PLAYER_COLOR = Color.rgb(180, 180, 180);

    /**
     * Rebuilds colorValue with alphaValue as its alpha byte and keeps red, green and blue;
     * alphaValue is expected in 0..255 like the other Color.argb components. Example: (0xff309dd8,
     * 0x80) gives 0x80309dd8. The result matches makeColorTransparent's, but this method takes the
     * alpha as 0..255 rather than as a value already shifted into the top byte.
     */
    public static int applyAlphaOnColor(int colorValue, int alphaValue) {
        int red = Color.red(colorValue);
        int green = Color.green(colorValue);
        int blue = Color.blue(colorValue);

        return Color.argb(alphaValue, red, green, blue);
    }
    
    /**
     * Uses ArgbEvaluator to blend the color 30% of the way toward opaque white, channel by
     * channel; a fraction of 0 would return the color itself and 1 pure white. Because white's
     * alpha is 0xff, an opaque input stays opaque and a translucent one gains opacity. evaluate
     * returns an Object, hence the Integer cast and unboxing.
     */
    public static int getLighterColor( int color )
    {
    	return (Integer) new ArgbEvaluator().evaluate(0.3f, color, 0xffffffff );
    }
    
    /**
     * Same blend as getLighterColor but 60% toward white, so the result is paler; the piloting
     * settings and form screen factories use it to derive prehighlighted colors from a main color.
     */
    public static int getFocusLighterColor( int color )
    {
    	return (Integer) new ArgbEvaluator().evaluate(0.6f, color, 0xffffffff );
    }
    

    /**
     * for sidebar sections
     */
    public static ARTheme sidebarSectionTheme() {
        // Builds on sidebarCellTheme, then copies the highlighted background into the disabled
        // set. sidebarCellTheme never sets a highlighted background, so the copied value is
        // whatever a new ARTheme holds there. The int is copied at this moment, so later changes
        // to the highlighted set do not carry over to the disabled one.
        ARTheme theme = sidebarCellTheme();
        // disabled
        theme.getColorSetDisabled().setBackgroundColor(
                theme.getColorSetHighlighted().getBackgroundColor());
        // Disabled text is resolved from the white resource, not from the literal 0xffffffff used
        // elsewhere, so it follows any override of that resource.
        theme.getColorSetDisabled().setTextColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.white));
        return theme;
    }

    /**
     * for image buttons (zoom controls) or buttons on color background
     */
    public static ARTheme buttonDefaultTheme() {
        // Configures only the highlighted set: a white background with gray foreground and text,
        // all from resources. Every other set keeps the defaults of a new ARTheme.
        // getHomeCellTheme, the list bar themes and the checkbox theme replace all three
        // highlighted values. getRedButtonTheme keeps them as they are, and the list row themes
        // keep the gray foreground and text.
        ARTheme theme = new ARTheme();

        // highlighted
        theme.getColorSetHighlighted().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.white));
        theme.getColorSetHighlighted().setForegroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.gray));
        theme.getColorSetHighlighted().setTextColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.gray));

        return theme;
    }

    /**
     * Derives from getHomeCellTheme, which already turned the prehighlighted state on, then clears
     * the normal background and swaps in the piloting prehighlighted and highlighted backgrounds.
     * The ar_grey foreground and text assignments repeat what getHomeCellTheme set, so they only
     * take effect if that base changes.
     */
    public static ARTheme getPilotingCellTheme() {
        ARTheme theme = getHomeCellTheme();
        // 0 is ARGB with alpha 0, fully transparent, so whatever lies behind the cell shows
        // through in the normal state.
        theme.getColorSetNormal().setBackgroundColor(0);
        theme.getColorSetPrehighlighted().setBackgroundColor(
                ARApplication
                        .getAppContext()
                        .getResources()
                        .getColor(R.color.welcome_piloting_prehighlighted));
        theme.getColorSetPrehighlighted().setTextColor(
                ARApplication
                        .getAppContext()
                        .getResources()
                        .getColor(R.color.ar_grey));
        theme.getColorSetPrehighlighted().setForegroundColor(
                ARApplication
                        .getAppContext()
                        .getResources()
                        .getColor(R.color.ar_grey));
        theme.getColorSetHighlighted().setBackgroundColor(
                ARApplication
                        .getAppContext()
                        .getResources()
                        .getColor(R.color.welcome_piloting_highlighted));
        theme.getColorSetHighlighted().setTextColor(
                ARApplication
                        .getAppContext()
                        .getResources()
                        .getColor(R.color.ar_grey));
        theme.getColorSetHighlighted().setForegroundColor(
                ARApplication
                        .getAppContext()
                        .getResources()
                        .getColor(R.color.ar_grey));

        return theme;
    }

    /**
     * Sets only the normal foreground. applyAlphaOnColor with 0xff returns FLIGHT_PLAN_COLOR
     * unchanged (0xff309dd8) because the constant is already opaque. sidebarSectionTheme builds on
     * this theme, and progressBarTheme builds on sidebarSectionTheme.
     */
    public static ARTheme sidebarCellTheme() {
        ARTheme theme = new ARTheme();

        theme.getColorSetNormal().setForegroundColor(
                applyAlphaOnColor(FLIGHT_PLAN_COLOR, 0xff));

        return theme;
    }

    /**
     * Base for the single-color cell factories below. It turns the prehighlighted state on and
     * fills the prehighlighted and highlighted sets, leaving the normal background for derived
     * factories such as flightPlanTheme to pick. All three highlighted values from
     * buttonDefaultTheme are replaced here, so none of that base's colors survive.
     */
    public static ARTheme getHomeCellTheme() {
        // Fetched once and reused for the four ar_grey lookups below.
        Resources r = ARApplication.getAppContext().getResources();

        ARTheme theme = buttonDefaultTheme();
        // Every factory that starts from this method inherits the flag without setting it again.
        theme.setHasPrehighlightedState(true);

        // White at alpha 0x88, which is 136 of 255 or about 53% opacity.
        theme.getColorSetNormal().setForegroundColor(0x88ffffff);

        theme.getColorSetPrehighlighted().setForegroundColor(
                r.getColor(R.color.ar_grey));
        theme.getColorSetPrehighlighted().setTextColor(
                r.getColor(R.color.ar_grey));
        // Prehighlighted and highlighted both use ar_grey for foreground and text, so the two
        // states differ only in background: opaque white here, and the slightly darker opaque
        // 0xffdddddd when highlighted.
        theme.getColorSetPrehighlighted().setBackgroundColor(0xffffffff);

        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.ar_grey));
        theme.getColorSetHighlighted().setTextColor(
                r.getColor(R.color.ar_grey));
        theme.getColorSetHighlighted().setBackgroundColor(0xffdddddd);

        return theme;
    }

    /**
     * flight plan
     */
    public static ARTheme flightPlanTheme() {
        // Only the normal background differs from getHomeCellTheme. mapTheme reads the same
        // welcome_roadplan resource, so the two factories return identical colors.
        ARTheme theme = getHomeCellTheme();
        theme.getColorSetNormal().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.welcome_roadplan));
        return theme;
    }

    /**
     * map
     */
    public static ARTheme mapTheme() {
        // Gives the same result as flightPlanTheme; pointing either factory at another resource is
        // what would make them differ.
        ARTheme theme = getHomeCellTheme();
        theme.getColorSetNormal().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.welcome_roadplan));
        return theme;
    }

    /**
     * media gallery
     */
    public static ARTheme mediaGalleryTheme() {
        // Like the other cell factories, changes only the normal background of getHomeCellTheme
        // and keeps its prehighlighted and highlighted colors.
        ARTheme theme = getHomeCellTheme();
        theme.getColorSetNormal().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.welcome_gallery));
        return theme;
    }

    /**
     * wifi manager
     */
    public static ARTheme wifiManagerTheme() {
        ARTheme theme = getHomeCellTheme();
        theme.getColorSetNormal().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.welcome_wifi_manager));
        return theme;
    }

    /**
     * media player
     */
    public static ARTheme mediaPlayerTheme() {
        // Takes the normal background from the MEDIA_PLAYER_COLOR constant (0xffb4b4b4) rather
        // than from a resource, so resource overrides do not affect it.
        ARTheme theme = getHomeCellTheme();
        theme.getColorSetNormal().setBackgroundColor(
                applyAlphaOnColor(MEDIA_PLAYER_COLOR, 0xff));
        return theme;
    }

    /**
     * Like mediaPlayerTheme, takes the normal background from a constant: 0xff42ac7a, passed
     * through applyAlphaOnColor unchanged.
     */
    public static ARTheme directorModeTheme() {
        ARTheme theme = getHomeCellTheme();
        theme.getColorSetNormal().setBackgroundColor(
                applyAlphaOnColor(DIRECTOR_MODE_COLOR, 0xff));
        return theme;
    }

    /**
     * buy drones
     */
    public static ARTheme buyTheme() {
        ARTheme theme = getHomeCellTheme();
        theme.getColorSetNormal().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.welcome_buydrone));
        return theme;
    }

    public static ARTheme helpTheme() {
        ARTheme theme = getHomeCellTheme();
        theme.getColorSetNormal().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.welcome_help));
        return theme;
    }

    /**
     * This factory and the four academy factories after it differ only in the resource used for
     * the normal background; prehighlighted and highlighted come unchanged from getHomeCellTheme.
     */
    public static ARTheme academyTheme() {
        ARTheme theme = getHomeCellTheme();
        theme.getColorSetNormal().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.welcome_academy));
        return theme;
    }

    public static ARTheme academyDronesTheme() {
        ARTheme theme = getHomeCellTheme();
        theme.getColorSetNormal().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.welcome_academy_drones));
        return theme;
    }

    public static ARTheme academyPilotingsTheme() {
        ARTheme theme = getHomeCellTheme();
        theme.getColorSetNormal().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.welcome_academy_pilotings));
        return theme;
    }

    public static ARTheme academyProfileTheme() {
        ARTheme theme = getHomeCellTheme();
        theme.getColorSetNormal().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.welcome_academy_profile));
        return theme;
    }

    public static ARTheme academyInviteTheme() {
        ARTheme theme = getHomeCellTheme();
        theme.getColorSetNormal().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.welcome_academy_invite));
        return theme;
    }

    public static ARTheme updaterTheme() {
        ARTheme theme = getHomeCellTheme();
        theme.getColorSetNormal().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.welcome_updates));
        return theme;
    }

    /**
     * for joystick buttons
     */
    public static ARTheme joystickTheme() {
        // Returns an untouched ARTheme, so every color and state flag is ARTheme's own default;
        // getSpinnerTheme does the same.
        return new ARTheme();
    }

    /**
     * Normal is a white background with positive green text. Prehighlighted puts white text on the
     * positive prehighlighted tint, and highlighted fills the background with the same green. No
     * foreground is set in any state.
     */
    public static ARTheme validationButtonTheme() {
        Resources r = ARApplication.getAppContext().getResources();
        ARTheme theme = new ARTheme();
        theme.setHasPrehighlightedState(true);
        theme.getColorSetNormal().setBackgroundColor(0xffffffff);
        theme.getColorSetNormal().setTextColor(
                r.getColor(R.color.positive_action_green));
        theme.getColorSetPrehighlighted().setBackgroundColor(
                r.getColor(R.color.positive_prehighlighted));
        theme.getColorSetPrehighlighted().setTextColor(0xffffffff);
        theme.getColorSetHighlighted().setBackgroundColor(
                r.getColor(R.color.positive_action_green));
        theme.getColorSetHighlighted().setTextColor(0xffffffff);
        return theme;
    }

    /**
     * Same three-state layout as validationButtonTheme, using the negative red resources;
     * foregrounds stay at ARTheme defaults in both.
     */
    public static ARTheme cancelationButtonTheme() {
        Resources r = ARApplication.getAppContext().getResources();
        ARTheme theme = new ARTheme();
        theme.setHasPrehighlightedState(true);
        theme.getColorSetNormal().setBackgroundColor(0xffffffff);
        theme.getColorSetNormal().setTextColor(
                r.getColor(R.color.negative_action_red));
        theme.getColorSetPrehighlighted().setBackgroundColor(
                r.getColor(R.color.negative_prehighlighted));
        theme.getColorSetPrehighlighted().setTextColor(0xffffffff);
        theme.getColorSetHighlighted().setBackgroundColor(
                r.getColor(R.color.negative_action_red));
        theme.getColorSetHighlighted().setTextColor(0xffffffff);
        return theme;
    }

    /**
     * Sets only the highlighted background. settingsLabelTheme starts here and sets that same
     * background to 0, so nothing from this method survives in the label theme.
     */
    public static ARTheme settingsTheme() {
        ARTheme theme = new ARTheme();
        theme.getColorSetHighlighted().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.piloting_settings_main_color));
        return theme;
    }

    /**
     * Turns on the checked and prehighlighted states and fills text, foreground and background in
     * ten sets: normal, prehighlighted, highlighted, the checked form of each of those three,
     * disabled, disabled checked, disabled prehighlighted, and disabled prehighlighted checked.
     * getPilotingSettingsCircleTheme and getPilotingSettingsInfoTheme derive from it, and
     * getFormScreenTheme repeats the same layout with activation colors.
     */
    public static ARTheme getPilotingSettingsTheme() {
        ARTheme theme = new ARTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.setHasCheckedState(true);
        theme.setHasPrehighlightedState(true);

        theme.getColorSetNormal().setTextColor(
                r.getColor(R.color.piloting_settings_outline_color));
        theme.getColorSetNormal()
                .setForegroundColor(
                        r.getColor(R.color.piloting_settings_outline_color));
        theme.getColorSetNormal().setBackgroundColor(
                r.getColor(R.color.piloting_settings_track_bg_color));

        // Prehighlighted uses the main color blended 60% toward white for text, foreground and
        // background, so it is a paler fill than highlighted, which uses the main color itself.
        theme.getColorSetPrehighlighted().setTextColor(
                getFocusLighterColor(r.getColor(R.color.piloting_settings_main_color)));
        theme.getColorSetPrehighlighted().setForegroundColor(
        		getFocusLighterColor(r.getColor(R.color.piloting_settings_main_color)));
        theme.getColorSetPrehighlighted().setBackgroundColor(
        		getFocusLighterColor(r.getColor(R.color.piloting_settings_main_color)));

        theme.getColorSetHighlighted().setTextColor(
                r.getColor(R.color.piloting_settings_main_color));
        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.piloting_settings_main_color));
        theme.getColorSetHighlighted().setBackgroundColor(
                r.getColor(R.color.piloting_settings_main_color));

        // Normal checked fills foreground and background with the main color and uses the
        // dedicated highlighted-text resource for text.
        theme.getColorSetNormalChecked().setTextColor(
                r.getColor(R.color.piloting_settings_highlighted_text));
        theme.getColorSetNormalChecked().setForegroundColor(
                r.getColor(R.color.piloting_settings_main_color));
        theme.getColorSetNormalChecked().setBackgroundColor(
                r.getColor(R.color.piloting_settings_main_color));

        theme.getColorSetPrehighlightedChecked().setTextColor(
                r.getColor(R.color.piloting_settings_highlighted_text));
        theme.getColorSetPrehighlightedChecked().setForegroundColor(
                getFocusLighterColor(r.getColor(R.color.piloting_settings_main_color)));
        theme.getColorSetPrehighlightedChecked().setBackgroundColor(
                getFocusLighterColor(r.getColor(R.color.piloting_settings_main_color)));

        // Highlighted checked reverses the scheme: text takes the track background color, and
        // foreground and background take the outline color instead of the main color.
        theme.getColorSetHighlightedChecked().setTextColor(
                r.getColor(R.color.piloting_settings_track_bg_color));
        theme.getColorSetHighlightedChecked().setForegroundColor(
                r.getColor(R.color.piloting_settings_outline_color));
        theme.getColorSetHighlightedChecked().setBackgroundColor(
                r.getColor(R.color.piloting_settings_outline_color));

        // The disabled and disabled checked sets are identical: disabled outline for text and
        // foreground on the disabled track background. The two disabled prehighlighted sets keep
        // that text color but use the disabled focus color for foreground and background.
        theme.getColorSetDisabled()
                .setTextColor(
                        r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabled().setForegroundColor(
                r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabled().setBackgroundColor(
                r.getColor(R.color.piloting_settings_disabled_track_bg_color));

        theme.getColorSetDisabledChecked().setTextColor(
                r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabledChecked().setForegroundColor(
                r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabledChecked().setBackgroundColor(
                r.getColor(R.color.piloting_settings_disabled_track_bg_color));

        theme.getColorSetDisabledPrehighlighted()
                .setTextColor(
                        r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabledPrehighlighted().setForegroundColor(
                r.getColor(R.color.piloting_settings_disabled_focus_color));
        theme.getColorSetDisabledPrehighlighted().setBackgroundColor(
                r.getColor(R.color.piloting_settings_disabled_focus_color));

        theme.getColorSetDisabledPrehighlightedChecked()
                .setTextColor(
                        r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabledPrehighlightedChecked()
                .setForegroundColor(
                        r.getColor(R.color.piloting_settings_disabled_focus_color));
        theme.getColorSetDisabledPrehighlightedChecked().setBackgroundColor(
                r.getColor(R.color.piloting_settings_disabled_focus_color));
        return theme;
    }

    /**
     * Starts from getPilotingSettingsTheme and changes seven values. The normal foreground becomes
     * the main color, and the prehighlighted and highlighted backgrounds become the track
     * background. Disabled prehighlighted gets a paler disabled-focus foreground on the disabled
     * track background. The two plain disabled assignments repeat what the base set, so they only
     * take effect if the base changes.
     */
    public static ARTheme getPilotingSettingsCircleTheme() {
        ARTheme theme = getPilotingSettingsTheme();
        Resources r = ARApplication.getAppContext().getResources();
        // tweaks foreground/background colors
        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.piloting_settings_main_color));
        theme.getColorSetPrehighlighted().setBackgroundColor(
                r.getColor(R.color.piloting_settings_track_bg_color));
        theme.getColorSetHighlighted().setBackgroundColor(
                r.getColor(R.color.piloting_settings_track_bg_color));

        theme.getColorSetDisabled()
                .setForegroundColor(
                        r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabled().setBackgroundColor(
                r.getColor(R.color.piloting_settings_disabled_track_bg_color));
        // The disabled focus color blended 60% toward white by getFocusLighterColor.
        theme.getColorSetDisabledPrehighlighted().setForegroundColor(
                getFocusLighterColor(r.getColor(R.color.piloting_settings_disabled_focus_color)));
        theme.getColorSetDisabledPrehighlighted()
                .setBackgroundColor(
                        r.getColor(R.color.piloting_settings_disabled_track_bg_color));
        return theme;
    }

    /**
     * Theme for settings view, containing color set for info text.
     *
     * @return Generated theme.
     */
    public static ARTheme getPilotingSettingsInfoTheme() {
        // Derives from getPilotingSettingsTheme and clears the normal, highlighted and disabled
        // backgrounds to transparent 0. Normal foreground and text become opaque white, and the
        // disabled ones take the outline color. The checked and prehighlighted sets keep the base
        // colors.
        ARTheme theme = getPilotingSettingsTheme();
        Resources r = ARApplication.getAppContext().getResources();
        theme.getColorSetDisabled().setBackgroundColor(0);
        theme.getColorSetDisabled().setForegroundColor(
                r.getColor(R.color.piloting_settings_outline_color));
        theme.getColorSetDisabled().setTextColor(
                r.getColor(R.color.piloting_settings_outline_color));
        theme.getColorSetNormal().setBackgroundColor(0);
        theme.getColorSetNormal().setForegroundColor(0xffffffff);
        theme.getColorSetNormal().setTextColor(0xffffffff);
        theme.getColorSetHighlighted().setBackgroundColor(0);
        return theme;
    }

    /**
     * Theme for Return home button, active.
     *
     * @return Generated theme.
     */
    public static ARTheme getPilotingSettingsReturnHomeActiveButtonTheme() {
        // Built on getPilotingButtonsTheme, so the checked and prehighlighted states are already
        // on. Normal uses the green button color for both foreground and background. Highlighted
        // and prehighlighted use the selected color for both. The checked sets keep the base
        // button colors.
        ARTheme theme = getPilotingButtonsTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetNormal().setBackgroundColor(
                r.getColor(R.color.piloting_button_green_bg_color));
        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.piloting_button_green_bg_color));
        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.piloting_settings_return_home_selected_color));
        theme.getColorSetHighlighted().setBackgroundColor(
                r.getColor(R.color.piloting_settings_return_home_selected_color));
        theme.getColorSetPrehighlighted().setForegroundColor(
                r.getColor(R.color.piloting_settings_return_home_selected_color));
        theme.getColorSetPrehighlighted().setBackgroundColor(
                r.getColor(R.color.piloting_settings_return_home_selected_color));
        return theme;
    }

    /**
     * Theme for Return home button, active.
     *
     * @return Generated theme.
     */
    public static ARTheme getPilotingReturnHomeActiveButtonTheme() {
        // Same as getPilotingSettingsReturnHomeActiveButtonTheme, except that only foregrounds are
        // set. Backgrounds therefore stay as getPilotingButtonsTheme left them: the button color
        // when normal, the pressed color when highlighted, and the ARTheme default when
        // prehighlighted.
        ARTheme theme = getPilotingButtonsTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.piloting_button_green_bg_color));
        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.piloting_settings_return_home_selected_color));
        theme.getColorSetPrehighlighted().setForegroundColor(
                r.getColor(R.color.piloting_settings_return_home_selected_color));
        return theme;
    }

    /**
     * Theme for Play button, inactive.
     *
     * @return Generated theme.
     */
    public static ARTheme getFlightPlanInactivePlayButtonTheme() {
        // Fills only the normal set: mid gray 0xff888888 for text and foreground on light gray
        // 0xffcccccc. The same pair of literals appears in the disabled sets of
        // generateButtonTheme and generateSegmentedControlTheme.
        ARTheme theme = new ARTheme();

        ARColorSet colorSetNormal = theme.getColorSetNormal();
        colorSetNormal.setTextColor(0xff888888);
        colorSetNormal.setForegroundColor(0xff888888);
        colorSetNormal.setBackgroundColor(0xffcccccc);
        return theme;
    }

    /**
     * POI validate button theme
     *
     * @return Generated theme.
     */
    public static ARTheme poiValidateButtonTheme() {
        // Normal and highlighted get equal values, so highlighted looks the same as normal. Each
        // set gets its own ARColorSet instance, so a later edit to one does not touch the other.
        // poiInvalidateButtonTheme swaps the first two constructor arguments.
        ARTheme theme = new ARTheme();
        theme.setColorSetNormal(new ARColorSet(0xffffffff, 0xff888888, 0xff000000));
        theme.setColorSetHighlighted(new ARColorSet(0xffffffff, 0xff888888, 0xff000000));
        return theme;
    }

    public static ARTheme poiInvalidateButtonTheme() {
        ARTheme theme = new ARTheme();
        theme.setColorSetNormal(new ARColorSet(0xff888888, 0xffffffff, 0xff000000));
        theme.setColorSetHighlighted(new ARColorSet(0xff888888, 0xffffffff, 0xff000000));
        return theme;
    }

    /**
     * For application's control buttons
     */
    public static ARTheme getPilotingButtonsTheme() {
        // Base for the piloting control buttons. The normal background is the button color,
        // highlighted and highlighted checked use the pressed color, and normal checked uses the
        // settings main color. No foreground, text or prehighlighted colors are assigned here;
        // derived factories such as getPilotingTakeoffButtonTheme set what they need.
        ARTheme theme = new ARTheme();
        theme.getColorSetNormal().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.piloting_button_bg_color));
        theme.getColorSetHighlighted().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.piloting_button_pressed_bg_color));
        theme.setHasCheckedState(true);
        theme.setHasPrehighlightedState(true);

        theme.getColorSetHighlightedChecked().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.piloting_button_pressed_bg_color));

        theme.getColorSetNormalChecked().setBackgroundColor(
                ARApplication.getAppContext().getResources()
                        .getColor(R.color.piloting_settings_main_color));

        return theme;
    }

    /**
     * Swaps the roles used in getPilotingButtonsTheme: the button background color becomes the
     * normal foreground, and the button foreground color becomes the background. Highlighted and
     * highlighted checked change only the foreground, to the pressed color. Normal checked uses
     * the main color as foreground and keeps the button foreground color as background.
     */
    public static ARTheme getPilotingButtonsInversedTheme() {
        ARTheme theme = new ARTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.piloting_button_bg_color));
        theme.getColorSetNormal().setBackgroundColor(
                r.getColor(R.color.piloting_button_fg_color));
        theme.setHasCheckedState(true);
        theme.setHasPrehighlightedState(true);

        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.piloting_button_pressed_bg_color));

        theme.getColorSetHighlightedChecked().setForegroundColor(
                r.getColor(R.color.piloting_button_pressed_bg_color));

        theme.getColorSetNormalChecked().setForegroundColor(
                r.getColor(R.color.piloting_settings_main_color));
        theme.getColorSetNormalChecked().setBackgroundColor(
                r.getColor(R.color.piloting_button_fg_color));
        return theme;
    }

    /**
     * Theme for Takeoff button.
     *
     * @return Generated theme.
     */
    public static ARTheme getPilotingTakeoffButtonTheme() {
        // Overrides normal and highlighted with an inverted pair. Normal draws the button
        // foreground color on green, and highlighted draws green on the button foreground color.
        // The checked sets keep the getPilotingButtonsTheme colors.
        ARTheme theme = getPilotingButtonsTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetNormal().setBackgroundColor(
                r.getColor(R.color.piloting_button_green_bg_color));
        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.piloting_button_fg_color));
        theme.getColorSetNormal().setTextColor(
                r.getColor(R.color.piloting_button_fg_color));

        theme.getColorSetHighlighted().setBackgroundColor(
                r.getColor(R.color.piloting_button_fg_color));
        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.piloting_button_green_bg_color));
        theme.getColorSetHighlighted().setTextColor(
                r.getColor(R.color.piloting_button_green_bg_color));

        return theme;
    }

    /**
     * Theme for Emergency button.
     *
     * @return Generated theme.
     */
    public static ARTheme getPilotingEmergencyButtonTheme() {
        // Same inversion as the takeoff theme. Normal draws the red foreground color on the
        // emergency background. Highlighted draws the button foreground color on a red background.
        ARTheme theme = getPilotingButtonsTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetNormal().setBackgroundColor(
                r.getColor(R.color.piloting_emergency_button_bg_color));
        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.piloting_red_button_fg_color));
        theme.getColorSetNormal().setTextColor(
                r.getColor(R.color.piloting_red_button_fg_color));

        theme.getColorSetHighlighted().setBackgroundColor(
                r.getColor(R.color.piloting_red_button_fg_color));
        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.piloting_button_fg_color));
        theme.getColorSetHighlighted().setTextColor(
                r.getColor(R.color.piloting_button_fg_color));

        return theme;
    }

    /**
     * Theme for Sumo HUD.
     *
     * @return Generated theme.
     */
    public static ARTheme getSumoHUDTheme() {
        // Only the normal background differs from getPilotingButtonsTheme.
        ARTheme theme = getPilotingButtonsTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetNormal().setBackgroundColor(
                r.getColor(R.color.piloting_button_sumo_bg_color));
        return theme;
    }

    /**
     * Four sidebar image factories set only the normal foreground and leave every other set at
     * ARTheme defaults: red here, green in getSidebarRightImageTheme, and white and blue in the
     * two left-image factories.
     */
    public static ARTheme getSidebarRedRightImageTheme() {
        ARTheme theme = new ARTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.ar_red));

        return theme;
    }

    public static ARTheme getSidebarRightImageTheme() {
        ARTheme theme = new ARTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.ar_green));
        return theme;
    }

    public static ARTheme getSidebarLeftImageWhiteTheme() {
        ARTheme theme = new ARTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetNormal()
                .setForegroundColor(r.getColor(R.color.white));
        return theme;
    }

    public static ARTheme getSidebarLeftImageBlueTheme() {
        ARTheme theme = new ARTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetNormal().setForegroundColor(r.getColor(R.color.ar_blue));
        return theme;
    }

    /**
     * Same ten-set layout as getPilotingSettingsTheme, with three differences:
     * activation_main_color replaces the settings main color, checked text is opaque white, and
     * the disabled prehighlighted sets use activation_main_color_disabled. The normal, highlighted
     * checked, disabled and disabled checked sets use the same piloting settings resources, so
     * those states look alike in both themes.
     */
    public static ARTheme getFormScreenTheme() {
        ARTheme theme = new ARTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.setHasCheckedState(true);
        theme.setHasPrehighlightedState(true);

        theme.getColorSetNormal().setTextColor(
                r.getColor(R.color.piloting_settings_outline_color));
        theme.getColorSetNormal()
                .setForegroundColor(
                        r.getColor(R.color.piloting_settings_outline_color));
        theme.getColorSetNormal().setBackgroundColor(
                r.getColor(R.color.piloting_settings_track_bg_color));

        theme.getColorSetPrehighlighted().setTextColor(
                getFocusLighterColor( r.getColor(R.color.activation_main_color)));
        theme.getColorSetPrehighlighted().setForegroundColor(
        		getFocusLighterColor( r.getColor(R.color.activation_main_color)));
        theme.getColorSetPrehighlighted().setBackgroundColor(
        		getFocusLighterColor( r.getColor(R.color.activation_main_color)));

        theme.getColorSetHighlighted().setTextColor(
                r.getColor(R.color.activation_main_color));
        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.activation_main_color));
        theme.getColorSetHighlighted().setBackgroundColor(
                r.getColor(R.color.activation_main_color));

        theme.getColorSetNormalChecked().setTextColor(0xffffffff);
        theme.getColorSetNormalChecked().setForegroundColor(
                r.getColor(R.color.activation_main_color));
        theme.getColorSetNormalChecked().setBackgroundColor(
                r.getColor(R.color.activation_main_color));

        theme.getColorSetPrehighlightedChecked().setTextColor(0xffffffff);
        theme.getColorSetPrehighlightedChecked().setForegroundColor(
        		getFocusLighterColor(r.getColor(R.color.activation_main_color)));
        theme.getColorSetPrehighlightedChecked().setBackgroundColor(
        		getFocusLighterColor(r.getColor(R.color.activation_main_color)));

        theme.getColorSetHighlightedChecked().setTextColor(
                r.getColor(R.color.piloting_settings_track_bg_color));
        theme.getColorSetHighlightedChecked().setForegroundColor(
                r.getColor(R.color.piloting_settings_outline_color));
        theme.getColorSetHighlightedChecked().setBackgroundColor(
                r.getColor(R.color.piloting_settings_outline_color));

        theme.getColorSetDisabled()
                .setTextColor(
                        r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabled().setForegroundColor(
                r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabled().setBackgroundColor(
                r.getColor(R.color.piloting_settings_disabled_track_bg_color));

        theme.getColorSetDisabledChecked().setTextColor(
                r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabledChecked().setForegroundColor(
                r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabledChecked().setBackgroundColor(
                r.getColor(R.color.piloting_settings_disabled_track_bg_color));

        theme.getColorSetDisabledPrehighlighted()
                .setTextColor(
                        r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabledPrehighlighted().setForegroundColor(
                r.getColor(R.color.activation_main_color_disabled));
        theme.getColorSetDisabledPrehighlighted().setBackgroundColor(
                r.getColor(R.color.activation_main_color_disabled));

        theme.getColorSetDisabledPrehighlightedChecked()
                .setTextColor(
                        r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabledPrehighlightedChecked()
                .setForegroundColor(
                        r.getColor(R.color.activation_main_color_disabled));
        theme.getColorSetDisabledPrehighlightedChecked().setBackgroundColor(
                r.getColor(R.color.activation_main_color_disabled));
        return theme;
    }

    /**
     * Starts from getFormScreenTheme and makes the normal and disabled backgrounds transparent. It
     * forces white text when prehighlighted or highlighted. For disabled checked it clears the
     * foreground to 0 and fills the background with the disabled outline color.
     */
    public static ARTheme getFormScreenSegmentedBarTheme() {
        ARTheme theme = getFormScreenTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetDisabled().setBackgroundColor(0);
        theme.getColorSetNormal().setBackgroundColor(0);
        theme.getColorSetPrehighlighted().setTextColor(0xffffffff);
        theme.getColorSetHighlighted().setTextColor(0xffffffff);

        theme.getColorSetDisabledChecked().setForegroundColor(0);
        theme.getColorSetDisabledChecked().setBackgroundColor(
                r.getColor(R.color.piloting_settings_disabled_outline_color));

        return theme;
    }

    /**
     * The background is 0 in the normal, highlighted and disabled sets, so only foreground and
     * text carry color: outline when normal, activation color when highlighted, and disabled
     * outline when disabled. No state flag is set.
     */
    public static ARTheme getFormScreenTransparentButtonTheme() {
        ARTheme theme = new ARTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetDisabled().setForegroundColor(
                r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabled().setBackgroundColor(0);
        theme.getColorSetDisabled().setTextColor(
                r.getColor(R.color.piloting_settings_disabled_outline_color));

        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.piloting_settings_outline_color));
        theme.getColorSetNormal().setBackgroundColor(0);
        theme.getColorSetNormal().setTextColor(
                r.getColor(R.color.piloting_settings_outline_color));

        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.activation_main_color));
        theme.getColorSetHighlighted().setBackgroundColor(0);
        theme.getColorSetHighlighted().setTextColor(
                r.getColor(R.color.activation_main_color));
        return theme;
    }

    /**
     * Disabled is opaque white in all three slots. Normal shows white foreground and text on the
     * activation color, and highlighted inverts that to the activation color on white.
     * getActivationScreenCancelButtonTheme and getActivationScreenImageTheme start here.
     */
    public static ARTheme getActivationScreenTheme() {
        ARTheme theme = new ARTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetDisabled().setForegroundColor(0xffffffff);
        theme.getColorSetDisabled().setBackgroundColor(0xffffffff);
        theme.getColorSetDisabled().setTextColor(0xffffffff);

        theme.getColorSetNormal().setForegroundColor(0xffffffff);
        theme.getColorSetNormal().setBackgroundColor(
                r.getColor(R.color.activation_main_color));
        theme.getColorSetNormal().setTextColor(0xffffffff);

        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.activation_main_color));
        theme.getColorSetHighlighted().setBackgroundColor(0xffffffff);
        theme.getColorSetHighlighted().setTextColor(
                r.getColor(R.color.activation_main_color));

        return theme;
    }

    /**
     * Keeps the base's white normal foreground and text but swaps the normal background to the
     * piloting button color. Highlighted becomes white on the piloting settings main color.
     * Disabled stays all white from getActivationScreenTheme.
     */
    public static ARTheme getActivationScreenCancelButtonTheme() {
        ARTheme theme = getActivationScreenTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetNormal().setBackgroundColor(
                r.getColor(R.color.piloting_button_bg_color));

        theme.getColorSetHighlighted().setForegroundColor(0xffffffff);
        theme.getColorSetHighlighted().setBackgroundColor(
                r.getColor(R.color.piloting_settings_main_color));
        theme.getColorSetHighlighted().setTextColor(0xffffffff);
        return theme;
    }

    public static ARTheme getActivationScreenImageTheme() {
        ARTheme theme = getActivationScreenTheme();

        // White at alpha 0xcc, which is 204 of 255 or about 80% opacity; the foreground set to 0
        // on the next line is fully transparent. Text, highlighted and disabled stay as in
        // getActivationScreenTheme.
        theme.getColorSetNormal().setBackgroundColor(0xccffffff);
        theme.getColorSetNormal().setForegroundColor(0x0);
        return theme;
    }

    /**
     * All three backgrounds become transparent, including the highlighted one that settingsTheme
     * had set; foreground and text remain ARTheme defaults.
     */
    public static ARTheme settingsLabelTheme() {
        ARTheme theme = settingsTheme();
        theme.getColorSetNormal().setBackgroundColor(0);
        theme.getColorSetHighlighted().setBackgroundColor(0);
        theme.getColorSetDisabled().setBackgroundColor(0);
        return theme;
    }

    /**
     * The theme is built through sidebarCellTheme and then sidebarSectionTheme. The highlighted
     * foreground copies the normal foreground, which is FLIGHT_PLAN_COLOR from sidebarCellTheme.
     * The normal set then gets a white background and black text, and its foreground is left as it
     * was.
     */
    public static ARTheme progressBarTheme() {
        ARTheme theme = sidebarSectionTheme();

        theme.getColorSetHighlighted().setForegroundColor(
                theme.getColorSetNormal().getForegroundColor());

        theme.getColorSetNormal().setBackgroundColor(0xffffffff);
        theme.getColorSetNormal().setTextColor(0xff000000);

        return theme;
    }

    /**
     * Starts from buttonDefaultTheme but overwrites every value that base set, so the colors come
     * only from the list_screen_bar resources and ARTheme defaults. Unchecked states use the bar
     * foreground and checked states use the highlighted foreground. Backgrounds are transparent in
     * the normal and normal checked states and take the prehighlighted or highlighted background
     * otherwise.
     */
    public static ARTheme getListScreenBarItemTheme() {
        ARTheme theme = buttonDefaultTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.setHasCheckedState(true);
        theme.setHasPrehighlightedState(true);

        theme.getColorSetDisabled().setBackgroundColor(0);

        theme.getColorSetNormal().setBackgroundColor(0);
        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.list_screen_bar_fg));
        theme.getColorSetNormal().setTextColor(
                r.getColor(R.color.list_screen_bar_fg));

        theme.getColorSetPrehighlighted().setBackgroundColor(
                r.getColor(R.color.list_screen_bar_prehighlighted_bg));
        theme.getColorSetPrehighlighted().setForegroundColor(
                r.getColor(R.color.list_screen_bar_fg));
        theme.getColorSetPrehighlighted().setTextColor(
                r.getColor(R.color.list_screen_bar_fg));

        theme.getColorSetHighlighted().setBackgroundColor(
                r.getColor(R.color.list_screen_bar_highlighted_bg));
        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.list_screen_bar_fg));
        theme.getColorSetHighlighted().setTextColor(
                r.getColor(R.color.list_screen_bar_fg));

        theme.getColorSetNormalChecked().setBackgroundColor(0);
        theme.getColorSetNormalChecked().setForegroundColor(
                r.getColor(R.color.list_screen_bar_highlighted_fg));
        theme.getColorSetNormalChecked().setTextColor(
                r.getColor(R.color.list_screen_bar_highlighted_fg));

        theme.getColorSetPrehighlightedChecked().setBackgroundColor(
                r.getColor(R.color.list_screen_bar_prehighlighted_bg));
        theme.getColorSetPrehighlightedChecked().setForegroundColor(
                r.getColor(R.color.list_screen_bar_highlighted_fg));
        theme.getColorSetPrehighlightedChecked().setTextColor(
                r.getColor(R.color.list_screen_bar_highlighted_fg));

        theme.getColorSetHighlightedChecked().setBackgroundColor(
                r.getColor(R.color.list_screen_bar_highlighted_bg));
        theme.getColorSetHighlightedChecked().setForegroundColor(
                r.getColor(R.color.list_screen_bar_highlighted_fg));
        theme.getColorSetHighlightedChecked().setTextColor(
                r.getColor(R.color.list_screen_bar_highlighted_fg));

        return theme;
    }

    /**
     * Same structure as getListScreenBarItemTheme, value for value, using the list_screen_dark_bar
     * resources.
     */
    public static ARTheme getListScreenDarkBarItemTheme() {
        ARTheme theme = buttonDefaultTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.setHasCheckedState(true);
        theme.setHasPrehighlightedState(true);

        theme.getColorSetDisabled().setBackgroundColor(0);

        theme.getColorSetNormal().setBackgroundColor(0);
        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.list_screen_dark_bar_fg));
        theme.getColorSetNormal().setTextColor(
                r.getColor(R.color.list_screen_dark_bar_fg));

        theme.getColorSetPrehighlighted().setBackgroundColor(
                r.getColor(R.color.list_screen_dark_bar_prehighlighted_bg));
        theme.getColorSetPrehighlighted().setForegroundColor(
                r.getColor(R.color.list_screen_dark_bar_fg));
        theme.getColorSetPrehighlighted().setTextColor(
                r.getColor(R.color.list_screen_dark_bar_fg));

        theme.getColorSetHighlighted().setBackgroundColor(
                r.getColor(R.color.list_screen_dark_bar_highlighted_bg));
        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.list_screen_dark_bar_fg));
        theme.getColorSetHighlighted().setTextColor(
                r.getColor(R.color.list_screen_dark_bar_fg));

        theme.getColorSetNormalChecked().setBackgroundColor(0);
        theme.getColorSetNormalChecked().setForegroundColor(
                r.getColor(R.color.list_screen_dark_bar_highlighted_fg));
        theme.getColorSetNormalChecked().setTextColor(
                r.getColor(R.color.list_screen_dark_bar_highlighted_fg));

        theme.getColorSetPrehighlightedChecked().setBackgroundColor(
                r.getColor(R.color.list_screen_dark_bar_prehighlighted_bg));
        theme.getColorSetPrehighlightedChecked().setForegroundColor(
                r.getColor(R.color.list_screen_dark_bar_highlighted_fg));
        theme.getColorSetPrehighlightedChecked().setTextColor(
                r.getColor(R.color.list_screen_dark_bar_highlighted_fg));

        theme.getColorSetHighlightedChecked().setBackgroundColor(
                r.getColor(R.color.list_screen_dark_bar_highlighted_bg));
        theme.getColorSetHighlightedChecked().setForegroundColor(
                r.getColor(R.color.list_screen_dark_bar_highlighted_fg));
        theme.getColorSetHighlightedChecked().setTextColor(
                r.getColor(R.color.list_screen_dark_bar_highlighted_fg));

        return theme;
    }

    /**
     * Sets only backgrounds, so the highlighted foreground and text stay gray from
     * buttonDefaultTheme. Normal and disabled share the odd-row background, so a disabled row
     * cannot be told apart by background. getListScreenEvenItemRowTheme differs only in using the
     * even-row resource for those two.
     */
    public static ARTheme getListScreenOddItemRowTheme() {
        ARTheme theme = buttonDefaultTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.setHasPrehighlightedState(true);

        theme.getColorSetDisabled().setBackgroundColor(
                r.getColor(R.color.list_screen_odd_row_bg));

        theme.getColorSetNormal().setBackgroundColor(
                r.getColor(R.color.list_screen_odd_row_bg));

        theme.getColorSetPrehighlighted().setBackgroundColor(
                r.getColor(R.color.list_screen_prehighlighted_row_bg));

        theme.getColorSetHighlighted().setBackgroundColor(
                r.getColor(R.color.list_screen_highlighted_row_bg));

        return theme;
    }

    public static ARTheme getListScreenEvenItemRowTheme() {
        ARTheme theme = buttonDefaultTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.setHasPrehighlightedState(true);

        theme.getColorSetDisabled().setBackgroundColor(
                r.getColor(R.color.list_screen_even_row_bg));

        theme.getColorSetNormal().setBackgroundColor(
                r.getColor(R.color.list_screen_even_row_bg));

        theme.getColorSetPrehighlighted().setBackgroundColor(
                r.getColor(R.color.list_screen_prehighlighted_row_bg));

        theme.getColorSetHighlighted().setBackgroundColor(
                r.getColor(R.color.list_screen_highlighted_row_bg));

        return theme;
    }

    /**
     * Turns the checked state on but does not turn the prehighlighted state on itself. All
     * backgrounds are transparent. Normal unchecked uses the bar foreground and normal checked
     * uses ar_blue. Highlighted uses the item highlighted foreground whether checked or not.
     */
    public static ARTheme getListScreenCheckboxTheme() {
        ARTheme theme = buttonDefaultTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.setHasCheckedState(true);

        theme.getColorSetDisabled().setBackgroundColor(0);

        theme.getColorSetNormal().setBackgroundColor(0);
        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.list_screen_bar_fg));
        theme.getColorSetNormal().setTextColor(
                r.getColor(R.color.list_screen_bar_fg));

        theme.getColorSetHighlighted().setBackgroundColor(0);
        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.list_screen_item_highlighted_fg));
        theme.getColorSetHighlighted().setTextColor(
                r.getColor(R.color.list_screen_item_highlighted_fg));

        theme.getColorSetNormalChecked().setBackgroundColor(0);
        theme.getColorSetNormalChecked().setForegroundColor(
                r.getColor(R.color.ar_blue));
        theme.getColorSetNormalChecked().setTextColor(
                r.getColor(R.color.ar_blue));

        theme.getColorSetHighlightedChecked().setBackgroundColor(0);
        theme.getColorSetHighlightedChecked().setForegroundColor(
                r.getColor(R.color.list_screen_item_highlighted_fg));
        theme.getColorSetHighlightedChecked().setTextColor(
                r.getColor(R.color.list_screen_item_highlighted_fg));

        return theme;
    }

    /**
     * White at alpha 0x88 in the normal, highlighted and disabled foregrounds alike, so the icon
     * tint does not change with state.
     */
    public static ARTheme getListScreenColoredOverlayIconTheme() {
        ARTheme theme = new ARTheme();
        theme.getColorSetNormal().setForegroundColor(0x88ffffff);
        theme.getColorSetHighlighted().setForegroundColor(0x88ffffff);
        theme.getColorSetDisabled().setForegroundColor(0x88ffffff);

        return theme;
    }

    /**
     * The primary, secondary and colored text themes share one pattern. Backgrounds are
     * transparent for normal, highlighted and disabled. Each theme has its own normal color for
     * foreground and text, and list_screen_item_highlighted_fg is used when highlighted. The
     * disabled foreground and text are not set.
     */
    public static ARTheme getListScreenPrimaryTextTheme() {
        ARTheme theme = new ARTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetDisabled().setBackgroundColor(0);

        theme.getColorSetNormal().setBackgroundColor(0);
        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.list_screen_item_primary_fg));
        theme.getColorSetNormal().setTextColor(
                r.getColor(R.color.list_screen_item_primary_fg));

        theme.getColorSetHighlighted().setBackgroundColor(0);
        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.list_screen_item_highlighted_fg));
        theme.getColorSetHighlighted().setTextColor(
                r.getColor(R.color.list_screen_item_highlighted_fg));

        return theme;
    }

    public static ARTheme getListScreenSecondaryTextTheme() {
        ARTheme theme = new ARTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetDisabled().setBackgroundColor(0);

        theme.getColorSetNormal().setBackgroundColor(0);
        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.list_screen_item_secondary_fg));
        theme.getColorSetNormal().setTextColor(
                r.getColor(R.color.list_screen_item_secondary_fg));

        theme.getColorSetHighlighted().setBackgroundColor(0);
        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.list_screen_item_highlighted_fg));
        theme.getColorSetHighlighted().setTextColor(
                r.getColor(R.color.list_screen_item_highlighted_fg));

        return theme;
    }

    /**
     * Follows the same pattern as getListScreenPrimaryTextTheme, with ar_blue as the normal color.
     */
    public static ARTheme getListScreenColoredTextTheme() {
        ARTheme theme = new ARTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetDisabled().setBackgroundColor(0);

        theme.getColorSetNormal().setBackgroundColor(0);
        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.ar_blue));
        theme.getColorSetNormal().setTextColor(r.getColor(R.color.ar_blue));

        theme.getColorSetHighlighted().setBackgroundColor(0);
        theme.getColorSetHighlighted().setForegroundColor(
                r.getColor(R.color.list_screen_item_highlighted_fg));
        theme.getColorSetHighlighted().setTextColor(
                r.getColor(R.color.list_screen_item_highlighted_fg));

        return theme;
    }

    /**
     * The normal foreground is white at alpha 0x11, which is 17 of 255 or under 7% opacity;
     * highlighted and disabled rise to 0x88, about 53%.
     */
    public static ARTheme getEditTextTheme() {
        ARTheme theme = new ARTheme();

        theme.getColorSetNormal().setForegroundColor(0x11ffffff);
        theme.getColorSetHighlighted().setForegroundColor(0x88ffffff);
        theme.getColorSetDisabled().setForegroundColor(0x88ffffff);
        return theme;
    }

    /**
     * Overrides only the normal set. Highlighted still uses buttonDefaultTheme's white background
     * with gray foreground and text.
     */
    public static ARTheme getRedButtonTheme() {
        ARTheme theme = buttonDefaultTheme();
        Resources r = ARApplication.getAppContext().getResources();

        theme.getColorSetNormal().setBackgroundColor(
                r.getColor(R.color.ar_red));
        theme.getColorSetNormal().setForegroundColor(
                r.getColor(R.color.ar_red));
        theme.getColorSetNormal().setTextColor(
                r.getColor(R.color.piloting_button_fg_color));
        return theme;
    }

    public static ARTheme getSpinnerTheme() {
        return new ARTheme();
    }

    /**
     * Generates button theme according to custom theme
     */
    public static ARTheme generateButtonTheme(ARCustomTheme customTheme) {
        // Assigns each color set as a whole new ARColorSet instead of editing the default ones.
        // Normal uses the piloting button foreground resource, while highlighted and normal
        // checked use the custom main color. Highlighted checked and prehighlighted checked use
        // that color's 0x88 and 0x66 alpha variants. Example: main color 0xff309dd8 gives
        // 0x88309dd8 for highlighted checked and 0x66309dd8 for prehighlighted checked.
        Resources r = ARApplication.getAppContext().getResources();
        int fg = customTheme.getMainColor();
        int bg = customTheme.getTextColor();
        int gray = r.getColor(R.color.gray);

        ARTheme theme = new ARTheme();

        int defaultFg = r.getColor(R.color.piloting_button_fg_color);
        // The middle argument is 0, transparent, in every enabled set. Only disabled checked and
        // the two disabled prehighlighted sets get a non-zero middle value: gray, or gray at alpha
        // 0x66.
        theme.setColorSetNormal(new ARColorSet(defaultFg, 0, defaultFg));
        theme.setColorSetHighlighted(new ARColorSet(fg, 0, fg));
        theme.setColorSetPrehighlighted(new ARColorSet(
                makePreHighlighted(defaultFg), 0, bg));
        theme.setHasCheckedState(true);
        theme.setColorSetNormalChecked(new ARColorSet(fg, 0, bg));
        theme.setColorSetHighlightedChecked(new ARColorSet(
                makeHighlighted(fg), 0, bg));
        theme.setColorSetPrehighlightedChecked(new ARColorSet(
                makePreHighlighted(fg), 0, bg));
        theme.setColorSetDisabled(new ARColorSet(0xffcccccc, 0, 0xff888888));
        theme.setColorSetDisabledPrehighlighted(new ARColorSet(0xffcccccc,
                makePreHighlighted(gray), 0xff888888));
        theme.setColorSetDisabledPrehighlightedChecked(new ARColorSet(
                0xffcccccc, makePreHighlighted(gray), 0xff888888));
        theme.setColorSetDisabledChecked(new ARColorSet(0xffcccccc, gray,
                0xff888888));

        return theme;
    }

    /**
     * Generates circular slider theme according to custom theme
     */
    public static ARTheme generateCircularSliderTheme(ARCustomTheme customTheme) {
        // Three sets share bg, the dropdown background resource, in the middle position and opaque
        // white in the last. The first position holds the main color, then its 0x88 and 0x66 alpha
        // variants for highlighted and prehighlighted. No state flag is changed.
        int fg = customTheme.getMainColor();
        int bg = ARApplication.getAppContext().getResources()
                .getColor(R.color.piloting_settings_dropdown_bg_color);

        ARTheme theme = new ARTheme();

        theme.setColorSetNormal(new ARColorSet(fg, bg, 0xffffffff));
        theme.setColorSetHighlighted(new ARColorSet(makeHighlighted(fg), bg,
                0xffffffff));
        theme.setColorSetPrehighlighted(new ARColorSet(
                makePreHighlighted(fg), bg, 0xffffffff));

        return theme;
    }

    /**
     * Generates ARedittext theme according to custom theme
     */
    public static ARTheme generateAREdittextTheme(ARCustomTheme customTheme) {
        // Replaces only the normal set: white in the first and last positions and the main color
        // at alpha 0x88 in the middle; all other sets keep ARTheme defaults.
        int fg = customTheme.getMainColor();

        ARTheme theme = new ARTheme();

        theme.setColorSetNormal(new ARColorSet(0xffffffff,
                makeHighlighted(fg), 0xffffffff));

        return theme;
    }

    public static ARTheme generateARDropDownListTheme(ARCustomTheme customTheme) {
        // Here fg comes from the text color of customTheme, not the main color. The dropdown
        // background fills the middle position. Highlighted and prehighlighted use it at alpha
        // 0x88 and 0x66, so those states are more transparent than normal.
        int fg = customTheme.getTextColor();
        int bg = ARApplication.getAppContext().getResources()
                .getColor(R.color.piloting_settings_dropdown_bg_color);

        ARTheme theme = new ARTheme();

        theme.setColorSetNormal(new ARColorSet(0xffffffff, bg, fg));
        theme.setColorSetHighlighted(new ARColorSet(0xffffffff,
                makeHighlighted(bg), fg));
        theme.setColorSetPrehighlighted(new ARColorSet(0xffffffff,
                makePreHighlighted(bg), fg));

        return theme;
    }

    /**
     * Normal is white with a transparent middle. Every other enabled set puts textColor last and
     * the main color in the middle: at full alpha for normal checked, 0x88 when highlighted and
     * 0x66 when prehighlighted. Checked and unchecked highlighted sets are equal, and so are the
     * two prehighlighted sets. The disabled sets match generateButtonTheme's fixed grays.
     */
    public static ARTheme generateSegmentedControlTheme(ARCustomTheme customTheme) {
        int fg = customTheme.getMainColor();
        int textColor = customTheme.getTextColor();

        Resources r = ARApplication.getAppContext().getResources();
        int white = r.getColor(R.color.white);
        int gray = r.getColor(R.color.gray);

        ARTheme theme = new ARTheme();

        theme.setHasCheckedState(true);
        theme.setColorSetNormal(new ARColorSet(white, 0, white));
        theme.setColorSetDisabled(new ARColorSet(0xffcccccc, 0, 0xff888888));

        theme.setColorSetHighlightedChecked(new ARColorSet(white,
                makeHighlighted(fg), textColor));
        theme.setColorSetPrehighlightedChecked(new ARColorSet(white,
                makePreHighlighted(fg), textColor));
        theme.setColorSetDisabledPrehighlightedChecked(new ARColorSet(
                0xffcccccc, makePreHighlighted(gray), 0xff888888));

        theme.setColorSetHighlighted(new ARColorSet(white,
                makeHighlighted(fg), textColor));
        theme.setColorSetPrehighlighted(new ARColorSet(white,
                makePreHighlighted(fg), textColor));
        theme.setColorSetDisabledPrehighlighted(new ARColorSet(0xffcccccc,
                makePreHighlighted(gray), 0xff888888));
        theme.setColorSetNormalChecked(new ARColorSet(white, fg, textColor));
        theme.setColorSetDisabledChecked(new ARColorSet(0xffcccccc, gray,
                0xff888888));

        return theme;
    }

    /**
     * Keeps the RGB of color and sets alpha to 0x88 (136 of 255), discarding whatever alpha color
     * had. Example: 0xff309dd8 becomes 0x88309dd8, and a translucent 0x20309dd8 also becomes
     * 0x88309dd8.
     */
    public static int makeHighlighted(int color) {
        return makeColorTransparent(color, 0x88000000);
    }

    /**
     * Same as makeHighlighted but with alpha 0x66 (102 of 255), so prehighlighted variants are
     * more transparent than highlighted ones. Example: 0xff42ac7a becomes 0x6642ac7a.
     */
    public static int makePreHighlighted(int color) {
        return makeColorTransparent(color, 0x66000000);
    }

    // replaces the alpha byte of the color with the given alpha
    private static int makeColorTransparent(int color, int alpha) {
        // Masks off the top byte of color and ORs in alpha, so alpha must have bits only in its
        // top byte, as 0x88000000 and 0x66000000 do; any lower bits set in alpha would be ORed
        // into the red, green or blue bits.
        return (0x00ffffff & color) | alpha;
    }

}
