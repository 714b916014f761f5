/*
 * Runs a flight plan on the connected device through a state machine held in mMavlinkState and
 * driven by goToMavlinkState. A play request from any idle state stores the activity and enters
 * WRITING, where the state listener writes the local file. If that file then exists, WRITTEN
 * uploads it by FTP, and the upload completion moves to SENT, which asks the device controller to
 * play it. This whole chain runs inside that single call, blocked on the upload thread. PLAYING,
 * PAUSED and STOPPED are entered only when a caller passes them to goToMavlinkState.
 */
package com.renrinix.freeflight3.ARFlightPlan.mavlink;

import android.support.annotation.NonNull;
import android.util.Log;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_MAVLINK_START_TYPE_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_UPLOADER_RESUME_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferException;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferManager;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferUploader;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferUploaderCompletionListener;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferUploaderProgressListener;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceNetService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.ARFlightPlan.model.SavedPlanParser;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import java.io.File;

/**
 * The controller receives its own upload progress and completion callbacks. mActivity is set only
 * by requestPlayOrPause and cleared on NONE, on FAIL and in dispose.
 */
public class ARMavlinkController implements ARDataTransferUploaderProgressListener, ARDataTransferUploaderCompletionListener {
    private static final String TAG = ARMavlinkController.class.getSimpleName();
    private MainARActivity mActivity;
    private OnMavlinkStateListener mavlinkStateListener;
    /**
     * FTP port used to upload the mavlink file to the device's IP.
     */
    private static final int MAVLINK_FTP_PORT = 61;
    /**
     * Path on the device that the file is uploaded to and that each play request names.
     */
    public static final String remoteMavlinkFilePath = "/flightPlan.mavlink";
    /**
     * Local file that the state listener writes during WRITING and that the uploader reads.
     */
    public static final String localPlayMavlinkFilePath = SavedPlanParser.SAVEPLAN_LIST_FOLDER + File.separator+ "localePlayMavlink.txt";

    /**
     * The listener is still null at this point, so entering NONE sets the state without notifying
     * anyone.
     */
    public ARMavlinkController() {
        goToMavlinkState(ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_NONE);
    }

    public void setMavlinkStateListener(OnMavlinkStateListener mavlinkStateListener) {
        this.mavlinkStateListener = mavlinkStateListener;
    }

    /**
     * Current state. It changes only through goToMavlinkState, except SENDING, which
     * uploadMavlinkFile sets directly without notifying the listener.
     */
    private ARFLIGHTPLAN_PLAY_MAVLINK_STATES mMavlinkState;

    /**
     * Returns to NONE from any state, notifying the listener and dropping the stored activity, so
     * the next play request writes and uploads the file again.
     */
    public void resetController() {
        goToMavlinkState(ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_NONE);
    }

    /**
     * Resolves the device IP from the stored activity, preferring the SkyController service and
     * falling back to the current service. Returns null when there is no activity or no service,
     * or when the device is not a network device.
     */
    private String getProductIP() {
        String ip = null;
        if (mActivity != null) {
            ARDiscoveryDeviceService deviceService = mActivity.getMainNavigationController().getCurrentSkyControllerService();
            if (deviceService == null) {
                deviceService = mActivity.getMainNavigationController().getCurrentService();
            }
            if ((deviceService != null) && (deviceService.getDevice() instanceof ARDiscoveryDeviceNetService)) {
                ARDiscoveryDeviceNetService netDevice = (ARDiscoveryDeviceNetService) deviceService.getDevice();
                ip = netDevice.getIp();
            } else {
                Log.d(TAG, "getProductIP - ARDiscoveryDeviceService == null");
            }
        } else {
            Log.d(TAG, "getProductIP - mARActivity == null");
        }
        Log.d(TAG, "getProductIP - IP adress :  " + ip);
        return ip;
    }

