/*
 * Stand-in for the SDK's updater library (arupdater): told the end of a plf upload to a device
 * with its result.
 */
package com.renrinix.arsdk.arupdater;

public interface ARUpdaterPlfUploadCompletionListener
{
    void onPlfUploadComplete(Object arg, ARUPDATER_ERROR_ENUM error);
}
