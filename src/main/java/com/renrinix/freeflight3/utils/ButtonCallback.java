/*
 * Base class for a button action. It carries a name that is also its saved form, and subclasses
 * implement doAction, which reports whether the press was consumed.
 */
package com.renrinix.freeflight3.utils;

/**
 * Action a button can be mapped to.
 */
public abstract class ButtonCallback {

    private final String name;

    public ButtonCallback(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The name, which identifies the action among the available ones.
     */
    public String toSaveString() {
        return name;
    }

    /**
     * @return true when the press was used
     */
    public abstract boolean doAction();
}
