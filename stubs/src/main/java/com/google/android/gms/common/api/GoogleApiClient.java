/*
 * Stand-in for Google Play services' API client: nothing to reach, so connect() always succeeds,
 * calling onConnected on the main thread; disconnect() undoes what was set up through the client.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Only the location API is asked for here, and it needs nothing set up. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /** Connecting cannot fail here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> onDisconnect = new ArrayList<>();
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    /** Does nothing while connected or connecting. */
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!connecting) {
                        return;  // disconnected before the connection came up
                    }
                    connecting = false;
                    connected = true;
                }
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        List<Runnable> undo;
        synchronized (this) {
            connecting = false;
            connected = false;
            undo = new ArrayList<>(onDisconnect);
            onDisconnect.clear();
        }
        for (Runnable runnable : undo) {
            runnable.run();
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    /** Stand-in only: what disconnect() must undo (the stand-in location API's updates). */
    public synchronized void whenDisconnected(Runnable undo) {
        onDisconnect.add(undo);
    }
}
