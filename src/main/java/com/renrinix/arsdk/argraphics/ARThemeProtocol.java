/*
 * Defines the contract for views and adapters that take their colors from an ARTheme and can swap
 * foreground and background; keeping the theme is optional.
 */
package com.renrinix.arsdk.argraphics;

/**
 * A view (or adapter) whose colors come from an {@link ARTheme}.
 */
public interface ARThemeProtocol {

    void setARTheme(ARTheme theme);

    /**
     * @return the theme in use; null for an implementation that does not keep it
     */
    default ARTheme getARTheme() {
        return null;
    }

    /**
     * Inverted swaps the roles of the foreground and background colors.
     */
    void setInverted(boolean inverted);

    boolean isInverted();
}
