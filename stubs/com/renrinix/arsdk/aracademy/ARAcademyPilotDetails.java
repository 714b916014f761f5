// Stand-in for a data class of the academy service's client (the online service can't be had).
// What anybody may see of a pilot's profile.
package com.renrinix.arsdk.aracademy;

public class ARAcademyPilotDetails extends JsonModel
{
    String avatar;
    String status;
    String biography;
    String website;
    String youtube;
    String facebook;
    String twitter;
    String googlePlus;
    String psn;
    String xboxLive;
    String steam;

    public String getAvatar()
    {
        return avatar;
    }

    public String getStatus()
    {
        return status;
    }

    public String getBiography()
    {
        return biography;
    }

    public String getWebsite()
    {
        return website;
    }

    public String getYoutube()
    {
        return youtube;
    }

    public String getFacebook()
    {
        return facebook;
    }

    public String getTwitter()
    {
        return twitter;
    }

    public String getGooglePlus()
    {
        return googlePlus;
    }

    public String getPsn()
    {
        return psn;
    }

    public String getXboxLive()
    {
        return xboxLive;
    }

    public String getSteam()
    {
        return steam;
    }
}
