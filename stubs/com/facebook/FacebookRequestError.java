// Stand-in for the Facebook SDK's FacebookRequestError (the Facebook SDK is not available here).
package com.facebook;

public class FacebookRequestError
{
    private final String message;

    FacebookRequestError(String message)
    {
        this.message = message;
    }

    public String getErrorUserMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return "FacebookRequestError: " + message;
    }
}
