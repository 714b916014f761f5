/*
 * Stand-in for the SDK's updater library (arupdater): its error codes.
 */
package com.renrinix.arsdk.arupdater;

public enum ARUPDATER_ERROR_ENUM
{
    ARUPDATER_OK(0),
    ARUPDATER_ERROR(1),
    ARUPDATER_ERROR_BAD_PARAMETER(2),
    ARUPDATER_ERROR_NOT_INITIALIZED(3),
    ARUPDATER_ERROR_ALREADY_INITIALIZED(4),
    ARUPDATER_ERROR_PLF_FILE_NOT_FOUND(5),
    ARUPDATER_ERROR_DOWNLOADER_SERVER_NOT_FOUND(6),
    ARUPDATER_ERROR_DOWNLOADER_DOWNLOAD(7),
    ARUPDATER_ERROR_DOWNLOADER_MD5_DONT_MATCH(8),
    ARUPDATER_ERROR_DOWNLOADER_PHP_APP_OUT_TO_DATE_ERROR(9),
    ARUPDATER_ERROR_UPLOADER_ARUTILS_ERROR(10),
    ARUPDATER_ERROR_CANCELED(11);

    private final int value;

    ARUPDATER_ERROR_ENUM(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** @return the code with that value, ARUPDATER_ERROR when there is none */
    public static ARUPDATER_ERROR_ENUM getFromValue(int value)
    {
        for (ARUPDATER_ERROR_ENUM error : values())
        {
            if (error.value == value)
            {
                return error;
            }
        }
        return ARUPDATER_ERROR;
    }
}
