/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): its error codes.
 */
package com.renrinix.arsdk.ardatatransfer;

public enum ARDATATRANSFER_ERROR_ENUM
{
    ARDATATRANSFER_OK(0),
    ARDATATRANSFER_ERROR(1),
    ARDATATRANSFER_ERROR_BAD_PARAMETER(2),
    ARDATATRANSFER_ERROR_NOT_INITIALIZED(3),
    ARDATATRANSFER_ERROR_ALREADY_INITIALIZED(4),
    ARDATATRANSFER_ERROR_FTP(5),
    ARDATATRANSFER_ERROR_FILE(6),
    ARDATATRANSFER_ERROR_CANCELED(7);

    private final int value;

    ARDATATRANSFER_ERROR_ENUM(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
