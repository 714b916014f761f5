/*
 * When started, checks for internet access and, unless the share setting in shared preferences is
 * off, builds an ARSyncMacgyverUploader from the app version, a device description and the last
 * known position. It then runs the uploader's loop on the IntentService worker thread until that
 * loop returns. The folder set in onCreate is handed to the uploader, and the listener calls
 * cancelThread on it once reports finish.
 */
package com.renrinix.freeflight3.macgyver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.arsync.ARSyncException;
import com.renrinix.arsdk.arsync.ARSyncMacgyverListener;
import com.renrinix.arsdk.arsync.ARSyncMacgyverUploader;
import com.renrinix.freeflight3.utils.ARNetworkStatusReceiver;

import java.io.File;

public class ARMacgyverUploadService extends IntentService {
    private static final String TAG = ARMacgyverUploadService.class.getSimpleName();

    /**
     * Set in upload before the runnable runs; the listener reads this field, not a local, to call
     * cancelThread.
     */
    private ARSyncMacgyverUploader mUploader; // uploader
    private String          mDataCacheFolder; // data cache folder

    public static final String SHARED_PREF_NAME = "ARMacgyverUploadService";
    public static final String SHARE_DATA_KEY = "SHARE_DATA_KEY";

    public ARMacgyverUploadService() {
        super("ARMacgyverUploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "ARMacgyverUploadService onCreate...");
        // Computed in onCreate, before any intent is handled, so upload can rely on it being set.
        mDataCacheFolder = getApplicationContext().getFilesDir() + File.separator;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its worker thread, one intent at a time; with no reachable
        // internet the intent ends after a log line.
        boolean isInternetAvailable = ARNetworkStatusReceiver.isInternetReachable();
        if (isInternetAvailable) {
            Log.d(TAG, "Network connection available...");
            upload();
        } else {
            Log.d(TAG, "No network connection...");
        }
    }

    private void upload(){
        Log.d(TAG, "Request upload...");
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // A missing key counts as consent, so uploads run until SHARE_DATA_KEY is written as
        // false.
        boolean shareData = prefs.getBoolean(SHARE_DATA_KEY, true);
        if (shareData) {
            try {
                // getPackageInfo can throw NameNotFoundException, which lands in the Throwable
                // catch below.
                String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                String controllerModel = "android-" + android.os.Build.VERSION.RELEASE;
                String controllerType = android.os.Build.MANUFACTURER + "-" + android.os.Build.DEVICE;

                // 500 remains in both coordinates whenever no last known fix is found.
                double latitude = 500;
                double longitude = 500;

                { // My location
                    Location l = null;
                    LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

                    PackageManager pm = ARApplication.getAppContext().getPackageManager();

                    if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION) &&
                            pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
                        // Only when GPS hardware is present
                        if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            // Get location from GPS if it's available
                            l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                    // Because this runs after the GPS check, a non-null network fix replaces the
                    // GPS one; with GPS at 48.85 and network at 48.86 the uploader gets 48.86,
                    // while a null network fix keeps the GPS value.
                    if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION) &&
                            pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
                        if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            Location networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (networkLocation != null) {
                                l = networkLocation;
                            }
                        }
                    }
                    if(l!= null) {
                        latitude = l.getLatitude();
                        longitude = l.getLongitude();
                    }
                }

                mUploader = new ARSyncMacgyverUploader(mDataCacheFolder, appVersion, controllerModel, controllerType, latitude, longitude, new ARSyncMacgyverListener() {
                    @Override
                    public void onFinishReports(final int status) {
                        Log.d(TAG, "onFinishReports " + status);
                        // Reads the field mUploader, which holds the new uploader once the
                        // constructor returns.
                        mUploader.cancelThread();
                    }
                });

                // run executes on this worker thread and returns only when the upload loop ends,
                // so dispose below follows completion.
                mUploader.getUploaderRunnable().run(); // blocking call

                // clear objects
                mUploader.dispose();
            } catch (ARSyncException ex) {
                Log.e(TAG, ex.toString());
            }  catch (Throwable e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy ...");
    }
}
