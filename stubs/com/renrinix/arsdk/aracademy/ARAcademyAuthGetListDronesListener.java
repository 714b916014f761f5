// Stand-in for a callback of the academy service's client (the online service can't be had).
package com.renrinix.arsdk.aracademy;

import java.util.ArrayList;

public interface ARAcademyAuthGetListDronesListener
{
    void onAuthGetListDronesResponse(ARACADEMY_ERROR_ENUM error, ArrayList<ARAcademyDrone> modelArray);
}
