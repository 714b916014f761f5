// Stand-in for a data class of the academy service's client (the online service can't be had).
// Sent to change the signed-in user's email; comes back with the service's errors when refused.
package com.renrinix.arsdk.aracademy;

public class ARAcademyEmail extends JsonModel
{
    String email;
    transient ARAcademyErrors errors;

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public ARAcademyErrors getErrors()
    {
        return errors;
    }
}
