/*
 * Decides when to fetch fresh GPS ephemeris data and when to push it to a connected drone, keeping
 * its state in the "ephemeris" shared preferences. checkDownloadGPSEphemeris, run from
 * EphemerisDownloaderService, downloads two ephemeris file pairs at most every two days and keeps
 * EphemerisDownloadReceiver enabled until a download succeeds. A fully successful download stores
 * its time and empties the set of serials that have already been served. uploadGpsEphemerisSync
 * later sends the matching pair to a drone while the data is under four days old and its serial is
 * not yet in the set, then adds the serial.
 */
package com.renrinix.freeflight3.ephemeris;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceBLEService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceNetService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.arsal.ARSALBLEManager;
import com.renrinix.arsdk.arsync.ARSYNC_ERROR_ENUM;
import com.renrinix.arsdk.arsync.ARSyncEphemerisDownloader;
import com.renrinix.arsdk.arsync.ARSyncEphemerisUploader;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ARReceiver;
import com.renrinix.freeflight3.utils.DeviceUtils;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Utils to download ephemeris
 *
 */
public class EphemerisUtils {
    /**
     * Log tag
     */
    private static final String TAG = "GPSEphemerisUtils";

    /**
     * Time interval without getting ephemeris from server
     */
    private static final long TIME_BEFORE_UPDATING_EPHEMERIS_IN_MSEC = 2 * 24 * 60 * 60 * 1000;

    /**
     * Ephemeris file valid duration
     */
    private static final long EPHEMERIS_DOWNLOAD_VALID_DURATION_IN_SEC = 4 * 24 * 60 * 60 * 1000;

    /**
     * The preferences hold a long with the millisecond time of the last fully successful download,
     * and a string set of the serials that already received data from that download.
     */
    private static final String SHARED_PREF_NAME = "ephemeris";
    private static final String SHARED_PREF_LAST_EPHEMERIS_DOWNLOAD = "last_download";
    private static final String SHARED_PREF_SERIALS_EPHEMERIS_UPLOADED_ALERT = "ephemeris_uploaded_serials";

    /**
     * Path to the ephemeris folder
     */
    private static final String EPHEMERIS_FOLDER = "ephemeris";

    private static final String EPHEMERIS_FILENAME = "ephemeris.bin";
    private static final String EPHEMERIS_MD5_FILENAME = "ephemeris.bin.md5";

    /**
     * Both file pairs share one folder. The eRide pair is fetched through
     * ARSyncEphemerisDownloader and sent to ARDISCOVERY_PRODUCT_ARDRONE over Wi-Fi. The plain pair
     * comes from EphemerisDownloader and goes to other Wi-Fi products and to BLE devices.
     */
    private static final String EPHEMERIS_FILENAME_BEBOP = "eRide_data.bin";
    private static final String EPHEMERIS_MD5_FILENAME_BEBOP = "eRide_data.bin.md5";

    /**
     * Guards uploadGpsEphemerisSync so only one upload, with its read-modify-write of the serial
     * set, runs at a time.
     */
    private static final Object sEphemerisUploadLock = new Object();

    /**
     * Check and launch the ephemeris downloader
     * @param context Context
     */
    public static void checkDownloadGPSEphemeris(Context context) {
        boolean shouldDisableReceiver = false;
        long currentDateInMSec = Calendar.getInstance().getTime().getTime();
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        // A missing key, or a value stored under another type, leaves -1. The age check below then
        // sees now minus -1, far above the 172,800,000 ms threshold, so a download is attempted.
        long lastDownloadDateReceived = -1;
        try {
            lastDownloadDateReceived = prefs.getLong(SHARED_PREF_LAST_EPHEMERIS_DOWNLOAD, -1);
        } catch (ClassCastException e) {
            Log.e(TAG, "error in pref file when trying to get previous date");
        }

        // If not an SkyController and last device ephemeris download is more than 2 days old.
        if (!DeviceUtils.isSkycontroller() && currentDateInMSec - lastDownloadDateReceived >= TIME_BEFORE_UPDATING_EPHEMERIS_IN_MSEC) {
            // A Skycontroller never downloads. Otherwise the age is compared in milliseconds: a
            // download 47 hours ago (169,200,000 ms) is skipped, and one 49 hours ago (176,400,000
            // ms) is repeated.
            shouldDisableReceiver = downloadGPSEphemeris(context, currentDateInMSec);

        } else{
            // We don't need to update ephemeris so disable the receiver because it has been
            // handle with the last downloadGPSEphemeris
            shouldDisableReceiver = true;
        }

        // if ephemeris download is done then disable the receiver else enable it.
        if(shouldDisableReceiver){
            // After a failed attempt, including one skipped for lack of internet, the receiver
            // stays enabled so its next broadcast starts the service again. Once the download is
            // done or not yet due, the receiver is disabled.
            ARReceiver.disableReceiver(context, EphemerisDownloadReceiver.class);
        }else{
            ARReceiver.enableReceiver(context, EphemerisDownloadReceiver.class);
        }
    }

