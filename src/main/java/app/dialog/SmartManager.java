/*
 * Manages a remote-control link to set-top boxes: SmartApi reports found servers, connection
 * changes and incoming JSON through the SmartCallback methods, and this singleton holds the
 * filtered server list, connection state and listeners. Outgoing commands are string maps carrying
 * the client user agent under v and an action under a; sendMessage sends them as JSON only while
 * connected. A PollHandler started in the constructor drops servers unseen for 30 seconds and
 * auto-connects to a lone matching server, each on a repeating timer. Incoming volume, position
 * and status reports go to up to two playback listeners.
 */
package app.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.collection.ArrayMap;

import config.AppConfig;
import app.smart.Connection;
import app.smart.SmartApi;
import app.smart.SmartCallback;
import cn.drarito.mobile.tv.utils.StringUtils;
import app.util2.UrlUtils;
import cn.drarito.framework.smart.api.ServerInfo;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.utils.PushType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class SmartManager implements SmartCallback {
    /**
     * Values of the status field in incoming messages, which onReceive maps to PlaybackListener
     * callbacks.
     */
    private static final int STATUS_BUFFERING = 5;
    private static final int STATUS_ERROR = 6;
    private static final int STATUS_PAUSE = 3;
    private static final int STATUS_PLAY = 1;
    private static final int STATUS_PLAYING = 2;
    private static final int STATUS_STOP = 4;
    /**
     * Message what values for the two PollHandler polls.
     */
    private static final int MSG_CHECK_TIMEOUT = 101;
    private static final int MSG_AUTO_CONNECT = 102;
    private static SmartManager instance;
    /**
     * Servers that passed the account check in onSearch; each sighting refreshes an entry's search
     * time, and the poll removes entries older than 30 seconds.
     */
    private final List<ServerInfo> serverList = new ArrayList<>();
    private ConnectListener connectListener = null;
    /**
     * IP of the connected server, or empty; compared with dropped servers to decide whether to
     * disconnect.
     */
    private String connectedIp = "";
    /**
     * Id the last play request targeted, matched against a stop report's content_id before
     * onSTBStop fires.
     */
    private String currentContentId;
    private PushType pushType = PushType.NONE;
    private boolean connected = false;
    private boolean pushing = false;
    /**
     * Status of the last received message; it starts at 0, which no status constant uses, so the
     * first reported status from 1 to 6 counts as a change.
     */
    private int lastStatus = 0;
    /**
     * Holds at most two listeners, keyed "play" and "push.video.play"; registering again under a
     * key replaces the earlier one.
     */
    private Map<String, PlaybackListener> playListeners;
    private SearchListener searchListener;

    private PollHandler pollHandler = null;


    public interface ConnectListener {

        void onSTBConnect(Connection connection);

        void onSTBConnectError(Exception exc);

        void onSTBDisconnect(Connection connection);
    }

    public interface SearchListener {

        void onSearchResultChanged();
    }

    public interface PlaybackListener {

        void onSTBBuffering();

        void onSTBError();

        void onSTBPause();

        void onSTBPlay();

        void onSTBPlaying();

        void onSTBPosition(int seek, int duration, int total);

        void onSTBStop();

        void onSTBVolume(int volume);

        void pushEnd();

        void pushStart();
    }

    /**
     * new PollHandler() binds to the looper of the calling thread, so the first getInstance call
     * must come from a thread with a looper. Both polls are queued at once and then reschedule
     * themselves.
     */
    private SmartManager() {
        currentContentId = "";
        pollHandler = new SmartManager.PollHandler();
        pollHandler.sendEmptyMessage(MSG_CHECK_TIMEOUT);
        pollHandler.sendEmptyMessage(MSG_AUTO_CONNECT);
        if (playListeners == null) {
            playListeners = new ArrayMap<>();
        }
    }

    private void logRemote(String info) {
        Log.d("itvapp.remote", info);
    }

    /**
     * Drops null or empty maps, and drops every command while not connected, so callers get no
     * signal that nothing was sent.
     */
    private void sendMessage(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        if (connected) {
            JSONObject json = new JSONObject(params);
            Log.d("itvapp.Smart", json.toString());
            SmartApi.send(json);
        }
    }

    public static SmartManager getInstance() {
        if (instance == null) {
            instance = new SmartManager();
        }
        return instance;
    }

    /**
     * Throws NullPointerException with the given message for a null server before anything reaches
     * SmartApi.
     */
    public void connect(ServerInfo server) {
        Objects.requireNonNull(server, "can't connect, Server info is null.");
        SmartApi.connectServer(server);
    }

    public void disconnect() {
        SmartApi.disconnect();
    }

    public Set<Connection> getConnectInfo() {
        return SmartApi.getConnectInfo();
    }

    /**
     * Also records which id a stop report must match: the content id normally, or the schedule id
     * when both schedule id and date are non-empty; ("c1", "s9", "d", "0") sends the schedule
     * fields and makes s9 current.
     */
    public Map<String, String> getPlayData(String contentId, String scheduleId, String scheduleDate, String startTime) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "play");
        params.put("content_id", contentId);
        currentContentId = contentId;
        if (!StringUtils.isEmpty(scheduleId) && !StringUtils.isEmpty(scheduleDate)) {
            params.put("schedule_id", scheduleId);
            params.put("schedule_date", scheduleDate);
            currentContentId = scheduleId;
        }
        params.put("start_time", startTime);
        return params;
    }

    public Map<String, String> getPushTextByRemoteData(String txt) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "push_txt_remote");
        params.put("txt", txt);
        return params;
    }

    public PushType getPushType() {
        return pushType;
    }

    /**
     * Builds the map without sending it; remote(keycode) passes it to sendMessage.
     */
    public Map<String, String> getRemoteData(int keycode) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "remote");
        params.put("type", "remote.remote");
        params.put("key", String.valueOf(keycode));
        return params;
    }

    public Map<String, String> getRemoteMouseData(String x, String y) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "remote");
        params.put("type", "remote.mouse");
        params.put("x", x);
        params.put("y", y);
        return params;
    }

    public Map<String, String>  getRemoteServerData() {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "stb_info");
        return params;
    }

    public Map<String, String>  getRemoteSpecialKeyData(String key) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "remote");
        params.put("type", "remote.specialkey");
        params.put("key", key);
        return params;
    }

    public List<ServerInfo> getServerList() {
        return serverList;
    }

    /**
     * A null or empty record becomes an empty txt value rather than a missing key.
     */
    public Map<String, String>  getSmartVoice(String records) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "voice");
        if (StringUtils.isEmpty(records)) {
            params.put("txt", "");
        } else {
            params.put("txt", records);
        }
        return params;
    }

    public Map<String, String>  getStopData() {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "stop");
        return params;
    }

    /**
     * Reuses the client user agent, so ClientInfo.init must have run or every command builder
     * throws NullPointerException.
     */
    public String getVersion() {
        return ClientInfo.getInstance().getUserAgent();
    }

    public boolean isConnect() {
        return connected;
    }

    public boolean isPushing() {
        return pushing;
    }

    @Override
    public void onConnect(Connection connection) {
        connected = true;
        connectedIp = connection.getIp();
        if (connectListener != null) {
            connectListener.onSTBConnect(connection);
        }
        for (PlaybackListener playListener : playListeners.values()) {
            playListener.pushStart();
        }
    }

    @Override
    public void onConnectError(Exception exception) {
        // Clears state the same way onDisconnect does and tells every playback listener pushEnd.
        connected = false;
        connectedIp = "";
        if (connectListener != null) {
            connectListener.onSTBConnectError(exception);
        }
        for (PlaybackListener playListener : playListeners.values()) {
            playListener.pushEnd();
        }
    }

    @Override
    public void onDisconnect(Connection connection) {
        // Clearing connectedIp keeps a later timeout or rejection of that server from calling
        // disconnect again.
        connected = false;
        connectedIp = "";
        if (connectListener != null) {
            connectListener.onSTBDisconnect(connection);
        }
        for (PlaybackListener playListener : playListeners.values()) {
            playListener.pushEnd();
        }
    }

    @Override
    public void onReceive(JSONObject json) {
        Log.d("itvapp", json.toString());
        // lastStatus is updated once per message, so every listener gets the same status callback.
        boolean statusChanged = json.has("status") && lastStatus != json.optInt("status");
        if (statusChanged) {
            lastStatus = json.optInt("status");
        }
        // Each listener gets a volume report when vol is present, and otherwise a position report
        // built from position, available and duration, with missing keys read as 0; {position:30,
        // available:60, duration:120} gives onSTBPosition(30, 60, 120).
        for (PlaybackListener playListener : playListeners.values()) {
            if (json.has("vol")) {
                int vol = json.optInt("vol");
                if (playListener != null) {
                    playListener.onSTBVolume(vol);
                }
            } else {
                int seek = json.optInt("position");
                int duration = json.optInt("available");
                int total = json.optInt("duration");
                if (playListener != null) {
                    playListener.onSTBPosition(seek, duration, total);
                }
            }
            if (json.has("status")) {
                int receiveStatus = json.optInt("status");
                // Status callbacks fire only on a change: 1 then 3 gives onSTBPlay then
                // onSTBPause, and a repeated 3 gives none while position reports continue.
                if (statusChanged) {
                    switch (receiveStatus) {
                        case STATUS_PAUSE:
                            if (playListener != null) {
                                playListener.onSTBPause();
                            }
                            break;
                        case STATUS_PLAY:
                            if (playListener != null) {
                                playListener.onSTBPlay();
                            }
                            break;
                        case STATUS_PLAYING:
                            if (playListener != null) {
                                playListener.onSTBPlaying();
                            }
                            break;
                        case STATUS_STOP:
                            // A stop counts only while pushing, and only for the current content
                            // id or the literal test id.
                            String receiveContentId = json.optString("content_id");
                            if (playListener != null && pushing && (currentContentId.equals(receiveContentId) || receiveContentId.equals("test"))) {
                                playListener.onSTBStop();
                            }
                            break;
                        case STATUS_BUFFERING:
                            if (playListener != null) {
                                playListener.onSTBBuffering();
                            }
                            break;
                        case STATUS_ERROR:
                            if (playListener != null) {
                                playListener.onSTBError();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onSearch(ServerInfo server) {
        // A known server, found through ServerInfo equality, is re-checked with the same rule used
        // for new ones. If it still matches, only its search time is refreshed; otherwise it is
        // removed and disconnected if connected, and the search listener is not notified.
        if (serverList.contains(server)) {
            ServerInfo seachServer = serverList.get(serverList.indexOf(server));
            if (seachServer != null) {
                boolean remoteMatched;
                if ("1".equals(ItvContext.getParm("cn.drarito.api.config.parm.REMOTE_CONTROL_BY_USER_NAME"))) {
                    remoteMatched = seachServer.getUserName().equals(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
                } else {
                    remoteMatched = UrlUtils.domainIsEqual(server.getLoginServer(), AppConfig.rootDomain) || ItvContext.getAAADomain().contains(server.getLoginServer());
                }
                if (remoteMatched) {
                    seachServer.setSearchTime(server.getSearchTime());
                    return;
                }
                serverList.remove(seachServer);
                if (connectedIp.equals(seachServer.getIp())) {
                    disconnect();
                }
            }
            return;
        }
        Log.d("itvapp.remote", "Smartmanager.onSearch()==find new stb：" + server.toString());
        // When the user-name parameter is "1", a server must report the stored user id; otherwise
        // its login server must match the root domain or be contained in the AAA domain value.
        if ("1".equals(ItvContext.getParm("cn.drarito.api.config.parm.REMOTE_CONTROL_BY_USER_NAME"))) {
            if (server.getUserName().equals(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"))) {
                Log.d("itvappremote", "Smartmanager.onSearch()==find eligible stb：" + server.toString());
                serverList.add(server);
            }
        } else {
            Log.d("itvapp.remote", "SmartManager onSeach() MobileContextDomain--" + AppConfig.rootDomain);
            Log.d("itvapp.remote", "SmartManager onSeach() ItvContext.getAAADomain()--" + ItvContext.getAAADomain());
            Log.d("itvapp.remote", "SmartManager onSeach() server.getLoginServer()--" + server.getLoginServer());
            if (UrlUtils.domainIsEqual(server.getLoginServer(), AppConfig.rootDomain) || ItvContext.getAAADomain().contains(server.getLoginServer())) {
                Log.d("itvappremote", "Smartmanager.onSearch()==find eligible stb：" + server.toString());
                serverList.add(server);
            }
        }
        // Reached for every newly seen server, so the listener is notified even when that server
        // was rejected.
        if (searchListener != null) {
            searchListener.onSearchResultChanged();
        }
    }

    public void pause() {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "pause");
        sendMessage(params);
    }

    /**
     * getPlayData updates currentContentId even when not connected and nothing is sent.
     */
    public void play(String id, String scheduleId, String scheduleDate, String startTime) {
        sendMessage(getPlayData(id, scheduleId, scheduleDate, startTime));
    }

    public void pushFileMusic(String url) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "push_file");
        params.put("type", "push.music");
        params.put("url", url);
        sendMessage(params);
    }

    public void pushFilePicture(String url) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "push_file");
        params.put("type", "push.picture");
        params.put("url", url);
        sendMessage(params);
    }

    public void pushFileVideo(String url) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "push_file");
        params.put("type", "push.video");
        params.put("url", url);
        sendMessage(params);
    }

    public void pushSmartVoice(String records) {
        sendMessage(getSmartVoice(records));
    }

    public void pushStop() {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "push_stop");
        sendMessage(params);
    }

    public void pushTextByRemote(String txt) {
        sendMessage(getPushTextByRemoteData(txt));
    }

    /**
     * Holds a single listener; a new registration replaces the old one.
     */
    public void registerConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    /**
     * Replaces any listener under the play key; unregisterPlayListener removes it by that key.
     */
    public void registerPlayListener(PlaybackListener playListener) {
        this.playListeners.put("play", playListener);
    }

    public void registerPushVideoPlayListener(PlaybackListener playListener) {
        this.playListeners.put("push.video.play", playListener);
    }

    public void remote(int keycode) {
        sendMessage(getRemoteData(keycode));
    }

    public void remoteMouse(String dx, String dy) {
        sendMessage(getRemoteMouseData(dx, dy));
    }

    public void remoteSpecialKey(String key) {
        sendMessage(getRemoteSpecialKeyData(key));
    }

    public void resume() {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "resume");
        sendMessage(params);
    }

    public void seek(int position) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "seek");
        params.put("time", String.valueOf(position));
        sendMessage(params);
    }

    public void setPushType(PushType pushtype) {
        pushType = pushtype;
    }

    /**
     * Gates onSTBStop in onReceive: a stop report is ignored while this is false.
     */
    public void setPushing(boolean pushing) {
        this.pushing = pushing;
    }

    /**
     * The listener is notified from onSearch, stopSearch and the timeout poll.
     */
    public void setSearchCallback(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public void setVolume(int volume) {
        Map<String, String> params = new HashMap<>();
        params.put("v", getVersion());
        params.put("a", "set_vol");
        params.put("vol", String.valueOf(volume));
        sendMessage(params);
    }

    /**
     * Registers this manager as the SmartApi callback before starting the search, so found servers
     * and connection events reach onSearch and the other callbacks.
     */
    public void startSearch(Context context) {
        Log.d("itvappremote", "SmartMananger.startSeach()");
        SmartApi.addCallback(this);
        SmartApi.startSearch(context);
    }

    public void stop() {
        sendMessage(getStopData());
    }

    /**
     * Emptying the list also keeps auto-connect idle until new servers are found; the connection
     * state is left as it is.
     */
    public void stopSearch() {
        SmartApi.stopSearch();
        serverList.clear();
        if (searchListener != null) {
            searchListener.onSearchResultChanged();
        }
    }

    /**
     * Clears any listener unconditionally; the overload below clears only a matching one.
     */
    public void unregisterConnectListener() {
        connectListener = null;
    }

    /** Removes the listener only while it is still the one registered: a later screen's stays. */
    public void unregisterConnectListener(ConnectListener listener) {
        if (connectListener == listener) {
            connectListener = null;
        }
    }

    public void unregisterPlayListener() {
        playListeners.remove("play");
    }

    public void unregisterPushVideoPlayListener() {
        playListeners.remove("push.video.play");
    }


    /**
     * Runs both polls on the looper captured at construction; each case posts its own next run, so
     * there is one repeating chain per message type.
     */
    public class PollHandler extends Handler {

        
        @Override 
        public void handleMessage(Message msg) {
            List<ServerInfo> timeoutServerList;
            switch (msg.what) {
                case SmartManager.MSG_CHECK_TIMEOUT:
                    // Timed-out servers are collected first and removed afterwards, because
                    // removing from serverList inside its for-each loop would throw
                    // ConcurrentModificationException.
                    timeoutServerList = new ArrayList<>();
                    for (ServerInfo server : serverList) {
                        // A server counts as gone after 30 seconds without a sighting in onSearch;
                        // the check repeats every 5 seconds, so removal comes 30 to 35 seconds
                        // after the last sighting.
                        if (System.currentTimeMillis() - server.getSearchTime() > 30000) {
                            timeoutServerList.add(server);
                        }
                    }
                    if (!timeoutServerList.isEmpty()) {
                        for (ServerInfo server : timeoutServerList) {
                            Log.d("itvappremote", "not response IP--" + server.getIp());
                            serverList.remove(server);
                            if (connectedIp.equals(server.getIp())) {
                                disconnect();
                            }
                            // The search listener is notified once per removed server.
                            if (searchListener != null) {
                                searchListener.onSearchResultChanged();
                            }
                        }
                    }
                    pollHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, 5000L);
                    break;
                case SmartManager.MSG_AUTO_CONNECT:
                    // Connects only when not connected and exactly one server is known whose user
                    // name and password equal the stored credentials; with two candidates nothing
                    // connects automatically.
                    if (!isConnect() && serverList.size() == 1) {
                        for (ServerInfo server : serverList) {
                            if (server.getUserName().equals(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID")) && server.getPassword().equals(ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD"))) {
                                SmartApi.connectServer(server);
                            }
                        }
                    }
                    // Rescheduled every 2 seconds whatever the outcome.
                    pollHandler.sendEmptyMessageDelayed(MSG_AUTO_CONNECT, 2000L);
                    break;
                default:
                    break;
            }
        }
    }
}
