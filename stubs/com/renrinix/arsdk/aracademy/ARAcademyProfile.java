// Stand-in for a data class of the academy service's client (the online service can't be had).
// The signed-in user's own profile: the public details plus the private ones.
package com.renrinix.arsdk.aracademy;

import java.util.Date;

public class ARAcademyProfile extends ARAcademyPilotDetails
{
    int id;
    ARAcademyUser user;
    String firstName;
    String lastName;
    String phone;
    String address1;
    String postalCode;
    String city;
    Date birthDate;
    ARAcademyCountry country;
    boolean runVisibility = true;

    public int getId()
    {
        return id;
    }

    public ARAcademyUser getUser()
    {
        return user;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getAddress1()
    {
        return address1;
    }

    public void setAddress1(String address1)
    {
        this.address1 = address1;
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public Date getBirthDate()
    {
        return birthDate;
    }

    public void setBirthDate(Date birthDate)
    {
        this.birthDate = birthDate;
    }

    public ARAcademyCountry getCountry()
    {
        return country;
    }

    public void setCountry(ARAcademyCountry country)
    {
        this.country = country;
    }

    public boolean getRunVisibility()
    {
        return runVisibility;
    }

    public void setRunVisibility(boolean runVisibility)
    {
        this.runVisibility = runVisibility;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setBiography(String biography)
    {
        this.biography = biography;
    }

    public void setWebsite(String website)
    {
        this.website = website;
    }

    public void setYoutube(String youtube)
    {
        this.youtube = youtube;
    }

    public void setFacebook(String facebook)
    {
        this.facebook = facebook;
    }

    public void setGooglePlus(String googlePlus)
    {
        this.googlePlus = googlePlus;
    }

    public void setPsn(String psn)
    {
        this.psn = psn;
    }

    public void setXboxLive(String xboxLive)
    {
        this.xboxLive = xboxLive;
    }

    public void setSteam(String steam)
    {
        this.steam = steam;
    }
}
