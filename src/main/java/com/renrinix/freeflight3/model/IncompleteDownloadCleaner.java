/*
 * Product names are collected from every discovery product enum value into a set, so a name shared
 * by several products is scanned only once, and empty names are skipped. Each name is appended to
 * the local mass storage path to form one folder. In that folder, files whose names start with
 * "downloading_" are deleted when their last-modified time is older than the cutoff.
 */
package com.renrinix.freeflight3.model;

import android.text.TextUtils;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.armedia.ARMediaManager;

import java.io.File;
import java.util.HashSet;

/**
 * Cleans non finished downloads older than 1 day.
 */
public class IncompleteDownloadCleaner
{
    private static final String TAG = "IncompleteDownloadCleaner";
    /**
     * 1*24*60*60*1000 = 86,400,000 ms; the product is computed in int, where it fits, before it is
     * widened to long.
     */
    private static final long MEDIA_DOWNLOAD_RESUME_LIMIT_MS = 1 * 24 * 60 * 60 * 1000;

    public static void clean()
    {
        HashSet<String> productList = new HashSet<>();

        for (ARDISCOVERY_PRODUCT_ENUM product : ARDISCOVERY_PRODUCT_ENUM.values())
        {
            productList.add(ARDiscoveryService.getProductName(product));
        }

        // A file qualifies only when its lastModified is strictly less than this value; for
        // example, a current time of 100,000,000 gives a cutoff of 13,600,000.
        long targetDate = System.currentTimeMillis() - MEDIA_DOWNLOAD_RESUME_LIMIT_MS;

        File file;
        String externalDirectory;
        for (String productName : productList)
        {
            if (!TextUtils.isEmpty(productName))
            {
                externalDirectory = ARMediaManager.LOCAL_MEDIA_MASS_STORAGE_PATH.concat(productName);

                file = new File(externalDirectory);
                // listFiles returns null when the folder does not exist or is not a directory, and
                // the check below skips that case.
                File[] files = file.listFiles();

                if (files != null)
                {
                    for (int i = 0; i < files.length; ++i)
                    {
                        if (files[i].getName().startsWith("downloading_")
                                && targetDate > files[i].lastModified())
                        {
                            Log.d(TAG, "delete " + files[i].getAbsolutePath());
                            // The boolean result of delete is not checked, so a file that stays in
                            // place is considered again on the next clean.
                            files[i].delete();
                        }
                    }
                }
            }
        }
    }
}
