/*
 * Hosts a phone-side remote for a set-top box. A bottom radio group swaps fragments (remote keys,
 * mouse pad, keyboard, media push, voice) into one content frame, and button taps, touch gestures
 * and fragments all feed commands into push(type, info). push picks a route from the shared
 * SmartManager singleton: a direct call when a local connection is up, an MQTT message through
 * MqttSender when no server is known, and otherwise a prompt to pick a box. The push type kept in
 * SmartManager (LOCAL, MQTT or NONE) is set by connect callbacks, MQTT receipts and network
 * broadcasts, and updatePushStateUi mirrors it into the header icon and text. onCreate registers
 * the connect listener and starts PushService, onResume registers a connectivity receiver, and
 * onDestroy removes both.
 */
package cn.drarito.mobile.tv.activity;

import android.Manifest;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import data.Constants;
import app.dialog.AppPreferences;
import app.dialog.DialogHelper;
import app.dialog.MqttSender;
import app.dialog.SmartManager;
import app.dialog2.CommonDialog;
import app.dialog2.NetworkDisconnectDialog;
import app.smart.Connection;
import app.util2.UrlUtils;

import cn.drarito.framework.smart.api.ServerInfo;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.KeyboardFragment;
import cn.drarito.mobile.tv.fragment.MouseFragment;
import cn.drarito.mobile.tv.fragment.PushFragment;
import cn.drarito.mobile.tv.fragment.RemoteFragment;
import cn.drarito.mobile.tv.fragment.VoiceFragment;
import cn.drarito.mobile.tv.fragment.VoiceFragment_2;
import cn.drarito.mobile.tv.fragment.VoiceThFragment;
import cn.drarito.mobile.tv.service.PushService;
import cn.drarito.mobile.tv.utils.PushType;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves both as the navigation radio group's tab listener and as SmartManager's connect listener;
 * both are registered in onCreate.
 */
public class RemoteControlActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, SmartManager.ConnectListener {
    /**
     * Fragment currently shown in the content frame; it is replaced on tab switches and checked in
     * onActivityResult to route voice results.
     */
    private Fragment currentFragment;
    private FrameLayout mouseBtnGroup;
    private FrameLayout contentFrame;
    private TextView titleText;
    private RadioGroup navigationRadioGroup;
    private ImageView pushStateImage;
    private TextView pushStateText;
    private List<VedioDetailInfo> vedioDetailInfos = null;

    private Handler handler;

    // 滑动
    public float downX = 0.0f;
    /**
     * Last touch point in pixels, used as the origin of the next mouse delta; after each sent
     * delta it moves to the current point, so the deltas are incremental rather than measured from
     * the first touch.
     */
    public float downY = 0.0f;
    public float moveX = 0.0f;
    public float moveY = 0.0f;
    /**
     * Stays true from ACTION_DOWN until a move passes the 6-pixel threshold; if it is still true
     * at ACTION_UP, a CLICK key is sent.
     */
    public boolean isClick = true;
    /**
     * Screen density, read in onCreate; pixel deltas are divided by it, so a 30 px drag at density
     * 3.0 is sent as 10.
     */
    public float density = 1.0f;


    /**
     * 是否连接鼠标
     */
    private boolean mouseConnected = false;

    public SmartManager getStbManager() {
        return SmartManager.getInstance();
    }

    /**
     * Returns the same SmartManager singleton as getStbManager, so state set through one getter is
     * seen through the other.
     */
    public SmartManager getStbManagerForCheck() {
        return SmartManager.getInstance();
    }

    public boolean isMouseIsConnect() {
        return mouseConnected;
    }

