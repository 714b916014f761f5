// Stand-in for the Facebook SDK's Response (the Facebook SDK is not available here): the answer to
// a Request, here always an error.
package com.facebook;

public class Response
{
    private final FacebookRequestError error;

    Response(FacebookRequestError error)
    {
        this.error = error;
    }

    public FacebookRequestError getError()
    {
        return error;
    }

    public String getRawResponse()
    {
        return null;
    }

    @Override
    public String toString()
    {
        return "Response{error=" + error + "}";
    }
}
