/*
 * Runs a single firmware ("plf") upload to one discovered device. performUpdate creates the
 * updater, utils and MD5 managers and opens an FTP transport. That transport is Wi-Fi to the
 * SkyController if one is given, else Wi-Fi to a net device, or RFComm to a BLE device after an
 * old copy of the file is deleted there. It then builds the uploader and posts its runnable to a
 * private HandlerThread. Progress and completion reach UploadingCallback under mLock, and a BLE
 * upload that reports OK is also checked by comparing the size on the device with the local file.
 * dispose cancels pending work and posts the teardown to the worker thread, which clears mContext,
 * so each update needs a new instance.
 */
package com.renrinix.freeflight3.ARUpdater;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceBLEService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceNetService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.arsal.ARSALBLEManager;
import com.renrinix.arsdk.arsal.ARSALException;
import com.renrinix.arsdk.arsal.ARSALMd5Manager;
import com.renrinix.arsdk.arsal.ARSAL_ERROR_ENUM;
import com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM;
import com.renrinix.arsdk.arupdater.ARUpdaterException;
import com.renrinix.arsdk.arupdater.ARUpdaterManager;
import com.renrinix.arsdk.arupdater.ARUpdaterPlfUploadCompletionListener;
import com.renrinix.arsdk.arupdater.ARUpdaterPlfUploadProgressListener;
import com.renrinix.arsdk.arupdater.ARUpdaterUploader;
import com.renrinix.arsdk.arutils.ARUTILS_ERROR_ENUM;
import com.renrinix.arsdk.arutils.ARUtilsBLEFtp;
import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;

import java.io.File;

public class ARUpdaterUploaderController {

    // Debug
    private static final String TAG = "ARUpdaterUploaderCtrl";

    /**
     * Held by every callback notification and by the teardown task in dispose, so a notification
     * and the release of resources never run at the same time.
     */
    private final Object mLock = new Object();

    /**
     * Cleared by the teardown task posted in dispose; performUpdate checks it to refuse a disposed
     * instance.
     */
    private Context mContext;
    /**
     * May be null; each notification checks it before calling.
     */
    private final UploadingCallback mUploadingCallback;
    /** thread used to execute all the request*/
    private final HandlerThread mWorkingHandlerThread;
    /** handler on the worker thread*/
    private final Handler mWorkingHandler;

    /**
     * Created by performUpdate and released, with mUtilsManager and mMd5Manager, by the teardown
     * task posted in dispose.
     */
    private ARUpdaterManager mUpdaterManager;
    private ARUtilsManager mUtilsManager;
    /**
     * Obtained from mUpdaterManager only once the FTP transport is open; its runnable performs the
     * upload on mWorkingHandler.
     */
    private ARUpdaterUploader mUploader;

    /**
     * Non-null only while registered for bond-state broadcasts, which keeps registration and
     * unregistration from happening twice.
     */
    private BroadcastReceiver mBluetoothPairStateReceiver;

    /**
     * Target device; the type returned by getDevice() (net or BLE) selects the transport in
     * performUpdate and the close path in dispose.
     */
    private ARDiscoveryDeviceService mCurrentDeviceService;
    /**
     * Optional; when non-null the Wi-Fi FTP connects to this device's IP instead of the target's.
     */
    private ARDiscoveryDeviceService mCurrentSkyControllerDeviceService;
    private ARSALMd5Manager mMd5Manager;
    /**
     * Set true in performUpdate after the transport branch runs and cleared after completion or a
     * setup error; dispose reads it to decide whether to close the FTP connection.
     */
    private boolean mUploading;

    /**
     * Every method below is invoked while mLock is held.
     */
    protected interface UploadingCallback {

        /**
         * Called to report the update progress
         * @param progress the current progress from 0.f to 1.f
         */
        public void onUploadingProgress(final float progress);

        /**
         * Called when the update is done
         * @param error error status of the end of uploading
         */
        public void onUploadingComplete(final ARUPDATER_ERROR_ENUM error);

        /**
         * Called when the bluetooth is currently pairing
         */
        public void onUploadingBluetoothPairing();

        /**
         * Called when the bluetooth pairing is over
         */
        public void onUploadingBluetoothPaired();
    }

    /** upload progress listener */
    private final ARUpdaterPlfUploadProgressListener mUploadProgressListener = new ARUpdaterPlfUploadProgressListener() {
        @Override
        public void onPlfUploadProgress(Object arg, final float percent) {
            Log.d(TAG, "upload progress: [" + percent + "]");
            // report the progress to the callback
            synchronized (mLock) {
                if (mUploadingCallback != null) {
                    // The uploader's value is passed on unchanged.
                    mUploadingCallback.onUploadingProgress(percent);
                }
            }
        }
    };

