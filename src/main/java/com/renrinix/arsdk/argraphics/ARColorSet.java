package com.renrinix.arsdk.argraphics;

import android.graphics.Color;

/**
 * Class handling color set information for theming.
 */
public class ARColorSet {
    private int backgroundColor;
    private int foregroundColor;
    private int textColor;

    /**
     * Build ARColorSet from another ARColorSet.
     *
     * @param colorSetToCopy ARColorSet to copy
     */
    public ARColorSet(ARColorSet colorSetToCopy) {
        // Argument order matches the three-color constructor (foreground, background, text). A
        // null set throws NullPointerException here.
        this(colorSetToCopy.getForegroundColor(), colorSetToCopy.getBackgroundColor(), colorSetToCopy.getTextColor());
    }

    /**
     * Build ARColorSet with each of its three elements (foreground, background and text)
     * initialized with an Android color value.
     *
     * @param foregroundColor
     *            Foreground color for this set
     *
     * @param backgroundColor
     *            Background color for this set
     *
     * @param textColor
     *            Text color for this set
     */
    public ARColorSet(int foregroundColor, int backgroundColor, int textColor) {
        super();
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.textColor = textColor;
    }

    /**
     * Two sets are equal only when all three colors match exactly, alpha included. Any object that
     * is not an ARColorSet, including null, is unequal.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o instanceof ARColorSet) {
            ARColorSet compareColor = (ARColorSet) o;
            if (compareColor.getBackgroundColor() == this.getBackgroundColor()
                    && compareColor.getForegroundColor() == this.getForegroundColor()
                    && compareColor.getTextColor() == this.getTextColor()) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     * Get formatted string of the background color for this color
     *
     * @return the formatted string
     */
    public String getBackgroundColorString() {
        return colorIntToHexString(getBackgroundColor());
    }

    /**
     * Get the color of this set as an int
     *
     * @return the color value as an int
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Set the background color of this set.
     *
     * @param backgroundColorToSet
     *            the color value to set on this background
     */
    public void setBackgroundColor(int backgroundColorToSet) {
        this.backgroundColor = backgroundColorToSet;
    }

    /**
     * Get formatted string of the foreground color for this color
     *
     * @return the formatted string
     */
    public String getForegroundColorString() {
        return colorIntToHexString(getForegroundColor());
    }

    /**
     * Get the color of this set as an int
     *
     * @return the color value as an int
     */
    public int getForegroundColor() {
        return foregroundColor;
    }

    /**
     * Set the foreground color of this set.
     *
     * @param foregroundColorToSet
     *            the color value to set on this foreground
     */
    public void setForegroundColor(int foregroundColorToSet) {
        this.foregroundColor = foregroundColorToSet;
    }

    /**
     * Get formatted string of the text color for this color
     *
     * @return the formatted string
     */
    public String getTextColorString() {
        return colorIntToHexString(getTextColor());
    }

    /**
     * Get the color of this set as an int
     *
     * @return the color value as an int
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * Set the text color of this set.
     *
     * @param textColorToSet
     *            the color value to set on the text
     */
    public void setTextColor(int textColorToSet) {
        this.textColor = textColorToSet;
    }

    /**
     * Formats all 32 bits, alpha first, as eight upper-case hex digits. Negative ints print
     * unsigned: Color.WHITE (-1) gives "0xFFFFFFFF" and Color.BLACK gives "0xFF000000".
     */
    public String colorIntToHexString(int color) {
        return String.format("0x%08X", color);
    }

    /**
     * Get the neutral color set, white on black with white text.
     *
     * @return the neutral color set
     */
    public static ARColorSet getNeutralColorSet() {
        // Each call returns a new instance, so callers may change its colors without affecting any
        // other set.
        return new ARColorSet(Color.WHITE, Color.BLACK, Color.WHITE);
    }

    /**
     * Get the neutral color set, white on black with the specified text color.
     *
     * @param textColor
     *            the color of the text
     *
     * @return the neutral color set
     */
    public static ARColorSet getNeutralColorSet(int textColor) {
        return new ARColorSet(Color.WHITE, Color.BLACK, textColor);
    }

    /**
     * Order is foreground, background, text. The neutral set prints "0xFFFFFFFF, 0xFF000000,
     * 0xFFFFFFFF".
     */
    @Override
    public String toString() {

        String foregroundColorTxt = colorIntToHexString(foregroundColor);
        String backgroundColorTxt = colorIntToHexString(backgroundColor);
        String textColorTxt = colorIntToHexString(textColor);

        return foregroundColorTxt + ", " + backgroundColorTxt + ", " + textColorTxt;
    }

}
