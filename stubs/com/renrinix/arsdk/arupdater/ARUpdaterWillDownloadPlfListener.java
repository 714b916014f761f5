/*
 * Stand-in for the SDK's updater library (arupdater): told before each plf file is downloaded,
 * with its product and version.
 */
package com.renrinix.arsdk.arupdater;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;

public interface ARUpdaterWillDownloadPlfListener
{
    void onWillDownloadPlf(Object arg, ARDISCOVERY_PRODUCT_ENUM product, String remotePlfVersion);
}
