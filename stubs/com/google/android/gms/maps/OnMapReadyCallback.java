// Stand-in for the Play services maps OnMapReadyCallback (the Play services library is not
// available here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap googleMap);
}
