/*
 * Stand-in for the push SDK's client (the maker's MQTT push SDK is not available): a minimal
 * MQTT 3.1.1 client over a plain or TLS socket. registerPush connects with the config's client
 * id, user name, password and keep-alive (keepalived keeps the broker session: clean session
 * off; monitor sets the monitor subject/message as the last will), subscribes to every
 * non-empty subject at QoS 1 and hands each incoming PUBLISH to the listener. A read failure
 * ends the connection and is reported through connectionLost. publish sends at QoS 0.
 * Return codes: 0 success, negative failure.
 */
package com.itv.android.cpush;

import android.content.Context;

import com.itv.android.cpush.core.CrystalPushMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

import app.push.PushConfig;
import app.push.PushListener;
import app.push.PushMessage;

public class PushClient {
    public static final int OK = 0;
    public static final int ERROR_CONNECT = -1;
    public static final int ERROR_REFUSED = -2;
    public static final int ERROR_NOT_CONNECTED = -3;
    public static final int ERROR_IO = -4;

    private static final int CONNECT_TIMEOUT_MS = 10000;

    private static Connection connection;

    private PushClient() {
    }

    public static synchronized int registerPush(PushConfig config, PushListener listener, Context context) {
        if (connection != null && connection.isOpen()) {
            return OK;
        }
        Connection c = new Connection(config, listener);
        int code = c.open();
        if (code == OK) {
            connection = c;
        }
        return code;
    }

    public static synchronized void unregisterPush() {
        if (connection != null) {
            connection.close(true);
            connection = null;
        }
    }

    /**
     * Publishes on the registered connection. A non-null clientId must be the registered one.
     */
    public static int publish(String clientId, String topic, String payload) {
        Connection c;
        synchronized (PushClient.class) {
            c = connection;
        }
        if (c == null || !c.isOpen()) {
            return ERROR_NOT_CONNECTED;
        }
        if (clientId != null && !clientId.equals(c.config.getClientId())) {
            return ERROR_NOT_CONNECTED;
        }
        return c.publish(topic, payload.getBytes(StandardCharsets.UTF_8));
    }

    private static class Connection implements Runnable {
        private final PushConfig config;
        private final PushListener listener;
        private Socket socket;
        private OutputStream out;
        private DataInputStream in;
        private volatile boolean open;
        private volatile boolean closedByUser;
        private int packetId;

        Connection(PushConfig config, PushListener listener) {
            this.config = config;
            this.listener = listener;
        }

        boolean isOpen() {
            return open;
        }

        int open() {
            String host = config.getHost();
            boolean tls = false;
            int scheme = host.indexOf("://");
            if (scheme >= 0) {
                String name = host.substring(0, scheme).toLowerCase();
                tls = name.equals("ssl") || name.equals("tls") || name.equals("mqtts");
                host = host.substring(scheme + 3);
            }
            try {
                socket = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
                socket.connect(new InetSocketAddress(host, config.getPort()), CONNECT_TIMEOUT_MS);
                socket.setSoTimeout(CONNECT_TIMEOUT_MS);
                out = socket.getOutputStream();
                in = new DataInputStream(socket.getInputStream());

                send(0x10, connectBody());
                int type = in.readUnsignedByte();
                byte[] ack = readBody();
                if ((type & 0xF0) != 0x20 || ack.length < 2 || ack[1] != 0) {
                    closeSocket();
                    return ERROR_REFUSED;
                }

                ByteArrayOutputStream subscribe = new ByteArrayOutputStream();
                writeShort(subscribe, nextPacketId());
                int count = 0;
                for (String subject : config.getSubjects()) {
                    if (subject != null && !subject.isEmpty()) {
                        writeString(subscribe, subject);
                        subscribe.write(1);
                        count++;
                    }
                }
                if (count > 0) {
                    send(0x82, subscribe.toByteArray());
                }
                // Reads wake at half the keep-alive interval, which is when a PINGREQ is due.
                socket.setSoTimeout(Math.max(1, config.getKeepAlive()) * 500);
                open = true;
                Thread reader = new Thread(this, "PushClient");
                reader.setDaemon(true);
                reader.start();
                return OK;
            } catch (IOException e) {
                closeSocket();
                return ERROR_CONNECT;
            }
        }

