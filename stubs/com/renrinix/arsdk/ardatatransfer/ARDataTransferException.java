/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): the exception it throws, carrying
 * the error code.
 */
package com.renrinix.arsdk.ardatatransfer;

import com.renrinix.arsdk.arutils.ARUTILS_ERROR_ENUM;
import com.renrinix.arsdk.arutils.ARUtilsException;

public class ARDataTransferException extends Exception
{
    private final ARDATATRANSFER_ERROR_ENUM error;

    public ARDataTransferException(ARDATATRANSFER_ERROR_ENUM error)
    {
        super(error.toString());
        this.error = error;
    }

    public ARDATATRANSFER_ERROR_ENUM getError()
    {
        return error;
    }

    /** @return the transfer error for an FTP client error */
    static ARDATATRANSFER_ERROR_ENUM errorOf(ARUtilsException e)
    {
        switch (e.getError())
        {
            case ARUTILS_ERROR_FTP_CANCELED:
                return ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_CANCELED;
            case ARUTILS_ERROR_SYSTEM:
                return ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_FILE;
            case ARUTILS_ERROR_BAD_PARAMETER:
                return ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_BAD_PARAMETER;
            default:
                return ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_FTP;
        }
    }
}
