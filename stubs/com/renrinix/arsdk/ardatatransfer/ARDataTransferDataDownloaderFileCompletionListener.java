/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): told the end of each data file
 * the data downloader fetched, with its name and result, on the downloader's thread.
 */
package com.renrinix.arsdk.ardatatransfer;

public interface ARDataTransferDataDownloaderFileCompletionListener
{
    void didDataDownloaderFileComplete(Object arg, String fileName, ARDATATRANSFER_ERROR_ENUM error);
}
