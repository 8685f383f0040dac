/*
 * Runs as a started Android service that keeps a push registration alive and turns incoming push
 * messages into app actions. actionStart and actionStop send START or STOP intents, and
 * onStartCommand routes them to startRegister or stopRegister. Those methods use the static
 * registering flag and do the actual PushManager work on a new thread. messageArrived decrypts
 * messages on encrypted topics, filters duplicate, expired and stale entries, and runs the
 * resulting tasks. Other topics are only scanned for set-top-box info. Static pushSubject,
 * stbConnected and registered hold connection state that other classes read through the static
 * accessors.
 */
package cn.drarito.mobile.tv.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import app.dialog.MqttSender;
import app.dialog.PushManager;
import app.push.PushListener;
import app.push.PushMessage;
import app.smart.SmartApi;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.StbLogin;
import cn.drarito.mobile.tv.utils.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.itv.android.cpush.CrystalOutException;

import java.util.HashSet;
import java.util.Set;

import task.PushTask;
import task.PushTaskManager;
import task.StopPushTask;

public class PushService extends Service implements PushListener {

    /**
     * Topic of the last message that carried the ITVMQTT03002 action; cleared by actionStop.
     */
    private static volatile String pushSubject;

    /**
     * CreateTime values already seen, used to detect duplicates; entries are only added, never
     * removed, while this instance lives.
     */
    private final Set<Long> receivedMsgIds = new HashSet<Long>();

    /**
     * Set before a registration thread starts and cleared before an unregistration thread starts,
     * so repeated START intents do not register twice.
     */
    private static volatile boolean registering;

    /**
     * Created in onCreate; messageArrived depends on it for heartbeat topics and for building
     * tasks.
     */
    private PushTaskManager taskManager;

    private static String mqttHost = "";

    /**
     * Starts the service only when the MQTT host parameter is non-empty and a user id exists that
     * is not "anonymous" (case-insensitive); otherwise nothing happens.
     */
    public static void actionStart(Context ctx) {
        mqttHost = ItvContext.getParm("cn.drarito.api.config.parm.MQTT_HOST_URL");
        String userId = ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");
        if (!TextUtils.isEmpty(mqttHost)
                && userId != null && !userId.equalsIgnoreCase("anonymous")) {
            Intent intent = new Intent(ctx, PushService.class);
            intent.setAction(ACTION_START);
            ctx.startService(intent);
        }
    }

    /**
     * Resets the static connection state before STOP is delivered, so the next stb_info message
     * connects again instead of only sending a receipt.
     */
    public static void actionStop(Context ctx) {
        stbConnected = false;
        pushSubject = null;
        Intent intent = new Intent(ctx, PushService.class);
        intent.setAction(ACTION_STOP);
        ctx.startService(intent);
    }

