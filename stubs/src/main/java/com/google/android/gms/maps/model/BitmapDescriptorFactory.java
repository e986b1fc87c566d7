/*
 * Stand-in for Google Play services' marker image factory: makes the stand-in BitmapDescriptor.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes descriptors that hold only a text label, not the image Play services builds.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor("resource 0x" + Integer.toHexString(resourceId));
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor("default marker, hue " + hue);
    }
}
