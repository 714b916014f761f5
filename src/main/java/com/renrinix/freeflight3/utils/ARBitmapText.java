/*
 * Describes one text label to be drawn on a bitmap. Size and color are fixed at construction,
 * while the text, the centre point and the visibility can change afterwards.
 */
package com.renrinix.freeflight3.utils;

/**
 * A text to write on a bitmap: its size (pixels) and color, the point it is centred on, and
 * whether it shows.
 */
public class ARBitmapText {

    private String text;
    /**
     * Size in pixels and color are final, so a label with another size or color needs a new
     * object.
     */
    private final int size;
    private final int color;
    private int centerX;
    private int centerY;
    private boolean visible;

    public ARBitmapText(String text, int size, int color, int centerX, int centerY, boolean visible) {
        this.text = text;
        this.size = size;
        this.color = color;
        this.centerX = centerX;
        this.centerY = centerY;
        this.visible = visible;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getSize() {
        return size;
    }

    public int getColor() {
        return color;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public void setCenter(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
    }
}
