package app.dialog;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.service.PushService;
import cn.drarito.mobile.tv.utils.StringUtils;

import com.itv.android.cpush.PushClient;

import java.net.URI;
import java.util.Arrays;

import app.push.PushConfig;
import app.push.PushListener;
import crypto.TripleDesCodec;

public class PushManager {
    private static final String LOG_TAG = "itvapp.PushService";

    private final Context context;
    private final PushListener pushCallback;

    /**
     * Static, so each new PushManager overwrites host, topics and client id for all instances;
     * mqttPort is only assigned when a URL carries a port, so it keeps the last explicit port or
     * 1883.
     */
    private static String mqttHost;
    private static int mqttPort = 1883;
    private static String clientId;
    private static String[] subscribeTopics;
    /**
     * Volatile so an unregister() on another thread is seen by register()'s loop.
     */
    private static volatile boolean registered;
    private static volatile boolean stopped;
    public PushManager(Context context, PushListener pushCallback) {
        this.context = context;
        this.pushCallback = pushCallback;

        mqttHost = ItvContext.getParm("cn.drarito.api.config.parm.MQTT_HOST_URL");
        clientId = ItvContext.getToken();

        try {
            URI mqttUri = new URI(mqttHost);
            mqttHost = mqttUri.getScheme() + "://" + mqttUri.getHost();
            if(mqttUri.getPort() > 0) {
                mqttPort = mqttUri.getPort();
            }
            String[] topics = new String[] {
                    "ItvMqttToMobileUser" + ItvContext.getParm("cn.drarito.api.config.auth.USER_ID") + "_encrypt",
                    "ItvMqttToMobileUser" + ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"),
                    "ItvMqttToMobileArea" + ItvContext.getParm("cn.drarito.api.config.auth.CITY_ID") + "_encrypt",
                    "ItvMqttToMobileOperator" + ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID") + "_encrypt",
                    "ItvMqttToMobileAll_encrypt",
                    ItvContext.getParm("cn.drarito.api.config.parm.MQTT_SUBJECT"),
                    ItvContext.getParm("cn.drarito.api.config.parm.MQTT_SUBJECT") + "_encrypt",
                    ItvContext.getParm("cn.drarito.api.config.auth.USER_ID") + "_encrypt"
            };

            subscribeTopics = topics;
        } catch (Exception e) {
            Logger.d(LOG_TAG, "PushService invalid mqtt host: " + mqttHost);
            e.printStackTrace();
            mqttHost = null;
        }
    }

    public void register() {
        if ( TextUtils.isEmpty(mqttHost) || TextUtils.isEmpty(clientId)) {
            Logger.d(LOG_TAG, "PushService register() host,CLIENT_ID == null return");
            return;
        }

        // Reset so an earlier unregister() does not block a new attempt. After a success,
        // registered stays true and later register() calls skip the loop until unregister().
        stopped = false;

        while (!registered && !stopped) {
            try {
                String userId = ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");
                String userPwd = ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD");
                // A non-empty password is sent 3DES-ECB encoded under the derived login key and
                // upper-cased; an empty one is passed as is.
                if(!StringUtils.isEmpty(userPwd)){
                    userPwd= TripleDesCodec.encodeECB(AESCoder.create_AAA_Login_KEY(),ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD")).toUpperCase();
                }
                PushConfig config = new PushConfig(mqttHost, mqttPort, subscribeTopics, clientId, userId, userPwd, true);
                config.setKeepAlive(60*5);

                Logger.d(LOG_TAG, "registerPush--" + Arrays.toString(subscribeTopics));
                int errorNum = PushClient.registerPush(config, pushCallback,context);
                Logger.d(LOG_TAG, "PushService mqtt register errorNum=" + errorNum);

                // Any non-negative code counts as success and is mirrored into PushService.
                if (errorNum >= 0) {
                    registered = true;
                    PushService.setRegister(registered);
                    break;
                }

                // 一定时间重试一次
                Thread.sleep(1000*60*2);
            } catch (Exception e) {
                Logger.d(LOG_TAG, e.getMessage());
                e.printStackTrace();
                // If the two-minute sleep is interrupted, the loop retries at once unless stopped.
                // Other errors wait two minutes through SystemClock.sleep, which ignores
                // interrupts.
                if (!(e instanceof InterruptedException)) {
                    SystemClock.sleep(1000*60*2);
                }
            }
        }
    }

    public void unregister() {
        // Set before unregistering, so a register() loop running on another thread exits after its
        // current wait; registered is cleared only if unregisterPush does not throw.
        stopped = true;

        try {
            PushClient.unregisterPush();
            Logger.d(LOG_TAG, "unregister push");
            registered = false;
            PushService.setPUSH_SUBJECT(null);
            PushService.setRegister(registered);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
