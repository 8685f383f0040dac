/*
 * Runs on the calling thread and posts one system notification. It takes the text from the
 * message, registers a channel on Android O and later, and attaches a PendingIntent that starts
 * SplashActivity in a new task. If Content is missing or empty, nothing is posted.
 */
package task;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.SplashActivity;

import com.alibaba.fastjson.JSONObject;

/**
 * 通知类推送：以消息的 Title / Content 显示一条系统通知，点击打开应用。
 */
public class NoticePushTask extends PushTask {

    private static final String CHANNEL_ID = "push";

    public NoticePushTask(Context context, JSONObject message) {
        super(context, message);
    }

    @Override
    public void run() {
        String content = message.getString("Content");
        if (TextUtils.isEmpty(content)) {
            return;
        }
        String title = message.getString("Title");
        if (TextUtils.isEmpty(title)) {
            // A missing or empty Title falls back to the app name, so only Content is required.
            title = context.getString(R.string.app_name);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every notice. Creating a channel whose id already exists does not add a
            // second channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notice shares one PendingIntent,
        // updated in place. FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // 以创建时间区分消息，同一条消息重复到达时只更新
        int id = (int) message.getLongValue("CreateTime");
        // The int cast keeps only the low 32 bits of CreateTime. Notifications whose ids are equal
        // replace each other.
        manager.notify(id, builder.build());
    }
}
