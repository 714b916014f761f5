// Stand-in for a data class of the academy service's client (the online service can't be had).
// The account part of a profile: its username and email.
package com.renrinix.arsdk.aracademy;

public class ARAcademyUser extends JsonModel
{
    String username;
    String email;

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }
}
