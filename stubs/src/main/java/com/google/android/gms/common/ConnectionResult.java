/*
 * Stand-in for Google Play services' connection result: only the success code is used here.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
