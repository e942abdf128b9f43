package com.tormerio.app.push.impl;

/**
 * Final and package-private, so only classes in this package can refer to it.
 */
final class PushConstants {
    /** HSPreferences key of the latest push token. */
    static final String PREF_KEY_PUSH_TOKEN = "hs.app.push.TOKEN";
    /** Event posted for each push message; the bundle holds the message's fields. */
    static final String EVENT_PUSH_RECEIVED = "hs.app.push.PUSH_RECEIVED";
    /** Event posted when the push service discarded pending messages. */
    static final String EVENT_PUSH_DELETED = "hs.app.push.PUSH_DELETED";
}
