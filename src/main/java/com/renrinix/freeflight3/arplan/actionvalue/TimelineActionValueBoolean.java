/*
 * Holds a Boolean action value with an optional unit, prints it as one of two localized strings
 * between the prefix and the unit, and passes it through a Parcel.
 */
package com.renrinix.freeflight3.arplan.actionvalue;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.arutils.R;

public class TimelineActionValueBoolean extends TimelineActionValue<Boolean> {

    /**
     * Null until set when the no-argument constructor is used.
     */
    private Boolean value;

    public TimelineActionValueBoolean(final Boolean value, final String unit) {
        super();

        setUnit(unit);

        this.value = value;
    }

    public TimelineActionValueBoolean(final Boolean value) {
        super();

        this.value = value;
    }

    public TimelineActionValueBoolean() {
        super();
    }

    /**
     * Reads in the order writeToParcel writes: the unit string, then one byte where 1 means true
     * and any other byte means false.
     */
    public TimelineActionValueBoolean(Parcel source) {
        super();

        setUnit(source.readString());
        value = source.readByte() == 1;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    @Override
    public void setValue(final Boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Picks the string resource by the value and wraps it with the inherited prefix and unit.
        return getPrefix() + ARApplication.getAppContext().getResources().getString((value) ? R.string.UT006003 : R.string.UT006004) + getUnit();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getUnit());
        // Encodes true as 1 and false as 0.
        dest.writeByte((byte)((value) ? 1 : 0));
    }

    /**
     * Lets Parcel rebuild instances through the parcel constructor.
     */
    public static final Parcelable.Creator<TimelineActionValueBoolean> CREATOR = new Parcelable.Creator<TimelineActionValueBoolean>() {
        @Override
        public TimelineActionValueBoolean createFromParcel(Parcel source) {
            return new TimelineActionValueBoolean(source);
        }

        @Override
        public TimelineActionValueBoolean[] newArray(int size) {
            return new TimelineActionValueBoolean[size];
        }
    };
}
