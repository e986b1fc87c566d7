/*
 * Stand-in for Google Play services' location callback: a class to override, called with the
 * framework's fixes.
 */
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