    /**
     * Download the ephemeris file from the server and compute the MD5
     * @param context the application context
     * @param currentDateInMSec the current time in ms
     * @return true if the file has been downloaded, false otherwise
     */
    private static  boolean downloadGPSEphemeris(Context context, long currentDateInMSec) {

        boolean success = false;
        // The reachability flag comes from ARApplication's network status bundle. Without internet
        // nothing is attempted and false is returned.
        boolean isConnectedToServer = ARApplication.getNetworkStatus().getBoolean("IsInternetReachableIntentKey", false);
        if (isConnectedToServer) {

            // prepare folder name
            String ephemerisFolder = context.getFilesDir().getAbsolutePath() + File.separator + EPHEMERIS_FOLDER + File.separator;

            // Both downloads always run, even when the first one fails, and both write into the
            // same folder. Only when both return OK is the date saved.
            ARSYNC_ERROR_ENUM resultBebop = ARSyncEphemerisDownloader.downloadEphemerisSync(ephemerisFolder, EPHEMERIS_FILENAME_BEBOP, EPHEMERIS_MD5_FILENAME_BEBOP);

            EphemerisDownloader ephemerisDownloader = new EphemerisDownloader(ephemerisFolder, EPHEMERIS_FILENAME, EPHEMERIS_MD5_FILENAME);
            ARSYNC_ERROR_ENUM resultOthers = ephemerisDownloader.downloadEphemerisSync();

            Log.d(TAG, "downloadGPSEphemeris " +  resultBebop + " " + resultOthers);
            if(resultBebop == ARSYNC_ERROR_ENUM.ARSYNC_OK && resultOthers == ARSYNC_ERROR_ENUM.ARSYNC_OK) {
                // The date and an empty serial set are stored together in one commit, so every
                // drone becomes eligible for the new data. The stored date is the time the check
                // started, not the time the downloads finished.
                SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // Store the date of the last successful ephemeris download
                editor.putLong(SHARED_PREF_LAST_EPHEMERIS_DOWNLOAD, currentDateInMSec);
                // Reset the list of drone(s) to uploads ephemeris
                editor.putStringSet(SHARED_PREF_SERIALS_EPHEMERIS_UPLOADED_ALERT, new HashSet<String>());
                editor.commit();
                success = true;
            }

        }

        return success;
    }

    /**
     * Try to upload ephemeris data when possible
     * This method is blocking, it must not be called from main thread
     *
     * @param context Application context
     * @param deviceService Device service
     * @param serial Drone serial
     */
    public static void uploadGpsEphemerisSync(Context context, ARDiscoveryDeviceService deviceService, String serial) {
        // Calls for two drones at once run one after the other, so neither can lose the other's
        // serial while updating the set.
        synchronized (sEphemerisUploadLock){
            // A null deviceService does nothing at all.
            if(deviceService != null) {
                boolean isEphemerisUploadNeeded = isEphemerisUploadNeeded(context, serial);
                if (isEphemerisUploadNeeded) {
                    String ephemerisFolder = context.getFilesDir().getAbsolutePath() + File.separator + EPHEMERIS_FOLDER + File.separator;
                    // Stays ARSYNC_ERROR when the device is neither a Wi-Fi nor a BLE service, so
                    // the serial is not recorded and a later call can try again.
                    ARSYNC_ERROR_ENUM resultUpload = ARSYNC_ERROR_ENUM.ARSYNC_ERROR;

                    if (deviceService.getDevice() instanceof ARDiscoveryDeviceNetService) {
                        // Over Wi-Fi the product type picks the file pair:
                        // ARDISCOVERY_PRODUCT_ARDRONE gets the eRide files and any other product
                        // the plain ones, both sent to the device IP.
                        ARDISCOVERY_PRODUCT_ENUM deviceProductType = ARProductUtils.getCurrentConnectedProduct(deviceService);
                        ARDiscoveryDeviceNetService deviceNetService = (ARDiscoveryDeviceNetService) deviceService.getDevice();
                        switch (deviceProductType) {
                            case ARDISCOVERY_PRODUCT_ARDRONE:
                                // Upload to Bebop
                                resultUpload = ARSyncEphemerisUploader.uploadEphemerisWifiSync(deviceNetService.getIp(), ephemerisFolder, EPHEMERIS_FILENAME_BEBOP, EPHEMERIS_MD5_FILENAME_BEBOP);
                                break;
                            default:
                                // Other products
                                resultUpload = ARSyncEphemerisUploader.uploadEphemerisWifiSync(deviceNetService.getIp(), ephemerisFolder, EPHEMERIS_FILENAME, EPHEMERIS_MD5_FILENAME);
                                break;
                        }

                    } else if (deviceService.getDevice() instanceof ARDiscoveryDeviceBLEService) {
                        // BLE uploads always send the plain file pair over the GATT connection
                        // held by ARSALBLEManager.
                        resultUpload = ARSyncEphemerisUploader.uploadEphemerisBLESync(context, ARSALBLEManager.getInstance(context).getGatt(), ephemerisFolder, EPHEMERIS_FILENAME, EPHEMERIS_MD5_FILENAME);
                    }
                    // Only a successful upload records the serial, so after a failure the drone
                    // stays eligible for another attempt while the data is still valid.
                    if (resultUpload == ARSYNC_ERROR_ENUM.ARSYNC_OK) {
                        addSerialToUploadedEphemeris(context, serial);
                    }
                    Log.d(TAG, "uploadGpsEphemerisSync result = [" + resultUpload + "]");
                }
            }
        }
    }

