/*
 * Holds a list of strings as one action value whose String form is the items joined by commas, so
 * getValue and setValue convert between the array and that form. It keeps an optional unit and
 * passes the unit, then the array, through a Parcel.
 */
package com.renrinix.freeflight3.arplan.actionvalue;

import android.os.Parcel;
import android.os.Parcelable;

public class TimelineActionValueStringArray extends TimelineActionValue<String> {

    private String[] values;

    public TimelineActionValueStringArray(final String[] value, final String unit) {
        setUnit(unit);

        this.values = value;
    }

    public TimelineActionValueStringArray(final String[] value) {
        this.values = value;
    }

    public TimelineActionValueStringArray() {
        super();

        // Starts empty rather than null, so getValue returns an empty string.
        values = new String[0];
    }

    public TimelineActionValueStringArray(Parcel source) {
        super();

        setUnit(source.readString());
        // Reads the unit first, then the array, matching writeToParcel.
        values = source.createStringArray();
    }

    /**
     * Appends each item and a comma, then drops the last comma: {"a","b"} builds "a,b," and
     * returns "a,b". A null array gives an empty string.
     */
    @Override
    public String getValue() {
        String retVal = "";

        if (values != null) {
            for (String value : values) {
                retVal += value + ",";
            }
            if (retVal.length() > 1) {
                retVal = retVal.substring(0, retVal.length() - 1);
            }
        }

        return retVal;
    }

    public String[] getValues() {
        return values;
    }

    @Override
    public void setValue(final String value) {
        // Splits on commas, so "a,b" becomes {"a","b"}; an item that itself holds a comma comes
        // back as two items after a round trip through getValue.
        this.values = value.split(",");
    }

    public void setValues(final String[] value) {
        this.values = value;
    }

    @Override
    public String toString() {
        return getPrefix() + getValue() + getUnit();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getUnit());
        dest.writeStringArray(values);
    }

    /**
     * Lets Parcel rebuild instances through the parcel constructor.
     */
    public static final Parcelable.Creator<TimelineActionValueStringArray> CREATOR = new Parcelable.Creator<TimelineActionValueStringArray>() {
        @Override
        public TimelineActionValueStringArray createFromParcel(Parcel source) {
            return new TimelineActionValueStringArray(source);
        }

        @Override
        public TimelineActionValueStringArray[] newArray(int size) {
            return new TimelineActionValueStringArray[size];
        }
    };

}
