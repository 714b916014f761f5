// Stand-in for a data class of the academy service's client (the online service can't be had).
// Each field holds the service's reason for refusing that field: a code, a space and a text. Codes:
// 10001 required, 20001 username already taken, 21001 malformed email, 21002 email already used.
package com.renrinix.arsdk.aracademy;

public class ARAcademyErrors extends JsonModel
{
    String username;
    String password;
    String email;

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public String getEmail()
    {
        return email;
    }

    boolean isEmpty()
    {
        return username == null && password == null && email == null;
    }
}
