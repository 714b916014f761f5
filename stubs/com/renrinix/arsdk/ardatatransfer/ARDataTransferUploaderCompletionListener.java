/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): told the end of a single-file
 * upload with its result, on the transfer's thread.
 */
package com.renrinix.arsdk.ardatatransfer;

public interface ARDataTransferUploaderCompletionListener
{
    void didUploadComplete(Object arg, ARDATATRANSFER_ERROR_ENUM error);
}
