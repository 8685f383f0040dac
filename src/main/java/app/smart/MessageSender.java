/*
 * Sends JSON messages over one connection and fans incoming ones out to callbacks. Outgoing
 * messages are queued as SendTasks on a lazily started HandlerThread, so writes leave the caller's
 * thread and run one at a time in posting order. Received messages are posted as ReceiveNotifiers
 * to SmartApi's main handler. The static connect starts a ConnectThread, which later fills in
 * connection.
 */
package app.smart;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import cn.drarito.framework.smart.api.ServerInfo;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 描述:负责发送消息
 */
public class MessageSender {
    public Connection connection = null;
    public Handler handler = null;
    public HandlerThread sendThread = null;
    public Context context = null;


    public static void connect(ServerInfo connectInfo) {
        // A request with no info, a null ip or a negative port is ignored, and no callback fires.
        if (connectInfo != null) {
            if (connectInfo.getIp() != null
                    && connectInfo.getPort() >= 0) {
                new ConnectThread(connectInfo).start();
            }
        }
    }

    /**
     * 抛给主线程处理
     *
     * @param data
     */
    public void dispatchReceive(final JSONObject data) {
        if (data == null) {
            return;
        }
        SmartApi.mainHandler.post(new ReceiveNotifier(data));
    }

    /**
     * A null message, a null connection, or a connection whose isConnect is false is dropped
     * silently.
     */
    public final void sendOn(JSONObject message, Connection toConn) {
        if (message != null) {
            if (toConn != null) {
                if (toConn.isConnect()) {

                    if (sendThread == null) {
                        sendThread = new HandlerThread("SmartApi Send") {
                            @Override
                            public void onLooperPrepared() {
                                // The handler can only be built on the send thread once its looper
                                // exists. notifyAll then wakes any caller blocked in the wait
                                // below.
                                handler = new Handler(getLooper());
                                synchronized (MessageSender.this) {
                                    MessageSender.this.notifyAll();
                                }
                            }
                        };
                        sendThread.start();
                    }

                    if (handler == null) {

                        synchronized (this) {
                            try {
                                // Looping on the field guards against wake-ups that arrive before
                                // the handler has been assigned.
                                while (handler == null) {
                                    this.wait();
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    handler.post(new SendTask(message, toConn));

                }
            }
        }
    }

    public static class ReceiveNotifier implements Runnable {

        private JSONObject message = null;

        public ReceiveNotifier(JSONObject message) {
            this.message = message;
        }

        @Override
        public void run() {
            List<SmartCallback> callbacks = SmartApi.getCallbacks();
            for (SmartCallback callback : callbacks) {
                try {
                    callback.onReceive(message);
                } catch (Exception ex) {
                }
            }
        }
    }

    public static class SendTask implements Runnable {

        private JSONObject message = null;
        private Connection connection = null;

        public SendTask(JSONObject message, Connection connection) {
            this.message = message;
            this.connection = connection;
        }

        public void run() {

            try {
                byte[] b = PacketUtils.codePacket(message);
                // A null encoding writes nothing. A write or flush failure closes the connection,
                // which posts onDisconnect.
                if (b != null) {

                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(b);
                    outputStream.flush();
                }
            } catch (Exception ex) {
                connection.close();
            }
        }
    }

    public void disconnect() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
        // The send thread is quit only once its handler exists. Both fields are reset, so the next
        // sendOn starts a fresh thread.
        if (handler != null) {
            sendThread.quit();
            sendThread = null;
            handler = null;
        }
    }

    public Set<Connection> getConnectInfo() {

        Set<Connection> set = new HashSet<Connection>();
        // The single entry is null when no connection has been set.
        set.add(connection);
        return set;
    }

    public void send(JSONObject message) {
        sendOn(message, connection);
    }
}
