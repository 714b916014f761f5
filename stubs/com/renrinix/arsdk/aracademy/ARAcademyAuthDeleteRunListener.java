// Stand-in for a callback of the academy service's client (the online service can't be had).
package com.renrinix.arsdk.aracademy;

public interface ARAcademyAuthDeleteRunListener
{
    void onAuthDeleteRunResponse(ARACADEMY_ERROR_ENUM error);
}