    /** upload completion listener */
    private final ARUpdaterPlfUploadCompletionListener mUploadCompletionListener = new ARUpdaterPlfUploadCompletionListener() {
        @Override
        public void onPlfUploadComplete(Object arg, final com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM error) {
            Log.d(TAG, "upload complete: [" + error + "]");
            com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM newError = com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM.getFromValue(error.getValue());
            // dispose cancels the uploader and posts the teardown to the worker thread; mContext
            // and mCurrentDeviceService, read just below, are cleared only when that posted task
            // runs.
            dispose();

            // In case of BLE, check if the pushed file size is correct.
            if (newError == com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM.ARUPDATER_OK
                    && mCurrentDeviceService.getDevice() instanceof ARDiscoveryDeviceBLEService) {
                // The comparison uses the first .plf file found locally for this product; if none
                // is found, the uploader's status stands.
                File plfFile = getPlfFile();
                if (plfFile != null) {
                    // Opens a separate BLE FTP session to ask the device for the size of a file
                    // with that name. A mismatch or a failed query turns OK into
                    // ARUPDATER_ERROR_UPLOADER_ARUTILS_ERROR.
                    newError = checkRFCommPushedFileSize(mContext, plfFile.getName(), plfFile.length());
                }
            }

            // once the uploading is done; notify the callback
            synchronized (mLock) {
                if (mUploadingCallback != null) {
                    // Reports the possibly replaced status; for example, OK from the uploader with
                    // a device size of 1000 against a local size of 1024 is reported as an error.
                    mUploadingCallback.onUploadingComplete(newError);
                }
            }
            // dispose above read mUploading while it was still true, so its teardown closes the
            // FTP connection.
            mUploading = false;
        }
    };

    /**
     * constructor
     * @param context current context
     * @param uploadingCallback callback for the uploading events
     * @param deviceService device to update plf on
     */
    public ARUpdaterUploaderController(final Context context, final UploadingCallback uploadingCallback,
            final ARDiscoveryDeviceService deviceService, final ARDiscoveryDeviceService skyControllerDeviceService) {
        super();
        // init members
        mContext = context;
        mUploadingCallback = uploadingCallback;
        // A null target throws before the worker thread is created or started.
        if (deviceService == null) {
            throw new IllegalArgumentException("service cannot be null");
        }

        // init thread and handlers
        mWorkingHandlerThread = new HandlerThread("Uploader");
        // Started before getLooper is called, because the looper exists only once the thread is
        // running.
        mWorkingHandlerThread.start();
        mWorkingHandler = new Handler(mWorkingHandlerThread.getLooper());

        mCurrentDeviceService = deviceService;
        mCurrentSkyControllerDeviceService = skyControllerDeviceService;

    }

