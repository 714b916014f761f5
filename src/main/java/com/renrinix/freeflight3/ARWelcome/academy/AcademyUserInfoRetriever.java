/*
 * Fetches the pilot's run count from the academy service on a worker thread. getAcademyFileCount
 * reuses an existing connection or logs in with saved credentials, then reads the pilot statistics
 * and saves the count. It returns -1 on any failure or cancellation. cancelTask, called from the
 * UI thread, sets a volatile flag that is checked between steps and cancels pending manager
 * requests.
 */
package com.renrinix.freeflight3.ARWelcome.academy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyPilot;
import com.renrinix.freeflight3.academy.AcademyDataCollectionUtils;

public class AcademyUserInfoRetriever {
    private static final String TAG = "AcademyUserInfoRetr";
    private final ARAcademyManager academyManager;
    private volatile boolean cancelled = false;

    @UiThread
    public AcademyUserInfoRetriever(@NonNull ARAcademyManager manager) {
        academyManager = manager;
    }

    @WorkerThread
    public int getAcademyFileCount() {
        // The flag is reset on entry, so only a cancel that arrives during this call takes effect.
        cancelled = false;
        String userLogin = null;
        String userPassword = null;
        ARACADEMY_ERROR_ENUM errorEnum;
        // Index 0 is the login and index 1 the password. With none saved and no live connection,
        // the result is a manager error and -1.
        String[] datas = AcademyDataCollectionUtils.getSavedAcademyLoginPassword();
        if (datas != null) {
            userLogin = datas[0];
            userPassword = datas[1];
        }
        if (!cancelled && isConnected(academyManager)) {
            errorEnum = ARACADEMY_ERROR_ENUM.ARACADEMY_OK;
        } else if (!cancelled && userLogin != null && userPassword != null) {
            errorEnum = academyManager.syncConnect(userLogin, userPassword, null);
        } else {
            errorEnum = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER;
        }
        int countRuns = -1;
        if (errorEnum == ARACADEMY_ERROR_ENUM.ARACADEMY_OK && !cancelled) {
            countRuns = getProfileFileCount(academyManager);
        }
        return countRuns;
    }

    @UiThread
    public void cancelTask() {
        Log.d(TAG, "Cancel task");
        cancelled = true;
        academyManager.cancelAllRequests();
    }

    @WorkerThread
    private boolean isConnected(@Nullable ARAcademyManager academyManager) {
        boolean isConnected = false;
        if (academyManager != null) {
            try {
                isConnected = academyManager.isConnected();
            } catch (ARAcademyException e) {
                e.printStackTrace();
            }
        }
        return isConnected;
    }

    @WorkerThread
    private int getProfileFileCount(@Nullable ARAcademyManager academyManager) {
        int countRuns = -1;
        if (academyManager != null) {
            try {
                // Looks up the pilot by the manager's user name and saves the run count. A null
                // pilot or an exception returns -1 and saves nothing.
                String username = academyManager.GetUserName();
                Log.d(TAG, "manager username = " + username);
                ARAcademyPilot pilot = academyManager.syncAuthGetPilotByUsername(username, null);
                if (pilot != null) {
                    countRuns = pilot.getStatistics().getCountRuns();
                    AcademyDataCollectionUtils.setPilotingCount(countRuns);
                }
            } catch (ARAcademyException e) {
                e.printStackTrace();
            }
        }
        return countRuns;
    }
}
