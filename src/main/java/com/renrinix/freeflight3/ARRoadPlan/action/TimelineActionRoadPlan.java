/*
 * Forms the common base of the road-plan timeline actions: init copies default themes and images
 * into the action, and the default getters build them from a main color each subclass supplies.
 * getDefaultTheme uses the main and highlighted colors for its normal and highlighted backgrounds,
 * with fixed white, black and gray elsewhere, while the icon themes keep transparent backgrounds.
 * Subclasses override the color and image getters to change their look without touching init.
 */
package com.renrinix.freeflight3.ARRoadPlan.action;

import android.graphics.Color;
import android.os.Parcel;

import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;

public abstract class TimelineActionRoadPlan extends ARTimelineAction {

    public TimelineActionRoadPlan(TimelineActionRoadPlan action) {
        super(action);
        init();
    }

    /**
     * Subclass no-arg constructors reach this implicitly, so init has already run once before they
     * call super.init themselves.
     */
    public TimelineActionRoadPlan() {
        init();
    }

    /**
     * Unlike the other constructors, this one does not call init.
     */
    public TimelineActionRoadPlan(final Parcel source) {
        super(source);
    }

    /**
     * init calls overridable getters, so during construction subclass overrides run before
     * subclass instance fields are assigned; the shown overrides use only constants and resources.
     */
    @Override
    protected void init() {
        super.init();
        this.setARTheme(this.getDefaultTheme());
        this.setIconTheme(this.getDefaultIconTheme());
        this.setIcon2Theme(this.getDefaultIcon2Theme());
        this.setButtonTheme(this.getDefaultButtonTheme());
        this.setIconImage(this.getDefaultIconImage());
        this.setIcon2Image(this.getDefaultIcon2Image());
        this.setButtonImage(this.getDefaultButtonImage());
    }

    public int getMainColor() {
        return Color.LTGRAY;
    }

    public int getMainColorHighlighted() {
        return Color.WHITE;
    }

    public ARTheme getDefaultTheme() {
        ARTheme theme = new ARTheme();
        theme.getColorSetNormal().setForegroundColor(Color.WHITE);
        theme.getColorSetNormal().setBackgroundColor(this.getMainColor());
        theme.getColorSetNormal().setTextColor(Color.WHITE);
        theme.getColorSetHighlighted().setForegroundColor(Color.BLACK);
        theme.getColorSetHighlighted().setBackgroundColor(this.getMainColorHighlighted());
        theme.getColorSetHighlighted().setTextColor(Color.BLACK);
        theme.getColorSetDisabled().setForegroundColor(Color.LTGRAY);
        theme.getColorSetDisabled().setBackgroundColor(Color.DKGRAY);
        theme.getColorSetDisabled().setTextColor(Color.LTGRAY);
        return theme;
    }

    public int getDefaultIconImage() {
        // 0 is not a valid Android resource id; each action shown here overrides this with a
        // drawable.
        return 0;
    }

    public int getDefaultIcon2Image() {
        return this.getDefaultIconImage();
    }

    public ARTheme getDefaultIconTheme() {
        ARTheme theme = new ARTheme();
        theme.getColorSetNormal().setForegroundColor(Color.WHITE);
        theme.getColorSetNormal().setBackgroundColor(Color.TRANSPARENT);
        theme.getColorSetNormal().setTextColor(Color.WHITE);
        theme.getColorSetHighlighted().setForegroundColor(Color.BLACK);
        theme.getColorSetHighlighted().setBackgroundColor(Color.TRANSPARENT);
        theme.getColorSetHighlighted().setTextColor(Color.BLACK);
        theme.getColorSetDisabled().setForegroundColor(Color.LTGRAY);
        theme.getColorSetDisabled().setBackgroundColor(Color.TRANSPARENT);
        theme.getColorSetDisabled().setTextColor(Color.LTGRAY);
        return theme;
    }

    public ARTheme getDefaultIcon2Theme() {
        return this.getDefaultIconTheme();
    }

    public int getDefaultButtonImage() {
        return 0;
    }

    public ARTheme getDefaultButtonTheme() {
        return getDefaultTheme();
    }
}
