// Stand-in of Firebase Instance ID: one token made per process and kept.
package com.google.firebase.iid;

import android.util.Log;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        Log.d("FirebaseInstanceId", "getInstance");
        return instance;
    }

    public String getToken() {
        Log.d("FirebaseInstanceId", "getToken " + token);
        return token;
    }
}
