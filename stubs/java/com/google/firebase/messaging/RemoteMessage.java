/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (the Firebase SDK is not served here).
 * Wraps the extras of a com.google.firebase.MESSAGING_EVENT intent: the "gcm.notification.*"
 * keys form the notification part.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    /**
     * Null for a data-only message.
     */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    public static class Notification {
        private final String body;

        Notification(Bundle bundle) {
            body = bundle.getString(NOTIFICATION_PREFIX + "body");
        }

        public String getBody() {
            return body;
        }
    }
}
