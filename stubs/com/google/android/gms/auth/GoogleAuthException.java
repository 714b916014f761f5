// Stand-in for the Play services GoogleAuthException (the Play services library is not available
// here).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
    public GoogleAuthException(String message)
    {
        super(message);
    }
}
