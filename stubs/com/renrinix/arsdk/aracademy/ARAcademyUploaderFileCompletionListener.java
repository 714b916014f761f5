// Stand-in for a callback of the academy service's client (the online service can't be had).
package com.renrinix.arsdk.aracademy;

public interface ARAcademyUploaderFileCompletionListener
{
    void didUploadFileComplete(Object arg, String productFile, String runId, boolean isSerialValid, ARACADEMY_ERROR_ENUM error);
}
