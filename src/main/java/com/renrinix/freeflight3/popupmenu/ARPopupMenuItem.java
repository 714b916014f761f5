/*
 * Describes one popup-menu entry: a label, an icon resource id and a theme, plus mutable enabled
 * and selected flags and an optional caller-supplied object used for lookup. ARPopupMenu reads
 * these when drawing cells and handling clicks.
 */
package com.renrinix.freeflight3.popupmenu;

import com.renrinix.arsdk.argraphics.ARTableViewData;
import com.renrinix.arsdk.argraphics.ARTheme;

public class ARPopupMenuItem implements ARTableViewData {
    private String text;
    private int resourceID;
    private ARTheme theme;
    /**
     * Items start enabled. A disabled item does not reach the menu's listener when clicked.
     */
    private boolean isEnabled = true;
    private boolean isSelected = false;
    /**
     * Null when the three-argument constructor is used, and such items are never found by
     * ARPopupMenu.getItemWithCustom.
     */
    private Object custom;

    public ARPopupMenuItem(String text, int resID, ARTheme theme) {
        super();
        this.text = text;
        this.resourceID = resID;
        this.theme = theme;
    }

    public ARPopupMenuItem(String text, int resID, ARTheme theme, Object custom) {
        super();
        this.text = text;
        this.resourceID = resID;
        this.theme = theme;
        this.custom = custom;
    }

    public String getText() {
        return text;
    }

    public int getResourceID() {
        return resourceID;
    }

    public ARTheme getTheme() {
        return theme;
    }

    @Override
    public String getName() {
        // The same class name is returned for every item, so it does not tell items apart.
        return ARPopupMenuItem.class.getSimpleName();
    }

    @Override
    public boolean shouldBeDisplayed() {
        return true;
    }

    @Override
    public boolean isDevice() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public Object getCustom() {
        return custom;
    }
}
