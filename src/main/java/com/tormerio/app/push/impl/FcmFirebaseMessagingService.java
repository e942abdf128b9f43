/*
 * Turns each incoming FCM message into the extras of a new Intent and hands it to
 * PushMgr.onPushReceived, while notices of server-deleted messages go to
 * PushMgr.onDeletedMessages. The extras hold every data-payload pair as a string, then sent time,
 * TTL, sender, message ID, a fixed platform tag and, when present, the notification title and
 * body.
 */
package com.tormerio.app.push.impl;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tormerio.commons.base.Logger;

import java.util.Map;

public class FcmFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null)
            return;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // 将数据消息的键值放入bundle
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            Logger.log("Firebase", data.toString());
            for (String key : data.keySet()) {
                bundle.putString(key, data.get(key));
            }
        }
        // 将信息放入bundle
        bundle.putLong("google.sent_time", remoteMessage.getSentTime());
        // Data pairs are copied first, so a payload key such as "from" or "google.ttl" is replaced
        // by these values.
        bundle.putInt("google.ttl", remoteMessage.getTtl());
        bundle.putString("from", remoteMessage.getFrom());
        bundle.putString("google.message_id", remoteMessage.getMessageId());
        bundle.putString("platform", "Android");
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages have no notification, so their extras lack Title and Body.
        if (notification != null) {
            bundle.putString("Title", notification.getTitle());
            bundle.putString("Body", notification.getBody());
        }
        Logger.log("Firebase", "bundle: " + remoteMessage.getNotification());
        intent.putExtras(bundle);
        PushMgr.getInstance().onPushReceived(intent);
    }

    @Override
    public void onDeletedMessages() {
        PushMgr.getInstance().onDeletedMessages();
    }

}