    public void setMouseIsConnect(boolean isConnect) {
        this.mouseConnected = isConnect;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control);
        Log.d("itvapp", "RemoteActivity onCreate()------------");
        pushStateImage = findViewById(R.id.remote_fg_push_type_image);
        contentFrame = findViewById(R.id.remote_control_content_frame);
        mouseBtnGroup = findViewById(R.id.remote_control_mouse_btn_group);
        navigationRadioGroup = findViewById(R.id.remoteControl_navigationBar_radioGroup);
        titleText = findViewById(R.id.remote_control_title_txt);
        pushStateText = findViewById(R.id.remote_control_choose_more);
        // The listener is set before the default tab is checked below, so that check runs
        // onCheckedChanged and loads the RemoteFragment on start.
        navigationRadioGroup.setOnCheckedChangeListener(this);
        // Registered before any connect attempt, so onSTBConnect and the error and disconnect
        // callbacks can update the push state that checkStbConnection may trigger.
        getStbManager().registerConnectListener(this);
        PushService.actionStart(RemoteControlActivity.this);
        // 检查Service是否注册,false则重新注册
        if (!MqttSender.getInstance().isPushServiceIsRegister()) {
            // PushService has just been started above; when MqttSender still reports it as
            // unregistered, it is started again and the box check is skipped for this create.
            // Otherwise the box connection is checked at once.
            PushService.actionStart(RemoteControlActivity.this);
        } else {
            checkStbConnection();
        }
        //设置默认选中
        navigationRadioGroup.check(R.id.remoteControl_remote_radioBtn);

        findViewById(R.id.remoteControl_back_img).setOnClickListener(clickListener);
        findViewById(R.id.remote_control_mouse_menu_btn).setOnClickListener(clickListener);
        findViewById(R.id.remote_control_mouse_home_btn).setOnClickListener(clickListener);
        findViewById(R.id.remote_control_mouse_back_btn).setOnClickListener(clickListener);
        findViewById(R.id.remote_control_choose_more).setOnClickListener(clickListener);
        //view显示
        updateRadioVisibility();


