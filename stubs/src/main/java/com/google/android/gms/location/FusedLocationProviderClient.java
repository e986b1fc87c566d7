/*
 * Stand-in for Google Play services' fused location client: hands each request on to the
 * framework LocationManager's GPS provider and passes its fixes to the callback.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    /** The framework listener in place for each callback; a new request for a callback replaces its old one. */
    private final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * @param looper where the callback runs; null for the calling thread's (the main one if the
     *               calling thread has none)
     * @return an already-complete task: the request is in place when this returns
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        handOn(context, request, looper, listener);
        listeners.put(callback, listener);
        return new Task<>(null);
    }

    /** Stops the fixes to this callback. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager(context).removeUpdates(listener);
        }
        return new Task<>(null);
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Registers the listener with LocationManager's GPS provider; throws SecurityException without permission. */
    static void handOn(Context context, LocationRequest request, Looper looper, android.location.LocationListener listener) {
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        locationManager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
                request.getSmallestDisplacement(), listener, looper);
    }
}
