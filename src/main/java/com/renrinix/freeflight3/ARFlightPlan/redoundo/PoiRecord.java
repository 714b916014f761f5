/*
 * Abstract base for undoable POI edits, holding the POI, the kind of edit and the listener that
 * subclasses notify from undo and redo.
 */
package com.renrinix.freeflight3.ARFlightPlan.redoundo;

import android.support.annotation.NonNull;

import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;

public abstract class PoiRecord
      implements IRecordable
{
    public enum PoiRecordType
    {
        POI_ADD,
        POI_REMOVE,
        POI_ALTITUDE,
        POI_LATLON,
    }

    public interface PoiRecordInterface
    {
        /**
         * Called to apply a change to the given POI; on undo a subclass passes the inverse type.
         */
        void onPoiUpdate(@NonNull FlightPlanPoi poi, @NonNull PoiRecordType recordType);
    }

    @NonNull
    protected final FlightPlanPoi mPoi;

    @NonNull
    protected final PoiRecordInterface mListener;

    @NonNull
    protected final PoiRecordType mRecordType;


    public PoiRecord(@NonNull FlightPlanPoi poi, @NonNull PoiRecordInterface listener, @NonNull PoiRecordType recordType)
    {
        mPoi = poi;
        mListener = listener;
        mRecordType = recordType;
    }
}
