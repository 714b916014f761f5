/*
 * Stand-in for the SDK's sync library (arsync): its error codes.
 */
package com.renrinix.arsdk.arsync;

public enum ARSYNC_ERROR_ENUM
{
    ARSYNC_OK(0),
    ARSYNC_ERROR(1),
    ARSYNC_ERROR_BAD_PARAMETER(2),
    ARSYNC_ERROR_EPHEMERIS_ARSAL_ERROR(3),
    ARSYNC_ERROR_EPHEMERIS_DOWNLOADER_CANNOT_OPEN_FILE(4),
    ARSYNC_ERROR_EPHEMERIS_SERVER_ERROR(5),
    ARSYNC_ERROR_EPHEMERIS_SERVER_RECEIVE_ERROR(6),
    ARSYNC_ERROR_EPHEMERIS_UPLOADER_FTP(7),
    ARSYNC_ERROR_MACGYVER_SERVER_ERROR(8),
    ARSYNC_ERROR_CANCELED(9);

    private final int value;

    ARSYNC_ERROR_ENUM(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
