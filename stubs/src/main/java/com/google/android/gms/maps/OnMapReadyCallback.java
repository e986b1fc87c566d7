/*
 * Stand-in for Google Play services' map-ready callback, called by the stand-in MapFragment.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
