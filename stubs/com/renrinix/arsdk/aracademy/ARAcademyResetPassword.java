// Stand-in for a data class of the academy service's client (the online service can't be had).
// Sent to ask for a new password for the account of an email; comes back with errors when refused.
package com.renrinix.arsdk.aracademy;

public class ARAcademyResetPassword extends JsonModel
{
    String email;
    transient ARAcademyErrors errors;

    public void setEmail(String email)
    {
        this.email = email;
    }

    public ARAcademyErrors getErrors()
    {
        return errors;
    }
}
