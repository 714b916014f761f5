/*
 * Restyles every row view after ArrayAdapter builds or recycles it, using the adapter theme for
 * list rows and the drop down theme, when set, for drop down rows. Each setter stores its value
 * and calls notifyDataSetChanged, so the shown rows are rebuilt through getView and pick up the
 * change.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * ArrayAdapter whose item views (an {@link ARLabel} or any TextView as the layout root) take the
 * adapter theme and typeface; the drop down views take the drop down theme when one is set.
 */
public class ARArrayAdapter<T> extends ArrayAdapter<T> implements ARThemeProtocol {

    /**
     * Starts as a new ARTheme, so rows are themed even if setARTheme is never called; a null set
     * later leaves plain TextView rows uncolored by the adapter.
     */
    private ARTheme theme = new ARTheme();
    private ARTheme dropdownTheme = null;
    private Typeface typeface = null;
    private boolean inverted = false;

    public ARArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public ARArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    @Override
    public void setARTheme(ARTheme theme) {
        this.theme = theme;
        notifyDataSetChanged();
    }

    public ARTheme getARTheme() {
        return theme;
    }

    /**
     * Theme of the drop down list rows; null uses the adapter theme.
     */
    public void setDropdownARTheme(ARTheme theme) {
        this.dropdownTheme = theme;
        notifyDataSetChanged();
    }

    /**
     * Typeface of the rows; null keeps the layout's.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        notifyDataSetChanged();
    }

    @Override
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        notifyDataSetChanged();
    }

    @Override
    public boolean isInverted() {
        return inverted;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Applied on every call because convertView may be a recycled row still carrying an older
        // theme or typeface.
        decorate(view, theme);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        decorate(view, (dropdownTheme != null) ? dropdownTheme : theme);
        return view;
    }

    private void decorate(View view, ARTheme rowTheme) {
        if (view instanceof ARLabel) {
            ARLabel label = (ARLabel) view;
            // Inversion is applied even with a null theme, in which case the label keeps whatever
            // theme it already had.
            label.setInverted(inverted);
            if (rowTheme != null) {
                label.setARTheme(rowTheme);
            }
        } else if (view instanceof TextView && rowTheme != null) {
            ((TextView) view).setTextColor(rowTheme.getColorSetNormal().getTextColor());
        }
        // Applies to ARLabel rows too, since ARLabel is a TextView.
        if (typeface != null && view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }
}
