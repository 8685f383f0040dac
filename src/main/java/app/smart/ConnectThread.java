/*
 * Opens a TCP client connection to a discovered server on a background thread and wires it into a
 * MessageSender with its own read thread. That sender is registered through
 * SmartApi.setConnection, and success or failure is then reported to every registered
 * SmartCallback on the main thread.
 */
package app.smart;

import android.os.Handler;
import android.os.Looper;

import cn.drarito.framework.smart.api.ServerInfo;

import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

/**
 * 描述:实现连接服务器
 */
public class ConnectThread extends Thread {

    /**
     * Handler on the main looper, so the connect and error callbacks run on the UI thread rather
     * than on this worker.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServerInfo info = null;
    private Exception error = null;
    private Connection connection = null;

    public ConnectThread(ServerInfo info) {
        this.info = info;
    }

    @Override
    public void run() {
        try {
            connection = new Connection();
            connection.setDevice(info.getMcid());

            String ip = info.getIp();
            int port = info.getPort();

            connection.setVersion(info.getVersion());
            connection.setIp(ip);
            connection.setPort(port);
            // Creating the socket blocks until the TCP connect succeeds or fails. If it fails
            // here, the connection has no socket, so the close in the catch returns early and
            // posts no disconnect callback.
            connection.setSocket(new Socket(InetAddress.getByName(ip), port));

            MessageSender message = new MessageSender();
            message.connection = connection;
            new MessageReadThread(message, connection).start();
            SmartApi.setConnection(message);

            // 连接成功 回调函数
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<SmartCallback> callbacks = SmartApi.getCallbacks();
                    for (SmartCallback callback : callbacks) {
                        // Each callback is isolated so that one throwing listener does not stop
                        // the rest from being notified.
                        try {
                            callback.onConnect(connection);
                        } catch (Exception ex) {
                            // todo nothing
                        }
                    }
                }
            });

        } catch (final Exception ex) {
            connection.close();
            error = ex;
            // 连接失败的时候 回调函数
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<SmartCallback> callbacks = SmartApi.getCallbacks();
                    for (SmartCallback callback : callbacks) {
                        try {
                            callback.onConnectError(error);
                        } catch (Exception ex) {
                            // todo nothing
                        }
                    }
                }
            });
        }
    }
}
