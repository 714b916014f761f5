// Stand-in for a data class of the academy service's client (the online service can't be had).
// The visible runs of one map cell at one zoom: where they are on average and how many there are.
package com.renrinix.arsdk.aracademy;

public class ARAcademyRunsCluster extends JsonModel
{
    String index;
    int count;
    int countPhoto;
    int countVideo;
    int countGps;
    double latitude;
    double longitude;
    String photoUrl;

    public String getIndex()
    {
        return index;
    }

    public int getCount()
    {
        return count;
    }

    public int getCountPhoto()
    {
        return countPhoto;
    }

    public int getCountVideo()
    {
        return countVideo;
    }

    public int getCountGps()
    {
        return countGps;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public String getPhotoUrl()
    {
        return photoUrl;
    }
}