    /**
     * Sets up synchronously and posts the upload itself to the worker thread. The returned status
     * covers setup only; the final result arrives through onUploadingComplete. Setup failures
     * after the updater manager is created are also reported through onUploadingComplete before
     * returning.
     */
    public com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM performUpdate() {
        // dispose nulls mContext, so a disposed instance cannot be restarted.
        if(mContext == null) {
            throw new IllegalStateException("This instance has already been disposed. Please instanciate a new one");
        }
        com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM updaterError = com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM.ARUPDATER_OK;
        
        ARUTILS_ERROR_ENUM utilsError = ARUTILS_ERROR_ENUM.ARUTILS_OK;

        ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;

        // create the updater manager
        try {
            mUpdaterManager = new ARUpdaterManager();
        } catch (ARUpdaterException e) {
            updaterError = e.getError();
            e.printStackTrace();
        }

        // If the updater manager cannot be created, the exception's error is returned and no
        // callback is made.
        if(updaterError==com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM.ARUPDATER_OK) {
            utilsError = ARUTILS_ERROR_ENUM.ARUTILS_OK;
            // create the utils manager
            try {
                mUtilsManager = new ARUtilsManager();
            } catch (ARUtilsException e) {
                utilsError = e.getError();
                e.printStackTrace();
            }
            
            ARSAL_ERROR_ENUM md5Error = ARSAL_ERROR_ENUM.ARSAL_OK;
            try {
                mMd5Manager = new ARSALMd5Manager ();
                mMd5Manager.init();
            } catch (ARSALException e) {
                md5Error = e.getError();
                e.printStackTrace();
            }
            
            // A transport is chosen only when both the utils and the MD5 manager were created
            // without error.
            if ((utilsError == ARUTILS_ERROR_ENUM.ARUTILS_OK) && (md5Error == ARSAL_ERROR_ENUM.ARSAL_OK)) {
                // update product
                product = ARDiscoveryService.getProductFromProductID(mCurrentDeviceService.getProductID());

                // init the correct ftp
                if (mCurrentSkyControllerDeviceService != null) {
                    ARDiscoveryDeviceNetService netDevice = (ARDiscoveryDeviceNetService) mCurrentSkyControllerDeviceService.getDevice();
                    utilsError = mUtilsManager.initWifiFtp(netDevice.getIp(), ARUpdaterService.DEVICE_PORT, "anonymous", ""); // SkyController FTP
                }
                else if (mCurrentDeviceService.getDevice() instanceof ARDiscoveryDeviceNetService) {
                    ARDiscoveryDeviceNetService netDevice = (ARDiscoveryDeviceNetService) mCurrentDeviceService.getDevice();
                    utilsError = mUtilsManager.initWifiFtp(netDevice.getIp(), ARUpdaterService.DEVICE_PORT, "anonymous", "");
                } else if (mCurrentDeviceService.getDevice() instanceof ARDiscoveryDeviceBLEService) {

                    // clean the plf folder before starting
                    File plfFile = getPlfFile();
                    if (plfFile != null) {
                        // Deletes any earlier copy with the same name, for example "./name.plf",
                        // through a short-lived BLE FTP session that is closed before the RFComm
                        // FTP opens.
                        utilsError = cleanRFCommPlfFolder(mContext, "./" + plfFile.getName());
                    }

                    // A failed delete is only logged; only a failed BLE FTP setup or exception
                    // during cleanup stops the RFComm connection here.
                    if (utilsError == ARUTILS_ERROR_ENUM.ARUTILS_OK) {
                        utilsError = mUtilsManager.initRFCommFtp(mContext, ARSALBLEManager.getInstance(mContext).getGatt(), ARUpdaterService.DEVICE_PORT);
                    }
                } else {
                    // A device that is neither a net nor a BLE service has no transport.
                    utilsError = ARUTILS_ERROR_ENUM.ARUTILS_ERROR_BAD_PARAMETER;
                }

                mUploading = true;
            }
            // Any transport failure becomes the generic ARUPDATER_ERROR.
            if (utilsError != ARUTILS_ERROR_ENUM.ARUTILS_OK) {
                updaterError = com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR;
            }
            if ((utilsError == ARUTILS_ERROR_ENUM.ARUTILS_OK) && (updaterError == com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM.ARUPDATER_OK)) {
                // create the uploader
                mUploader = mUpdaterManager.getARUpdaterUploader();
                try {
                    // Passes the app's files directory, whose plfFolder subfolder is also where
                    // getPlfFile searches; the two listener argument slots are null.
                    mUploader.createUpdaterUploader(mContext.getFilesDir().getAbsolutePath(),
                            mUtilsManager,
                            mMd5Manager,
                            true,
                            product,
                            mUploadProgressListener,
                            null,
                            mUploadCompletionListener,
                            null);
                } catch (ARUpdaterException e) {
                    updaterError = e.getError();
                    e.printStackTrace();
                }

                if(updaterError==com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM.ARUPDATER_OK) {
                    // run the uploading thread on the handler of the background thread
                    if (mCurrentDeviceService.getDevice() instanceof ARDiscoveryDeviceBLEService) {
                        mWorkingHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                registerBroadCast();
                                mUploader.getUploaderRunnable().run();
                            }
                        });
                    } else {
                        mWorkingHandler.post(mUploader.getUploaderRunnable());
                    }
                } else {
                    // error: destroy uploader
                    dispose();
                    
                }   
            }

            // Reached when the transport failed or uploader creation failed; in the latter case
            // dispose has already been called above.
            if((utilsError != ARUTILS_ERROR_ENUM.ARUTILS_OK) ||
                (updaterError != com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM.ARUPDATER_OK)) {
                // on error; notify the callback
                synchronized (mLock) {
                    if (mUploadingCallback != null) {
                        mUploadingCallback.onUploadingComplete(updaterError);
                    }
                }
                mUploading = false;
            }
        }

        return updaterError;
    }


    /**
     * Searches files/plfFolder/<product ID as four lowercase hex digits>, for example ID 2305
     * gives folder "0901". Returns the first name ending in .plf in listFiles order, or null if
     * the folders or file are missing.
     */
    private File getPlfFile ()
    {
        File plfFile = null;

        File plfFolder = new File(mContext.getFilesDir(), "plfFolder");
        if (plfFolder.exists() && plfFolder.isDirectory()) {
            // Maps the device's product ID to the enum and back, so the folder name is the ID of
            // that product.
            ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(mCurrentDeviceService.getProductID());

            File deviceFolder = new File(plfFolder, String.format("%04x", ARDiscoveryService.getProductID(product)));

            if (deviceFolder.exists() && deviceFolder.isDirectory()) {
                File[] allFiles = deviceFolder.listFiles();

                for (File plfFileTmp : allFiles) {
                    if (plfFileTmp.getName().endsWith(".plf")) {
                        plfFile = plfFileTmp;
                        break;
                    }
                }
            }
        }

        return plfFile;
    }


    /**
     * Asks a BLE device for the pushed file's size over a fresh BLE FTP session. Returns OK on a
     * match, ARUPDATER_ERROR_UPLOADER_ARUTILS_ERROR on a mismatch or any failure, and OK without
     * checking for a non-BLE device.
     */
    private com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM checkRFCommPushedFileSize(Context context, String pathToPushedFile, long requiredSize) {
        com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM updaterError = ARUPDATER_ERROR_ENUM.ARUPDATER_OK;

        ARUTILS_ERROR_ENUM utilsError = ARUTILS_ERROR_ENUM.ARUTILS_OK;
        // One-element array through which sizeFileAL writes the size; it is cast to long before
        // the comparison.
        double[]  sizeReceived = {0};
        if (mCurrentDeviceService.getDevice() instanceof ARDiscoveryDeviceBLEService) {

            try {
                ARUtilsManager utilsManager = new ARUtilsManager();

                utilsError = utilsManager.initBLEFtp(context, ARSALBLEManager.getInstance(context).getGatt(), ARUpdaterService.DEVICE_PORT);

                if (utilsError == ARUTILS_ERROR_ENUM.ARUTILS_OK) {
                    ARUtilsBLEFtp rFCommFtp =
                            ARUtilsBLEFtp.getInstance(context);
                    // False means the size query itself failed, as distinct from a mismatch,
                    // though both end in the same updater error.
                    boolean sizeFileAOK = rFCommFtp.sizeFileAL(pathToPushedFile, sizeReceived);
                    if (sizeFileAOK) {
                        Log.e(TAG, "file size = [" + (long) sizeReceived[0] + "], required = [" + requiredSize + "]");
                        if (requiredSize != (long) sizeReceived[0]) {
                            utilsError = ARUTILS_ERROR_ENUM.ARUTILS_ERROR_RFCOMM_FAILED;
                        } else {
                            utilsError = ARUTILS_ERROR_ENUM.ARUTILS_OK;
                        }
                    } else {
                        Log.e(TAG, "failed to retrieve file size");
                        utilsError = ARUTILS_ERROR_ENUM.ARUTILS_ERROR_BLE_FAILED;
                    }
                }
                // Runs whether or not initBLEFtp succeeded; only a thrown ARUtilsException skips
                // the close and dispose.
                utilsManager.closeBLEFtp(mContext);
                utilsManager.dispose();
                
            } catch (ARUtilsException e) {
                e.printStackTrace();

                utilsError = ARUTILS_ERROR_ENUM.ARUTILS_ERROR;
            }
        }

        if (utilsError != ARUTILS_ERROR_ENUM.ARUTILS_OK) {
            Log.e(TAG, "error = " + utilsError.toString());
            updaterError = ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_UPLOADER_ARUTILS_ERROR;
        }

        return updaterError;
    }


    /**
     * Deletes the given path on a BLE device over a temporary BLE FTP session. The returned status
     * reflects session setup and exceptions, not whether the delete succeeded; a non-BLE device
     * gets OK with nothing done.
     */
    private ARUTILS_ERROR_ENUM cleanRFCommPlfFolder(Context context, String pathToPushedFile) {
        Log.d(TAG, "cleanRFCommPlfFolder");

        ARUTILS_ERROR_ENUM utilsError = ARUTILS_ERROR_ENUM.ARUTILS_OK;

        if (mCurrentDeviceService.getDevice() instanceof ARDiscoveryDeviceBLEService) {

            try {
                ARUtilsManager utilsManager = new ARUtilsManager();

                utilsError = utilsManager.initBLEFtp(context, ARSALBLEManager.getInstance(context).getGatt(), ARUpdaterService.DEVICE_PORT);

                if (utilsError == ARUTILS_ERROR_ENUM.ARUTILS_OK) {
                    ARUtilsBLEFtp rFCommFtp =
                            ARUtilsBLEFtp.getInstance(context);
                    boolean deleteAOK = rFCommFtp.deleteFileAL(pathToPushedFile);
                    Log.d(TAG, "cleaning RFComm plf folder success = " + deleteAOK);
                }
                utilsManager.closeBLEFtp(mContext);
                utilsManager.dispose();
                
            } catch (ARUtilsException e) {
                e.printStackTrace();

                utilsError = ARUTILS_ERROR_ENUM.ARUTILS_ERROR;
            }
        }

        if (utilsError != ARUTILS_ERROR_ENUM.ARUTILS_OK) {
            Log.e(TAG, "error = " + utilsError.toString());
        }

        return utilsError;
    }


    /**
     * Registers at most once at a time with mContext for bond-state changes; the receiver
     * unregisters itself when the bonding phase ends.
     */
    private void registerBroadCast() {
        if (mBluetoothPairStateReceiver == null) {
            mBluetoothPairStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Missing extras default to BOND_NONE.
                    int nextBondedState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    int previousBondedState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
                    Log.d(TAG, "Bluetooth pair state changed : " + previousBondedState + " --> " + nextBondedState);

                    // NONE to BONDING means pairing has started. BONDING to BONDED and BONDING to
                    // NONE both report paired and unregister. Other transitions are only logged.
                    if ((previousBondedState == BluetoothDevice.BOND_NONE) && (nextBondedState == BluetoothDevice.BOND_BONDING)) {
                        // pairing
                        synchronized (mLock) {
                            if (mUploadingCallback != null) {
                                mUploadingCallback.onUploadingBluetoothPairing();
                            }
                        }
                    } else if ((previousBondedState == BluetoothDevice.BOND_BONDING) && (nextBondedState == BluetoothDevice.BOND_NONE || nextBondedState == BluetoothDevice.BOND_BONDED)) {
                        synchronized (mLock) {
                            if (mUploadingCallback != null) {
                                mUploadingCallback.onUploadingBluetoothPaired();
                            }
                        }
                        unregisterBroadCast();
                    }
                }
            };

            mContext.registerReceiver(mBluetoothPairStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }

    }

    /**
     * The null check and reset let both dispose and the receiver call this without unregistering
     * twice.
     */
    private void unregisterBroadCast() {
        if (mBluetoothPairStateReceiver != null) {
            mContext.unregisterReceiver(mBluetoothPairStateReceiver);
            mBluetoothPairStateReceiver = null;
        }
    }


    /**
     * Cancels at once on the caller's thread. The uploader, FTP, MD5, updater and utils managers
     * are released later, in a task posted to the worker thread under mLock, and that task finally
     * clears mContext.
     */
    public void dispose() {
        unregisterBroadCast();
        // cancel any pending tasks on the working handler
        mWorkingHandler.removeCallbacksAndMessages(null);
        //cancel the current upload
        if(mUploader!=null) {
            mUploader.cancel();
        }
        // Read now because the completion listener clears mUploading only after it calls dispose.
        final boolean uploading = mUploading;
        // do the dispose on the working thread
        mWorkingHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    // dispose the uploader
                    if(mUploader!=null)
                    {
                        mUploader.dispose();
                        mUploader = null;
                    }
                    // close the ftp
                    if ((mCurrentDeviceService != null) && mUtilsManager != null)
                    {
                        // The close path follows the target device's type: net devices close the
                        // Wi-Fi FTP, and any other type cancels and then closes the RFComm FTP.
                        if (mCurrentDeviceService.getDevice() instanceof ARDiscoveryDeviceNetService) {
                            if (uploading) {
                                mUtilsManager.closeWifiFtp();
                            }
                        } else {
                            if (uploading) {
                                mUtilsManager.RFCommFtpConnectionCancel();
                                mUtilsManager.closeRFCommFtp(mContext);
                            }
                        }
                    }
                    if(mMd5Manager != null)
                    {
                        // The MD5 manager is closed before it is disposed.
                        mMd5Manager.close();
                        mMd5Manager.dispose();
                        mMd5Manager = null;
                    }
                    // dispose the update manager
                    Log.i(TAG, "disposing updater manager");
                    if(mUpdaterManager!=null)
                    {
                        mUpdaterManager.dispose();
                        mUpdaterManager = null;
                    }
                    // dispose the utils manager
                    Log.i(TAG, "disposing utils manager");
                    if(mUtilsManager!=null)
                    {
                        // Disposed after the FTP it served has been closed above.
                        mUtilsManager.dispose();
                        mUtilsManager = null;
                    }

                    // free references
                    mCurrentDeviceService = null;
                    // From now on performUpdate throws IllegalStateException.
                    mContext = null;

                    Log.i(TAG, "disposing exit");
                }
            }
        });
    }
}
