/*
 * Shuts the device down after a period with no remote key input. A main-looper Handler runs all
 * timing as four message types: idle checks, a once-per-second countdown, delayed saving of the
 * last key time, and loading of the two timing parameters. Key events from the host or the dialog
 * cancel any running countdown and re-arm the idle check. When an idle check finds the limit
 * reached, it shows the CountdownDialog and counts down to shutdown. The timing values come from
 * live config, saved preferences or an offline cache, and a login broadcast refreshes and saves
 * them. Hosts must call onStart, onStop and onDestory from their own lifecycle.
 */
package autoshutdown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Map;

import app.system.AuthProviderClient;
import cn.drarito.mobile.tv.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoShutManager {

    private static final int MSG_INIT_PARAMS = 666;
    private static final int MSG_COUNTDOWN = 3333;
    private static final int MSG_IDLE_CHECK = 8888;
    private static final int MSG_SAVE_KEY_TIME = 5555;


    private CountdownDialog dialog = null;
    private BroadcastReceiver loginReceiver = null;
    private Handler handler = null;

    /**
     * Number of seconds shown at the start of the countdown; it is 30 until a parameter source
     * replaces it.
     */
    private int countdownTime = 30;
    /**
     * Idle limit in seconds; 0 or below disables idle checks and the countdown, and it stays 0
     * until parameters load.
     */
    private int noOperationTime;
    /**
     * Value the next countdown tick displays; it counts down to -1, and reaching -1 triggers
     * shutdown.
     */
    private int remainingCountdown = 0;
    /**
     * Set by onStop when a parameter load was queued, so that onStart can queue it again.
     */
    private boolean initParamsPending = false;

    private final String prefsName = "AUTO_SHUT_PREFS";
    private final String noOperationTimeKey = "cn.drarito.api.config.parm.NO_OPERATION_TIME";
    private final String countdownTimeKey = "cn.drarito.api.config.parm.COUNTDOWNTIME";

    private Context context = null;

    public AutoShutManager(Context context, int themeId, int dialogContentView, int tipViewId, int countdownTipId, int btnViewId, int shutdownTipId) {

        this.context = context;
        // Each dismissal and each key event the dialog sees is fed to dispatchKeyEvent, which
        // cancels the countdown and re-arms the idle check.
        this.dialog = new CountdownDialog(context, themeId, dialogContentView, tipViewId, btnViewId, shutdownTipId, new CountdownDialog.Listener() {
            @Override
            public void onDialogDismiss() {
                dispatchKeyEvent(null);
            }

            @Override
            public void onDialogKeyEvent(KeyEvent event) {
                dispatchKeyEvent(event);
            }
        });
        // Bound to the main looper, so all timers and the state changes below run on one thread,
        // in order.
        this.handler = new Handler(context.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_INIT_PARAMS: {
                        loadTimeParms(AutoShutManager.this.context);
                    }
                    break;
                    // Each tick shows the current value and then decrements it. With countdownTime
                    // 30 the dialog shows 30 down to 0 over 31 ticks. The tick that drops the
                    // value to -1 calls shutdown instead of scheduling another tick.
                    case MSG_COUNTDOWN: {
                        dialog.updateTipString(countdownTipId, remainingCountdown);
                        remainingCountdown--;

                        if (remainingCountdown < 0) {
                            shutdown(shutdownTipId);
                        } else {
                            sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                        }
                    }
                    break;
                    // A hit only shows the dialog and starts the countdown; checkIdleTimeout has
                    // already queued the next idle check.
                    case MSG_IDLE_CHECK: {
                        if (checkIdleTimeout()) {
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                            // The countdown starts from full when an idle check hits and none
                            // is running; a running one goes on.
                            if (!hasMessages(MSG_COUNTDOWN)) {
                                remainingCountdown = countdownTime;
                                if(noOperationTime>0)
                                    sendEmptyMessage(MSG_COUNTDOWN);
                            }
                        }
                    }
                    break;
                    case MSG_SAVE_KEY_TIME: {
                        // Stores the time at delivery as a decimal millisecond string, which is 30
                        // s after the key press that queued this message; checkIdleTimeout reads
                        // this value back.
                        AuthProviderClient.saveLastKeyEventParm(AutoShutManager.this.context, System.currentTimeMillis() + "");
                    }
                    break;
                    default:
                        break;
                }
            }

        };
        // Parameters load asynchronously on the handler, so none are set when the constructor
        // returns.
        this.handler.sendEmptyMessage(MSG_INIT_PARAMS);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.drarito.intent.action.LOGIN.CHANGE");
        this.loginReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only status 11 triggers a reload; other statuses, and a missing extra (-1), are
                // ignored.
                int status = intent.getIntExtra("status", -1);

                if (status == 11) {
                    Map<String, String> parmsMap = AuthProviderClient.getConfigParms(context);
                    if (!parmsMap.isEmpty()) {
                        try {
                            // A missing key makes parseInt throw, and the exception is logged.
                            // Both values are parsed before either is applied. New values do not
                            // reschedule a pending idle check.
                            int newNoOperationTime = Integer.parseInt(parmsMap.get(noOperationTimeKey));
                            countdownTime = Integer.parseInt(parmsMap.get(countdownTimeKey));
                            noOperationTime = newNoOperationTime;
                            // The saved values feed loadTimeParms whenever the live config map is
                            // empty later.
                            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                            sharedPreferences.edit().putInt(noOperationTimeKey, noOperationTime).putInt(countdownTimeKey, countdownTime).commit();
                            // Unregistered after the first successful parse, and set to null so
                            // that onDestory skips a second unregister.
                            AutoShutManager.this.context.unregisterReceiver(loginReceiver);
                            loginReceiver = null;
                        } catch (Exception e) {
                            Log.e("itvapp", "login config parse fail", e);
                        }

                    }
                }

            }
        };
        this.context.registerReceiver(loginReceiver, intentFilter);
    }

    /**
     * Returns true when the seconds since the stored last key time reach noOperationTime. In
     * either case it makes sure one idle check is queued: a full noOperationTime ahead after a
     * hit, or the remaining seconds otherwise. Example: with a 600 s limit and 450 s idle, it
     * returns false and queues a check in 150 s.
     */
    private boolean checkIdleTimeout() {
        long lastOperationTime = 0;
        try {
            lastOperationTime = StringUtils.toLong(AuthProviderClient.getLastKeyEvenTime(this.context), 0);
            lastOperationTime = (System.currentTimeMillis() - lastOperationTime) / 1000;
            if (lastOperationTime >= noOperationTime && this.noOperationTime > 0) {

                if (!handler.hasMessages(MSG_IDLE_CHECK))
                    handler.sendEmptyMessageDelayed(MSG_IDLE_CHECK, noOperationTime * 1000);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If reading the key time threw, lastOperationTime is still 0, so the check is queued a
        // full noOperationTime ahead. No check is queued while the feature is off.
        if (!handler.hasMessages(MSG_IDLE_CHECK) && this.noOperationTime > 0)
            handler.sendEmptyMessageDelayed(MSG_IDLE_CHECK, (noOperationTime - lastOperationTime) * 1000);
        return false;
    }

    /**
     * Takes the two values from the first source that has them: live config params, then saved
     * preferences (both keys required), then the ItvContext JSON in the offline cache. With no
     * source it queues another load and returns without touching idle checks.
     */
    private void loadTimeParms(Context context) {
        Map<String, String> parmsMap = AuthProviderClient.getConfigParms(context);
        if (!parmsMap.isEmpty()) {
            try {
                // If either parse fails, values set before the failure stay, e.g. a new
                // noOperationTime with the old countdownTime.
                noOperationTime = Integer.parseInt(parmsMap.get(noOperationTimeKey));
                countdownTime = Integer.parseInt(parmsMap.get(countdownTimeKey));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if (sharedPreferences.contains(noOperationTimeKey) && sharedPreferences.contains(countdownTimeKey)) {
                this.noOperationTime = sharedPreferences.getInt(noOperationTimeKey, 0);
                this.countdownTime = sharedPreferences.getInt(countdownTimeKey, 30);
            } else {
                Map<String, String> offlineMap = AuthProviderClient.getOfflineCache(context);
                if (offlineMap.isEmpty() || !offlineMap.containsKey("ItvContext")) {
                    Log.i("itvapp", "initTimeParms fail 10s retry");
                    handler.sendEmptyMessageDelayed(MSG_INIT_PARAMS, 10000 * 10);
                    return;
                }
                String jsonString = offlineMap.get("ItvContext");
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    this.noOperationTime = jsonObject.optInt(noOperationTimeKey, 0);
                    // Missing JSON keys give 0. A noOperationTime of 0 disables the feature, and a
                    // countdownTime of 0 shows a single tick before shutdown.
                    this.countdownTime = jsonObject.optInt(countdownTimeKey, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.noOperationTime = 0;
                    this.countdownTime = 0;
                }
            }
        }
        // Drops any check scheduled under the old limit, so that checkIdleTimeout queues one based
        // on the new values.
        handler.removeMessages(MSG_IDLE_CHECK);
        checkIdleTimeout();
    }

    /**
     * Counts a key-down, or a null event from the lifecycle or a dialog dismissal, as activity. It
     * re-arms idle checking, queues at most one save of the key time per 30 s and stops a running
     * countdown. It does not dismiss the dialog.
     */
    public void dispatchKeyEvent(KeyEvent event) {
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            checkIdleTimeout();
            if (!handler.hasMessages(MSG_SAVE_KEY_TIME))
                handler.sendEmptyMessageDelayed(MSG_SAVE_KEY_TIME, 30000);
            if (handler.hasMessages(MSG_COUNTDOWN))
                handler.removeMessages(MSG_COUNTDOWN);
        }
    }

    /**
     * Unregisters the login receiver only while it is still registered; handler messages are not
     * cleared here.
     */
    public void onDestory() {
        if (this.loginReceiver != null)
            this.context.unregisterReceiver(loginReceiver);
    }

    /**
     * Treats becoming visible as activity, then re-queues any parameter load that onStop
     * interrupted.
     */
    public void onStart() {
        dispatchKeyEvent(null);
        if (initParamsPending) {
            initParamsPending = false;
            handler.sendEmptyMessage(MSG_INIT_PARAMS);
        }
    }

    /**
     * Clears all four message types, so nothing fires while the host is stopped.
     */
    public void onStop() {
        // A pending parameter retry is dropped as well, and onStart queues it again.
        initParamsPending = initParamsPending || handler.hasMessages(MSG_INIT_PARAMS);
        handler.removeMessages(MSG_COUNTDOWN);
        handler.removeMessages(MSG_IDLE_CHECK);
        handler.removeMessages(MSG_INIT_PARAMS);
        handler.removeMessages(MSG_SAVE_KEY_TIME);
    }

    /**
     * Shows the final tip with the close button hidden and broadcasts the power-off action. Five
     * seconds later it starts the remote service with a JSON key message in the data extra.
     */
    public void shutdown(int dialogTipStringId) {

        dialog.updateTipString(dialogTipStringId, -1);

        if (null != context)
            context.sendBroadcast(new Intent("cn.drarito.intent.action.POWER_OFF"));

        // new Handler() uses the calling thread's looper; when reached from the countdown tick,
        // that is the main looper.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject keyDown = new JSONObject();
                    keyDown.put("type", "remote.remote");
                    keyDown.put("key", "116");
                    Intent keyIntent = new Intent("cn.drarito.remote");
                    keyIntent.putExtra("data", keyDown.toString());
                    AutoShutManager.this.context.startService(keyIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, 5000);

    }

}
