/*
 * Stand-in for Firebase Cloud Messaging's entry point: no push service here, so the token is made
 * on the device (a random UUID, the same for the life of the process, until a host in the push
 * service's place issues a new one with newToken and hands it to onNewToken).
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Issues a new token for this device, as the push service does when it rotates one. */
    public synchronized String newToken() {
        token = UUID.randomUUID().toString();
        return token;
    }

    /** @return an already-complete task holding this device's token */
    public synchronized Task<String> getToken() {
        return new Task<>(token);
    }
}
