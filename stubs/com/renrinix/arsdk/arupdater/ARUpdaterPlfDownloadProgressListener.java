/*
 * Stand-in for the SDK's updater library (arupdater): told the progress of a plf download, in
 * percent (0 to 100).
 */
package com.renrinix.arsdk.arupdater;

public interface ARUpdaterPlfDownloadProgressListener
{
    void onPlfDownloadProgress(Object arg, float percent);
}
