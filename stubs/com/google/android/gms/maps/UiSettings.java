// Stand-in for the Play services maps UiSettings (the Play services library is not available
// here): which touch gestures the stand-in map view answers (scroll and double-tap zoom); the
// other switches change nothing on the stand-in map.
package com.google.android.gms.maps;

public final class UiSettings
{
    private boolean scrollGestures = true;
    private boolean zoomGestures = true;

    UiSettings()
    {
    }

    /**
     * Only scroll and zoom are switched here; in Play services this also switches the rotate and
     * tilt gestures.
     */
    public void setAllGesturesEnabled(boolean enabled)
    {
        scrollGestures = enabled;
        zoomGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled)
    {
        scrollGestures = enabled;
    }

    public boolean isScrollGesturesEnabled()
    {
        return scrollGestures;
    }

    public void setZoomGesturesEnabled(boolean enabled)
    {
        zoomGestures = enabled;
    }

    public boolean isZoomGesturesEnabled()
    {
        return zoomGestures;
    }

    public void setRotateGesturesEnabled(boolean enabled)
    {
    }

    public void setTiltGesturesEnabled(boolean enabled)
    {
    }

    public void setZoomControlsEnabled(boolean enabled)
    {
    }

    public void setMyLocationButtonEnabled(boolean enabled)
    {
    }

    public void setMapToolbarEnabled(boolean enabled)
    {
    }
}
