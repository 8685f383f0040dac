/*
 * Keeps one context for the tasks it creates. getQuickTask maps a message's ActionCode to a
 * NoticePushTask or StopPushTask, or to null. specialHeartBeatTopicName only records and logs the
 * time a heartbeat arrived.
 */
package task;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

/**
 * 把推送消息按 ActionCode 转为可立即执行的任务；未知的 ActionCode 返回 null（忽略该消息）。
 */
public class PushTaskManager {

    private static final String TAG = "itvapp.PushTask";

    /** 通知消息：Title / Content */
    public static final String ACTION_NOTICE = "ITVMQTT01001";

    /** 停止推送 */
    public static final String ACTION_STOP_PUSH = "ITVMQTT01002";

    private final Context context;

    private long lastHeartBeatTime = 0;

    public PushTaskManager(Context context) {
        // The application context is kept so tasks do not hold on to an activity. The given
        // context is used when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public PushTask getQuickTask(JSONObject message) {
        if (message == null) {
            return null;
        }
        String actionCode = message.getString("ActionCode");
        // The comparisons are called on the constants, so a missing ActionCode safely reaches the
        // null return.
        if (ACTION_NOTICE.equals(actionCode)) {
            return new NoticePushTask(context, message);
        } else if (ACTION_STOP_PUSH.equals(actionCode)) {
            return new StopPushTask(context, message);
        }
        Log.d(TAG, "no task for ActionCode " + actionCode);
        return null;
    }

    /**
     * 用户专属的心跳主题（USER_ID_encrypt）收到消息：说明推送连接仍然有效，记下时间。
     */
    public void specialHeartBeatTopicName() {
        lastHeartBeatTime = System.currentTimeMillis();
        Log.d(TAG, "push heartbeat at " + lastHeartBeatTime);
    }
}