    /**
     * Uploads the local file synchronously: it marks the state SENDING, runs the uploader on its
     * own thread and joins that thread, so the caller blocks until the transfer ends. Meanwhile
     * the SENT or FAIL transition happens in didUploadComplete. A missing IP or an SDK exception
     * goes to FAIL instead.
     */
    private void  uploadMavlinkFile() {
        //upload the file
        mMavlinkState =  ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_SENDING;
        Log.d(TAG, "sending mavlink file ...");
        ARUtilsManager utilsManager = null;
        ARDataTransferManager arDataTransferManager = null;
        ARDataTransferUploader arDataTransferUploader = null;
        try {
            utilsManager = new ARUtilsManager();
            String ip = getProductIP();
            // A null or empty IP skips the transfer entirely and fails the chain.
            if ((ip != null) && (!ip.isEmpty())) {
                utilsManager.initWifiFtp(ip, MAVLINK_FTP_PORT, "anonymous", "");

                arDataTransferManager = new ARDataTransferManager();
                arDataTransferUploader = arDataTransferManager.getARDataTransferUploader();
                // Resume is off, so the remote file is written from the start on every upload.
                arDataTransferUploader.createUploader(utilsManager, remoteMavlinkFilePath, localPlayMavlinkFilePath, this, this, this, this, ARDATATRANSFER_UPLOADER_RESUME_ENUM.ARDATATRANSFER_UPLOADER_RESUME_FALSE);

                Runnable uploader = arDataTransferUploader.getUploaderRunnable();
                Thread uploaderThread = new Thread(uploader);

                uploaderThread.start();

                try {
                    // Waiting here keeps the managers and the FTP session alive until the uploader
                    // thread finishes, because they are released right after.
                    uploaderThread.join();
                } catch (InterruptedException e) {
                    Log.d("DBG", "join " + e.toString());
                }

                // Resources are released in reverse order of creation, and the FTP session is
                // closed before the utils manager is disposed.
                arDataTransferUploader.dispose();
                arDataTransferManager.dispose();

                utilsManager.closeWifiFtp();

                utilsManager.dispose();
            } else {
                Log.e(TAG, "Could not get Device ip");
                goToMavlinkState(ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_FAIL);
            }

        } catch (ARUtilsException e) {
            e.printStackTrace();
            goToMavlinkState(ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_FAIL);
        } catch (ARDataTransferException e) {
            e.printStackTrace();
            goToMavlinkState(ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_FAIL);
        }
    }

    /**
     * Progress is only logged and has no effect on the state.
     */
    @Override
    public void didUploadProgress(Object arg, float percent) {
        // Called on a separate thread
        Log.d(TAG, "didUploadProgress: " + percent);
    }
    /**
     * Any result other than ARDATATRANSFER_OK fails the chain. On success the state goes to SENT,
     * which is accepted only while the state is SENDING and then starts playback.
     */
    @Override
    public void didUploadComplete(Object arg, ARDATATRANSFER_ERROR_ENUM error) {
        // Called on a separate thread
        if(error.equals(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK)) {
            goToMavlinkState(ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_SENT);
            Log.d(TAG, "--- mavlink file Upload Complete ---");
        } else {
            goToMavlinkState(ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_FAIL);
            Log.e(TAG, "Issue during mavlink file transfert ! Error = " + error);
        }
    }

    /**
     * Does nothing when the activity has no device controller.
     */
    public void requestPlayOrPause(@NonNull MainARActivity activity) {
        DeviceController deviceController = activity.getDeviceController();
        if (deviceController != null) {
            // In PLAYING and PAUSED this only sends a pause or play command. The state itself
            // changes later, when goToMavlinkState receives PAUSED or PLAYING.
            switch (mMavlinkState) {
                case ARFLIGHTPLAN_PLAY_MAVLINK_STATE_PLAYING:
                    deviceController.userRequestMavlinkPause();
                    break;
                case ARFLIGHTPLAN_PLAY_MAVLINK_STATE_PAUSED:
                    // Resuming reuses the file already on the device, with no new write or upload.
                    deviceController.userRequestMavlinkPlay(remoteMavlinkFilePath, ARCOMMANDS_COMMON_MAVLINK_START_TYPE_ENUM.ARCOMMANDS_COMMON_MAVLINK_START_TYPE_FLIGHTPLAN);
                    break;
                default:
                    // Any other state, such as NONE, SENT, STOPPED or FAIL, starts over: the
                    // activity is kept for getProductIP and for the SENT step, and the write,
                    // upload and play chain begins.
                    mActivity = activity;

                    goToMavlinkState(ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_WRITING);
                    break;
            }
        }
    }

