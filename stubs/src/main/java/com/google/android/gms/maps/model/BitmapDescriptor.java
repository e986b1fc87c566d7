/*
 * Stand-in for Google Play services' marker image: no renderer here, so it only remembers what it
 * was made from (a bitmap, a resource id or a default-marker hue).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final String source;

    BitmapDescriptor(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return source;
    }
}
