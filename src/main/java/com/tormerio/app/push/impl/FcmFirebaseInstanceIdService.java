/*
 * Handles FCM instance-ID token refreshes by prefixing the new token with "fcm:" and passing that
 * same string to PushMgr and to AppsFlyer's uninstall tracking.
 */
package com.tormerio.app.push.impl;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import net.appcloudbox.common.utils.LogUtils;

public class FcmFirebaseInstanceIdService extends FirebaseInstanceIdService {

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
        // When no instance is available, nothing is updated, so neither PushMgr nor AppsFlyer gets
        // a token.
        if (firebaseInstanceId != null) {
            String refreshedToken = "fcm:" + firebaseInstanceId.getToken();
            PushMgr.getInstance().updateToken(refreshedToken);
            LogUtils.log("Firebase", "refreshedToken:" + refreshedToken);

            // AppsFlyer SDK 添加 FCM Token
            AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), refreshedToken);
        }
    }

}
