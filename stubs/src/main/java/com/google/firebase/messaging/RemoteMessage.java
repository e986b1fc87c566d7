/*
 * Stand-in for Firebase Cloud Messaging's message: the data map of one push.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    /** @return the data, read-only; its toString() is {key=value, ...} */
    public Map<String, String> getData() {
        return data;
    }
}
