/*
 * Runs full-screen playback of one program at a time. An intent flows through onNewIntent into
 * preparePlay, which resolves the program and resume position, and then into startVedio, which
 * applies network, mobile-data and parental checks before handing a Bundle to the shared
 * VedioManager. Player callbacks registered on its ListenerManager drive the buffering spinner,
 * end-of-playback handling and an error path that maps codes to retries, a player switch, re-login
 * or dialogs. Two receivers, registered in onResume and removed in onPause, react to connectivity
 * changes, restart requests, offline notices and suspend. Every overlay fragment shares one
 * container tag.
 */
package cn.drarito.mobile.tv.activity;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.framework.vedio.enums.LiveChannelType;
import cn.drarito.framework.vedio.enums.PlayerStatus;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport;
import cn.drarito.framework.vedio.player.manager.VedioManager;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.continuecallback.ContinueCallback;
import cn.drarito.mobile.tv.activity.continuecallback.ContinueCallback.ContinueType;
import cn.drarito.mobile.tv.fragment.player.AbsPControllerFragment;
import cn.drarito.mobile.tv.fragment.player.PLockFragment;
import cn.drarito.mobile.tv.fragment.player.PRestartFragment;
import cn.drarito.mobile.tv.fragment.player.ShareFragment;
import cn.drarito.mobile.tv.fragment.player.SpeedTestFragment;
import cn.drarito.mobile.tv.utils.StringUtils;

import config.AppConfig;
import config.DeviceUtils;

import app.dialog2.CommonDialog;
import app.dialog2.LoginDialog;

import java.text.DecimalFormat;

import listener.BufferListener;
import listener.CompleteListener;
import listener.ErrorListener;
import listener.ListenerManager;
import listener.VedioChangeListener;

import app.dialog.AppPreferences;
import app.dialog.ChannelSwitcher;
import app.dialog.DialogHelper;
import app.dialog.SmartManager;

import app.player.AbstractPlayer;

import player.PlayerManager;

import util.SpHelper;


/**
 * 播放界面：播放视频、监听播放状态并按回调的错误码做出相应处理；监听广播处理网络变化、重播和节目下线。
 */
public class PlayerActivity extends BaseActivity implements BufferListener, CompleteListener, ErrorListener, VedioChangeListener, ChannelSwitcher.ChannelListener {
    private static final String TAG = "PlayerActivity";
    /**
     * Intent extra key holding a serialized VedioBaseInfo for preparePlay; when the extra is
     * absent, preparePlay falls back to currentVedio.
     */
    public static final String PARM_VEDIO = "PARM_VEDIO";
    public static final String PARM_RESUME_POSITION = "PARM_RESUME_POSITION"; // 断点播放位置
    /**
     * Tag given to every fragment placed in R.id.player_container, so findFragmentByTag(CONTAINER)
     * returns whichever overlay is currently shown, be it controller, lock, share, speed test or
     * restart.
     */
    private static final String CONTAINER = "CONTAINER";
    /**
     * Intent extra key for a serialized ContinueType; preparePlay reads it only while continueType
     * is still null.
     */
    public static final String CONTINUE_TAG = "continueTag";

    private VedioManager playerManager = VedioManager.getInstance();
    private SurfaceView surfaceView = null;
    private View loadingView = null;
    private AbsPControllerFragment controllerFragment;
    /**
     * Set through isShowLock; onResume uses it to put the lock overlay back after restarting a
     * program whose type TYPE is 1.
     */
    private boolean lockShown = false;
    private NetChangeReceiver netChangeReceiver = null;
    private ProgramReceiver programReceiver;
    /**
     * Program last prepared for playback; preparePlay, onVedioChange and the next-schedule lookup
     * overwrite it, and the restart, replay and retry paths build their intents from it.
     */
    private VedioBaseInfo currentVedio = null;
    /**
     * Continue mode handed to ContinueCallback; once set it survives later preparePlay calls, and
     * the callback can replace it through setContinueType.
     */
    private ContinueType continueType;
    private WifiManager.MulticastLock multicastLock;
    /**
     * Dialog built by onError; NetChangeReceiver treats a non-null but hidden dialog as a failed
     * playback that should be retried when the network returns.
     */
    private AlertDialog errorDialog;
    /**
     * Counts buffer-complete events received while the player reports PLAYING; reset to 0 whenever
     * a partial buffering percentage arrives.
     */
    private int bufferingCount = 0;
    /**
     * When false, checkParental lets everything play; cleared after a correct password and set
     * again by onNewIntent for each new intent.
     */
    private boolean parentalCheckEnabled = true;
    /**
     * Gate for the loading spinner in onBuffer: false from onNewIntent until the delayed
     * markPlaybackReady runs, and cleared again while an error-driven replay is pending.
     */
    private boolean playbackReady = false;
    /**
     * Lets the mobile-data-only check in startVedio hold back playback only once;
     * NetChangeReceiver clears it when WiFi or a wired link appears.
     */
    private boolean mobileNetworkWarned = false;
    /**
     * Records that initEpg already ran, so a repeated 202011 or 202012 error closes the player
     * instead of logging in again.
     */
    private boolean epgInitialized = false;
    /**
     * Program saved by onPause so onResume can start it again; cleared by onResume, finish and
     * onNewIntent.
     */
    public VedioBaseInfo pendingVedio = null;
    private TextView debugView;
    private String localIp;
    /**
     * Snapshot taken by initEpg and compared after login to detect that the EPG domain or node id
     * changed.
     */
    private String epgDomain = null, nodeId = null;
    /**
     * Runs the polling runnables and delayed replays; finish removes every callback and message
     * posted to it.
     */
    private Handler handler = new Handler();


