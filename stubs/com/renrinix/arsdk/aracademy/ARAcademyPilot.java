// Stand-in for a data class of the academy service's client (the online service can't be had).
// A pilot as the service shows it: public profile details and statistics over the pilot's runs.
package com.renrinix.arsdk.aracademy;

public class ARAcademyPilot extends JsonModel
{
    ARAcademyPilotDetails profile;
    ARAcademyPilotStatistics statistics;

    public ARAcademyPilotDetails getProfile()
    {
        return profile;
    }

    public ARAcademyPilotStatistics getStatistics()
    {
        return statistics;
    }
}