    /**
     * Parses the outer JSON, takes its "content" string and AES-decrypts it; returns null when
     * either the parse or the decryption throws.
     */
    private String decryptContent(String message) {
        JSONObject jsonObject;
        try {
            jsonObject = JSON.parseObject(message);
        } catch (JSONException e1) {
            Logger.e(TAG, "parse mqtt info error");
            e1.printStackTrace();
            return null;
        }
        String content = jsonObject.getString(CONTENT_KEY);
        String result;
        try {
            result = AESCoder.decrypt(content);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "decode mqtt info error");
            return null;
        }
        return result;
    }

    /**
     * For action ITVMQTT03002 only: if ver is above 20190124 the message is dropped. The first
     * stb_info while not connected opens the SmartApi connection and marks stbConnected; any later
     * one only reports a receipt to MqttSender.
     */
    private void handleStbInfo(JSONObject obj, String topic) {
        if (!obj.containsKey("ActionCode")) return;
        String actionCode = obj.getString("ActionCode");
        if ("ITVMQTT03002".equals(actionCode)) {
            long ver = obj.getLongValue("ver");
            if (ver > 20190124) return;
            if (!stbConnected && "stb_info".equals(obj.getString("a"))) {
                MqttSender.getInstance().removeNoStbRunnable();
                SmartApi.connectServer(obj.getString("username"), obj.getString("mcid"), obj.getString("ip"),
                        obj.getIntValue("port"), obj.getString("login_server"));
                stbConnected = true;
            } else {
                MqttSender.getInstance().onStbReceipt();
            }
            pushSubject = topic;
        }
    }

    /**
     * Returns true when the object was a control message that ends processing of its batch.
     * ErrorCode "2011" broadcasts "cn.drarito.2011" unless a STB login is in progress.
     * ITVMQTT03002 gets the same connect-or-receipt handling as handleStbInfo, without the ver
     * check.
     */
    private boolean handleSingleMessage(JSONObject obj, String topic) {
        if (obj.containsKey("ErrorCode")
                && "2011".equals(obj.getString("ErrorCode"))) {
            if (!StbLogin.isLoging()) {
                Intent intent = new Intent("cn.drarito.2011");
                sendBroadcast(intent);
            }
            return true;
        }
        if (!obj.containsKey("ActionCode"))
            return false;
        String actionCode = obj.getString("ActionCode");
        if ("ITVMQTT03002".equals(actionCode)) {
            if (!stbConnected && "stb_info".equals(obj.getString("a"))) {
                MqttSender.getInstance().removeNoStbRunnable();
                SmartApi.connectServer(obj.getString("username"), obj.getString("mcid"), obj.getString("ip"),
                        obj.getIntValue("port"), obj.getString("login_server"));
                stbConnected = true;
            } else {
                MqttSender.getInstance().onStbReceipt();
            }
            pushSubject = topic;
            return true;
        }
        return false;
    }

    public static final String CONTENT_KEY = "content";

    private static final String ACTION_START = "START";

    private static final String ACTION_STOP = "STOP";

    private static final String TAG = "itvapp.PushService";

    /**
     * Set true after SmartApi.connectServer succeeds in being called, so later stb_info messages
     * only produce receipts.
     */
    public static volatile boolean stbConnected = false;

    /**
     * Written only through setRegister, which also forwards the value to MqttSender.
     */
    private static boolean registered;

    @Override
    public void connectionLost(CrystalOutException cause) {
        Logger.d(TAG, "PushService connectionLost");
    }

    /**
     * Runs on its own thread; the 3 second sleep delays registration, and an interrupt is only
     * logged before registering anyway.
     */
    private void registerDelayed() {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        PushManager pushManager = new PushManager(this, this);
        pushManager.register();
    }

    private void unregisterPush() {
        PushManager pushManager = new PushManager(this, this);
        pushManager.unregister();
    }

    public static String getPUSH_SUBJECT() {
        return pushSubject;
    }

    /**
     * Decrypted payloads may be one object or an array; each element passes through control
     * handling, duplicate, expiry and init-time filters before its task runs.
     */
    @Override
    public void messageArrived(String topic, PushMessage message) {
        Logger.d(TAG, "messageArrived " + topic + "==" + message);
        String result = message.toString();
        // The "encrypt" match is case-insensitive, so any topic containing it in any case takes
        // the decrypting path.
        if (topic.toLowerCase().contains("encrypt")) {
            // The exact topic "<USER_ID>_encrypt" is treated as a heartbeat and is not decrypted.
            String topicName = ItvContext.getParm("cn.drarito.api.config.auth.USER_ID") + "_encrypt";
            if (topicName.equals(topic)) {
                taskManager.specialHeartBeatTopicName();
                return;
            }
            result = decryptContent(result);
            if (StringUtils.isEmpty(result))
                return;
            // Wraps a single object so both shapes go through parseArray, e.g. {"ActionCode":"x"}
            // becomes [{"ActionCode":"x"}].
            if (!result.startsWith("["))
                result = "[" + result + "]";
            try {
                com.alibaba.fastjson.JSONArray arrays = JSON.parseArray(result);
                for (int i = 0; i < arrays.size(); i++) {
                    JSONObject obj = arrays.getJSONObject(i);
                    // A control message stops the loop, so elements after it in the same array are
                    // not processed.
                    if (handleSingleMessage(obj, topic)) {
                        return;
                    }
                    long msgCreateTime = obj.getLongValue("CreateTime");
                    long activeEndTime = obj.getLongValue("ActiveEndTime");
                    int isOfflineMsg = 0;
                    try {
                        isOfflineMsg = obj.getInteger("IsOfflineMsg") == 1 ? 1 : 0;
                    } catch (Exception e) {
                        // 缺少或无法解析离线标记时按在线消息处理
                    }
                    // Only the first element's positive CreateTime is checked against seen values,
                    // and a hit drops the whole batch. A CreateTime of 0 is rejected as a repeat
                    // only when MQTT_REPEAT_FLAG is "1". Every other element has its CreateTime
                    // recorded.
                    if (i == 0
                            && msgCreateTime > 0
                            && receivedMsgIds.contains(msgCreateTime)) {
                        Logger.d(TAG, "message break,Duplicate message");
                        return;
                    } else if (msgCreateTime == 0
                            && "1".equals(ItvContext.getParm("cn.drarito.api.config.param.MQTT_REPEAT_FLAG"))
                            && receivedMsgIds.contains(msgCreateTime)) {
                        Logger.d(TAG, "check repeat,Duplicate message");
                        return;
                    } else {
                        receivedMsgIds.add(msgCreateTime);
                    }
                    // ActiveEndTime is compared with System.currentTimeMillis, so it is in epoch
                    // milliseconds; 0 means no expiry. An expired element is skipped and the loop
                    // continues.
                    if (activeEndTime > 0
                            && activeEndTime < System.currentTimeMillis()) {
                        Logger.d(TAG, "message break,ActiveEndTime " + activeEndTime);
                        continue;
                    }
                    // Online messages created before the video SDK initialised are skipped;
                    // offline messages and those with CreateTime 0 pass.
                    if (isOfflineMsg == 0 && msgCreateTime > 0
                            && msgCreateTime < VideoSdk.getInitTime()) {
                        Logger.d(TAG, "online message break, initTime "
                                + VideoSdk.getInitTime() + " , msgCreateTime "
                                + msgCreateTime);
                        continue;
                    }
                    PushTask pushTask = taskManager.getQuickTask(obj);
                    // A stop task unregisters the push client before the task itself runs.
                    if (pushTask instanceof StopPushTask) {
                        stopRegister();
                    }
                    if (pushTask != null)
                        pushTask.run();
                }
            } catch (JSONException e) {
                Logger.d(TAG, "messageArrived Error");
            }
        } else if (!TextUtils.isEmpty(result)) {
            if (!result.startsWith("["))
                result = "[" + result + "]";
            try {
                com.alibaba.fastjson.JSONArray arrays = JSON.parseArray(result);
                for (int i = 0; i < arrays.size(); i++) {
                    JSONObject obj = arrays.getJSONObject(i);
                    handleStbInfo(obj, topic);
                }
            } catch (JSONException e) {
                Logger.d("itvapp", "messageArrived Error");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        taskManager = new PushTaskManager(this);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * A STOP intent unregisters and stops the service; an unrecognised action is ignored.
     * START_STICKY lets the system restart the service with a null intent, which is handled as a
     * start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Logger.d(TAG, "action==" + action);
        if (intent == null || action == null) {
            /**
             * 推送服务被系统销毁,然后系统自动启动服务后，默认intent为null
             */
            startRegister();
        } else {
            if (ACTION_STOP.equals(action)) {
                stopRegister();
                stopSelf();
            } else if (ACTION_START.equals(action)) {
                startRegister();
            }
        }
        return Service.START_STICKY;
    }

    /**
     * Synchronized together with the registering flag, so at most one registration thread is
     * started per start request. An empty host leaves the flag false, so a later call can still
     * register.
     */
    private synchronized void startRegister() {
        if (!registering) {
            String hostUrl = ItvContext.getParm("cn.drarito.api.config.parm.MQTT_HOST_URL");
            if (StringUtils.isEmpty(hostUrl)) {
                return;
            }
            registering = true;
            new Thread(this::registerDelayed).start();
        } else {
            Logger.w(TAG, "register fail, PushService already register.");
        }
    }

    /**
     * Does nothing unless a registration was started. registering is cleared before the
     * unregistration thread runs, so a following START can register again.
     */
    private synchronized void stopRegister() {
        if (registering) {
            String hostUrl = ItvContext.getParm("cn.drarito.api.config.parm.MQTT_HOST_URL");
            if (StringUtils.isEmpty(hostUrl)) {
                return;
            }
            registering = false;
            new Thread(this::unregisterPush).start();
        } else {
            Logger.w(TAG, "unregister fail, PushService don't unregister.");
        }
    }

    public static boolean isRegister() {
        return registered;
    }

    public static void setPUSH_SUBJECT(String pushSubject) {
        PushService.pushSubject = pushSubject;
    }

    /**
     * Keeps MqttSender's view of the registration in step with this flag.
     */
    public static void setRegister(boolean registered) {
        PushService.registered = registered;
        MqttSender.getInstance().setPushServiceIsRegister(PushService.registered);
    }

}
