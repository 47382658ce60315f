/*
 * Stand-in for Firebase's FirebaseInstanceId: Firebase is not served by any registry here. Written
 * from the app's calls (getInstance(), getToken()); it hands out a token shaped like an FCM one.
 */
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    /** Characters of an FCM token that are also safe in one MQTT topic level (no '/', '+', '#'). */
    private static final String TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private static FirebaseInstanceId instance;

    private final String token;

    private FirebaseInstanceId() {
        // Shaped as FCM's: an instance id, ":APA91b", then the rest; 163 characters in all.
        token = randomChars(22) + ":APA91b" + randomChars(134);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * The same token for the whole life of the process.
     */
    public String getToken() {
        return token;
    }

    private static String randomChars(int count) {
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            builder.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        }
        return builder.toString();
    }
}
