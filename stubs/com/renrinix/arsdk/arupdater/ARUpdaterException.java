/*
 * Stand-in for the SDK's updater library (arupdater): the exception it throws, carrying the error
 * code.
 */
package com.renrinix.arsdk.arupdater;

public class ARUpdaterException extends Exception
{
    private final ARUPDATER_ERROR_ENUM error;

    public ARUpdaterException(ARUPDATER_ERROR_ENUM error)
    {
        super(error.toString());
        this.error = error;
    }

    public ARUPDATER_ERROR_ENUM getError()
    {
        return error;
    }
}
