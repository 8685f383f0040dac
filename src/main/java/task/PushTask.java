/*
 * Base for push tasks: it holds the context and the parsed message that each subclass's run()
 * reads; both are set once in the constructor.
 */
package task;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

/**
 * 一条推送消息对应的任务，由 PushTaskManager.getQuickTask 按消息的 ActionCode 创建，
 * PushService 收到消息后立即执行 run()。
 */
public abstract class PushTask implements Runnable {

    protected final Context context;

    protected final JSONObject message;

    public PushTask(Context context, JSONObject message) {
        this.context = context;
        this.message = message;
    }
}
