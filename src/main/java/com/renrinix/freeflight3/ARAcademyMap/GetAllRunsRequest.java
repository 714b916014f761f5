/*
 * Asks the academy service for run clusters within map bounds at one zoom level. Before sending,
 * execute widens small-area requests by a quarter of the span on each side, wrapping longitude at
 * ±180. An area that crosses the 180th meridian is split into two calls, and their responses are
 * merged before the listener hears back. equalTo lets a caller skip a request whose area and zoom
 * an earlier request already covers.
 */
package com.renrinix.freeflight3.ARAcademyMap;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyGetRunsClustersListener;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyRunsCluster;

import java.util.ArrayList;

public class GetAllRunsRequest extends ARMapRequest implements ARAcademyGetRunsClustersListener {

    private static final String TAG = "GetAllRunsRequest";

    /**
     * The visible bounds as given. mRequestBound starts equal to them and becomes the widened area
     * once execute runs.
     */
    private final LatLngBounds mOriginBound;
    private LatLngBounds mRequestBound;
    public final int mZoom;
    /**
     * Id of the second half of a split request; it stays -1 when the area does not cross the 180th
     * meridian.
     */
    private int mRequestId2 = -1;

    private static final int MAX_LATITUDE_DELTA_TO_EXPAND = 80;
    private static final int MIN_ZOOM_TO_EXPAND = 3;
    private static final double EXPAND_COEFFICIENT = 4;

    /**
     * Holds the first half's clusters until the second half responds; this field is not parceled.
     */
    ArrayList<ARAcademyRunsCluster> mResults;

    /**
     * Reads these fields after the base fields, in the same order writeToParcel appends them.
     */
    public GetAllRunsRequest(Parcel in) {
        super(in);
        mOriginBound = in.readParcelable(LatLngBounds.class.getClassLoader());
        mRequestBound = in.readParcelable(LatLngBounds.class.getClassLoader());
        mZoom = in.readInt();
        mRequestId2 = in.readInt();
    }

