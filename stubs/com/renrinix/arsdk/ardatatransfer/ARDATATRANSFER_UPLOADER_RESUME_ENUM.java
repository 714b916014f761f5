/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): whether a single-file transfer
 * continues a partial file (TRUE) or starts over (FALSE).
 */
package com.renrinix.arsdk.ardatatransfer;

public enum ARDATATRANSFER_UPLOADER_RESUME_ENUM
{
    ARDATATRANSFER_UPLOADER_RESUME_FALSE,
    ARDATATRANSFER_UPLOADER_RESUME_TRUE
}
