/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): told the progress of a queued
 * media download, in percent (0 to 100), on the queue's thread.
 */
package com.renrinix.arsdk.ardatatransfer;

public interface ARDataTransferMediasDownloaderProgressListener
{
    void didMediaProgress(Object arg, ARDataTransferMedia media, float percent);
}