        private byte[] connectBody() throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            writeString(body, "MQTT");
            body.write(4);
            boolean user = config.getUsername() != null;
            boolean password = user && config.getPassword() != null;
            int flags = (user ? 0x80 : 0) | (password ? 0x40 : 0) | (config.isKeepalived() ? 0 : 0x02);
            if (config.isMonitor()) {
                flags |= 0x04 | (1 << 3);
            }
            body.write(flags);
            writeShort(body, config.getKeepAlive());
            writeString(body, config.getClientId());
            if (config.isMonitor()) {
                writeString(body, config.getMonitorSubject());
                byte[] will = config.getMonitorMessageBytes();
                writeShort(body, will.length);
                body.write(will);
            }
            if (user) {
                writeString(body, config.getUsername());
            }
            if (password) {
                writeString(body, config.getPassword());
            }
            return body.toByteArray();
        }

        @Override
        public void run() {
            boolean pingPending = false;
            while (open) {
                try {
                    int header = in.readUnsignedByte();
                    byte[] body = readBody();
                    pingPending = false;
                    if ((header & 0xF0) == 0x30) {
                        receivePublish(header, body);
                    } else if ((header & 0xF0) == 0x60 && body.length >= 2) {
                        // PUBREL of an incoming QoS 2 message: complete it.
                        send(0x70, new byte[] {body[0], body[1]});
                    }
                } catch (SocketTimeoutException e) {
                    if (pingPending) {
                        lost(e);
                        return;
                    }
                    try {
                        send(0xC0, new byte[0]);
                        pingPending = true;
                    } catch (IOException ex) {
                        lost(ex);
                        return;
                    }
                } catch (IOException e) {
                    lost(e);
                    return;
                }
            }
        }

        private void receivePublish(int header, byte[] body) throws IOException {
            int qos = (header >> 1) & 0x03;
            int topicLength = ((body[0] & 0xFF) << 8) | (body[1] & 0xFF);
            String topic = new String(body, 2, topicLength, StandardCharsets.UTF_8);
            int offset = 2 + topicLength;
            if (qos > 0) {
                byte[] id = {body[offset], body[offset + 1]};
                offset += 2;
                send(qos == 1 ? 0x40 : 0x50, id);
            }
            byte[] payload = new byte[body.length - offset];
            System.arraycopy(body, offset, payload, 0, payload.length);
            CrystalPushMessage message = new CrystalPushMessage(payload, qos, (header & 0x01) != 0, (header & 0x08) != 0);
            listener.messageArrived(topic, new PushMessage(message));
        }

        int publish(String topic, byte[] payload) {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                writeString(body, topic);
                body.write(payload);
                send(0x30, body.toByteArray());
                return OK;
            } catch (IOException e) {
                return ERROR_IO;
            }
        }

        void close(boolean byUser) {
            closedByUser = byUser;
            if (open) {
                try {
                    send(0xE0, new byte[0]);
                } catch (IOException ignored) {
                    // the socket is closed below either way
                }
            }
            open = false;
            closeSocket();
        }

        private void lost(Exception cause) {
            boolean report = open && !closedByUser;
            open = false;
            closeSocket();
            synchronized (PushClient.class) {
                if (connection == this) {
                    connection = null;
                }
            }
            if (report) {
                listener.connectionLost(new CrystalOutException(CrystalOutException.REASON_CONNECTION_LOST, cause));
            }
        }

        private void closeSocket() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
                // already closed
            }
        }

        private synchronized int nextPacketId() {
            packetId = packetId % 0xFFFF + 1;
            return packetId;
        }

        private synchronized void send(int header, byte[] body) throws IOException {
            ByteArrayOutputStream packet = new ByteArrayOutputStream(body.length + 5);
            packet.write(header);
            int length = body.length;
            do {
                int digit = length % 128;
                length /= 128;
                packet.write(length > 0 ? digit | 0x80 : digit);
            } while (length > 0);
            packet.write(body);
            out.write(packet.toByteArray());
            out.flush();
        }

        private byte[] readBody() throws IOException {
            int length = 0;
            int multiplier = 1;
            int digit;
            do {
                digit = in.readUnsignedByte();
                length += (digit & 0x7F) * multiplier;
                multiplier *= 128;
                if (multiplier > 128 * 128 * 128 * 128) {
                    throw new EOFException("malformed remaining length");
                }
            } while ((digit & 0x80) != 0);
            byte[] body = new byte[length];
            in.readFully(body);
            return body;
        }

        private static void writeShort(ByteArrayOutputStream out, int value) {
            out.write((value >> 8) & 0xFF);
            out.write(value & 0xFF);
        }

        private static void writeString(ByteArrayOutputStream out, String value) throws IOException {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeShort(out, bytes.length);
            out.write(bytes);
        }
    }
}
