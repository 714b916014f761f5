// Stand-in for a callback of the academy service's client (the online service can't be had).
package com.renrinix.arsdk.aracademy;

public interface ARAcademyAuthGetProfileListener
{
    void onAuthGetProfileResponse(ARACADEMY_ERROR_ENUM error, ARAcademyProfile model);
}
