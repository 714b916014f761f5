// Stand-in for the exception of the academy service's client (the online service can't be had).
package com.renrinix.arsdk.aracademy;

public class ARAcademyException extends RuntimeException
{
    private final ARACADEMY_ERROR_ENUM error;

    public ARAcademyException(ARACADEMY_ERROR_ENUM error)
    {
        super(String.valueOf(error));
        this.error = error;
    }

    public ARACADEMY_ERROR_ENUM getError()
    {
        return error;
    }
}
