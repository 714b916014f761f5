/*
 * Stand-in for the SDK's updater library (arupdater): the newest plf file the firmware server
 * holds for a product.
 */
package com.renrinix.arsdk.arupdater;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;

public class ARUpdaterDownloadInfo
{
    public final ARDISCOVERY_PRODUCT_ENUM product;
    public final String plfVersion;
    /** the file on the server */
    public final String downloadUrl;
    public final long plfSize;

    public ARUpdaterDownloadInfo(ARDISCOVERY_PRODUCT_ENUM product, String plfVersion, String downloadUrl, long plfSize)
    {
        this.product = product;
        this.plfVersion = plfVersion;
        this.downloadUrl = downloadUrl;
        this.plfSize = plfSize;
    }
}
