// Stand-in of Firebase Cloud Messaging's RemoteMessage: built by a run as the push service would deliver one.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final String from;
    private final String messageId;
    private final long sentTime;
    private final int ttl;
    private final Notification notification;

    /**
     * The real message comes from the push service or RemoteMessage.Builder; this constructor
     * taking every field exists only in this stub.
     */
    public RemoteMessage(Map<String, String> data, String from, String messageId, long sentTime, int ttl, Notification notification) {
        this.data = data;
        this.from = from;
        this.messageId = messageId;
        this.sentTime = sentTime;
        this.ttl = ttl;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public int getTtl() {
        return ttl;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
