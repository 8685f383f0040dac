/*
 * Listens for UDP discovery replies on the first free port from 45232 upward. Each stb_info packet
 * becomes a ServerInfo, posted to every SmartCallback's onSearch on the main thread. startRead
 * binds the socket and starts the thread. stopRead closes the socket to break the blocking
 * receive, then waits until run has cleaned up. Any receive error also ends the loop.
 */
package app.smart;

import android.util.Log;

import cn.drarito.framework.smart.api.ServerInfo;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;

import org.json.JSONObject;

public class SearchReadThread extends Thread { //接收广播消息
    private static final int BUFFER_SIZE = 1024;
    private byte[] buffer = new byte[BUFFER_SIZE];
    private DatagramSocket read = null;
    private int port = 45232;
    /**
     * Starts true so that startRead may proceed. It is volatile because stopRead and startRead
     * change it from other threads while run polls it.
     */
    private volatile boolean _stoped = true;

    public SearchReadThread() {
        this.setName("ClientReadSearchManager");
    }

    public void stopRead() {
        if (_stoped) {
            return;
        }

        synchronized (this) {
            _stoped = true;
            if (read != null) {
                if (!read.isClosed()) {
                    read.close();
                }
                read.disconnect();
            }
            try {
                // 如果线程已经开始，就等待线程结束
                if (read != null) {
                    // Waits for the notifyAll at the end of run. wait releases this monitor so run
                    // can enter its own synchronized block. The read check skips waiting when run
                    // has already finished and cleared read.
                    this.wait();
                }
            } catch (InterruptedException e) {
            }
            read = null;
        }
    }

    public void startRead() {
        if (!_stoped) {
            Log.d("itvappremote", "ClientReadSearchThread startRead() failed");
            return;
        }

        synchronized (this) {
            _stoped = false;

            // Each BindException moves to the next port and retries, so getPort reports the port
            // actually bound. Any other failure, including starting a thread that already ran,
            // resets the state and is rethrown unchecked.
            while (true) {
                try {
                    read = new DatagramSocket(port);
                    this.start();
                    return;
                } catch (BindException e) {
                    // address already in use
                    ++port;
                } catch (Exception e) {
                    if (read != null) {
                        read.close();
                    }
                    read = null;
                    _stoped = true;
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public int getPort() {
        return port;
    }

    public boolean isClosed() {
        return _stoped;
    }

    public void run() {
        Log.d("itvappremote", "ClientReadSearchThread run() success");

        while (!_stoped) {
            try {
                DatagramPacket pack = new DatagramPacket(buffer, BUFFER_SIZE);
                read.setReceiveBufferSize(BUFFER_SIZE);
                read.receive(pack);

                JSONObject pkg = ServerSearchThread.parsePacket(pack);

                if (pkg == null) {
                    // Packets that parsePacket turns into null are skipped.
                    continue;
                }
                String action = pkg.optString("a");

                if ("stb_info".equals(action)) {
                    ServerInfo connectInfo = new ServerInfo();

                    connectInfo.searchTime = System.currentTimeMillis();

                    connectInfo.userName = pkg.optString("username");
                    connectInfo.password = pkg.optString("password");

                    connectInfo.mcid = pkg.optString("mcid");
                    connectInfo.ip = pkg.optString("ip");
                    // optString and optInt give an empty string or 0 for missing keys, so a reply
                    // without a port key yields port 0.
                    connectInfo.port = pkg.optInt("port");

                    String version = pkg.optString("v");
                    if (!isBlank(version)) {
                        try {
                            // Parsed as a double and then truncated, so 2.7 becomes 2.
                            connectInfo.version = (int) Double.parseDouble(version);
                        } catch (NumberFormatException e) {
                            // version is not numeric; leave the default
                        }
                    }

                    connectInfo.loginServer = pkg.optString("login_server");

                    SmartApi.mainHandler.post(new SearchNotifier(connectInfo));
                }
            } catch (Exception e) {
                e.printStackTrace();

                // A failure in receive, including the one caused when stopRead closes the socket,
                // stops the loop.
                if (!_stoped) {
                    _stoped = true;
                }
            }
        }
        synchronized (this) {
            if (read != null) {
                if (!read.isClosed()) {
                    read.close();
                }
                read.disconnect();
            }

            // Wakes stopRead, which may be waiting for this cleanup.
            this.notifyAll();
            read = null;
        }
    }

    private boolean isBlank(String str) {
        return str == null || str.isEmpty();
    }

    public static class SearchNotifier implements Runnable {
        public ServerInfo serverInfo = null;

        public SearchNotifier(ServerInfo serverInfo) {
            this.serverInfo = serverInfo;
        }

        public void run() {
            List<SmartCallback> callbacks = SmartApi.getCallbacks();

            for (SmartCallback callback : callbacks) {
                try {
                    callback.onSearch(serverInfo);
                } catch (Exception ex) {
                }
            }
        }
    }
}
