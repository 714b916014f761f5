/*
 * Holds a Float action value with an optional unit, formats it for display and passes it through a
 * Parcel, writing the unit, then the float, and reading them back in that same order.
 */
package com.renrinix.freeflight3.arplan.actionvalue;

import android.os.Parcel;
import android.os.Parcelable;

public class TimelineActionValueFloat extends TimelineActionValue<Float> {

    /**
     * Null until set when the no-argument constructor is used.
     */
    private Float value;

    public TimelineActionValueFloat(final Float value, final String unit) {
        super();

        setUnit(unit);

        this.value = value;
    }

    public TimelineActionValueFloat(final Float value) {
        super();

        this.value = value;
    }

    public TimelineActionValueFloat() {
        super();
    }

    /**
     * Reads the unit first, then the float, matching writeToParcel.
     */
    public TimelineActionValueFloat(Parcel source) {
        super();

        setUnit(source.readString());
        value = source.readFloat();
    }

    @Override
    public Float getValue() {
        return value;
    }

    @Override
    public void setValue(final Float value) {
        this.value = value;
    }

    @Override
    public String toString() {
        String temp;

        // Whole numbers are printed without a decimal part: 3.0 prints as "3", while 2.5 keeps its
        // String form "2.5".
        if (getValue().floatValue() == Math.round(getValue().floatValue())) {
            temp = String.format("%d", Math.round(getValue()));
        } else {
            temp = String.format("%s", getValue());
        }

        return getPrefix() + temp + getUnit();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getUnit());
        dest.writeFloat(value);
    }

    /**
     * Lets Parcel rebuild instances through the parcel constructor.
     */
    public static final Parcelable.Creator<TimelineActionValueFloat> CREATOR = new Parcelable.Creator<TimelineActionValueFloat>() {
        @Override
        public TimelineActionValueFloat createFromParcel(Parcel source) {
            return new TimelineActionValueFloat(source);
        }

        @Override
        public TimelineActionValueFloat[] newArray(int size) {
            return new TimelineActionValueFloat[size];
        }
    };

}
