/*
 * Base for a map data request that runs once through the academy manager and can be canceled. It
 * can also be compared with another request to skip duplicates, and it can be written to a Parcel.
 * Subclasses start the call in execute and pass results to a weakly held listener.
 */
package com.renrinix.freeflight3.ARAcademyMap;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.aracademy.ARAcademyRunsCluster;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class ARMapRequest implements Parcelable {

    private static final String TAG = "ARMapRequest";
    /**
     * Held weakly so a pending request does not keep its listener alive. A request rebuilt from a
     * Parcel has no listener until setListener is called.
     */
    protected WeakReference<ARMapRequestListener> mListenerRef = null;
    public final ARMapMarkerController.MapMarkerInShowingType mRequestType;
    /**
     * -1 means the request has not been sent yet. Subclasses' execute returns early for any other
     * value, and cancel only asks the manager to cancel a real id.
     */
    protected int mRequestId = -1;
    protected boolean mIsCanceled = false;

    /**
     * Reads fields in the order writeToParcel writes them: type ordinal, id, then the canceled
     * flag as 1 or 0. Subclass fields follow.
     */
    public ARMapRequest(Parcel in) {
        mRequestType = ARMapMarkerController.MapMarkerInShowingType.values()[in.readInt()];
        mRequestId = in.readInt();
        mIsCanceled = in.readInt() == 1;
    }

    public ARMapRequest(@NonNull ARMapRequestListener listener, ARMapMarkerController.MapMarkerInShowingType requestType) {
        mListenerRef = new WeakReference<>(listener);
        mRequestType = requestType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRequestType.ordinal());
        dest.writeInt(mRequestId);
        dest.writeInt(mIsCanceled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setListener(@NonNull ARMapRequestListener listener) {
        mListenerRef = new WeakReference<>(listener);
    }

    public abstract void execute(@NonNull ARAcademyManager academyManager);

    public void cancel(ARAcademyManager academyManager) {
        Log.d(TAG, "cancel : " + this);
        // Set before the manager call, so a response that still arrives is reported as canceled.
        mIsCanceled = true;
        if (mRequestId != -1 && academyManager != null) {
            academyManager.cancelRequest(mRequestId);
        }
    }

    /**
     * The base never matches, so a generic request is never treated as a duplicate.
     */
    public boolean equalTo(@Nullable ARMapRequest otherRequest) {
        return false;
    }

    public interface ARMapRequestListener {
        void onGetRuns(ARMapRequest request, ARACADEMY_ERROR_ENUM error, ArrayList<ARAcademyRun> runs);
        void onGetRunClusters(ARMapRequest request, ARACADEMY_ERROR_ENUM error, ArrayList<ARAcademyRunsCluster> runsClusters);
        void onExecutFailed(ARMapRequest request, ARAcademyException e);
    }
}
