// Stand-in for the YouTube player API's YouTubeInitializationResult (the player library and the
// YouTube app are not available here): why a player could not start.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult
{
    SUCCESS,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED,
    SERVICE_INVALID,
    NETWORK_ERROR,
    INTERNAL_ERROR
}
