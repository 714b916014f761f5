// Stand-in for a data class of the academy service's client (the online service can't be had).
// Sent to create an account (sign up); comes back with the service's errors when refused.
package com.renrinix.arsdk.aracademy;

public class ARAcademyAnonymousProfile extends JsonModel
{
    String username;
    String password;
    String email;
    boolean emailAcademy;
    transient ARAcademyErrors errors;

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setEmailAcademy(boolean emailAcademy)
    {
        this.emailAcademy = emailAcademy;
    }

    public ARAcademyErrors getErrors()
    {
        return errors;
    }
}
