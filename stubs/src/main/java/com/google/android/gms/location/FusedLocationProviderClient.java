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

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * @param looper where the callback runs; null for the calling thread's (the main one if the
     *               calling thread has none)
     * @return an already-complete task: the request is in place when this returns
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        handOn(context, request, looper, new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        });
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
