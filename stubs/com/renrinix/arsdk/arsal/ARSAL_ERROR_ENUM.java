/*
 * Stand-in for the SDK's system-abstraction layer (arsal): error codes carried by ARSALException.
 */
package com.renrinix.arsdk.arsal;

public enum ARSAL_ERROR_ENUM
{
    ARSAL_OK(0, "No error"),
    ARSAL_ERROR(-1000, "Unknown generic error"),
    ARSAL_ERROR_FILE(-1001, "File error"),
    ARSAL_ERROR_BAD_PARAMETER(-1002, "Bad parameter");

    private final int value;
    private final String comment;

    ARSAL_ERROR_ENUM(int value, String comment)
    {
        this.value = value;
        this.comment = comment;
    }

    public int getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return comment;
    }
}
