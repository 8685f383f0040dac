/*
 * Publishes command maps to a set-top box through the push client, as plain JSON or AES-encrypted
 * inside a content field, and reports the outcome through one ResultCallback at a time. Sending
 * stores the callback and arms a timeout on the main looper. onStbReceipt cancels that timeout and
 * delivers the receipt, while the timeout reports onFail and clears the callback. sendMsgGuider is
 * the gated entry point that picks the format from the push subject.
 */
package app.dialog;

import android.os.Handler;
import android.os.Looper;

import config.AppConfig;
import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.service.PushService;
import com.itv.android.cpush.PushClient;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttSender {

    private final String logTag = "itvapp.mqtt";
    private static MqttSender instance;
    private ResultCallback callback;
    private final Handler mainHandler;
    private final Runnable timeoutTask;
    private boolean pushServiceRegistered;

    public interface ResultCallback {
        void onFail();
        void onStbReceipt();
    }

    public MqttSender() {
        callback = null;
        mainHandler = new Handler(Looper.getMainLooper());
        timeoutTask = this::onTimeout;
        pushServiceRegistered = false;
    }

    /**
     * Runs on the main looper when no receipt cancelled it in time; clearing the callback
     * afterwards means a late receipt finds no callback to report to.
     */
    private void onTimeout() {
        if (callback != null) {
            callback.onFail();
        }
        stopSendMsg();
    }

    public static MqttSender getInstance() {
        if (instance == null) {
            instance = new MqttSender();
        }
        return instance;
    }

    public boolean isPushServiceIsRegister() {
        return this.pushServiceRegistered;
    }

    /**
     * The callback is read when the posted task runs, so a stopSendMsg or timeout before then
     * suppresses the receipt; it is not cleared here, so a later receipt reaches it again.
     */
    public void onStbReceipt() {
        mainHandler.removeCallbacks(timeoutTask);
        // The receipt arrives on the push client's thread; the callbacks change views.
        mainHandler.post(() -> {
            final ResultCallback receipt = callback;
            if (receipt != null) {
                receipt.onStbReceipt();
            }
        });
    }

    public void removeNoStbRunnable() {
        if (mainHandler == null) {
            return;
        }
        mainHandler.removeCallbacks(timeoutTask);
    }

    /**
     * Adds sender fields to the caller's map, which must therefore be mutable, then encrypts its
     * JSON form. If encryption throws, content stays null and putOpt leaves the key out, so only
     * clientid is published. The callback argument is not stored in this method.
     */
    public void sendEncryMsg(Map<String, String> messages, ResultCallback callback) {
        String topic;
        if (!messages.containsKey("Code")) {
            messages.put("ActionCode", "ITVMQTT03001");
        }
        messages.put("TimeMillis", String.valueOf(System.currentTimeMillis()));
        messages.put("FromId", ItvContext.getToken());
        topic = "ItvMqttToMobileUser" + ItvContext.getParm("cn.drarito.api.config.auth.USER_ID") + "_encrypt";
        messages.put("FromTopic", topic);
        messages.put("v", ClientInfo.getInstance().getUserAgent());
        //添加app版本号
        messages.put("ver", String.valueOf(AppConfig.versionCode));
        String content = null;
        try {
            String encryMsg = new JSONObject(messages).toString();
            content = AESCoder.encrypt(encryMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject jsMessage = new JSONObject();
        try {
            jsMessage.putOpt("content", content);
            jsMessage.put("clientid","*");
        }catch (JSONException e) {
            Logger.e(logTag, "send mqtt info error");
            e.printStackTrace();
        }
        int mqttcode = PushClient.publish(null, "ItvMqttToStbUser" + ItvContext.getParm("cn.drarito.api.config.auth.USER_ID") + "_encrypt", jsMessage.toString());
        Logger.d(logTag, "mqttcode = " + mqttcode);
    }


    /**
     * Stores the callback and re-arms the timeout at 1500 ms, replacing any pending one, before
     * adding the sender fields and publishing the map as plain JSON.
     */
    public void sendMsg(Map<String, String> messages, ResultCallback callback) {
        this.callback = callback;
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.postDelayed(timeoutTask, 1500);

        if (!messages.containsKey("Code")) {
            messages.put("ActionCode", "ITVMQTT03001");
        }
        messages.put("TimeMillis", String.valueOf(System.currentTimeMillis()));
        messages.put("FromId", ItvContext.getToken());
        messages.put("FromTopic", "ItvMqttToMobileUser" + ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
        messages.put("v", ClientInfo.getInstance().getUserAgent());
        int mqttcode = PushClient.publish(null, "ItvMqttToStbUser" + ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"), new JSONObject(messages).toString());
        Logger.d(logTag, "mqttcode = " + mqttcode);
    }


    public void sendMsgGuider(Map<String, String> messages, ResultCallback callback) {
        // Fails at once, without arming a timeout, when the push service is unregistered, the
        // remote-control parameter is not 1 (it defaults to 1 when unset), or messages is null.
        if(!this.pushServiceRegistered || ItvContext.getParmInt("cn.drarito.api.config.parm.REMOTE_CONTROL_FOR_MQTT", 1) != 1 || messages == null) {
            if (callback != null) {
                callback.onFail();
            }
            return;
        }
        this.callback = callback;
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.postDelayed(timeoutTask, 5000);
        // The guard above already returned for an unregistered service, so the last branch runs
        // only when the push subject is null, and it publishes both forms. Because sendMsg re-arms
        // the timeout, the pending one is 1500 ms in that branch and in the plain branch, and 5000
        // ms only in the encrypted branch.
        if (isPushServiceIsRegister() && PushService.getPUSH_SUBJECT() != null && PushService.getPUSH_SUBJECT().toLowerCase().contains("encrypt")) {
            sendEncryMsg(messages, callback);
        } else if (this.isPushServiceIsRegister() && PushService.getPUSH_SUBJECT() != null && !PushService.getPUSH_SUBJECT().toLowerCase().contains("encrypt")) {
            sendMsg(messages, callback);
        } else {
            sendEncryMsg(messages, callback);
            sendMsg(messages, callback);
        }

    }

    public void setPushServiceIsRegister(boolean pushServiceIsRegister) {
        this.pushServiceRegistered = pushServiceIsRegister;
    }

    public void stopSendMsg() {
        callback = null;
    }
}
