/*
 * Static hub that holds at most one active sender, one search pair of read and send threads, and
 * one server-mode trio. Callers connect, search or restart the server through it, and worker
 * threads report back through the shared callback list. Search and server state is guarded by the
 * class lock through the synchronized methods. The connection field is volatile, and each user
 * reads it once into a local.
 */
package app.smart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.drarito.framework.smart.api.ServerInfo;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 描述: 手机与机顶盒的局域网链路入口。
 * 搜索：UDP 广播（SearchSendThread）+ 本地 UDP 端口接收应答（SearchReadThread）；
 * 连接：TCP（ConnectThread / MessageSender）；报文格式见 PacketUtils。
 * 所有回调经 mainHandler 在主线程派发给 addCallback 注册的 SmartCallback。
 */
public class SmartApi {

    /**
     * Built on the main looper, so posts from worker threads reach callbacks on the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 服务端模式监听的端口，被占用时由 ServerAcceptThread 递增 */
    public static int searchPort = PortConfig.Ports.primaryPort;

    /**
     * A copy-on-write list lets worker threads iterate for dispatch while callbacks are being
     * added, without locking.
     */
    private static final List<SmartCallback> callbacks = new CopyOnWriteArrayList<SmartCallback>();

    private static volatile MessageSender connection = null;

    private static SearchReadThread searchReadThread = null;
    private static SearchSendThread searchSendThread = null;

    private static ServerChannel serverChannel = null;
    private static ServerAcceptThread serverAcceptThread = null;
    private static ServerListenThread serverListenThread = null;

    private SmartApi() {
    }

    public static List<SmartCallback> getCallbacks() {
        return callbacks;
    }

    public static void addCallback(SmartCallback callback) {
        // Null and duplicate registrations are ignored, so each callback appears in the list once.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * 连接成功后由 ConnectThread 设置当前的发送端
     */
    public static void setConnection(MessageSender sender) {
        connection = sender;
    }

    /**
     * 连接机顶盒；已有连接时先断开（同一时间只连一个机顶盒）。
     */
    public static void connectServer(ServerInfo info) {
        if (info == null) {
            return;
        }
        // The previous sender is closed before a new connect can replace it in the single
        // connection field.
        disconnect();
        MessageSender.connect(info);
    }

    public static void connectServer(String userName, String mcid, String ip, int port, String loginServer) {
        // Builds the same kind of ServerInfo a search reports, stamped with the current time, and
        // goes through the info-based overload.
        ServerInfo info = new ServerInfo();
        info.userName = userName;
        info.mcid = mcid;
        info.ip = ip;
        info.port = port;
        info.loginServer = loginServer;
        info.searchTime = System.currentTimeMillis();
        connectServer(info);
    }

    public static void disconnect() {
        // The field is read once into a local and cleared before disconnecting. A concurrent send
        // or a second disconnect then cannot reach the same sender through the field.
        MessageSender sender = connection;
        connection = null;
        if (sender != null) {
            sender.disconnect();
        }
    }

    public static Set<Connection> getConnectInfo() {
        MessageSender sender = connection;
        // An empty set covers both cases: no sender, and a sender whose own connection is not set
        // yet.
        if (sender == null || sender.connection == null) {
            return Collections.emptySet();
        }
        return sender.getConnectInfo();
    }

    public static void send(JSONObject message) {
        // With no connection the message is dropped silently.
        MessageSender sender = connection;
        if (sender != null) {
            sender.send(message);
        }
    }

    /**
     * 开始搜索：先打开接收端口，再按秒向子网广播地址发送搜索包，应答通过 onSearch 回调。
     */
    public static synchronized void startSearch(Context context) {
        // The call does nothing only when both threads exist and are open; a half-running pair is
        // torn down and rebuilt.
        if (searchReadThread != null && !searchReadThread.isClosed()
                && searchSendThread != null && !searchSendThread.isClosed()) {
            return;
        }
        stopSearch();
        try {
            searchReadThread = new SearchReadThread();
            // The read thread starts first so its port is known before the send thread is started
            // with that port.
            searchReadThread.startRead();
            searchSendThread = new SearchSendThread(context.getApplicationContext());
            searchSendThread.startSearch(searchReadThread.getPort());
        } catch (Exception e) {
            // A failure leaves no half-started threads behind, because stopSearch clears both
            // fields.
            Log.d("itvappremote", "SmartApi startSearch failed " + e.getMessage());
            stopSearch();
        }
    }

    /**
     * Send stops before read, and both fields are nulled so the next startSearch builds fresh
     * threads.
     */
    public static synchronized void stopSearch() {
        if (searchSendThread != null) {
            searchSendThread.stopSearch();
            searchSendThread = null;
        }
        if (searchReadThread != null) {
            searchReadThread.stopRead();
            searchReadThread = null;
        }
    }

    /**
     * 服务端模式在本机 IP 变化或自检失败时重启（见 ServerListenThread）；未开启时不做任何事。
     */
    public static synchronized void restartServer() {
        if (serverChannel == null) {
            return;
        }
        // The context is taken from the old channel before it is disconnected, so the new channel
        // is built on the same context.
        Context context = serverChannel.context;
        // The listener and acceptor are stopped before the channel disconnects. All three are then
        // rebuilt in the reverse order: channel, acceptor, listener.
        if (serverListenThread != null) {
            serverListenThread.release();
        }
        if (serverAcceptThread != null) {
            serverAcceptThread.stopServer();
        }
        serverChannel.disconnect();

        serverChannel = new ServerChannel(context);
        serverAcceptThread = new ServerAcceptThread(serverChannel);
        serverAcceptThread.startServer();
        serverListenThread = new ServerListenThread();
        serverListenThread.start();
    }
}
