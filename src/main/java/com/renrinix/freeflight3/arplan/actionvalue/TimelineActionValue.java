/*
 * Base for the typed value of a timeline action. Subclasses store and parcel the value, while this
 * class keeps a unit and a prefix that are never null, because both setters turn null into an
 * empty string.
 */
package com.renrinix.freeflight3.arplan.actionvalue;

import android.os.Parcelable;

/**
 * One value of a timeline action (a number, a flag, a choice...), shown as prefix + value + unit.
 * Subclasses hold the value and write it, after the unit, to a parcel.
 */
public abstract class TimelineActionValue<T> implements Parcelable {

    /**
     * Both start empty, so a value with no unit or prefix set shows only the value itself.
     */
    private String unit = "";
    private String prefix = "";

    public abstract T getValue();

    public abstract void setValue(T value);

    /**
     * A null unit shows as nothing.
     */
    public void setUnit(String unit) {
        this.unit = (unit != null) ? unit : "";
    }

    public String getUnit() {
        return unit;
    }

    /**
     * A null prefix shows as nothing.
     */
    public void setPrefix(String prefix) {
        this.prefix = (prefix != null) ? prefix : "";
    }

    public String getPrefix() {
        return prefix;
    }
}
