/*
 * Holds a String action value with an optional unit, shows it as prefix, value and unit joined
 * together, and passes the unit, then the value, through a Parcel.
 */
package com.renrinix.freeflight3.arplan.actionvalue;

import android.os.Parcel;
import android.os.Parcelable;

public class TimelineActionValueString extends TimelineActionValue<String> {

    private String value;

    public TimelineActionValueString(final String value, final String unit) {
        setUnit(unit);

        this.value = value;
    }

    public TimelineActionValueString(final String value) {
        this.value = value;
    }

    public TimelineActionValueString() {
        super();
    }

    /**
     * Reads the unit first, then the value, matching writeToParcel.
     */
    public TimelineActionValueString(Parcel source) {
        super();

        setUnit(source.readString());
        value = source.readString();
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Joins the inherited prefix and unit to the value exactly as given, with no separator
        // added.
        return getPrefix() + getValue() + getUnit();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getUnit());
        dest.writeString(value);
    }

    /**
     * Lets Parcel rebuild instances through the parcel constructor.
     */
    public static final Parcelable.Creator<TimelineActionValueString> CREATOR = new Parcelable.Creator<TimelineActionValueString>() {
        @Override
        public TimelineActionValueString createFromParcel(Parcel source) {
            return new TimelineActionValueString(source);
        }

        @Override
        public TimelineActionValueString[] newArray(int size) {
            return new TimelineActionValueString[size];
        }
    };
}
