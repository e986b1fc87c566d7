/*
 * Stand-in for Google Play services' location request: the smallest move between fixes is handed
 * on to LocationManager. Every request here is served by the GPS provider, the one the app checks.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private float smallestDisplacement = 0;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** GPS serves every request here, so the priority changes nothing. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** @param meters the least distance between two fixes */
    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
