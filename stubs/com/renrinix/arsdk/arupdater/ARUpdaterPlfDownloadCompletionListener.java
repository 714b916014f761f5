/*
 * Stand-in for the SDK's updater library (arupdater): told the end of the plf downloads with their
 * result.
 */
package com.renrinix.arsdk.arupdater;

public interface ARUpdaterPlfDownloadCompletionListener
{
    void onPlfDownloadComplete(Object arg, ARUPDATER_ERROR_ENUM error);
}
