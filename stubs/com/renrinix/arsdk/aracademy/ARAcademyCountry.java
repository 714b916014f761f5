// Stand-in for a data class of the academy service's client (the online service can't be had).
package com.renrinix.arsdk.aracademy;

public class ARAcademyCountry extends JsonModel
{
    String iso;
    String printableName;

    public ARAcademyCountry()
    {
    }

    ARAcademyCountry(String iso, String printableName)
    {
        this.iso = iso;
        this.printableName = printableName;
    }

    public String getIso()
    {
        return iso;
    }

    public String getPrintableName()
    {
        return printableName;
    }
}
