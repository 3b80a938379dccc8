// Stand-in for Firebase Cloud Messaging (no Google push servers here): see README, "Stand-ins".
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** A push: the data key/value pairs it carries. */
public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
