/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): told the progress of a
 * single-file upload, in percent (0 to 100), on the transfer's thread.
 */
package com.renrinix.arsdk.ardatatransfer;

public interface ARDataTransferUploaderProgressListener
{
    void didUploadProgress(Object arg, float percent);
}
