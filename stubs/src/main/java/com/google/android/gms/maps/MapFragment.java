/*
 * Stand-in for Google Play services' map fragment: no renderer here. Its view is an empty frame,
 * and getMapAsync hands over one stand-in GoogleMap on the main thread.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapFragment extends Fragment {
    /** The starting camera rides in the arguments, so a fragment made again keeps it. */
    private static final String ARG_CAMERA = "camera";

    private GoogleMap map;

    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        CameraPosition camera = options.getCamera();
        if (camera != null) {
            args.putDoubleArray(ARG_CAMERA, new double[]{
                    camera.target.latitude, camera.target.longitude, camera.zoom, camera.tilt, camera.bearing});
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap googleMap = getOrCreateMap();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(googleMap);
            }
        });
    }

    /** Without a starting camera the map looks at 0,0 from zoom 0. */
    private synchronized GoogleMap getOrCreateMap() {
        if (map == null) {
            double[] c = getArguments() == null ? null : getArguments().getDoubleArray(ARG_CAMERA);
            map = new GoogleMap(c == null
                    ? new CameraPosition(new LatLng(0, 0), 0, 0, 0)
                    : new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4]));
        }
        return map;
    }
}
