// Stand-in for a callback of the academy service's client (the online service can't be had).
package com.renrinix.arsdk.aracademy;

public interface ARAcademyAnonymousCreationProfileListener
{
    void onAnonymousCreationProfileResponse(ARACADEMY_ERROR_ENUM error, ARAcademyAnonymousProfile model);
}
