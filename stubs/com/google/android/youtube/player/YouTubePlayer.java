// Stand-in for the YouTube player API's YouTubePlayer (the player library and the YouTube app are
// not available here): the player a provider hands over when it starts, and its listeners.
package com.google.android.youtube.player;

public interface YouTubePlayer
{
    interface Provider
    {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener
    {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener
    {
        void onFullscreen(boolean isFullscreen);
    }

    void cueVideo(String videoId);

    void setFullscreen(boolean fullscreen);

    void setOnFullscreenListener(OnFullscreenListener listener);
}
