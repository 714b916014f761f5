/*
 * Stand-in for the SDK's updater library (arupdater): told, after checkUpdatesAsync, how many plf
 * files the server holds newer than the phone's (or the error).
 */
package com.renrinix.arsdk.arupdater;

public interface ARUpdaterShouldDownloadPlfListener
{
    void downloadPlf(Object arg, int nbPlfToBeDownloaded, ARUPDATER_ERROR_ENUM error);
}
