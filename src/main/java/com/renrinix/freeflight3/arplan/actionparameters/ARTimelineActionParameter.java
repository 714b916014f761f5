/*
 * Base type for one editable action parameter: a subclass builds a TableRow in initView, redraws
 * it in refresh and converts between its widget and a TimelineActionValue through getActionValue
 * and setActionValue. It holds the parameter's name and theme, which subclasses read while
 * drawing, and supplies shared row layout parameters.
 */
package com.renrinix.freeflight3.arplan.actionparameters;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.TableRow;

import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;

public abstract class ARTimelineActionParameter implements Parcelable {

    protected static final int DEFAULT_WEIGHT_LEFT_ELEMENT = 1;
    protected static final int DEFAULT_WEIGHT_RIGHT_ELEMENT = 2;
    protected static final int DEFAULT_MARGIN_TOP = 10;
    protected static final int DEFAULT_MARGIN_BOTTOM = 10;
    protected static final int DEFAULT_LABEL_MARGIN_LEFT = 20;
    protected static final int DEFAULT_HEIGHT_ELEMENT = 100;

    private String name;

    private ARTheme theme;

    public ARTimelineActionParameter() {
        // The default theme draws normal text in black; subclasses may replace it with setARTheme
        // before building their view.
        theme = new ARTheme();
        theme.getColorSetNormal().setTextColor(Color.BLACK);
    }

    public abstract void refresh();

    /**
     * Triggers the subclass redraw, so the view must already be built by initView.
     */
    public void setValueUpdated() {
        refresh();
    }

    public abstract TableRow getView();

    public abstract void initView();

    public abstract void setActionValue(TimelineActionValue<?> value);

    public abstract TimelineActionValue<?> getActionValue();

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public ARTheme getARTheme() {
        return theme;
    }

    public void setARTheme(final ARTheme theme) {
        this.theme = theme;
    }

    protected TableRow.LayoutParams getDefaultTitleLayoutParams() {
        // Title cell: wraps its width, has a fixed height of DEFAULT_HEIGHT_ELEMENT pixels and 10
        // pixels above and below, and takes DEFAULT_LABEL_MARGIN_LEFT as its right margin, which
        // spaces it from the value cell.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ARTimelineActionParameter.DEFAULT_HEIGHT_ELEMENT);
        layoutParams.setMargins(0, ARTimelineActionParameter.DEFAULT_MARGIN_TOP, ARTimelineActionParameter.DEFAULT_LABEL_MARGIN_LEFT, ARTimelineActionParameter.DEFAULT_MARGIN_BOTTOM);

        return layoutParams;
    }

    protected TableRow.LayoutParams getDefaultValueLayoutParams() {
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ARTimelineActionParameter.DEFAULT_HEIGHT_ELEMENT);
        // Value cell: same size and vertical margins as the title cell, with no side margins.
        layoutParams.setMargins(0, ARTimelineActionParameter.DEFAULT_MARGIN_TOP, 0, ARTimelineActionParameter.DEFAULT_MARGIN_BOTTOM);

        return layoutParams;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writes the name, then the theme; a reader must take them back in that order.
        dest.writeString(name);
        dest.writeParcelable(theme, flags);
    }
}
