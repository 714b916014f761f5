/*
 * Wraps a search for runs by name as a map request. The constructor stores the listener and search
 * text, and execute passes that text to the academy manager's asynchronous run query with this
 * object as the callback. The response goes to the request listener, with a canceled error and no
 * list in its place if the request was canceled in the meantime. Parceling writes the base state
 * first and then the search name, and the reading constructor takes them back in that same order.
 * equalTo matches requests by class and search text.
 */
package com.renrinix.freeflight3.ARAcademyMap;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyGetRunsListener;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyRun;

import java.util.ArrayList;

public class GetUserRunRequest extends ARMapRequest implements ARAcademyGetRunsListener {

    private static final String TAG = "GetUserRunRequest";

    private final String mSearchName;

    /**
     * Lets Android rebuild a request from a Parcel; createFromParcel goes through the Parcel
     * constructor below.
     */
    public static final Parcelable.Creator<GetUserRunRequest> CREATOR = new Parcelable.Creator<GetUserRunRequest>() {
        public GetUserRunRequest createFromParcel(Parcel in) {
            return new GetUserRunRequest(in);
        }

        public GetUserRunRequest[] newArray(int size) {
            return new GetUserRunRequest[size];
        }
    };

    public GetUserRunRequest(@NonNull ARMapRequestListener listener, @NonNull String searchName) {
        super(listener, ARMapMarkerController.MapMarkerInShowingType.SearchRunItemsMarker);
        mSearchName = searchName;
    }

    /**
     * super reads the base fields first, then the search name is read, mirroring writeToParcel;
     * changing the order in one without the other would misread the fields.
     */
    public GetUserRunRequest(Parcel in) {
        super(in);
        mSearchName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mSearchName);
    }

    @Override
    public void execute(@NonNull ARAcademyManager academyManager) {
        // The request is sent only while the id is still -1, so a later execute after asyncGetRuns
        // has returned an id sends nothing. If the call throws, the id keeps -1 and a later
        // execute tries again.
        if (mRequestId == -1) {
            try {
                mRequestId = academyManager.asyncGetRuns(mSearchName, this);
                Log.d(TAG, "execute : " + this);
            } catch (ARAcademyException e) {
                // If the listener reference yields null, the failure is not reported to anyone.
                if (mListenerRef.get() != null) {
                    mListenerRef.get().onExecutFailed(this, e);
                }
            }
        }
    }

    @Override
    public boolean equalTo(@Nullable ARMapRequest otherRequest) {
        // instanceof is false for null, so null never matches; two requests with equal search text
        // count as equal whatever their listeners or ids.
        return otherRequest instanceof GetUserRunRequest &&
                mSearchName.equals(((GetUserRunRequest) otherRequest).mSearchName);
    }

    @Override
    public void onGetRunsResponse(ARACADEMY_ERROR_ENUM error, ArrayList<ARAcademyRun> modelArray) {

        // The listener is read once so the null check and the call below use the same object.
        ARMapRequestListener listener = mListenerRef.get();

        if (listener != null) {
            // A canceled request still reports back, but with the canceled error and a null list
            // instead of what the manager returned.
            if (mIsCanceled) {
                listener.onGetRuns(this, ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_CANCELED, null);
            } else {
                listener.onGetRuns(this, error, modelArray);
            }
        }

    }
}
