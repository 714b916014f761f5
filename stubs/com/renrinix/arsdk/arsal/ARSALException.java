/*
 * Stand-in for the SDK's system-abstraction layer (arsal): the exception its managers throw,
 * carrying an ARSAL_ERROR_ENUM.
 */
package com.renrinix.arsdk.arsal;

public class ARSALException extends Exception
{
    private final ARSAL_ERROR_ENUM error;

    public ARSALException(ARSAL_ERROR_ENUM error)
    {
        super(error.toString());
        this.error = error;
    }

    public ARSAL_ERROR_ENUM getError()
    {
        return error;
    }
}
