// Stand-in for a callback of the academy service's client (the online service can't be had).
package com.renrinix.arsdk.aracademy;

public interface ARAcademyConnectionListener
{
    void onConnectionResponse(ARACADEMY_ERROR_ENUM error);
}
