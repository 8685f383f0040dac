/*
 * Periodically reports online and player status while the app is in the foreground, using the
 * latest OnlineStatusBean delivered to a broadcast receiver registered on each activity passed to
 * create. Pause and resume work like the login heartbeat: resume posts heartbeatTask, which sends
 * the request and reposts itself every interval. If no resume follows a pause within 3 s, pending
 * is set and the next run schedules exitTask 10 min later instead. Here exitTask only prints a
 * message, and exit is a separate call that finishes the registered activities.
 */
package heartbeat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OnlineStatusBean;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.OnlineStatusRetrofitRequest;
import cn.drarito.mobile.tv.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import handler.SafeHandler;

public class OnlineStatusHeartbeat {

    private static OnlineStatusHeartbeat instance;

    /**
     * Last status received by statusReceiver; it is null until a broadcast carrying the bundle
     * arrives, and each report sends whatever is held at that moment.
     */
    private OnlineStatusBean statusBean;
    private Activity activity;

    private boolean pending = true, resumed = false;
    private final SafeHandler handler = new SafeHandler();
    private long interval = 5 * 60 * 1000;
    private final List<Activity> activities = new ArrayList<>();

    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            System.out.println("ITV: Heartbeat Report Thread RUN~~~");
            // Removing both callbacks before rescheduling keeps one chain running and cancels any
            // pending exitTask.
            handler.removeCallbacks(heartbeatTask);
            handler.removeCallbacks(exitTask);
            System.out.println("remove Normal exit");
            if (!pending) {
                // Sent with IRequest.RequestCallback.EMPTY, and nothing here inspects the result;
                // statusBean may still be null at this point.
                new OnlineStatusRetrofitRequest(statusBean).request(IRequest.RequestCallback.EMPTY);
                handler.postDelayed(this, interval);
                System.out.println("Online Status delay " + interval);
            } else {
                System.out.println("ITV: Normal exit delay 10 m");
                handler.postDelayed(exitTask, 10 * 60 * 1000);
            }
        }
    };

    private final Runnable exitTask = new Runnable() {
        @Override
        public void run() {
            System.out.println("ITV: Normal exit");
        }
    };

    private OnlineStatusHeartbeat() {
        String param = ItvContext.getParm("cn.drarito.api.config.parm.ONLINE_HEARTINTERVAL");
        // Seconds converted to ms; e.g. "120" gives 120000 in place of the 300000 default.
        if (!StringUtils.isEmpty(param)) {
            interval = Long.parseLong(param) * 1000;
        }
    }
    public static OnlineStatusHeartbeat getInstance() {
        if (instance == null) {
            instance = new OnlineStatusHeartbeat();
        }
        return instance;
    }

    private void postHeartbeat() {
        if (!resumed) {
            pending = true;
            handler.post(heartbeatTask);
        }
    }

    public void create(Activity activity) {
        this.activity = activity;

        try {
            IntentFilter filter = new IntentFilter("cn.drarito.intent.action.PLAYER.STATUS.REPORT");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the export flag can be passed; not exported limits delivery to
                // broadcasts from this app. Before it, the app's signature permission does.
                activity.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(statusReceiver, filter, "cn.drarito.mobile.tv.permission.PLAYER_STATUS", null);
            }
        } catch (Exception e) {
        }
        // Added even if registration threw, since that exception is swallowed; destory unregisters
        // inside its own try for the same reason.
        activities.add(activity);
    }

    /**
     * Unregisters the receiver from this activity and, while others remain, points activity at the
     * last one added.
     */
    public void destory(Activity activity) {
        activities.remove(activity);
        try {
            activity.unregisterReceiver(statusReceiver);
        } catch (Exception e) {
        }
        if (activities.size() > 0) {
            this.activity = activities.get(activities.size() - 1);
        }
    }

    public void exit() {
        for (Activity act : activities) {
            if (act != null) {
                act.finish();
            }
        }
    }

    public void pause() {
        resumed = false;
        handler.postDelayed(() -> postHeartbeat(), 3 * 1000);
    }

    public void resume() {
        resumed = true;
        if (pending) {
            pending = false;
            handler.post(heartbeatTask);
        }
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getBundleExtra("onlineStatusBean");
                // A broadcast without the bundle leaves the previous statusBean in place.
                if (bundle != null) {
                    // The class loader is set so the serialized bean's class resolves when the
                    // bundle is unpacked; on API 33 and up, the typed getSerializable also checks
                    // the class.
                    bundle.setClassLoader(OnlineStatusBean.class.getClassLoader());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        statusBean = bundle.getSerializable("onlineStatusBean", OnlineStatusBean.class);
                    } else {
                        statusBean = (OnlineStatusBean) bundle.getSerializable("onlineStatusBean");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };


}
