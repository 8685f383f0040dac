/*
 * Runs the server side of the link. startServer binds a ServerSocket on SmartApi.searchPort,
 * moving to the next port on each BindException, and starts this thread, whose loop accepts
 * clients. Each accepted socket becomes a Connection with its own MessageReadThread; it is added
 * to the ServerChannel and announced through ConnectNotifier on the main handler. stopServer
 * closes the socket to break accept, then waits for run's cleanup.
 */
package app.smart;

import cn.drarito.mobile.tv.utils.StringUtils;
import cn.drarito.framework.base.device.NetUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * <br>
 * 类描述: 等待连接线程
 * <br>
 */
public class ServerAcceptThread extends Thread {
    /**
     * Starts true so that startServer may proceed. It is volatile because stopServer and run read
     * it from different threads.
     */
    private volatile boolean closed = true;
    private volatile ServerChannel server = null;
    private ServerSocket serverSocket = null;

    private String localIp = null;
    private int port = 0;

    public ServerAcceptThread(ServerChannel server) {
        super();
        this.setName("SmartApi ConnentAcceptThread");
        this.server = server;
    }

    public String getIP() {
        return localIp;
    }

    public int getPort() {
        return port;
    }

    public boolean isClosed() {
        return closed;
    }

    public void run() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();

                Connection connection = new Connection();
                connection.setIp(socket.getInetAddress().getHostAddress());
                connection.setPort(socket.getPort());
                // The remote address and port are copied before setSocket. setSocket closes the
                // connection if the streams cannot be obtained; such a connection fails isConnect
                // below and is dropped.
                connection.setSocket(socket);

                if (connection.isConnect()) {
                    // The ServerChannel is the reader's owner, so frames from this client reach
                    // its dispatchReceive and from there every callback's onReceive.
                    new MessageReadThread(server, connection).start();
                    server.addConnect(connection);
                    SmartApi.mainHandler.post(new ConnectNotifier(connection));
                }
            } catch (Exception e) {
                Logger2.getInstance().log("ConnentAcceptThread:"+e.getMessage());
                e.printStackTrace();
                // An accept failure, including the one raised when stopServer closes the socket,
                // ends the loop.
                if (!closed) {
                    closed = true;
                }
            }
        }

        synchronized (this) {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.notifyAll();
            serverSocket = null;
            server = null;

            localIp = null;
            port = 0;
        }
    }

    public void startServer() {
        if (!closed) {
            return;
        }

        synchronized (this) {
            try {
                try {
                    closed = false;

                    serverSocket = new ServerSocket(SmartApi.searchPort);

                    localIp = NetUtil.getIp();
                    if (StringUtils.isEmpty(localIp)) {
                        throw new RuntimeException("get Local IP Error");
                    }
                    // Read back from the socket so that getPort reports the port actually bound.
                    port = serverSocket.getLocalPort();

                    this.start();
                } catch (BindException e) {
                    // Ports are tried upward until a bind succeeds. At 65534 the BindException is
                    // wrapped and falls to the outer catch, which cleans up.
                    if (SmartApi.searchPort >= 65534) {
                        throw new RuntimeException(e);
                    }
                    ++SmartApi.searchPort;
                    // 重新标记为关闭，否则下面的重试会直接返回
                    closed = true;
                    // The retry runs inside the same monitor, which Java allows a thread to
                    // re-enter. Only the call that binds reaches this.start, so the thread is
                    // started once.
                    startServer();
                }
            } catch (Exception e) {
                try {
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                serverSocket = null;
                server = null;

                localIp = null;
                port = 0;
                closed = true;
                throw new RuntimeException(e);
            }
        }
    }

    public void stopServer() {
        if (closed) {
            return;
        }

        synchronized (this) {
            closed = true;

            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (serverSocket != null) {
                    // Waits for the notifyAll at the end of run, releasing the monitor so run can
                    // finish closing.
                    this.wait();
                }
            } catch (InterruptedException e) {
            }

            serverSocket = null;
            server = null;

            localIp = null;
            port = 0;
        }
    }

    public class ConnectNotifier implements Runnable {

        private Connection connection;

        public ConnectNotifier(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            List<SmartCallback> callbacks = SmartApi.getCallbacks();
            for (SmartCallback callback : callbacks) {
                try {
                    callback.onConnect(connection);
                } catch (Exception ex) {
                    // todo nothing
                }
            }
        }
    }
}
