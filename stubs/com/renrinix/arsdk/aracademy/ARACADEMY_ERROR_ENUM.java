// Stand-in for the error codes of the academy service's client (the online service can't be had).
package com.renrinix.arsdk.aracademy;

public enum ARACADEMY_ERROR_ENUM
{
    ARACADEMY_OK,
    /** Unknown failure, such as the stand-in's store not being readable. */
    ARACADEMY_ERROR,
    /** A parameter is missing or wrong. */
    ARACADEMY_ERROR_BAD_PARAMETER,
    ARACADEMY_ERROR_MANAGER,
    /** The manager holds no session: nobody is signed in. */
    ARACADEMY_ERROR_MANAGER_AUTHENTICATION,
    /** The service refused the login and password. */
    ARACADEMY_ERROR_REQUEST_AUTHENTICATION,
    ARACADEMY_ERROR_REQUEST_CANCELED,
    ARACADEMY_ERROR_REQUEST_CONNECTION,
    /** The service refused the sent data; the model's ARAcademyErrors tell why. */
    ARACADEMY_ERROR_REQUEST_PRECONDITION_FAILED,
    /** The run, drone or user asked for does not exist (or is not the caller's). */
    ARACADEMY_ERROR_REQUEST_NOT_FOUND
}
