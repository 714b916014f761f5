// Stand-in for the Play services maps LatLngBounds (the Play services library is not available
// here): a latitude/longitude rectangle, which may cross the 180th meridian (west > east).
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike the library's LatLngBounds, this stub has no builder, including or getCenter, so bounds
 * can only be made from two corners and tested for containment.
 */
public final class LatLngBounds implements Parcelable
{
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast)
    {
        if (southwest.latitude > northeast.latitude)
        {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point)
    {
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
                && containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
    }

    private static boolean containsLongitude(double west, double east, double lng)
    {
        return (west <= east) ? (lng >= west && lng <= east) : (lng >= west || lng <= east);
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof LatLngBounds) && southwest.equals(((LatLngBounds) o).southwest)
                && northeast.equals(((LatLngBounds) o).northeast);
    }

    @Override
    public int hashCode()
    {
        return southwest.hashCode() * 31 + northeast.hashCode();
    }

    @Override
    public String toString()
    {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeDouble(southwest.latitude);
        dest.writeDouble(southwest.longitude);
        dest.writeDouble(northeast.latitude);
        dest.writeDouble(northeast.longitude);
    }

    public static final Creator<LatLngBounds> CREATOR = new Creator<LatLngBounds>()
    {
        @Override
        public LatLngBounds createFromParcel(Parcel in)
        {
            LatLng sw = new LatLng(in.readDouble(), in.readDouble());
            return new LatLngBounds(sw, new LatLng(in.readDouble(), in.readDouble()));
        }

        @Override
        public LatLngBounds[] newArray(int size)
        {
            return new LatLngBounds[size];
        }
    };

}
