/*
 * Base class for an action that a stick axis can drive. It carries a name, which also serves as
 * its saved form, and a uniqueness flag. Subclasses implement doAction, which receives both the
 * filtered and the raw axis value.
 */
package com.renrinix.freeflight3.utils;

/**
 * Action an axis can be mapped to. A unique action can be mapped to one axis at a time.
 */
public abstract class AxisCallback {

    private final String name;
    private final boolean unique;

    public AxisCallback(String name, boolean unique) {
        this.name = name;
        this.unique = unique;
    }

    public String getName() {
        return name;
    }

    public boolean isUnique() {
        return unique;
    }

    /**
     * The name, which identifies the action among the available ones.
     */
    public String toSaveString() {
        return name;
    }

    /**
     * @param value the filtered axis value
     * @param unfilteredValue the axis value before the filter
     */
    public abstract void doAction(float value, float unfilteredValue);
}
