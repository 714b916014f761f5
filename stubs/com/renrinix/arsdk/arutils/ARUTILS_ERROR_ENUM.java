/*
 * Stand-in for the SDK's utilities library (arutils): the error codes of its FTP client.
 */
package com.renrinix.arsdk.arutils;

public enum ARUTILS_ERROR_ENUM
{
    ARUTILS_OK(0),
    ARUTILS_ERROR(1),
    ARUTILS_ERROR_BAD_PARAMETER(2),
    ARUTILS_ERROR_SYSTEM(3),
    ARUTILS_ERROR_FTP_CONNECT(4),
    ARUTILS_ERROR_FTP_FILE(5),
    ARUTILS_ERROR_FTP_CANCELED(6),
    ARUTILS_ERROR_BLE_FAILED(7),
    ARUTILS_ERROR_RFCOMM_FAILED(8);

    private final int value;

    ARUTILS_ERROR_ENUM(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