        // Density is read after the default tab is checked; only the mouse tab's touch listener
        // divides by it, and that listener is not installed by the default remote tab.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        density = metric.density;

    }


    /**
     * One listener, shared by the header, the mouse button bar and the tip overlays, that
     * dispatches on view id. Menu, home and back send remote key codes through push type 1, each
     * tip overlay hides itself, and the push-state text opens reconnectOrChoose.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.remoteControl_back_img) {
                //点击返回按钮退出
                new Thread() {
                    public void run() {
                        try {
                            // Injects a synchronous BACK key press, which Instrumentation refuses
                            // on the main thread, hence the worker thread; any exception there
                            // falls back to finish().
                            Instrumentation inst = new Instrumentation();
                            inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                        } catch (Exception e) {
                            finish();
                            Log.e("Exception when onBack", e.toString());
                        }
                    }
                }.start();

            } else if (view.getId() == R.id.remote_control_mouse_menu_btn) {
                // 菜单
                push(1, String.valueOf(Constants.RemoteKeyCode.MENU));
            } else if (view.getId() == R.id.remote_control_mouse_home_btn) {
                // home键
                push(1, String.valueOf(Constants.RemoteKeyCode.HOME));
            } else if (view.getId() == R.id.remote_control_mouse_back_btn) {
                // 返回
                push(1, String.valueOf(Constants.RemoteKeyCode.BACK));
            } else if (view.getId() == R.id.remote_control_mouse_tip_lay) {
                // tip
                findViewById(R.id.remote_control_mouse_tip_lay).setVisibility(View.GONE);
            } else if (view.getId() == R.id.remote_control_keyboard_tip_lay) {
                // tip
                findViewById(R.id.remote_control_keyboard_tip_lay).setVisibility(View.GONE);
            } else if (view.getId() == R.id.remote_control_choose_more) {
                // 切换链接机顶盒
                showChooseMore(RemoteControlActivity.this);
            }
        }
    };

    /**
     * 刷新推送状态
     */
    public static void refreshPushState(RemoteControlActivity remoteControlActivity) {
        // Static wrappers let outside code reach private members of a given instance; each one
        // only forwards to that instance.
        remoteControlActivity.updatePushStateUi();
    }

    public static void showChooseMore(RemoteControlActivity remoteControlActivity) {
        remoteControlActivity.reconnectOrChoose();
    }

    public static boolean setMouseConnected(RemoteControlActivity remoteControlActivity, boolean mouseConnected) {
        // Assigns the flag and returns the assigned value.
        return remoteControlActivity.mouseConnected = mouseConnected;
    }

    public static Fragment getCurrentFragment(RemoteControlActivity remoteControlActivity) {
        return remoteControlActivity.currentFragment;
    }


    /**
     * 更新推送状态ui
     */
    private void updatePushStateUi() {
        // LOCAL and MQTT both show the connected text and differ only in the icon; any other
        // value, including NONE, clears the icon and shows the choose-a-box text.
        PushType type = getStbManager().getPushType();
        if (type == PushType.LOCAL) {
            pushStateImage.setImageDrawable(ContextCompat.getDrawable(RemoteControlActivity.this, R.drawable.ic_push_local));
            pushStateText.setText(getResources().getString(R.string.remote_control_connected));
        } else if (type == PushType.MQTT) {
            pushStateText.setText(getResources().getString(R.string.remote_control_connected));
            pushStateImage.setImageDrawable(ContextCompat.getDrawable(RemoteControlActivity.this, R.drawable.ic_push_global));
        } else {
            pushStateImage.setImageDrawable(null);
            pushStateText.setText(getResources().getString(R.string.remote_control_choose_more));
        }
    }

    /**
     * 更新底部按钮的显示
     */
    private void updateRadioVisibility() {

        // The mouse tab is shown only when remoteControlMouse is set.
        if (AppConfig.remoteControlMouse) {
            findViewById(R.id.remoteControl_mouse_radioBtn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.remoteControl_mouse_radioBtn).setVisibility(View.GONE);
        }

        // The voice tab is made visible when SHOW_VOICE is set or HIDE_VOICE is clear; otherwise
        // its visibility is left as the layout defines it, because nothing here sets it to GONE.
        if (AppConfig.SHOW_VOICE) {
            findViewById(R.id.remoteControl_voice_radioBtn).setVisibility(View.VISIBLE);
        } else {
            if (AppConfig.HIDE_VOICE) {
            } else {
                findViewById(R.id.remoteControl_voice_radioBtn).setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tab visibility is applied again on each resume, so it follows the AppConfig flags as
        // they are at that moment.
        updateRadioVisibility();
        //注册网络广播
        if (connectivityReceiver == null) {
            // The null check keeps a single registration across repeated resumes; the receiver is
            // unregistered only in onDestroy, not in onPause.
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
        }
        // Picks up any change to the push type made while the activity was not in front.
        updatePushStateUi();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver and sets the field to null, so the null check in onResume
        // registers a fresh one.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        // Releases the connect listener registered in onCreate.
        getStbManager().unregisterConnectListener();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Stores the new intent so later getIntent calls return it; the voice tab then follows the
        // same visibility rule as updateRadioVisibility.
        setIntent(newIntent);
        if (AppConfig.SHOW_VOICE) {
            findViewById(R.id.remoteControl_voice_radioBtn).setVisibility(View.VISIBLE);
        } else {
            if (AppConfig.HIDE_VOICE) {
            } else {
                findViewById(R.id.remoteControl_voice_radioBtn).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Null while unregistered; set in onResume and cleared in onDestroy.
     */
    private ConnectivityReceiver connectivityReceiver;

    // 用于监听网络连接状态的广播接收器
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the NetworkInfo extra of the connectivity broadcast; a missing extra ends the
            // handling.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo == null)
                    return;
                // With smartplayOnoff off, connectivity changes are ignored entirely. States other
                // than CONNECTED and DISCONNECTED are ignored too.
                if (!AppConfig.smartplayOnoff)
                    return;
                // On CONNECTED the push service is started and a box search begins; on
                // DISCONNECTED the search stops and the push type drops to NONE, so the header
                // shows the choose-a-box text again.
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    PushService.actionStart(RemoteControlActivity.this);
                    SmartManager.getInstance().startSearch(context);
                } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    Log.d("itvapp.smart", "smartService stop");
                    SmartManager.getInstance().stopSearch();
                    // 移除推送状态
                    getStbManager().setPushType(PushType.NONE);
                    updatePushStateUi();
                }
            }
        }
    }

    /**
     * 重连或选择
     */
    private void reconnectOrChoose() {
        // Any known local server sends the user to the box list. With no server and push type
        // NONE, it resends the MQTT guide message built from getRemoteServerData. With no server
        // but a push type already set, nothing happens.
        if (getStbManager().getServerList().size() >= 1) {
            // 去服务列表
            startStbListActivity();
        } else if (getStbManager().getPushType() == PushType.NONE && getStbManager().getServerList().size() <= 0) {
            //重新发送
            MqttSender.getInstance().sendMsgGuider(getStbManager().getRemoteServerData(), new MqttSender.ResultCallback() {
                // A receipt from the box switches to MQTT; a failure shows a network toast and
                // resets the type to NONE, and the header is refreshed either way.
                @Override
                public void onStbReceipt() {
                    getStbManager().setPushType(PushType.MQTT);
                    updatePushStateUi();
                }

                @Override
                public void onFail() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.remote_control_network_disconnect_dialog_txt), Toast.LENGTH_SHORT).show();
                    getStbManager().setPushType(PushType.NONE);
                    updatePushStateUi();
                }
            });
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        FragmentManager fragmentManager;
        FragmentTransaction transaction;
        try {
            // Clears the mouse touch handling and hides the mouse button bar first, so only the
            // mouse branch turns them back on.
            contentFrame.setOnTouchListener(null);
            contentFrame.setOnClickListener(null);
            mouseBtnGroup.setVisibility(View.GONE);
            // 远程控制
            if (checkedId == R.id.remoteControl_remote_radioBtn) {
                titleText.setText(R.string.remote_control_title_txt);
                currentFragment = Fragment.instantiate(this, RemoteFragment.class.getName(), null);
                // 鼠标
            } else if (checkedId == R.id.remoteControl_mouse_radioBtn) {
                titleText.setText(R.string.remote_control_mouse_txt);
                currentFragment = Fragment.instantiate(this, MouseFragment.class.getName(), null);
                mouseBtnGroup.setVisibility(View.VISIBLE);
                // The tip overlay appears only on the first visit to the mouse tab; the flag is
                // saved as false at once, so it does not come back even if the overlay was never
                // tapped away.
                if (AppPreferences.getInstance(RemoteControlActivity.this).getBooleanSP("mouse_fragment_first", true)) {
                    findViewById(R.id.remote_control_mouse_tip_lay).setVisibility(View.VISIBLE);
                    findViewById(R.id.remote_control_mouse_tip_lay).setOnClickListener(clickListener);
                    AppPreferences.getInstance(RemoteControlActivity.this).saveBooleanSP("mouse_fragment_first", false);
                }

                // 点击的屏幕响应
                setupMouseTouch();

                // 本地键盘
            } else if (checkedId == R.id.remoteControl_jianpan_radioBtn) {
                titleText.setText(R.string.remote_control_jian_pan_txt);
                currentFragment = Fragment.instantiate(this, KeyboardFragment.class.getName(), null);

                if (AppPreferences.getInstance(RemoteControlActivity.this).getBooleanSP("keyboard_fragment_first", true)) {
                    findViewById(R.id.remote_control_keyboard_tip_lay).setVisibility(View.VISIBLE);
                    findViewById(R.id.remote_control_keyboard_tip_lay).setOnClickListener(clickListener);
                    AppPreferences.getInstance(RemoteControlActivity.this).saveBooleanSP("keyboard_fragment_first", false);
                }
                // 推流
            } else if (checkedId == R.id.remoteControl_push_radioBtn) {
                // The push tab returns early, with no fragment swap, when no box is connected or
                // storage permission is missing; the radio button stays checked, the previous
                // fragment stays in the frame, and the mouse touch listener and button bar are
                // already cleared above.
                if (!getStbManagerForCheck().isConnect()) {
                    Toast.makeText(RemoteControlActivity.this, getResources().getString(R.string.remote_control_nostb_notify), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, LOCAL_PUSH_STORAGE_PERMISSION_REQUESTCODE);
                    return;
                }
                titleText.setText(R.string.remote_control_push_txt);
                currentFragment = Fragment.instantiate(this, PushFragment.class.getName(), null);
            } else if (checkedId == R.id.remoteControl_voice_radioBtn) {
                titleText.setText(R.string.push_voice);
                // VoiceThFragment is chosen only when the configured root domain matches the fixed
                // domain; any other domain gets VoiceFragment_2.
                boolean domainIsEqual = UrlUtils.domainIsEqual(AppConfig.rootDomain, "login.service.example");
                if (domainIsEqual) {
                    currentFragment = Fragment.instantiate(this, VoiceThFragment.class.getName(), null);
                } else {
                    currentFragment = Fragment.instantiate(this, VoiceFragment_2.class.getName(), null);
                }
            }

            // If checkedId matches no branch, the previous currentFragment is committed again. Any
            // exception thrown in the switch is shown as a long toast and not rethrown.
            fragmentManager = getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.remote_control_content_frame, currentFragment);
            transaction.commit();
        } catch (Exception e) {
            Toast.makeText(RemoteControlActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    private void logDebug(String message) {
        Log.d("itvapp.remote", message);
    }

    /**
     * Turns finger drags on the content frame into relative mouse moves and taps into clicks;
     * onTouch returns false, so the frame's own touch handling still runs.
     */
    private void setupMouseTouch() {
        contentFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 按下
                    isClick = true;// 默认是单击事件
                    // 取一下初始值
                    downX = event.getX();
                    downY = event.getY();

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    moveX = event.getX();
                    moveY = event.getY();
                    // 移动
                    if (Math.abs(moveX - downX) > 6 || Math.abs(moveY - downY) > 6) {// 移动距离小于6个像素的不算移动
                        // Only a move of more than 6 px on either axis counts; it marks the
                        // gesture as a drag and sends the delta scaled by density. For example,
                        // down at (100,100) and a move to (130,94) at density 3.0 sends "10,-2",
                        // and the origin becomes (130,94).
                        isClick = false;
                        push(4, Math.round((float) ((moveX - downX) / density)) + "," + Math.round((float) ((moveY - downY) / density)));
                        downX = moveX;
                        downY = moveY;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Every lift resets the mouse-connected flag to false; sendMsgMqtt sets it
                    // back to true on the next box receipt.
                    setMouseConnected(RemoteControlActivity.this, false);
                    // 抬起
                    if (isClick) {
                        // 点击事件
                        push(1, String.valueOf(Constants.RemoteKeyCode.CLICK));
                    }

                }
                return false;
            }
        });
    }

    /**
     * Routes one command by type: 1 is a key code as integer text, 2 a special key, 3 text, 4 a
     * mouse "dx,dy" pair, 5 four comma-separated play fields and 6 voice text. With push type
     * NONE, the user is prompted and nothing is sent.
     */
    public void push(int type, String info) {
        if (getStbManager().getPushType() == PushType.NONE) {
            promptStbConnection();
            return;
        }
        Log.d("itvapp.Smart", type + " -->" + info);
        // A live local connection sends through SmartManager directly; Integer.valueOf throws
        // NumberFormatException when type-1 info is not numeric.
        if (getStbManager().isConnect()) {
            if (type == 1) {
                // 远程按键
                getStbManager().remote(Integer.valueOf(info));
            } else if (type == 2) {
                // 特殊的实体键
                getStbManager().remoteSpecialKey(info);
            } else if (type == 3) {
                getStbManager().pushTextByRemote(info);
            } else if (type == 4) {
                // 鼠标移动
                getStbManager().remoteMouse(info.split(",")[0], info.split(",")[1]);
            } else if (type == 6) {
                // Smart Voice
                getStbManager().pushSmartVoice(info);
            } else if (type == 5) {
                // Type 5 needs at least four comma-separated fields; with fewer, the index access
                // throws ArrayIndexOutOfBoundsException.
                String[] playFields = info.split(",");
                getStbManager().play(playFields[0], playFields[1], playFields[2], playFields[3]);
            }
        } else if (getStbManager().getServerList().size() <= 0) {
            // With no local connection and no known server, the same command is built as a map and
            // sent over MQTT; an unknown type leaves data null, so nothing is sent.
            Map<String, String> data = null;
            if (type == 1) {
                data = getStbManager().getRemoteData(Integer.valueOf(info));
            } else if (type == 2) {
                // 特殊的实体键
                data = getStbManager().getRemoteSpecialKeyData(info);
            } else if (type == 3) {
                data = getStbManager().getPushTextByRemoteData(info);
            } else if (type == 4) {
                // With the mouse flag set, the map is sent at once; otherwise it is stored in data
                // and sent after the null check below.
                if (isMouseIsConnect()) {
                    sendMsgMqtt(getStbManager().getRemoteMouseData(info.split(",")[0], info.split(",")[1]));
                } else {
                    data = getStbManager().getRemoteMouseData(info.split(",")[0], info.split(",")[1]);
                }

            } else if (type == 6) {
                data = getStbManager().getSmartVoice(info);
            } else if (type == 5) {
                String[] playFields = info.split(",");
                data = getStbManager().getPlayData(playFields[0], playFields[1], playFields[2], playFields[3]);
            }
            if (data != null) {
                sendMsgMqtt(data);
            }
        } else {
            // Servers are known but none is connected locally, so the prompt opens the box list.
            promptStbConnection();
        }
    }

    /**
     * 检查机顶盒是否已连接
     */
    private void checkStbConnection() {
        // Connected: only the header is refreshed. Not connected: it auto-connects from the server
        // list, or, when the list is empty, asks for the box over MQTT.
        if (getStbManager().isConnect()) {
            // 已连接，更改图标状态
            Log.d("itvapp.remote", "stbConnManager: stb connected");
            updatePushStateUi();
        } else {
            // 未连接,判断是否在连接列表中存在
            if (getStbManager().getServerList().size() >= 1 && !getStbManager().isConnect()) {
                // 连接列表中存在，自动连接
                Log.d("itvapp.remote", "stbConnManager: stb not connected，but ServerList != null");
                // Connects to the first listed server whose user name and password equal the
                // logged-in account from ItvContext and stops there; if none match, nothing more
                // happens. Both values must be present, because equals is called on them.
                List<ServerInfo> listService = getStbManager().getServerList();
                String userId = (String) ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_ID");
                String password = (String) ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_PWD");
                // 遍历链接列表，尝试找到登录的账户密码和列表中的一致的stb，一致则自动链接
                for (ServerInfo serverInfo : listService) {
                    if (userId.equals(serverInfo.getUserName()) && password.equals(serverInfo.getPassword())) {
                        getStbManager().connect(serverInfo);
                        Log.d("itvapp.remote", "stbConnManager:auto connect stb");
                        return;
                    }
                }
                // 未连接，连接列表中也不存在，使用mqtt推流
            } else if (getStbManager().getServerList().size() <= 0 && !getStbManager().isConnect()) {
                // The MQTT receipt sets the type to MQTT and a failure sets it to NONE; unlike
                // reconnectOrChoose, no toast is shown.
                Log.d("itvapp.remote", "stbConnManager: ，ServerList null，go mqtt");
                MqttSender.getInstance().sendMsgGuider(getStbManager().getRemoteServerData(), new MqttSender.ResultCallback() {
                    @Override
                    public void onStbReceipt() {
                        getStbManager().setPushType(PushType.MQTT);
                        updatePushStateUi();
                    }

                    @Override
                    public void onFail() {
                        getStbManager().setPushType(PushType.NONE);
                        updatePushStateUi();
                    }
                });
            }
        }
    }

    /**
     * Sends the same guide message that checkStbConnection uses, but through sendMsgMqtt, so a
     * receipt or failure also updates the mouse flag and the prompt.
     */
    public void pushMQttTest() {
        sendMsgMqtt(getStbManager().getRemoteServerData());
    }

    /**
     * A receipt marks the mouse as connected and switches the push type to MQTT, refreshing the
     * header only when the type actually changes. A failure resets the type to NONE, clears
     * PushService's subject, refreshes the header and prompts for a box.
     */
    public void sendMsgMqtt(Map<String, String> data) {
        MqttSender.getInstance().sendMsgGuider(data, new MqttSender.ResultCallback() {
            @Override
            public void onStbReceipt() {
                setMouseConnected(RemoteControlActivity.this, true);
                if (getStbManager().getPushType() != PushType.MQTT) {
                    getStbManager().setPushType(PushType.MQTT);
                    updatePushStateUi();
                }
                boolean instance = getCurrentFragment(RemoteControlActivity.this) instanceof VoiceFragment;
            }

            @Override
            public void onFail() {
                getStbManager().setPushType(PushType.NONE);
                PushService.setPUSH_SUBJECT(null);
                updatePushStateUi();
                // Depending on the server list, this shows the disconnect dialog or opens the box
                // list.
                promptStbConnection();
            }
        });
    }


    @Override
    public void onSTBConnect(Connection connection) {
        // Local connection events from SmartManager override any MQTT state: connect sets LOCAL,
        // and disconnect or error sets NONE.
        getStbManager().setPushType(PushType.LOCAL);
        updatePushStateUi();
    }

    @Override
    public void onSTBDisconnect(Connection connection) {
        getStbManager().setPushType(PushType.NONE);
        updatePushStateUi();
    }

    @Override
    public void onSTBConnectError(Exception e) {
        getStbManager().setPushType(PushType.NONE);
        updatePushStateUi();
    }

    private void startStbListActivity() {
        Intent intent = new Intent(RemoteControlActivity.this, STBListActivity.class);
        startActivity(intent);
    }


    // 声音识别的返回
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only voice-recognition results with RESULT_OK are read. The first candidate string goes
        // to switchChannel only when VoiceThFragment is showing; with any other fragment it is
        // just logged.
        if (requestCode == Constants.VoiceResultRetcode.VOICE_RECOGNITION && resultCode == RESULT_OK) {
            ArrayList<String> dataArray = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (dataArray.size() > 0) {
                String dataStr = dataArray.get(0);
                Log.d("itvapp", "voice result=" + dataStr);
                if (currentFragment instanceof VoiceThFragment) {
                    ((VoiceThFragment) currentFragment).switchChannel(dataStr);
                }
            } else {
                Log.d("itvapp", "voice result error");
            }
        }
        // Runs for every result, so FragmentActivity can still pass results on to the fragments
        // that started the requests.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 判断是否连接.
    public void promptStbConnection() {
        // Does nothing while a local connection is up. With no known server, it shows a disconnect
        // dialog that the back key cannot close; with known servers, it opens the box list.
        if (!getStbManager().isConnect()) {
            if (getStbManager().getServerList().size() <= 0) {
                NetworkDisconnectDialog remoteNetworkDisconnectDialog = DialogHelper.createRemoteNetworkDisconnectDialog(RemoteControlActivity.this, new CommonDialog.BaseTextDialogCallback() {
                    @Override
                    public void rightBtnClick(DialogInterface dialog) {

                    }

                    @Override
                    public void leftBtnClick(DialogInterface dialog) {
                        // Cancels the dialog and calls this method again, so a new dialog appears
                        // for as long as there is still no connection and no known server.
                        dialog.cancel();
                        promptStbConnection();
                    }
                });
                remoteNetworkDisconnectDialog.setBackKeyClose(false);
                remoteNetworkDisconnectDialog.show();
            } else {
                startStbListActivity();
            }
        }
    }
}
