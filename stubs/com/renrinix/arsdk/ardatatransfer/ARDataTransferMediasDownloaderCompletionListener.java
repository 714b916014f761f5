/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): told the end of a queued media
 * download with its result, on the queue's thread; on success media.getFilePath() is the local file.
 */
package com.renrinix.arsdk.ardatatransfer;

public interface ARDataTransferMediasDownloaderCompletionListener
{
    void didMediaComplete(Object arg, ARDataTransferMedia media, ARDATATRANSFER_ERROR_ENUM error);
}
