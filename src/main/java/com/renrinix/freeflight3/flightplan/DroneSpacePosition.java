/*
 * Mutable holder of the drone's last known position, altitude and yaw, plus the icon used to draw
 * it. Each value is set on its own, so a reader may see fields that come from different updates.
 */
package com.renrinix.freeflight3.flightplan;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where the drone is (position, altitude in metres, yaw in degrees) and the icon that shows it
 * on the flight plan map. The position stays null until the first GPS fix.
 */
public class DroneSpacePosition
{
    @Nullable
    private LatLng latLng;

    /**
     * Altitude and yaw read 0 until they are first set.
     */
    private float altitude;

    private float yaw;

    @DrawableRes
    private int drawableRes;

    public DroneSpacePosition(@DrawableRes int drawableRes)
    {
        this.drawableRes = drawableRes;
    }

    @Nullable
    public LatLng getLatLng()
    {
        return latLng;
    }

    public void setLatLng(@Nullable LatLng latLng)
    {
        this.latLng = latLng;
    }

    public float getAltitude()
    {
        return altitude;
    }

    public void setAltitude(float altitude)
    {
        this.altitude = altitude;
    }

    public float getYaw()
    {
        return yaw;
    }

    public void setYaw(float yaw)
    {
        this.yaw = yaw;
    }

    @DrawableRes
    public int getDrawableRes()
    {
        return drawableRes;
    }

    /**
     * Replaces the icon in place; holders of this object see the new one on their next read.
     */
    public void setDrawableRes(@DrawableRes int drawableRes)
    {
        this.drawableRes = drawableRes;
    }
}
