// Stand-in for a data class of the academy service's client (the online service can't be had).
// Counted by the stand-in from the runs and drones it stores; times in milliseconds.
package com.renrinix.arsdk.aracademy;

public class ARAcademyPilotStatistics extends JsonModel
{
    int countRuns;
    int countCrash;
    int countDrones;
    double timeTotal;

    public int getCountRuns()
    {
        return countRuns;
    }

    public int getCountCrash()
    {
        return countCrash;
    }

    public int getCountDrones()
    {
        return countDrones;
    }

    public double getTimeTotal()
    {
        return timeTotal;
    }
}
