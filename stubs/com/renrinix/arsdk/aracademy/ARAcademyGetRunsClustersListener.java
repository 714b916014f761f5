// Stand-in for a callback of the academy service's client (the online service can't be had).
package com.renrinix.arsdk.aracademy;

import java.util.ArrayList;

public interface ARAcademyGetRunsClustersListener
{
    void onGetRunsClustersResponse(ARACADEMY_ERROR_ENUM error, ArrayList<ARAcademyRunsCluster> modelArray);
}
