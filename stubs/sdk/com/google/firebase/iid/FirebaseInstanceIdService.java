// Stand-in of Firebase Instance ID's service base: the token-refresh callback, logged.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
        Log.d("FirebaseInstanceIdService", "onTokenRefresh");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
