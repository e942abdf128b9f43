/*
 * Tests for the push services. A received message becomes a push-received event whose bundle holds
 * its data entries plus the sender, id, sent time, ttl, a platform field and any notification
 * title and body. A deleted-messages callback raises a separate event. A refreshed token is stored
 * with an "fcm:" prefix and handed to AppsFlyer, and game.FcmService writes what it receives to
 * the log in debuggable builds.
 */
package com.tormerio.app.push.impl;

import android.content.pm.ApplicationInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.tormerio.commons.base.HSBundle;
import com.tormerio.commons.base.HSPreferences;
import com.tormerio.commons.event.EventListener;
import com.tormerio.commons.event.EventManager;

import game.FcmService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Registers a listener for the event and returns the list it fills; the assertions right after
     * each call show that events arrive before the call returns.
     */
    private static List<HSBundle> listen(String event) {
        final List<HSBundle> heard = new ArrayList<>();
        EventManager.register(event, new EventListener() {
            @Override
            public void onReceive(String eventName, HSBundle bundle) {
                heard.add(bundle);
            }
        });
        return heard;
    }

    @Test
    public void pushMessagesReachEventListenersWithTheirFields() {
        List<HSBundle> received = listen(PushConstants.EVENT_PUSH_RECEIVED);
        List<HSBundle> deleted = listen(PushConstants.EVENT_PUSH_DELETED);
        FcmFirebaseMessagingService service = Robolectric.setupService(FcmFirebaseMessagingService.class);

        // Arguments are data, sender, message id, sent time, ttl and notification; 1234 and 60
        // come back as google.sent_time and google.ttl.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("level", "12"), "sender-1", "m-1",
                1234L, 60, new RemoteMessage.Notification("Hi", "Come back")));
        assertEquals(1, received.size());
        HSBundle push = received.get(0);
        // All eight fields are checked in one joined string, and the service adds "Android" as the
        // platform.
        assertEquals("12|sender-1|m-1|1234|60|Android|Hi|Come back", push.get("level") + "|" + push.get("from") + "|"
                + push.get("google.message_id") + "|" + push.get("google.sent_time") + "|" + push.get("google.ttl")
                + "|" + push.get("platform") + "|" + push.get("Title") + "|" + push.get("Body"));

        // A data-only message carries no title or body.
        service.onMessageReceived(new RemoteMessage(Collections.<String, String>emptyMap(), "sender-1", "m-2",
                1L, 0, null));
        assertEquals("m-2", received.get(1).get("google.message_id"));
        // A null notification leaves out the Title and Body keys rather than storing them empty.
        assertFalse(received.get(1).containsKey("Title") || received.get(1).containsKey("Body"));

        service.onDeletedMessages();
        assertEquals(1, deleted.size());
    }

    @Test
    public void aRefreshedTokenIsKeptAndHandedToAppsFlyer() {
        Robolectric.setupService(FcmFirebaseInstanceIdService.class).onTokenRefresh();
        // The expected value is the instance-id token with "fcm:" in front.
        String token = "fcm:" + FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, HSPreferences.getDefaultInstance().getString(PushConstants.PREF_KEY_PUSH_TOKEN, null));
        boolean handed = false;
        // Passes if any AppsFlyerLib log line equals the update call with that exact token.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyerLib")) {
            handed |= item.msg.equals("updateServerUninstallToken " + token);
        }
        assertTrue(handed);
    }

    @Test
    public void fcmServiceLogsWhatItReceivesInDebuggableBuilds() {
        // The flag is set on the application before the service is set up, so the service sees a
        // debuggable build.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        FcmService service = Robolectric.setupService(FcmService.class);
        service.onNewToken("t-1");
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("k", "v"), "sender-2", "m-3", 1L, 0,
                new RemoteMessage.Notification("T", "Body text")));
        service.onDeletedMessages();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FcmService")) {
            logged.add(item.msg);
        }
        // Lines follow the call order; the notification's title is not logged, only its body.
        assertEquals(Arrays.asList("Refreshed token: t-1", "From: sender-2", "Message data payload: {k=v}",
                "Message notification body: Body text", "Receiving onDeletedMessages callback"), logged);
    }
}
