/*
 * A latitude and longitude pair with plain getters and setters. getLatLng builds a new Maps LatLng
 * from the current values on each call, so later changes do not reach a LatLng already returned.
 */
package com.renrinix.freeflight3.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * A latitude/longitude pair that can be changed in place, e.g. while growing bounds point by point.
 */
public class MutableLatLnt {

    private double latitude;
    private double longitude;

    public MutableLatLnt(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
