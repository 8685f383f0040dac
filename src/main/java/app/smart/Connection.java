/*
 * Holds one TCP peer: its identity fields, the socket and the two streams taken from it. isConnect
 * is true only while the socket and both streams are set. close tears all three down and announces
 * the loss to every registered SmartCallback through the main handler.
 */
package app.smart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

public class Connection {
    private String device = null;

    private String ip = null;

    private int port = -1;

    private int version;

    private Socket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;

    public String getDevice() {
        return device;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getVersion() {
        return version;
    }

    public Socket getSocket() {
        return socket;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setSocket(Socket socket) {
        try {
            this.socket = socket;
            // If either stream cannot be obtained, close resets all the fields, so isConnect stays
            // false and readers and senders treat the connection as gone.
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
        } catch (IOException ex) {
            close();
        }
    }

    public boolean isConnect() {
        return inputStream != null && outputStream != null && socket != null;
    }

    public synchronized void close() {
        // This check makes close idempotent: the first call nulls the socket, so later calls
        // return here and post no second onDisconnect. synchronized keeps two threads from both
        // getting past it.
        if (socket == null) {
            return;
        }

        OutputStream os = this.getOutputStream();
        if (os != null) {
            try {
                os.close();
            } catch (Exception ex) {
            }
        }

        outputStream = null;

        InputStream is = this.getInputStream();
        if (is != null) {
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
        inputStream = null;

        Socket s = this.getSocket();
        if (s != null) {
            try {
                s.close();
            } catch (Exception ex) {
            }
        }
        socket = null;

        // Posted only after the streams and the socket are closed, so callbacks see a connection
        // whose isConnect is already false.
        SmartApi.mainHandler.post(new Runnable() {
            public void run() {
                List<SmartCallback> callbacks = SmartApi.getCallbacks();
                for (SmartCallback cb : callbacks) {
                    try {
                        cb.onDisconnect(Connection.this);
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    @Override
    public String toString() {
        // Before setIp and setPort are called, this prints null : -1.
        return ip + " : " + port;
    }
}
