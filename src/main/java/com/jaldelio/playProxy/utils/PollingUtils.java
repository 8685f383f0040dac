/*
 * Starts and stops a repeating AlarmManager schedule that launches a service Intent built from a
 * class and an action.
 */
package com.jaldelio.playProxy.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class PollingUtils {

    /**
     * @param context
     * @param mss     :多长时间开启一次轮询服务(秒)
     * @param cls     :用于轮询的服务
     */
    public static void startPollingService(Context context, int mss,
                                           Class<?> cls, String action) {
        // 获取AlarmManager系统服务
        AlarmManager manager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // 包装需要执行Service的Intent
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        // The first alarm fires immediately, and the interval is mss seconds in milliseconds, so
        // 30 becomes 30000. ELAPSED_REALTIME alarms do not wake a sleeping device.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 触发服务的起始时间
        long triggerAtTime = SystemClock.elapsedRealtime();
        // 使用AlarmManger的setRepeating方法设置定期执行的时间间隔（seconds秒）
        // 和需要执行的服务
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, mss * 1000,
                pendingIntent);
    }

    public static void stopPollingService(Context context, Class<?> cls, String action) {
        AlarmManager manager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        // cancel finds the alarm by a matching PendingIntent (same class, action and request code
        // 0), so stop must be called with the values used to start.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pendingIntent);
    }
}
