/*
 * Stand-in for the SDK's sync library (arsync): the exception it throws, carrying the error code.
 */
package com.renrinix.arsdk.arsync;

public class ARSyncException extends Exception
{
    private final ARSYNC_ERROR_ENUM error;

    public ARSyncException(ARSYNC_ERROR_ENUM error)
    {
        super(error.toString());
        this.error = error;
    }

    public ARSYNC_ERROR_ENUM getError()
    {
        return error;
    }
}
