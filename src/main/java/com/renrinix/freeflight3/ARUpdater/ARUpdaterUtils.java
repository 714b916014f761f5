package com.renrinix.freeflight3.ARUpdater;

import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM;
import com.renrinix.arsdk.arupdater.ARUpdaterException;
import com.renrinix.arsdk.arupdater.ARUpdaterManager;
import com.renrinix.arsdk.arupdater.ARUpdaterUploadPlfVersionInfo;

/**
 * Checks plf versions without needing a live upload controller.
 */
public class ARUpdaterUtils
{
    /** debug tag */
    public static final String TAG = "ARUpdaterUtils";
    
    /**
     * Helper method to simply check a given device to know whether it is up to date regarding the "plf" file : 
     *  - If yes, returns null, 
     *  - If no, returns information to access the "plf" file     
     * @param deviceService device to check
     * @param rootOfPlfFile folder where are stored the "plf" file for each device and added by the user. If NULL the check is done only in the internal folder on the phone
     * @param mSoftwareVersion versionto check with "plf" file
     * @return plf version information 
     */
    public static ARUpdaterUploadPlfVersionInfo isPlfUpToDate(final ARDiscoveryDeviceService deviceService, final String rootOfPlfFile, String mSoftwareVersion)
    {
        ARUpdaterUploadPlfVersionInfo plfInfo = null;
        
        if (deviceService != null)
        {
            ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(deviceService.getProductID());
            plfInfo = isPlfUpToDate(product, rootOfPlfFile, mSoftwareVersion);
        }        
        
        return plfInfo;
    }

    /**
     * Helper method to simply check a given product to know whether it is up to date regarding the "plf" file : 
     *  - If yes, returns null, 
     *  - If no, returns information to access the "plf" file     
     * @param product product to check
     * @param rootOfPlfFile folder where are stored the "plf" file for each device and added by the user. If NULL the check is done only in the internal folder on the phone
     * @param mSoftwareVersion versionto check with "plf" file
     * @return plf version information 
     */
    public static ARUpdaterUploadPlfVersionInfo isPlfUpToDate(final ARDISCOVERY_PRODUCT_ENUM product, final String rootOfPlfFile, String mSoftwareVersion)
    {
        ARUpdaterUploadPlfVersionInfo plfInfo = null;
        
        int major;
        int minor;
        int build;        
        
        ARUPDATER_ERROR_ENUM updaterError = ARUPDATER_ERROR_ENUM.ARUPDATER_OK;
        String[] parts = null;
        
        if (mSoftwareVersion != null)
        {
            // The version must be exactly "major.minor.build" in decimal, for example "3.1.0". Any
            // other form becomes -1 and the check is skipped, so null is returned, the same value
            // an up-to-date device gives.
            parts = mSoftwareVersion.split("\\.");                
            if (parts.length == 3)
            {
                try {
                    major = Integer.parseInt(parts[0]);
                    minor = Integer.parseInt(parts[1]);
                    build = Integer.parseInt(parts[2]);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Failed parsing version [" + mSoftwareVersion + "]");
                    major = -1;
                    minor = -1;
                    build = -1;
                }
            }
            else
            {
                major = -1;
                minor = -1;
                build = -1;
            }
        }
        else
        {
            major = -1;
            minor = -1;
            build = -1;
        }
        
        if ((major > -1) && (minor > -1) && (build > -1))
        {           
           
            // create the updater manager
            ARUpdaterManager updaterManager = null;
            try
            {
                updaterManager = new ARUpdaterManager();
            }
            catch (ARUpdaterException e)
            {
                updaterError = e.getError();
                e.printStackTrace();
            }
    
            if(updaterError==com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM.ARUPDATER_OK)
            {
                // With a null root, no check is done here and null is returned, whatever the
                // javadoc says.
                if (rootOfPlfFile != null)
                {
                    try
                    {
                        plfInfo = updaterManager.isPlfVersionUpToDate(rootOfPlfFile, product, major, minor, build);
                    }
                    catch (ARUpdaterException e)
                    {
                        updaterError = e.getError();
                        e.printStackTrace();
                    }               
                }
                // The manager is disposed even when the version check threw.
                if (updaterManager != null)
                {
                    updaterManager.dispose();
                }
    
            }
        }

        return plfInfo;
    }
}
