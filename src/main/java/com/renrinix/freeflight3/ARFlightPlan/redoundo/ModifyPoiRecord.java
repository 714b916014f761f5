/*
 * Records one change of a point of interest's altitude or position. The four-argument constructor
 * reads the old value from the point, so it must run before the new value is set. Undo and redo
 * write the stored value onto the point, then call the listener. Merging always throws, so each
 * edit stays a separate entry in the history.
 */
package com.renrinix.freeflight3.ARFlightPlan.redoundo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;

/**
 * Change of the altitude or the position of a point of interest, kept as its value before and
 * after. Undo and redo put the value back on the point, then tell the listener which property to
 * apply.
 */
public class ModifyPoiRecord
      extends PoiRecord
{
    @NonNull
    private final Object mOldValue;

    @NonNull
    private final Object mNewValue;

    /**
     * Made before the change: the old value is read from the point as it is now.
     */
    public ModifyPoiRecord(@NonNull FlightPlanPoi poi, @NonNull PoiRecordInterface listener,
                           @NonNull PoiRecordType recordType, @NonNull Object newValue)
    {
        // Only altitude and position records can be made this way; any other type makes
        // currentValue throw, so the constructor fails.
        this(poi, listener, recordType, currentValue(poi, recordType), newValue);
    }

    public ModifyPoiRecord(@NonNull FlightPlanPoi poi, @NonNull PoiRecordInterface listener,
                           @NonNull PoiRecordType recordType, @NonNull Object oldValue, @NonNull Object newValue)
    {
        super(poi, listener, recordType);
        mOldValue = oldValue;
        mNewValue = newValue;
    }

    /**
     * Reads the property that the record type names, boxed, so both kinds of value fit in an
     * Object.
     */
    @NonNull
    private static Object currentValue(@NonNull FlightPlanPoi poi, @NonNull PoiRecordType recordType)
    {
        switch (recordType)
        {
            case POI_ALTITUDE:
                return poi.getAltitude();
            case POI_LATLON:
                return poi.getLatLng();
            default:
                throw new IllegalArgumentException("not a modification: " + recordType);
        }
    }

    /**
     * Any Number box is accepted for altitude, since it is narrowed with floatValue: an Integer
     * 120 becomes 120f.
     */
    private void apply(@NonNull Object value)
    {
        if (mRecordType == PoiRecordType.POI_ALTITUDE)
        {
            mPoi.setAltitude(((Number) value).floatValue());
        }
        else if (mRecordType == PoiRecordType.POI_LATLON)
        {
            mPoi.setLatLng((LatLng) value);
        }
        // The listener is called even when the type is neither altitude nor position and nothing
        // was set.
        mListener.onPoiUpdate(mPoi, mRecordType);
    }

    @Override
    public void undo()
    {
        apply(mOldValue);
    }

    @Override
    public void redo()
    {
        apply(mNewValue);
    }

    @Nullable
    @Override
    public IRecordable merge(@NonNull IRecordable record)
            throws UnsupportedOperationException
    {
        // Each change stays its own undo step.
        throw new UnsupportedOperationException();
    }
}
