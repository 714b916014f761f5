// Stand-in for the Facebook SDK's HttpMethod (the Facebook SDK is not available here).
package com.facebook;

public enum HttpMethod
{
    GET,
    POST,
    DELETE
}
