/*
 * Keeps a periodic login heartbeat running while the app is in the foreground and shuts the app
 * down after a long stay in the background. Activities register through create and destroy, while
 * pause and resume drive the pending and resumed flags read by all tasks posted on one
 * SafeHandler. resume starts heartbeatTask, which reposts itself every interval and sends a
 * heartbeat request when logged in; its callbacks may send broadcasts through the latest
 * registered activity. If no resume follows a pause within 3 s, the next heartbeatTask run
 * schedules exitTask 10 min out, which saves preferences, finishes every registered activity and
 * ends the process.
 */
package heartbeat;

import android.app.Activity;
import android.content.Intent;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.LoginHeartbeatRequest;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.mobile.tv.activity.BaseActivity;
import cn.drarito.mobile.tv.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import config.DeviceUtils;
import app.dialog.AppPreferences;
import app.dialog.UserLevelJudge;

import handler.SafeHandler;

public class LoginStatusHeartbeat {

    private static final String TAG = "itvapp.LoginStatusHeartbeat";
    /**
     * Created on the first getInstance call, without synchronization.
     */
    private static LoginStatusHeartbeat instance;

    /**
     * Latest registered activity, used as the Context for the broadcasts and the preferences.
     */
    private BaseActivity activity;

    /**
     * True means the app counts as backgrounded, so the next heartbeatTask run schedules exitTask
     * instead of a heartbeat. It starts true so the first resume starts the heartbeat.
     */
    private boolean pending = true;
    private boolean resumed = false;//是否可用
    private final SafeHandler handler = new SafeHandler();
    /**
     * Heartbeat period in ms, 300000 by default; the constructor may replace it with a configured
     * value in seconds, e.g. "60" gives 60000.
     */
    private long interval = 5 * 60 * 1000;
    private final List<BaseActivity> activities = new ArrayList<>();

    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            Logger.d(TAG, "ITV: Login Heartbeat Report Thread RUN~~~");
            // Clearing both callbacks first keeps a single chain alive when the task is posted
            // again from resume or postHeartbeat, and it cancels any scheduled exit.
            handler.removeCallbacks(heartbeatTask);
            handler.removeCallbacks(exitTask);
            if (!pending) {
                // Rescheduled before the login check, so the chain keeps ticking while anonymous
                // and starts reporting once the user logs in.
                handler.postDelayed(this, interval);
                if (!ItvContext.isLogin()) {
                    Logger.d(TAG, "anonymous return");
                    return;
                }
                Logger.d(TAG,"request HLoginStatusHeartBeat");
                new LoginHeartbeatRequest().request(new IRequest.RequestCallback() {

                    @Override
                    public void success(IRequest request) {
                        // The mode is read before userJudge runs and compared after it; if it
                        // differs, cached play URLs are cleared and a broadcast is sent so
                        // playback restarts.
                        int mptLoginMode = DeviceUtils.getMptLoginMode();
                        String userToken = ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");
                        UserLevelJudge.userJudge(userToken);
                        if (mptLoginMode != DeviceUtils.getMptLoginMode()) {
                            PlayUrl.forceClear();
                            Intent intent = new Intent("cn.drarito.RESTART_PLAY");
                            activity.sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void failure(IRequest request, Throwable tx) {
                        // Only error code 2011 is acted on, and only if the heartbeat carried the
                        // current token, so a reply for a token that has since changed sends no
                        // broadcast.
                        if(tx instanceof ItvException && ((ItvException) tx).getErrorCode()==2011){
                            String token = ItvContext.getToken();
                            String heartbeatToken = ((LoginHeartbeatRequest) request).getToken();
                            if(token.equals(heartbeatToken)){
                                Intent intent=new Intent("cn.drarito.2011");
                                activity.sendBroadcast(intent);
                            }else{
                                Logger.d(TAG,"2011 user token not equals!");
                            }
                        }
                    }
                });
            } else {
                // Backgrounded: exit is scheduled 600000 ms (10 min) out; a resume before then
                // posts heartbeatTask again, which removes this callback.
                handler.postDelayed(exitTask, 10 * 60 * 1000);
            }
        }
    };

    private final Runnable exitTask = new Runnable() {
        @Override
        public void run() {
            AppPreferences appPreferences = AppPreferences.getInstance(activity);
            // Preferences are saved before the activities are finished and the process is ended.
            appPreferences.savePreferences();
            exit();
            System.exit(0);
            Logger.d(TAG, "ITV: Normal exit");
        }
    };

    private LoginStatusHeartbeat() {
        String param = ItvContext.getParm("cn.drarito.api.config.parm.LOGIN_HEARTINTERVAL");
        if (!StringUtils.isEmpty(param)) {
            // The config value is in seconds; a non-numeric value makes parseLong throw out of the
            // constructor.
            interval = Long.parseLong(param) * 1000;
        }
    }

    public static LoginStatusHeartbeat getInstance() {
        if (instance == null) {
            instance = new LoginStatusHeartbeat();
        }
        return instance;
    }

    private void postHeartbeat() {
        if (!resumed) {
            pending = true;
            handler.post(heartbeatTask);
        }
    }

    public void create(BaseActivity activity) {
        Logger.d(TAG, "create");
        this.activity = activity;
        activities.add(activity);
    }

    public void destroy(BaseActivity activity) {
        Logger.d(TAG, "destroy");
        activities.remove(activity);
        // When the last activity is removed, activity still points at it, because it is replaced
        // only while others remain.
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
        Logger.d(TAG, "pause");
        resumed = false;
        // postHeartbeat runs after 3000 ms, and only if resumed is still false then.
        handler.postDelayed(() -> postHeartbeat(),3*1000);
    }

    public void resume() {
        Logger.d(TAG, "resume");
        resumed = true;
        // Posts only after a pause cycle set pending, or on the first start; a resume within 3 s
        // of a pause leaves the running chain as it is.
        if (pending) {
            pending = false;
            handler.post(heartbeatTask);
        }
    }
}
