/*
 * Builds a row background as a LayerDrawable from the theme and two position flags; every setter
 * that changes the theme, the inverted flag or a position flag rebuilds it through refreshCell.
 * setARTheme and setInverted also push the change to the child views through the ARTheme walks, so
 * the content of the cell follows its colors.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Row view of an {@link ARTableViewDataSource}. Its background takes the background colors of
 * the theme for the row state (disabled, pressed, focused); the first and last rows of a section
 * also get a separator line at their top or bottom, in the foreground color.
 * <p>Subclasses inflate their content in {@link #initCell(Context, AttributeSet)}, which every
 * constructor calls.</p>
 */
public class ARTableViewCell extends LinearLayout implements ARThemeProtocol {

    protected ARTheme theme;
    protected boolean inverted = false;
    /**
     * Both flags start false, so a new cell has no separator until a setter turns one on.
     */
    private boolean firstElement = false;
    private boolean lastElement = false;

    public ARTableViewCell(Context context) {
        super(context);
        // initCell runs inside the constructor, so a subclass override runs before that subclass's
        // own field initializers and sees their default values.
        initCell(context, null);
    }

    public ARTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCell(context, attrs);
    }

    public ARTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCell(context, attrs);
    }

    /**
     * Sets the default theme and draws the cell.
     */
    protected void initCell(Context context, AttributeSet attrs) {
        setApplicationARTheme();
        refreshCell();
    }

    /**
     * Gives the cell the default theme, without drawing it again.
     */
    protected void setApplicationARTheme() {
        theme = new ARTheme();
    }

    /**
     * Builds the background again from the theme and the first and last flags.
     */
    public void refreshCell() {
        // Covers a theme left null, for example by setARTheme(null) or by an initCell override
        // that skips setApplicationARTheme.
        if (theme == null) {
            setApplicationARTheme();
        }
        List<Drawable> layers = new ArrayList<>();
        // Layer order is drawing order: the state colors lie at the bottom, with the separators
        // drawn over them.
        layers.add(ARThemeToAndroidUtils.arThemeToStateListColorDrawable(theme, 0));
        if (firstElement) {
            layers.add(ARThemeToAndroidUtils.getThemedDrawable(theme,
                    getResources().getDrawable(R.drawable.tableviewcell_top), inverted));
        }
        if (lastElement) {
            layers.add(ARThemeToAndroidUtils.getThemedDrawable(theme,
                    getResources().getDrawable(R.drawable.tableviewcell_bottom), inverted));
        }
        setBackground(new LayerDrawable(layers.toArray(new Drawable[layers.size()])));
    }

    @Override
    public void setARTheme(ARTheme theme) {
        this.theme = theme;
        // applyToRoot is false, so the walk themes only the children; with the root included it
        // would call this setARTheme again without end.
        ARTheme.recursivelyApplyARTheme(this, theme, false);
        refreshCell();
    }

    public ARTheme getARTheme() {
        return theme;
    }

    @Override
    public void setInverted(boolean inverted) {
        // Children get the flag even when this cell's flag is unchanged; the background is rebuilt
        // only on a change.
        ARTheme.recursivelyApplyInverted(this, inverted);
        if (this.inverted != inverted) {
            this.inverted = inverted;
            refreshCell();
        }
    }

    @Override
    public boolean isInverted() {
        return inverted;
    }

    /**
     * Marks the cell as the first of its section (separator at its top).
     */
    public void setFirstElement(boolean firstElement) {
        if (this.firstElement != firstElement) {
            this.firstElement = firstElement;
            refreshCell();
        }
    }

    /**
     * Marks the cell as the last of its section (separator at its bottom).
     */
    public void setLastElement(boolean lastElement) {
        if (this.lastElement != lastElement) {
            this.lastElement = lastElement;
            refreshCell();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Lets the state-list background show the disabled colors right away.
        refreshDrawableState();
    }
}
