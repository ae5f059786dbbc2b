/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase Cloud Messaging. The real
 * token comes from Google's push service, which can't be had here; only the members the app calls.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private static String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    /** A token made on first use and kept for the rest of the process. */
    public synchronized String getToken() {
        if (token == null)
            token = UUID.randomUUID().toString().replace("-", "");
        return token;
    }
}
