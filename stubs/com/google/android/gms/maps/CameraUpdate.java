// Stand-in for the Play services maps CameraUpdate (the Play services library is not available
// here): a camera move, worked out against the camera and view size when it is applied.
package com.google.android.gms.maps;

import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate
{
    interface Move
    {
        CameraPosition apply(CameraPosition current, int width, int height, Rect padding);
    }

    private final Move move;

    CameraUpdate(Move move)
    {
        this.move = move;
    }

    CameraPosition apply(CameraPosition current, int width, int height, Rect padding)
    {
        return move.apply(current, width, height, padding);
    }
}