    /**
     * Subscribes this activity to the shared player's change, buffer, complete and error
     * callbacks; paired with unregisterListeners in onPause and finish.
     */
    private void registerListeners() {
        final ListenerManager listenerManager = playerManager.getListenerManager();
        listenerManager.addOnVedioChangeListener(this);
        listenerManager.addOnBufferListener(this);
        listenerManager.addOnCompleteListener(this);
        listenerManager.addOnErrorListener(this);
    }

    /**
     * Creates the WiFi multicast lock once and acquires it only when not already held; any
     * exception, such as a null WiFi service, is printed and ignored.
     */
    private void acquireMulticastLock() {
        try {
            if (multicastLock == null) {
                multicastLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createMulticastLock("multicast.avcit");
            }
            if (multicastLock != null && !multicastLock.isHeld()) multicastLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when playback must wait for the parental password. LINK_VOD_CHILD falls through
     * into SCHEDULE, so child items and schedule items are both checked against their parent when
     * one exists; other types are checked as they are. Example: a schedule item whose parent
     * requires parental control shows the dialog, and startVedio stops there.
     */
    private boolean checkParental(VedioBaseInfo info) {
        if (!parentalCheckEnabled) return false;
        switch (info.getType()) {
            case LINK_VOD_CHILD: {
                // 子影片继续回溯到父级影片进行判断
            }
            case SCHEDULE: {
                // 看回的场合,继续回溯到父级影片进行判断
                if (info.getParent() != null) info = info.getParent();
            }
            break;
            default:
        }
        // Once the dialog is up, playback stays stopped; only a matching password in
        // onParentalPasswordConfirm or closing the player ends this state.
        if (AppPreferences.getInstance(this).isCheckParental((VedioDetailInfo) info)) {
            showParentalDialog();
            return true;
        }
        return false;
    }

    /**
     * Releases only a lock that is actually held, so stopPlayback can call it whether or not a
     * lock was ever acquired.
     */
    private void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys go to the controller on key-down only; their key-up events fall through to
        // the default handling.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CONTAINER);
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (fragment instanceof AbsPControllerFragment) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        ((AbsPControllerFragment) fragment).add_vol();
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (fragment instanceof AbsPControllerFragment) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        ((AbsPControllerFragment) fragment).sub_vol();
                        return true;
                    }
                }
                break;
            default:

                // While the lock overlay is shown, every non-volume key, down and up alike and
                // including back, is consumed to reveal the unlock control, so onBackPressed is
                // not reached.
                if (fragment instanceof PLockFragment) {
                    ((PLockFragment) fragment).showUnLock();
                    return true;
                }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // Teardown runs after super.finish(): listeners are detached so player callbacks stop
        // reaching this activity, the controller is destroyed, and all handler work is dropped.
        super.finish();
        unregisterListeners();
        pendingVedio = null;

