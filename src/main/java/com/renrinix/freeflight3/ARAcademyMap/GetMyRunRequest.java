/*
 * Fetches runs through the manager's asyncAuthGetRuns in one call and passes them unchanged to the
 * weakly held listener. It adds a search flag that is parceled and used to tell duplicate requests
 * apart.
 */
package com.renrinix.freeflight3.ARAcademyMap;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetRunsListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyRun;

import java.util.ArrayList;

public class GetMyRunRequest extends ARMapRequest implements ARAcademyAuthGetRunsListener {

    private static final String TAG = "GetMyRunRequest";

    /**
     * Read only by equalTo and the Parcel code here; two requests match exactly when this flag is
     * the same.
     */
    public final boolean mIsForSearch;

    public GetMyRunRequest(@NonNull ARMapRequestListener listener, boolean isForSearch) {
        super(listener, ARMapMarkerController.MapMarkerInShowingType.MyRunItemsMarker);
        mIsForSearch = isForSearch;
    }

    /**
     * Reads the base fields first, then the flag written as 1 or 0.
     */
    public GetMyRunRequest(Parcel in) {
        super(in);
        mIsForSearch = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mIsForSearch ? 1 : 0);
    }

    public static final Creator<GetMyRunRequest> CREATOR = new Creator<GetMyRunRequest>() {
        @Override
        public GetMyRunRequest createFromParcel(Parcel in) {
            return new GetMyRunRequest(in);
        }

        @Override
        public GetMyRunRequest[] newArray(int size) {
            return new GetMyRunRequest[size];
        }
    };

    @Override
    public void execute(@NonNull ARAcademyManager academyManager) {
        // A request that has already been sent is not sent again, so a repeated execute does
        // nothing.
        if (mRequestId != -1) return;
        try {
            mRequestId = academyManager.asyncAuthGetRuns(this);
            Log.d(TAG, "execute : " + this);
        } catch (ARAcademyException e) {
            // A failure to start is reported through onExecutFailed instead of being thrown to the
            // caller.
            if (mListenerRef.get() != null) {
                mListenerRef.get().onExecutFailed(this, e);
            }
        }
    }

    @Override
    public boolean equalTo(@Nullable ARMapRequest otherRequest) {
        // No bounds are involved, so only the request type and the search flag decide a duplicate.
        return otherRequest instanceof GetMyRunRequest && (mIsForSearch == ((GetMyRunRequest) otherRequest).mIsForSearch);
    }

    @Override
    public void onAuthGetRunsResponse(ARACADEMY_ERROR_ENUM error, ArrayList<ARAcademyRun> modelArray) {
        ARMapRequestListener listener = mListenerRef.get();
        if (listener != null) {
            // A canceled request gives the listener the cancel error and a null list in place of
            // whatever the service returned. If the listener has already been collected, the
            // response is dropped.
            if (mIsCanceled) {
                listener.onGetRuns(this, ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_CANCELED, null);
            } else {
                listener.onGetRuns(this, error, modelArray);
            }
        }
    }

    @Override
    public String toString() {
        return "GetMyAunRequest{" +
                "mIsForSearch=" + mIsForSearch +
                '}';
    }
}
