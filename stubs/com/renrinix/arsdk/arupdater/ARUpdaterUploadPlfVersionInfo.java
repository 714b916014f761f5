/*
 * Stand-in for the SDK's updater library (arupdater): how a device's version compares with the
 * plf file kept on the phone for it.
 */
package com.renrinix.arsdk.arupdater;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;

public class ARUpdaterUploadPlfVersionInfo
{
    private final ARDISCOVERY_PRODUCT_ENUM product;
    private final boolean upToDate;
    private final String localVersion;

    public ARUpdaterUploadPlfVersionInfo(ARDISCOVERY_PRODUCT_ENUM product, boolean upToDate, String localVersion)
    {
        this.product = product;
        this.upToDate = upToDate;
        this.localVersion = localVersion;
    }

    public ARDISCOVERY_PRODUCT_ENUM getProduct()
    {
        return product;
    }

    /** @return whether the device's version is the local plf's or newer */
    public boolean isUpToDate()
    {
        return upToDate;
    }

    /** @return the version of the local plf file */
    public String getLocalVersion()
    {
        return localVersion;
    }
}
