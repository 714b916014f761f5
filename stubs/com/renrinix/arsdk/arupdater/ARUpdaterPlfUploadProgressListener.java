/*
 * Stand-in for the SDK's updater library (arupdater): told the progress of a plf upload to a
 * device, in percent (0 to 100).
 */
package com.renrinix.arsdk.arupdater;

public interface ARUpdaterPlfUploadProgressListener
{
    void onPlfUploadProgress(Object arg, float percent);
}
