/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): whether a single-file transfer
 * continues a partial file (TRUE) or starts over (FALSE).
 */
package com.renrinix.arsdk.ardatatransfer;

public enum ARDATATRANSFER_DOWNLOADER_RESUME_ENUM
{
    ARDATATRANSFER_DOWNLOADER_RESUME_FALSE,
    ARDATATRANSFER_DOWNLOADER_RESUME_TRUE
}
