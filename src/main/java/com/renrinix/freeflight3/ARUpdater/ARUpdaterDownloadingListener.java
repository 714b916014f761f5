/*
 * Declares callbacks for the update flow: product up to date, app out of date, internet needed,
 * number of files to download, and each file's start, progress percent and final error code.
 */
package com.renrinix.freeflight3.ARUpdater;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM;

public interface ARUpdaterDownloadingListener {

    void onProductUpToDate();

    void onAppOutOfDate();

    void onUpdateAvailable(int nbPlfToBeDownloaded);

    void onInternetNeeded();

    void onWillDownloadPlf(ARDISCOVERY_PRODUCT_ENUM product, String remotePlfVersion);

    void onPlfDownloadingProgress(float percent);

    void onPlfDownloadingComplete(ARUPDATER_ERROR_ENUM error);
}
