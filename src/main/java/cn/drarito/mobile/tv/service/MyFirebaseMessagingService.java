/*
 * Shows a system notification for each incoming Firebase message that has a notification payload.
 * Tapping the notification opens SearchActivity. Data-only messages are ignored, and new tokens
 * are only logged.
 */
package cn.drarito.mobile.tv.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.SearchActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Every notification uses this fixed ID, so a new message replaces the one still showing.
     */
    private static final int NOTIFICATION_ID = 1001;

    public Context appContext = this;

    public void showNotification(Context context, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder nb = new Notification.Builder(getApplicationContext());
        long when = System.currentTimeMillis();
        Intent startActivityIntent = new Intent(this, SearchActivity.class);
        Random random = new Random(System.currentTimeMillis());
        // A request code randomly generated from the current time keeps each PendingIntent
        // distinct. FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, random.nextInt(), startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nb.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(when)
                .setAutoCancel(true);
        // Android 8 and later require a channel. Creating channel "001" on every message does not
        // duplicate it, because the same ID is reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel("001", "my_channel", NotificationManager.IMPORTANCE_DEFAULT);
            nc.enableLights(true);
            nc.setLightColor(Color.GREEN);
            nc.setShowBadge(true);
            manager.createNotificationChannel(nc);
            nb.setChannelId("001");
        }
        manager.notify(NOTIFICATION_ID, nb.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Logger.i("FirebaseAppC", "====onMessageReceived===");
        // data-only messages carry no notification payload
        RemoteMessage.Notification notification = message.getNotification();
        if (notification == null) {
            return;
        }
        // The title is always the app name; only the body comes from the message payload.
        showNotification(appContext, getString(R.string.app_name), notification.getBody());
    }

    @Override
    public void onMessageSent(@NonNull String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        Logger.i("FirebaseAppC", "====onNewToken===" + s);
    }
}
