// Stand-in for a callback of the academy service's client (the online service can't be had).
package com.renrinix.arsdk.aracademy;

public interface ARAcademyAuthGetPilotByUsernameListener
{
    void onAuthGetPilotByUsernameResponse(ARACADEMY_ERROR_ENUM error, ARAcademyPilot model);
}