    public GetAllRunsRequest(@NonNull ARMapRequestListener listener, @NonNull LatLngBounds originBound, int requestZoom) {
        super(listener, ARMapMarkerController.MapMarkerInShowingType.AllPiloteClusterMarker);
        mOriginBound = originBound;
        mRequestBound = originBound;
        mZoom = requestZoom;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mOriginBound, flags);
        dest.writeParcelable(mRequestBound, flags);
        dest.writeInt(mZoom);
        dest.writeInt(mRequestId2);
    }

    public static final Parcelable.Creator<GetAllRunsRequest> CREATOR = new Parcelable.Creator<GetAllRunsRequest>() {
        @Override
        public GetAllRunsRequest createFromParcel(Parcel in) {
            return new GetAllRunsRequest(in);
        }

        @Override
        public GetAllRunsRequest[] newArray(int size) {
            return new GetAllRunsRequest[size];
        }
    };

    @Override
    public void execute(@NonNull ARAcademyManager academyManager) {
        // A request is sent at most once.
        if (mRequestId != -1) return;

        double northEastLat = mOriginBound.northeast.latitude;
        double northEastLon = mOriginBound.northeast.longitude;
        double southWestLat = mOriginBound.southwest.latitude;
        double southWestLon = mOriginBound.southwest.longitude;

        double deltaLat = northEastLat - southWestLat;

        try {
            // widen the requested area around the visible bounds, wrapping longitudes
            if (deltaLat < MAX_LATITUDE_DELTA_TO_EXPAND && mZoom > MIN_ZOOM_TO_EXPAND) {
                // Adds 360 when the box crosses the meridian. Example: a southwest longitude of
                // 170 and a northeast longitude of -170 give -340 + 360 = 20.
                double deltaLon = (northEastLon - southWestLon) + ((northEastLon < southWestLon) ? 360 : 0);
                // Each side grows by a quarter of the span. Example: latitudes 40 to 50 at zoom 10
                // become 37.5 to 52.5. Latitude is clamped at ±90, while longitude wraps.
                deltaLat /= EXPAND_COEFFICIENT;
                deltaLon /= EXPAND_COEFFICIENT;
                northEastLat = Math.min(90, northEastLat + deltaLat);
                southWestLon -= deltaLon;
                if (southWestLon < -180) {
                    southWestLon += 360;
                }

                southWestLat = Math.max(-90, southWestLat - deltaLat);
                northEastLon += deltaLon;
                // Example: a northeast longitude of 178 plus 5 gives 183, which wraps to -177. The
                // box then crosses the meridian, so the split below applies.
                if (northEastLon > 180) {
                    northEastLon -= 360;
                }

                mRequestBound = new LatLngBounds(new LatLng(southWestLat, southWestLon), new LatLng(northEastLat, northEastLon));
            }

            // an area crossing the 180th meridian is requested in two parts
            if (southWestLon < northEastLon) {
                // The manager takes the north, west, south and east edges in that order.
                mRequestId = academyManager.asyncGetRunsClusters(northEastLat, southWestLon, southWestLat, northEastLon, mZoom, this);
            } else {
                // Example: west 165 and east -165 become one call for 165 to 180 and one for -180
                // to -165, and both report to this object.
                mRequestId = academyManager.asyncGetRunsClusters(northEastLat, southWestLon, southWestLat, 180, mZoom, this);
                mRequestId2 = academyManager.asyncGetRunsClusters(northEastLat, -180, southWestLat, northEastLon, mZoom, this);
            }

            Log.d(TAG, "execute : " + this);
        } catch (ARAcademyException e) {
            if (mListenerRef.get() != null) {
                mListenerRef.get().onExecutFailed(this, e);
            }
        }
    }

    @Override
    public void cancel(ARAcademyManager academyManager) {
        // The base cancel marks the request canceled and cancels the first id; the second half
        // needs its own cancel.
        super.cancel(academyManager);
        if (mRequestId2 != -1 && academyManager != null) {
            academyManager.cancelRequest(mRequestId2);
        }
    }

    @Override
    public boolean equalTo(@Nullable ARMapRequest otherRequest) {
        boolean isEqualed = false;
        if (otherRequest instanceof GetAllRunsRequest) {
            GetAllRunsRequest otherGetAllRequest = (GetAllRunsRequest)otherRequest;
            // True when the zoom matches and the other request's area contains both corners of
            // this one, so this area is already covered. Before execute, mRequestBound equals the
            // original bounds.
            isEqualed = (mZoom == otherGetAllRequest.mZoom) && otherGetAllRequest.mRequestBound.contains(mRequestBound.northeast) && otherGetAllRequest.mRequestBound.contains(mRequestBound.southwest);
        }

        return isEqualed;
    }

    @Override
    public void onGetRunsClustersResponse(ARACADEMY_ERROR_ENUM error, ArrayList<ARAcademyRunsCluster> modelArray) {
        ARMapRequestListener listener = mListenerRef.get();
        if (listener != null) {
            // A canceled request reports the cancel error with no results, whichever half
            // responds.
            if (mIsCanceled) {
                listener.onGetRunClusters(this, ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_CANCELED, null);
            } else {
                if (mRequestId2 == -1) {
                    listener.onGetRunClusters(this, error, modelArray);
                } else {
                    // For a split request, the first response is only stored, with null becoming
                    // an empty list. The second response adds its clusters and reports the merged
                    // list with its own error code.
                    if (mResults == null) {
                        mResults = modelArray == null ? new ArrayList<ARAcademyRunsCluster>() : modelArray;
                    } else {
                        if (modelArray != null) {
                            mResults.addAll(modelArray);
                        }
                        listener.onGetRunClusters(this, error, mResults);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "GetAllRunRequest{" +
                "mOriginBound=" + mOriginBound +
                ", mRequestBound=" + mRequestBound +
                ", mZoom=" + mZoom +
                '}';
    }
}
