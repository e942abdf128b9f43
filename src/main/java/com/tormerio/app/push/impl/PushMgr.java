package com.tormerio.app.push.impl;

import android.content.Intent;
import android.os.Bundle;

import com.tormerio.commons.base.HSBundle;
import com.tormerio.commons.base.HSPreferences;
import com.tormerio.commons.event.EventManager;

/**
 * Hands what the push service delivers on to the app: the token is kept, messages and deletions
 * are posted as events on EventManager.
 */
public class PushMgr {

    private static final PushMgr INSTANCE = new PushMgr();

    public static PushMgr getInstance() {
        return INSTANCE;
    }

    private PushMgr() {
    }

    public void updateToken(String token) {
        HSPreferences.getDefaultInstance().putString(PushConstants.PREF_KEY_PUSH_TOKEN, token);
    }

    /**
     * The intent's extras, one entry each, make the event's bundle.
     */
    public void onPushReceived(Intent intent) {
        HSBundle bundle = new HSBundle();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                bundle.put(key, extras.get(key));
            }
        }
        EventManager.post(PushConstants.EVENT_PUSH_RECEIVED, bundle);
    }

    public void onDeletedMessages() {
        EventManager.post(PushConstants.EVENT_PUSH_DELETED, new HSBundle());
    }
}