        if (null != controllerFragment) controllerFragment.destory();
        handler.removeCallbacks(statusRunnable);
        handler.removeCallbacks(debugRunnable);
        // Clearing with null also removes the delayed markPlaybackReady and the replay lambdas
        // posted by startVedio and onError.
        handler.removeCallbacksAndMessages(null);
    }

    public void isShowLock(boolean state) {
        // Remembered so onResume can restore the lock overlay.
        lockShown = state;
    }

    private void replayCurrentVedio() {
        // Runs 3 s after error 656; replays currentVedio with no resume position, and sets
        // playbackReady at once instead of waiting for the delayed mark.
        Intent intent = new Intent();
        intent.putExtra(PARM_VEDIO, currentVedio);
        preparePlay(intent);
        playbackReady = true;
    }

    private void replayAfterTransform() {
        // Runs 3 s after the Exo player was switched off in onError, so this replay uses the Mp
        // player.
        Intent intent = new Intent();
        intent.putExtra(PARM_VEDIO, currentVedio);
        preparePlay(intent);
        playbackReady = true;
    }

    private void restartVideoDelayed() {
        // Runs 3 s after code 400412; unlike the two replays above, restartVideo keeps the VOD
        // position.
        restartVideo();
        playbackReady = true;
    }

    private void onParentalCancel(DialogInterface dialog, int which) {
        // Declining the parental password closes the player.
        finish();
    }

    private void onParentalPasswordConfirm(EditText passwordInput, AlertDialog dialog, View view) {
        // An empty input only shows a toast and leaves the dialog open; a match with the
        // configured USER_PWD turns the check off for this intent and replays currentVedio, so the
        // replay's checkParental returns false; any other input shows a failure toast.
        String input = passwordInput.getText().toString();
        String configPwd = ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD");
        if (StringUtils.isEmpty(input)) Toast.makeText(this, getString(R.string.password_not_null), Toast.LENGTH_LONG).show();
        else if (configPwd.equals(input)) {
            parentalCheckEnabled = false;
            Intent intent = new Intent();
            intent.putExtra(PARM_VEDIO, currentVedio);
            preparePlay(intent);
            dialog.cancel();
        } else Toast.makeText(this, getString(R.string.parental_check_fail), Toast.LENGTH_LONG).show();
    }

    private void setContinueType(ContinueType continueType) {
        // Passed to ContinueCallback as a lambda so the choice made there is used by later
        // preparePlay calls.
        this.continueType = continueType;
    }

    private void markPlaybackReady()            {
        // Posted by startVedio after the NOTIPSBUFFER delay so buffer events right after a start
        // do not show the spinner.
        this.playbackReady = true;
    }

    private void initEpg() {
        // Captures the EPG domain and node id, marks EPG as initialized, then opens the login
        // dialog; on failure, retry runs initEpg again and cancel closes the player.
        epgDomain = ItvContext.getEpgDomain();
        nodeId = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
        epgInitialized = true;

        showLoginDialog(new LoginDialog.LoginCallback() {
            @Override
            public void success() {
                // A login that changed the domain or node id closes the player rather than
                // replaying.
                if (!epgDomain.equals(ItvContext.getEpgDomain()) || !nodeId.equals(ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID"))) {
                    finish();
                    return;
                }
                // Reuses the activity's current intent, so preparePlay reads its resume position
                // and continue tag again.
                Intent intent = getIntent();
                intent.putExtra(PARM_VEDIO, currentVedio);
                preparePlay(intent);
                cancelLoginDialog();
            }

            @Override
            public void failure(Throwable e) {
                DialogHelper.showNetErrorDialog(PlayerActivity.this, e.getMessage(), new DialogHelper.DialogCallback() {
                    @Override
                    public void retry(String url) {
                        initEpg();
                    }

                    @Override
                    public void cancel(String quit) {
                        finish();
                    }
                });
            }
        }, true);
    }

    /**
     * 移除控制栏
     */
    private void removeContainerFragment() {
        // Removes whatever overlay sits in the container, not only the controller; does nothing
        // when the container is empty.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CONTAINER);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    /**
     * 播放准备,加载播放对象
     *
     * @param intent
     */
    private void preparePlay(Intent intent) {
        // With a null intent, currentVedio is replayed from 0, stepping up to its parent when it
        // is a schedule item, and currentVedio itself is left unchanged. With an intent, the
        // program extra wins, falling back to currentVedio when absent, becomes currentVedio, and
        // the resume position defaults to 0. Example: leftBtnClick after a catch-up ends passes
        // null, so the parent of the schedule item plays.
        Logger.d(TAG, "preparePlay");
        int position = 0;
        VedioBaseInfo vedio = null;
        if (intent == null) {
            vedio = (currentVedio.getType() == VedioType.SCHEDULE ? currentVedio.getParent() : currentVedio);
        } else {
            VedioBaseInfo tempV = (VedioBaseInfo) intent.getSerializableExtra(PARM_VEDIO);
            if (currentVedio != null && tempV == null) vedio = currentVedio;
            else vedio = tempV;
            currentVedio = vedio;
            position = intent.getIntExtra(PARM_RESUME_POSITION, 0);
        }
        // A program missing from both the intent and currentVedio is reported as a 651 error
        // instead of playing.
        if (vedio == null) onError(ItvException.createException(1, 651, 651));
        else {
            // continueType is filled only once; onNewIntent does not clear it, so later intents
            // keep the first value, and a null-intent call with no value yet uses NOCONTINUE.
            if (this.continueType == null) {
                if (intent != null) continueType = (ContinueType) intent.getSerializableExtra(CONTINUE_TAG);
                else continueType = ContinueType.NOCONTINUE;
            }
            startVedio(vedio, position);
        }
    }

    /**
     * Both receivers listen for cn.drarito.RESTART_PLAY. NetChangeReceiver restarts unconditionally,
     * ProgramReceiver only when the program id matches.
     */
    private void registerReceivers() {
        // Registered in onResume and removed in onPause, so no broadcasts are handled while the
        // activity is paused.
        netChangeReceiver = new NetChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("cn.drarito.RESTART_PLAY");
        registerAppReceiver(netChangeReceiver, filter);

        programReceiver = new ProgramReceiver();
        filter = new IntentFilter();
        filter.addAction("cn.drarito.Program.Offline");
        filter.addAction("smart_suspend_broadcast_enter");
        filter.addAction("cn.drarito.RESTART_PLAY");
        registerAppReceiver(programReceiver, filter);
    }

    private void stopPlayback(Context context) {
        // Releases the player with isReleasePlay set, hides the surface and drops the multicast
        // lock; used by onPause, the error path and the end-of-catch-up dialog.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isReleasePlay", true);
        playerManager.release(context, bundle, true);
        surfaceView.setVisibility(View.GONE);
        releaseMulticastLock();
    }

    private void unregisterListeners() {
        ListenerManager listenerManager = playerManager.getListenerManager();
        listenerManager.removeOnVedioChangeListener(this);
        listenerManager.removeOnBufferListener(this);
        listenerManager.removeOnCompleteListener(this);
        listenerManager.removeOnErrorListener(this);
    }

    /**
     * Refreshes the debug overlay every second; only started when AppConfig.testDisplay is set,
     * and stopped by finish.
     */
    private Runnable debugRunnable = new Runnable() {
        public void run() {
            updateDebugInfo();
            if (handler != null) handler.postDelayed(this, 1000);
        }
    };

    private void updateDebugInfo() {
        // With no status yet this tick leaves the overlay unchanged; the runnable still reposts
        // itself. Bitrate is divided by 1000 and speed by 1024, with non-numeric text becoming 0;
        // example: bitrate "2500000" shows 2500k and speed "1048576" shows 1024.
        PlayStatusInfo info = PlayerManager.getInstance().getPlayStatus();
        if (info == null) return;
        // 当前播放的内容码率
        String bitrate = String.valueOf(info.getBitrate());
        // 实时下载速度
        String speed = String.valueOf(info.getSpeed());
        // 当前播放节点
        String cdn = info.getCdn();
        // 最近一秒的丢包率
        float lostRate = StringUtils.toFloat(info.getLostRateLastSec());
        // 格式化为百分比
        DecimalFormat df = new DecimalFormat("#.##%");
        // The percent pattern multiplies by 100 and keeps up to two decimals, so a lost rate of
        // 0.0123 prints as 1.23%.
        StringBuilder paramsString = new StringBuilder();
        paramsString.append("Content Bitrate:"); paramsString.append(" <font color=#01b9ff>"); paramsString.append(StringUtils.toLong(bitrate, 0L) / 1000);
        paramsString.append("k"); paramsString.append("</font>");

        paramsString.append(" <br/> Speed(kbps):"); paramsString.append(" <font color=#01b9ff>"); paramsString.append(StringUtils.toLong(speed, 0L) / 1024); paramsString.append("</font>");

        paramsString.append(" <br/> Lost Percentage(%):");
         paramsString.append(" <font color=#01b9ff>"); paramsString.append(df.format(lostRate));
         paramsString.append("</font>");

        paramsString.append(" <br/> CDN:");
         paramsString.append(" <font color=#01b9ff>"); paramsString.append(cdn);
         paramsString.append("</font>");

        // The local IP is looked up on the first tick and cached in localIp; later ticks reuse it.
        if (StringUtils.isEmpty(localIp)) localIp = NetUtil.getIp();
        paramsString.append(" <br/>IP:<font color=#ff33cc>");
        paramsString.append(localIp);
        paramsString.append("</font>");

        paramsString.append(" <br/>外网IP:<font color=#ff33cc>");
        paramsString.append(ItvContext.getParm("cn.drarito.api.config.parm.CLIENT_IP"));
        paramsString.append("</font>");

        // Shows the engine currently selected; onError can switch this flag from Exo to Mp at
        // runtime.
        if (AppConfig.useExoPlayer) paramsString.append("<br/> PlayerType:<font color=#ff33cc>Exo</font>");
        else paramsString.append("<br/> PlayerType:<font color=#ff33cc>Mp</font>");

        if (debugView != null) debugView.setText(Html.fromHtml(paramsString.toString()));
    }

    private void showParentalDialog() {
        // 家长控制密码输入框
        View view = LayoutInflater.from(this).inflate(R.layout.edit_view, null);
        EditText password = view.findViewById(R.id.edit_input);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

         password.setBackgroundResource(R.drawable.bg_edittext_selector);

        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(StringUtils.fromHtml(getString(R.string.parental_check_tips))).setView(view)
                .setCancelable(false).setPositiveButton(getString(R.string.yes), null)
                .setNegativeButton(R.string.no, (dialog, which) -> onParentalCancel(dialog, which)).create();
        alert.show();
        // 设置确定按钮的点击事件
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view12 -> onParentalPasswordConfirm(password, alert, view12));
        alert.show();
    }

    private void showPlaybackEndDialog(String text, String cancel, String confirm) {
        // Stops playback and offers two choices when a catch-up item ends: left replays through
        // preparePlay(null), which steps up to the parent of the schedule item, and right asks
        // ScheduleDAO for the next schedule item. The overlay is removed so only the dialog shows.
        stopPlayback(this);
        AlertDialog dialog = DialogHelper.createAlertDialog(this, cancel, confirm, new CommonDialog.ButtonListener() {
            @Override
            public void leftBtnClick(DialogInterface dialog) {
                dialog.cancel();
                preparePlay(null);
            }

            /**
             * 右键监听 看回结束以后下一个节目源 存在播放
             */
            @Override
            public void rightBtnClick(DialogInterface dialog) {
                dialog.cancel();
                // 看回结束之后，获取 下一个节目源
                ScheduleDAO.nextPlayback((VedioScheduleInfo) currentVedio, new ICallback() {
                    @Override
                    public void success(Object e) {
                        // A null result means there is no next item, so the parent program plays
                        // from the start instead.
                        if (e != null) {
                            // The next item becomes currentVedio, so a later end-of-catch-up
                            // dialog continues from it.
                            currentVedio = (VedioScheduleInfo) e;
                            playVedio(currentVedio);
                        } else {
                            // 如果下一个节目源不存在 那么直接播放父级源
                            playVedio(currentVedio.getParent());
                        }
                    }

                    @Override
                    public void failure(Throwable e) {
                        // On a network failure, retry repeats the whole next-item lookup and
                        // cancel closes the player.
                        DialogHelper.showNetErrorDialog(PlayerActivity.this, e.getMessage(), new DialogHelper.DialogCallback() {
                            @Override
                            public void retry(String url) {
                                rightBtnClick(dialog);
                            }

                            @Override
                            public void cancel(String quit) {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void loading() {
                    }

                    @Override
                    public void start() {
                    }

                    @Override
                    public void end() {
                    }
                });
            }
        });
        dialog.setMessage(StringUtils.fromHtml(text));
        dialog.show();
        removeContainerFragment();
    }

    private void playVedio(VedioBaseInfo info) {
        // Position 0 makes startVedio attach a ContinueCallback instead of a fixed start position.
        startVedio(info, 0);
    }

    private void startVedio(final VedioBaseInfo info, int position) {
        // Checks run in order before playback: multi-channel programs fail with 651/200651; the
        // channel switcher is told of the program; the first attempt on mobile data alone returns
        // silently; no network gives 651; a parental block waits for the password. Only after all
        // of these is the old playback released and the new one started.
        Logger.i(TAG, "startVideo-" + info.toString());
        if (info.getLiveChannelType() == LiveChannelType.TYPE_MULTI) {
            onError(new ItvException(651, 200651));
            return;
        }
        // The switcher is updated before the checks below, so it learns of the program even when
        // playback is then held back.
        ChannelSwitcher.getInstance(this).play(info, this);
        // 仅有移动网络（无WiFi、无网线）时，首次不直接播放
        if (!(DeviceUtils.isMpt(this)) && !mobileNetworkWarned && !NetUtil.isWifiConnected(this) && NetUtil.isMobileConnected(this) && !NetUtil.islineConnected(this)) {
            mobileNetworkWarned = true;
            return;
        }
        if (!NetUtil.isNetAvaliable_Mobile(getApplicationContext())) {
            Logger.d(TAG, "startideo:network error 651");
            onError(new ItvException(651, 651));
            return;
        }
        if (checkParental(info)) {
            return;
        }
        Bundle bundle = new Bundle();
        // A positive position resumes there directly; otherwise a ContinueCallback carrying
        // continueType lets the player choose the start point, skipped once the activity is
        // finishing.
        if (position > 0) bundle.putInt("PLAY_POSITION", position);
        else {
            if (!isFinishing()) {
                final ContinueCallback continueCallback = new ContinueCallback(this, continueType, type -> setContinueType(type));
                bundle.putSerializable("PLAY_CONTINUE_CALLBACK", continueCallback);
            }
        }
        // Any previous playback is released first, and the surface is made visible again after
        // stopPlayback may have hidden it.
        playerManager.release(this, bundle, true);
        surfaceView.setVisibility(View.VISIBLE);
        if (info.getLiveChannelType() == LiveChannelType.TYPE_MULTI) acquireMulticastLock();
        playerManager.play(this, bundle, info, PlayQualityReport.OpenType.NOT_EXPLICITLY);
        // NOTIPSBUFFER is in seconds with a default of 2; a value of 3 delays markPlaybackReady by
        // 3000 ms.
        handler.postDelayed(()->markPlaybackReady(), (ItvContext.getParmInt("cn.drarito.api.config.parm.NOTIPSBUFFER", 2)) * 1000);
        // The old overlay is dropped and a fresh controller is built with isShow true.
        removeContainerFragment();
        onController(true);
    }

    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // All overlays share the CONTAINER tag, so each replace discards the one shown before.
        transaction.replace(R.id.player_container, fragment, CONTAINER);
        transaction.commit();
    }

    private void unregisterReceivers() {
        // Each receiver is unregistered only when registered, then nulled, so a second call
        // without registerReceivers in between does nothing.
        if (null != netChangeReceiver) {
            unregisterReceiver(netChangeReceiver);
            netChangeReceiver = null;
        }

        if (null != programReceiver) {
            unregisterReceiver(programReceiver);
            programReceiver = null;
        }
    }

    @Override
    public void nextChannel(final VedioBaseInfo info) {
        // The new channel plays only when the controller's animation ends; with no controller
        // fragment the request is dropped.
        if (controllerFragment != null) {
            controllerFragment.nextChannelAnim(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    playVedio(info);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
    }

    @Override
    public void preChannel(final VedioBaseInfo info) {
        // Mirror of nextChannel for the previous channel, driven by preChannelAnim.
        if (controllerFragment != null) {
            controllerFragment.preChannelAnim(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    playVedio(info);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // 处理子控制栏的返回事件
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CONTAINER);
        if (fragment instanceof AbsPControllerFragment) ((AbsPControllerFragment) fragment).onBackPressed();
        finish();
    }

    @Override
    public void onBuffer(int section) {
        // 确保源确认，再进行缓冲的UI显示处理
        if (!playbackReady || !AbstractPlayer.sourceResolved) {
            loadingView.setVisibility(View.GONE);
            return;
        }
        PlayerStatus s = VedioManager.getInstance().getStatus();
        if (section < 100) {
            bufferingCount = 0;
            loadingView.setVisibility(View.VISIBLE);
        } else {
            if (s == PlayerStatus.PLAYING) bufferingCount++;
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onComplete(VedioBaseInfo vedio) {
        // Catch-up schedule items that are recommended close the player, other catch-up items get
        // the end dialog, and schedule items not in catch-up mode do nothing; every other program
        // type closes the player.
        if (vedio instanceof VedioScheduleInfo) {
            VedioScheduleInfo info = (VedioScheduleInfo) vedio;
            if (info.isPlayback()) {
                // 是看回形式的情况下 判断是否有看回，有看回去直播点，没有看回结束
                if (info.isRecommendPlayback()) finish();
                else {
                    showPlaybackEndDialog(getString(R.string.dialog_back_over), getString(R.string.dialog_back_to_live), getString(R.string.dialog_next_schedule));
                }
            }
        } else finish();
    }

    public void onController(boolean isShow) {
        // The previous controller is destroyed before a new one is built; if build returns null,
        // controllerFragment stays null and the container is left as it is.
        if (controllerFragment != null) controllerFragment.destory();
        controllerFragment = AbsPControllerFragment.build(isShow);
        if (controllerFragment != null) replaceFragment(controllerFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("itvapp." + TAG, "-----onCreate");
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_SECURE keeps the video out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 视频显示界面的初始化
        surfaceView = findViewById(R.id.player_surface);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player's display is attached each time a surface is created, so it is
                // reattached when the surface comes back.
                playerManager.setDisplay(PlayerActivity.this, null, surfaceView);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        });
        // 获取加载视图
        loadingView = findViewById(R.id.player_loading);
        debugView = findViewById(R.id.test);
        // The debug overlay and its polling exist only when AppConfig.testDisplay is set;
        // otherwise the view stays gone.
        if (AppConfig.testDisplay) {
            debugView.setVisibility(View.VISIBLE);
            handler.postDelayed(debugRunnable, 1000);
        } else debugView.setVisibility(View.GONE);
        // Status polling always starts, but debug polling starts only when testDisplay is set.
        handler.postDelayed(statusRunnable, 1000);
        // The launch intent goes through the same onNewIntent path as later intents.
        onNewIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("itvapp." + TAG, "-----onDestroy");
    }

    @Override
    public void onError(ItvException e) {
        // The code is forced to 101651 when there is no network, otherwise it is the exception's
        // display code; Globalization maps it to localized text, which may be empty. Except for
        // download playback, the player is stopped and the overlay removed before any branch runs.
        if (controllerFragment != null) controllerFragment.onError();
        String newCode;
        if (!NetUtil.isNetAvaliable_Mobile(getApplicationContext())) newCode = "101651";
        else newCode = e.getDisplayCode() + "";
        String content = Globalization.getInstance().obtaionCode(this, newCode);
        final int pk = e.getPk();
        // For the DOWNLOAD play kind, playback is left running and the dialog later offers only an
        // OK button.
        if (pk != PlayUrl.PlayKindType.DOWNLOAD.value) {
            stopPlayback(this);
            removeContainerFragment();
        }

        // 202011、202012：重新登录，或延时退出播放器
        if ("202011".equals(newCode) || "202012".equals(newCode)) {
            // A 202011 while logged in re-checks login and returns without rebuilding the
            // controller.
            if ("202011".equals(newCode) && ItvContext.isLogin()) {
                checkLogin();
                return;
            }
            Logger.d(TAG, "2012 loginFlag " + epgInitialized);
            // On the first such error the saved "active" preference and lastUserName are cleared
            // and initEpg runs; once EPG was initialized, the player closes after 200 ms.
            if (!epgInitialized) {
                SpHelper.removeSavedSP(this, "active");
                lastUserName = "";
                initEpg();
            } else {
                surfaceView.postDelayed(()->finish(), 200);
            }
        } else {
            int errType = e.getErrorCode();
            // Type 655 shows the code dialog for currentVedio; 656 schedules replayCurrentVedio in
            // 3 s and closes the buffering gate until then.
            if (errType == 655) {
                DialogHelper.showErrorCodeDialog(this, currentVedio, e, content);
            } else if (errType == 656) {
                // 延时重新播放当前节目
                handler.postDelayed(()->replayCurrentVedio(), 3000);
                playbackReady = false;
            } else {
                // The branches below only fill in fallback text when Globalization gave none:
                // 101651 has its own message, and having neither WiFi nor mobile data gives the
                // connection message.
                if ("101651".equals(newCode)) {
                    if (StringUtils.isEmpty(content)) content = getString(R.string.error_101651);
                } else if (!NetUtil.isWifiConnected(this) && !NetUtil.isMobileConnected(this)) {
                    if (StringUtils.isEmpty(content)) content = getString(R.string.net_connect_error);
                } else {
                    // 播放失败的情况转为MP播放
                    if (errType == 653) {
                        // For type 653 with code 519999 or 599999 on a non-isMpt device, the first
                        // failure on Exo switches AppConfig.useExoPlayer off and replays in 3 s;
                        // if Mp is already in use, or for other 653 codes, the generic 519999 text
                        // is shown.
                        if ((newCode.equals("519999") || newCode.equals("599999")) && !(DeviceUtils.isMpt(this))) {
                            if (AppConfig.useExoPlayer) {
                                Logger.d(TAG, "transform mp player");
                                AppConfig.useExoPlayer = false;
                                handler.postDelayed(()-> replayAfterTransform(), 3000);
                                playbackReady = false;
                                return;
                            } else if (StringUtils.isEmpty(content)) content = getString(R.string.error_519999);
                        } else if (StringUtils.isEmpty(content)) content = getString(R.string.error_519999);
                    } else if (errType != 651) {
                        // Types other than 651 and 653 fall back to the generic 519999 text.
                        if (StringUtils.isEmpty(content)) content = getString(R.string.error_519999);
                    } else {
                        // For type 651, the server-connection codes get their own text and go on
                        // to the retry dialog; 400408 restarts at once; 400412 restarts after 3 s;
                        // any other code shows the code dialog and returns without rebuilding the
                        // controller.
                        switch (newCode) {
                            case "200000":
                            case "200888":
                                // 服务器连接异常，提示用户重试
                                if (StringUtils.isEmpty(content)) content = getString(R.string.error_connect_server);
                                break;
                            case "400408":
                                restartVideo();
                                return;
                            case "400412":
                                handler.postDelayed(()->restartVideoDelayed(), 3000);
                                playbackReady = false;
                                return;
                            default:
                                DialogHelper.showErrorCodeDialog(this, currentVedio, e, content);
                                return;
                        }
                    }
                }

                // The dialog is reused only while it is showing; otherwise a new one is built.
                // Cancel only dismisses it and keeps the reference; retry clears it.
                if (errorDialog == null || !errorDialog.isShowing()) {
                    // Left closes the player except for downloads; right clears the reference and
                    // restarts, resuming VOD at the player's current position.
                    CommonDialog.ButtonListener listener = new CommonDialog.ButtonListener() {
                        @Override
                        public void leftBtnClick(DialogInterface dialog) {
                            errorDialog.dismiss();
                            if (pk != PlayUrl.PlayKindType.DOWNLOAD.value) finish();
                        }

                        @Override
                        public void rightBtnClick(DialogInterface dialog) {
                            errorDialog.dismiss();
                            errorDialog = null;
                            restartVideo();
                        }
                    };
                    // Non-download errors get cancel and retry buttons; downloads get one OK
                    // button wired to the same listener.
                    if (pk != PlayUrl.PlayKindType.DOWNLOAD.value) errorDialog = DialogHelper.createAlertDialog(this, getString(R.string.btn_cancel), getString(R.string.retry), listener);
                    else errorDialog = DialogHelper.createAlertDialog(this, getString(R.string.btn_ok), listener);
                }
                // Example: content "Network error" with code 519999 shows the text, a line break,
                // then "(519999)".
                String message = content + "<br/>" + "(" + newCode + ")";
                errorDialog.setMessage(StringUtils.fromHtml(message));
                errorDialog.show();
            }
        }
        // Paths that reach here rebuild a visible controller and call removeHideController on it.
        onController(true);
        if (controllerFragment != null) controllerFragment.removeHideController();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each new intent replaces the stored one, resets the buffering gate and the parental
        // check, drops any saved program and registers listeners; continueType and
        // mobileNetworkWarned carry over.
        setIntent(intent);
        playbackReady = false;
        parentalCheckEnabled = true;
        pendingVedio = null;
        registerListeners();

        if (getIntent() == null) onError(new ItvException(651, 651));
        else preparePlay(intent);
    }

    public void onLock() {
        // While the lock overlay occupies the container, dispatchKeyEvent consumes every
        // non-volume key.
        replaceFragment(new PLockFragment());
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("itvapp." + TAG, "-----onPause");
        // Receivers are always removed. Unless SmartManager reports pushing, listeners are
        // detached, the playing program is saved in pendingVedio and playback stops; while
        // pushing, playback keeps running and pendingVedio stays null, so onResume starts nothing.
        unregisterReceivers();
        if (!SmartManager.getInstance().isPushing()) {
            unregisterListeners();
            pendingVedio = playerManager.getPlayInfo();
            stopPlayback(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("itvapp." + TAG, "-----onResume");
        // Listeners and receivers are registered on every resume, but playback restarts only when
        // onPause saved a program and no push is active.
        registerListeners();
        registerReceivers();
        if (null == pendingVedio || SmartManager.getInstance().isPushing()) return;
        if (pendingVedio instanceof VedioScheduleInfo) {
            // Schedule items resume at the controller's screen-off position; other programs start
            // from 0 through playVedio.
            int screenOffPosition = controllerFragment.getScreenOffPosition();
            startVedio(pendingVedio, screenOffPosition);
        } else playVedio(pendingVedio);
        if (lockShown && pendingVedio.getType().TYPE == 1) onLock();
        pendingVedio = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d("itvapp." + TAG, "-----onStop");
    }

    @Override
    public void onVedioChange(VedioBaseInfo info) {
        // A detail program replaces currentVedio and gets a hidden controller; a schedule item
        // only rebuilds the controller when in catch-up mode and never replaces currentVedio.
        if (info instanceof VedioDetailInfo) {
            currentVedio = info;
            onController(false);
        } else if (((VedioScheduleInfo) info).isPlayback()) {
            onController(false);
        }
    }

    public void restartVideo() {
        // Replays currentVedio through preparePlay. For VOD the player's current position is
        // passed along, so a position of 125000 reaches startVedio as PLAY_POSITION and skips the
        // continue callback; other types restart without a position.
        surfaceView.setVisibility(View.VISIBLE);
        Intent i = new Intent();
        if (currentVedio.getType().TYPE == VedioType.VOD.TYPE) {
            int position = PlayerManager.getInstance().getPosition();
            Logger.debugOnly("chen", "restartVideo position=" + position);
            i.putExtra(PARM_RESUME_POSITION, position);
        }
        i.putExtra(PARM_VEDIO, currentVedio);
        preparePlay(i);
    }

    public void resumePlay() {
        // Only shows the surface again; it does not start the player.
        if (null != surfaceView) surfaceView.setVisibility(View.VISIBLE);
    }

    public void share() {
        // Replaces the current overlay with the share fragment.
        replaceFragment(new ShareFragment());
    }

    @Override
    public void showVolume(int vol) {
        // Volume changes are ignored when no controller fragment exists.
        if (controllerFragment != null) {
            controllerFragment.changeVolume(vol);
            controllerFragment.showVol();
        }
    }

    public void speedTest() {
        // Replaces the current overlay with the speed-test fragment.
        replaceFragment(new SpeedTestFragment());
    }

    private Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            // Polling starts in onCreate and repeats every second; a null status returns before
            // reposting, which ends the polling.
            PlayStatusInfo info = PlayerManager.getInstance().getPlayStatus();
            if (info == null) return;
            info.setSpeed(info.getSpeed());
            if (handler != null) handler.postDelayed(this, 1000);
        }
    };


    public class NetChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any WiFi or wired link re-arms the mobile-data check in startVedio.
            if (NetUtil.isWifiConnected(context) || NetUtil.islineConnected(context)) {
                mobileNetworkWarned = false;
            }
            // With WiFi, an isMpt device or no mobile data, a restart broadcast restarts playback,
            // and a connectivity change retries currentVedio only when an error dialog exists but
            // is hidden and WiFi or mobile data is up. Otherwise, meaning mobile data without
            // WiFi, the restart fragment replaces the overlay; example: WiFi dropping while 4G
            // stays on shows it.
            if (NetUtil.isWifiConnected(context) || DeviceUtils.isMpt(PlayerActivity.this) || !NetUtil.isMobileConnected(context)) {
                Logger.d(TAG, "NetUtil.isMobileConnected(context)=" + NetUtil.isMobileConnected(context));
                if ("cn.drarito.RESTART_PLAY".equalsIgnoreCase(intent.getAction())) {
                    Logger.d(TAG, "NetChangeReceiver restartVedio()");
                    restartVideo();
                } else {
                    if (errorDialog != null && !errorDialog.isShowing()) {
                        if (NetUtil.isWifiConnected(context) || NetUtil.isMobileConnected(context)) {
                            Intent ii = new Intent();
                            ii.putExtra(PlayerActivity.PARM_VEDIO, currentVedio);
                            preparePlay(ii);
                        }
                    }
                }
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.player_container, new PRestartFragment(), CONTAINER);
                transaction.commit();
            }
        }
    }

    public class ProgramReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Suspend closes the player. A restart request restarts only when its ProgramId
            // matches the playing program's id and is skipped when the id is empty. An offline
            // notice with a matching id shows the optional message and closes the player.
            if ("smart_suspend_broadcast_enter".equalsIgnoreCase(intent.getAction())) {
                Logger.d(TAG, "receive broadcast action=" + intent.getAction());
                finish();
            } else if ("cn.drarito.RESTART_PLAY".equals(intent.getAction())) {
                String programId = intent.getStringExtra("ProgramId");
                if (StringUtils.isEmpty(programId)) return;
                if (programId.equals(playerManager.getPlayInfo().getId())) restartVideo();
            } else if ("cn.drarito.Program.Offline".equals(intent.getAction())) {
                // Exceptions in the offline branch, such as a missing ProgramId reaching equals,
                // are printed and the broadcast is ignored.
                try {
                    String programId = intent.getStringExtra("ProgramId");
                    String message = intent.getStringExtra("Msg");
                    if (programId.equals(playerManager.getPlayInfo().getId())) {
                        if (!StringUtils.isEmpty(message)) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
