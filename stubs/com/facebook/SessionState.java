// Stand-in for the Facebook SDK's SessionState (the Facebook SDK is not available here).
package com.facebook;

public enum SessionState
{
    CREATED,
    /**
     * There is no CREATED_TOKEN_LOADED here, unlike the SDK.
     */
    OPENING,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
