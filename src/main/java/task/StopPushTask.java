/*
 * On the stop action, run() passes the stored context to PushService.actionStop, and the message
 * content is not read.
 */
package task;

import android.content.Context;

import cn.drarito.mobile.tv.service.PushService;

import com.alibaba.fastjson.JSONObject;

/**
 * 服务器要求停止推送：PushService 先注销推送客户端，run() 再停止服务本身。
 */
public class StopPushTask extends PushTask {

    public StopPushTask(Context context, JSONObject message) {
        super(context, message);
    }

    @Override
    public void run() {
        PushService.actionStop(context);
    }
}
