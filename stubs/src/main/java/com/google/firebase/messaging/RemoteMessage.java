/*
 * Stand-in for Firebase's RemoteMessage: Firebase is not served by any registry here. Written from
 * the app's calls (getFrom(), getData()); the public constructor lets a host build a message.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(data));
    }

    /**
     * The sender of the message.
     */
    public String getFrom() {
        return from;
    }

    /**
     * The data payload; empty when the message has none.
     */
    public Map<String, String> getData() {
        return data;
    }
}
