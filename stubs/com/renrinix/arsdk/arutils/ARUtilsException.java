/*
 * Stand-in for the SDK's utilities library (arutils): the exception its FTP client throws, carrying
 * the error code.
 */
package com.renrinix.arsdk.arutils;

public class ARUtilsException extends Exception
{
    private final ARUTILS_ERROR_ENUM error;

    public ARUtilsException()
    {
        this(ARUTILS_ERROR_ENUM.ARUTILS_ERROR);
    }

    public ARUtilsException(ARUTILS_ERROR_ENUM error)
    {
        super(error.toString());
        this.error = error;
    }

    public ARUTILS_ERROR_ENUM getError()
    {
        return error;
    }
}
