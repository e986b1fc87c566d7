/*
 * Stand-in for Google Play services' map: no renderer here. It keeps its markers, circles and
 * camera in memory and calls its listeners on the main thread (camera idle after each camera move).
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private static final AtomicInteger nextMarkerId = new AtomicInteger();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = Collections.synchronizedList(new ArrayList<Marker>());
    private final List<Circle> circles = Collections.synchronizedList(new ArrayList<Circle>());
    private volatile CameraPosition camera;

    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapLongClickListener mapLongClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(CameraPosition camera) {
        this.camera = camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId.getAndIncrement(), options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    /** Takes every marker and circle off the map. */
    public void clear() {
        markers.clear();
        circles.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /** Nothing is drawn, so the camera is where the animation would end at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** No renderer here, so there is no location dot to show. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.mapLongClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    //====================
    // Stand-in only: what a renderer would show, and a user's gestures, for a host or a test.
    //====================

    /** @return the markers on the map now, in the order they were added */
    public List<Marker> getMarkers() {
        synchronized (markers) {
            return new ArrayList<>(markers);
        }
    }

    /** @return the circles on the map now, in the order they were added */
    public List<Circle> getCircles() {
        synchronized (circles) {
            return new ArrayList<>(circles);
        }
    }

    /**
     * A tap on a marker. Unless the click listener consumes it, the info window opens: the
     * adapter's window, or else its contents, is returned (null without an adapter or a title).
     */
    public View performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return null;
        }
        if (infoWindowAdapter == null || marker.getTitle() == null) {
            return null;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        return window != null ? window : infoWindowAdapter.getInfoContents(marker);
    }

    /** A tap on a marker's open info window. */
    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A long press on the map. */
    public void performLongClick(LatLng latLng) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(latLng);
        }
    }
}
