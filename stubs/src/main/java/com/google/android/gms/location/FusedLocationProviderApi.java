/*
 * Stand-in for Google Play services' fused location API (reached as LocationServices.FusedLocationApi):
 * hands on to the framework LocationManager's GPS provider, through the client's context; updates
 * stop when the client disconnects.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /** @return the GPS provider's last known fix, or null when there is none */
    public Location getLastLocation(GoogleApiClient client) {
        return FusedLocationProviderClient.locationManager(client.getContext())
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final android.location.LocationListener handOn = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        FusedLocationProviderClient.handOn(client.getContext(), request, null, handOn);
        client.whenDisconnected(new Runnable() {
            @Override
            public void run() {
                FusedLocationProviderClient.locationManager(client.getContext()).removeUpdates(handOn);
            }
        });
    }
}
