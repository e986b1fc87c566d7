/*
 * Stand-in for Firebase Cloud Messaging's entry point: no push service here, so the token is made
 * on the device (a random UUID, the same for the life of the process).
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** @return an already-complete task holding this device's token */
    public Task<String> getToken() {
        return new Task<>(token);
    }
}
