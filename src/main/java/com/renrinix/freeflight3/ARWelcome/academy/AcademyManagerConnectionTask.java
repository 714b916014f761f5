/*
 * Fetches the ARAcademyManager from a service connection on a background thread and passes it to a
 * listener on the UI thread. A null binder gives a null manager. onPostExecute only notifies for a
 * non-null manager, so a failed connection is silent. The empty onCancelled means a cancelled task
 * notifies nothing.
 */
package com.renrinix.freeflight3.ARWelcome.academy;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.renrinix.arsdk.aracademy.ARAcademyManager;

public class AcademyManagerConnectionTask extends AsyncTask<Void, Void, ARAcademyManager> {
    private final ServiceConnection<ARAcademyManager.LocalBinder> mServiceConnection;
    private final Listener listener;


    @UiThread
    public AcademyManagerConnectionTask(@NonNull ServiceConnection<ARAcademyManager.LocalBinder> serviceConnection,
                                        @Nullable Listener listener) {
        mServiceConnection = serviceConnection;
        this.listener = listener;
    }

    @WorkerThread
    @Override
    protected ARAcademyManager doInBackground(Void... params) {
        ARAcademyManager.LocalBinder localBinder = mServiceConnection.getService();
        return localBinder != null ? localBinder.getService() : null;
    }

    @Override
    protected void onCancelled(ARAcademyManager academyManager) {
    }

    @UiThread
    @Override
    protected void onPostExecute(ARAcademyManager academyManager) {
        if (listener != null && academyManager != null) {
            listener.onComplete(academyManager);
        }
    }

    public interface Listener {
        @UiThread
        void onComplete(@NonNull ARAcademyManager academyManager);
    }
}
