// Stand-in for a data class of the academy service's client (the online service can't be had).
// One sample of a recorded flight: time in ms from the start, speed in m/s, altitude in mm, battery in %.
package com.renrinix.arsdk.aracademy;

public class ARAcademyRunDetailData extends JsonModel
{
    int time;
    double speed;
    int altitude;
    int batteryLevel;
    int jumpType;
    double productGpsLatitude;
    double productGpsLongitude;

    public int getTime()
    {
        return time;
    }

    public double getSpeed()
    {
        return speed;
    }

    public int getAltitude()
    {
        return altitude;
    }

    public int getBatteryLevel()
    {
        return batteryLevel;
    }

    public int getJumpType()
    {
        return jumpType;
    }

    public double getProductGpsLatitude()
    {
        return productGpsLatitude;
    }

    public double getProductGpsLongitude()
    {
        return productGpsLongitude;
    }
}
