/*
 * Restyles a platform Switch from an ARTheme. refresh rebuilds the thumb and track drawables and
 * the text color list from the current theme and inverted flag. The constructors install a default
 * ARTheme and turn on the on/off text, and both setters redraw through refresh.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Switch themed by an {@link ARTheme}: the thumb takes the foreground color and the track the
 * background color of the current state (checked sets when the switch is on), the on/off text the
 * text color.
 */
public class ARSwitch extends Switch implements ARThemeProtocol {

    private ARTheme theme;
    private boolean inverted = false;

    public ARSwitch(Context context) {
        super(context);
        initARSwitch();
    }

    public ARSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initARSwitch();
    }

    public ARSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initARSwitch();
    }

    private void initARSwitch() {
        setShowText(true);
        setARTheme(new ARTheme());
    }

    @Override
    public void setARTheme(ARTheme theme) {
        this.theme = theme;
        refresh();
    }

    public ARTheme getARTheme() {
        return theme;
    }

    @Override
    public void setInverted(boolean inverted) {
        // Refreshes only on a real change; setARTheme refreshes every time, even for the same
        // theme.
        if (this.inverted != inverted) {
            this.inverted = inverted;
            refresh();
        }
    }

    @Override
    public boolean isInverted() {
        return inverted;
    }

    private void refresh() {
        setThumbDrawable(ARThemeToAndroidUtils.getThemedDrawable(theme,
                getResources().getDrawable(R.drawable.arswitch_thumb), inverted,
                ARThemeToAndroidUtils.STATES_CHECKABLE));
        // The track is given the opposite of the inverted flag passed for the thumb, so the two
        // are mapped with reversed flags.
        setTrackDrawable(ARThemeToAndroidUtils.getThemedDrawable(theme,
                getResources().getDrawable(R.drawable.arswitch_track), !inverted,
                ARThemeToAndroidUtils.STATES_CHECKABLE));
        setTextColor(ARThemeToAndroidUtils.arThemeToTextColorStateList(theme, true));
        // Makes the new drawables pick up the current checked and pressed states at once.
        refreshDrawableState();
    }
}
