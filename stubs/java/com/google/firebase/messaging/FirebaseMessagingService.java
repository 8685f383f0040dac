/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the Firebase SDK is not
 * served here). It is a plain started Service: an intent with action
 * com.google.firebase.MESSAGING_EVENT is handed to onMessageReceived as a RemoteMessage, and
 * com.google.firebase.messaging.NEW_TOKEN (extra "token") to onNewToken. Nothing connects to
 * Google's servers.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                String type = intent.getStringExtra("message_type");
                if ("deleted_messages".equals(type)) {
                    onDeletedMessages();
                } else if ("send_event".equals(type)) {
                    onMessageSent(intent.getStringExtra("google.message_id"));
                } else {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                }
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onNewToken(String token) {
    }
}
