// Stand-in of Firebase Cloud Messaging's service base: the push service's callbacks, each logged.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {
    private static final String TAG = "FirebaseMessagingService";

    /**
     * The real base's callbacks do nothing by default; these log each call instead.
     */
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken " + token);
    }

    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived " + message.getMessageId());
    }

    public void onDeletedMessages() {
        Log.d(TAG, "onDeletedMessages");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