    /**
     * The listener is notified of every requested state before it is checked, so it also sees
     * requests that the guards below reject. For example, PAUSED while STOPPED still notifies but
     * leaves the state STOPPED. NONE, WRITING and FAIL are always taken, while SENDING falls to
     * default and changes nothing here.
     */
    public void goToMavlinkState(ARFLIGHTPLAN_PLAY_MAVLINK_STATES state) {
        Log.i(TAG, "STATE = " + state);

        if (mavlinkStateListener!=null) {
            mavlinkStateListener.onMavlinkStateChanged(state);
        }

        switch (state) {
            case ARFLIGHTPLAN_PLAY_MAVLINK_STATE_PLAYING:
                // Playback may start after an upload, resume from a pause, or come straight from
                // NONE.
                if ((mMavlinkState == ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_SENT) ||
                        (mMavlinkState == ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_PAUSED) ||
                        (mMavlinkState == ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_NONE)) {
                    mMavlinkState = state;
                }
                break;
            case ARFLIGHTPLAN_PLAY_MAVLINK_STATE_PAUSED:
                // Pause is accepted only while playing, or from NONE.
                if ((mMavlinkState == ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_PLAYING) ||
                        (mMavlinkState == ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_NONE)) {
                    mMavlinkState = state;
                }
                break;
            case ARFLIGHTPLAN_PLAY_MAVLINK_STATE_NONE:
                mMavlinkState = state;
                mActivity = null;
                break;

            case ARFLIGHTPLAN_PLAY_MAVLINK_STATE_WRITING:
                mMavlinkState = state;
                // The old file is removed first, so the existence check below reflects only what
                // the listener writes now.
                new File(localPlayMavlinkFilePath).delete();

                if (mavlinkStateListener!=null) {
                    mavlinkStateListener.onCreateMavlinkFileToSend(localPlayMavlinkFilePath);
                }

                // If no file exists once the listener returns, or if there is no listener, the
                // chain goes to FAIL. Otherwise WRITTEN continues to the upload, still inside this
                // call.
                if (new File(localPlayMavlinkFilePath).exists()) {
                    goToMavlinkState(ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_WRITTEN);
                } else goToMavlinkState(ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_FAIL);

                break;

            case ARFLIGHTPLAN_PLAY_MAVLINK_STATE_WRITTEN:
                // This guard makes the upload follow only a write in progress.
                if (mMavlinkState == ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_WRITING) {
                    mMavlinkState = state;
                    uploadMavlinkFile();
                }
                break;

            case ARFLIGHTPLAN_PLAY_MAVLINK_STATE_SENT:
                if (mMavlinkState == ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_SENDING) {
                    mMavlinkState = state;
                    // Uses the activity stored by requestPlayOrPause. When reached from
                    // didUploadComplete, this runs on the thread that reports completion.
                    mActivity.getDeviceController().userRequestMavlinkPlay(remoteMavlinkFilePath, ARCOMMANDS_COMMON_MAVLINK_START_TYPE_ENUM.ARCOMMANDS_COMMON_MAVLINK_START_TYPE_FLIGHTPLAN);
                }
                break;

            case ARFLIGHTPLAN_PLAY_MAVLINK_STATE_STOPPED:
                // Stop is accepted from the playback states, SENT or NONE, but not while writing
                // or uploading.
                if ((mMavlinkState == ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_PLAYING) ||
                        (mMavlinkState == ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_PAUSED) ||
                        (mMavlinkState == ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_SENT) ||
                        (mMavlinkState == ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_NONE)) {
                    mMavlinkState = state;
                }
                break;
            // FAIL is taken from any state and drops the activity, so the next play request
            // restarts the chain.
            case ARFLIGHTPLAN_PLAY_MAVLINK_STATE_FAIL:
                Log.d(TAG, "Mavlink error. Last state: " + mMavlinkState);
                mMavlinkState = state;
                mActivity = null;
                break;
            default:
                break;
        }
    }

    public ARFLIGHTPLAN_PLAY_MAVLINK_STATES getMavlinkState() {
        return mMavlinkState;
    }

    /**
     * Drops the listener and the activity but leaves the state unchanged.
     */
    public void dispose() {
        mavlinkStateListener = null;
        mActivity = null;
    }

    /**
     * The normal path runs NONE, WRITING, WRITTEN, SENDING, SENT, PLAYING, with PAUSED and STOPPED
     * following playback, and FAIL can be entered from any state.
     */
    public enum ARFLIGHTPLAN_PLAY_MAVLINK_STATES {
        ARFLIGHTPLAN_PLAY_MAVLINK_STATE_NONE,
        ARFLIGHTPLAN_PLAY_MAVLINK_STATE_WRITING,
        ARFLIGHTPLAN_PLAY_MAVLINK_STATE_WRITTEN,
        ARFLIGHTPLAN_PLAY_MAVLINK_STATE_SENDING,
        ARFLIGHTPLAN_PLAY_MAVLINK_STATE_SENT,
        ARFLIGHTPLAN_PLAY_MAVLINK_STATE_PLAYING,
        ARFLIGHTPLAN_PLAY_MAVLINK_STATE_PAUSED,
        ARFLIGHTPLAN_PLAY_MAVLINK_STATE_STOPPED,
        ARFLIGHTPLAN_PLAY_MAVLINK_STATE_FAIL
    }
}
