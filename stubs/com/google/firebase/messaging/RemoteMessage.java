// Stand-in for Firebase Cloud Messaging's message (com.google.firebase:firebase-messaging), which is not served here.
// Holds the sender, the data payload and the optional notification payload of a push message.
package com.google.firebase.messaging;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static class Notification {
        private final String title;
        private final String body;
        private final Uri link;
        private final String channelId;

        public Notification(String title, String body, Uri link, String channelId) {
            this.title = title;
            this.body = body;
            this.link = link;
            this.channelId = channelId;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public Uri getLink() {
            return link;
        }

        public String getChannelId() {
            return channelId;
        }
    }

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data == null ? Collections.<String, String>emptyMap() : new HashMap<>(data);
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