    /**
     * Add a drone serial into the drone serial list with uploaded ephemeris for the current ephemeris download date
     * Save the new drone serial list into shared preferences
     *
     * @param context Application Context
     * @param serialToAdd Drone serial for which ephemeris has been uploaded
     */
    private static void addSerialToUploadedEphemeris(Context context, String serialToAdd) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        Set<String> serialsList;
        // The set returned by getStringSet must not be modified, so it is copied into a new
        // HashSet before adding. A null result, when the key was never written, starts an empty
        // set.
        Set<String> serialsListNonConst = prefs.getStringSet(SHARED_PREF_SERIALS_EPHEMERIS_UPLOADED_ALERT, null);
        if (serialsListNonConst == null) {
            serialsList = new HashSet<>();
        } else{
            serialsList = new HashSet<>(serialsListNonConst);
        }
        // Adding a serial that is already present leaves the set unchanged.
        serialsList.add(serialToAdd);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(SHARED_PREF_SERIALS_EPHEMERIS_UPLOADED_ALERT, serialsList);
        editor.commit();
    }

    /**
     * Returns true when the drone compared by serial number need to upload ephemeris data
     *
     * @param context Application Context
     * @param serial Drone serial
     * @return true if ephemeris need to be uploaded for the specified drone ; Otherwise - false
     */
    private static boolean isEphemerisUploadNeeded(Context context, String serial) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        boolean haveEphValidDate = false;

        long currentDateInMSec = Calendar.getInstance().getTime().getTime();
        long lastDownloadDateReceived = -1;
        try {
            // As in checkDownloadGPSEphemeris, a missing or wrongly typed value leaves -1, which
            // the check below treats as having no download.
            lastDownloadDateReceived = prefs.getLong(SHARED_PREF_LAST_EPHEMERIS_DOWNLOAD, -1);
        } catch (ClassCastException e) {
            Log.e(TAG, "error in pref file when trying to get previous date");
        }

        // The data counts as valid only when a download date exists and is less than 345,600,000
        // ms old, since this constant is in milliseconds (four days). For example, a download five
        // days ago gives 432,000,000 ms and no upload.
        if (lastDownloadDateReceived > 0 && currentDateInMSec - lastDownloadDateReceived < EPHEMERIS_DOWNLOAD_VALID_DURATION_IN_SEC) {
            haveEphValidDate = true;
        }

        Set<String> serialsList = prefs.getStringSet(SHARED_PREF_SERIALS_EPHEMERIS_UPLOADED_ALERT, null);
        // a missing serial list counts as already uploaded
        boolean isAlreadyUploaded = serialsList == null || serialsList.contains(serial);
        // A null serial needs an upload whenever the data is valid. Otherwise the serial must be
        // missing from a set that exists, and since a download leaves the set empty, each serial
        // qualifies once per download.
        boolean isEphemerisUploadNeeded = (haveEphValidDate && (serial == null || !isAlreadyUploaded));

        Log.d(TAG, "isEphemerisUploadNeeded = [" + isEphemerisUploadNeeded + "]");
        return isEphemerisUploadNeeded;
    }
}
