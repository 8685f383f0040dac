/*
 * Server-side MessageSender that tracks every accepted client connection. send writes a message to
 * each client through the inherited send thread. disconnect closes the sender's own link, then
 * every tracked client.
 */
package app.smart;

import android.content.Context;

import cn.drarito.framework.base.DebugSwitch;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * 描述:服务器端处理
 */
public class ServerChannel extends MessageSender {

    /**
     * A synchronized wrapper, so single calls are locked but iteration must hold the set's lock.
     * Connection defines neither equals nor hashCode, so entries are distinguished by identity.
     */
    private Set<Connection> connections = Collections.synchronizedSet(new HashSet<Connection>());

    private void logConnection(String message) {
        if (DebugSwitch.isDebug()) {
            System.out.println("ServerChannel:" + message);
        }
    }

    public ServerChannel(Context context) {
        this.context = context;
    }

    public void addConnect(Connection conn) {
        if (conn != null) {
            // Only live connections are added. Entries leave only through disconnect, and sendOn
            // skips any that have since closed.
            if (conn.isConnect()) {
                connections.add(conn);

                logConnection("addConnect " + conn.getDevice() + "," + conn.getIp() + ":" + conn.getPort());
            }
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        Set<Connection> temConns;
        synchronized (connections) {
            // The set is copied and cleared under its lock and closed outside it, so onDisconnect
            // posts and slow closes do not hold the lock.
            temConns = new HashSet<Connection>(connections);
            connections.clear();
        }
        for (Connection conn : temConns) {
            try {
                conn.close();
                logConnection("disConnect " + conn.getDevice() + "," + conn.getIp() + ":" + conn.getPort());
            } catch (Exception ex) {
                // todo nothing
            }
        }
    }

    @Override
    public Set<Connection> getConnectInfo() {
        // Returns the live shared set rather than a copy, so callers see later additions.
        return connections;
    }

    @Override
    public void send(JSONObject message) {
        if (message != null) {
            if (!connections.isEmpty()) {
                Set<Connection> temConns;
                synchronized (connections) {
                    temConns = new HashSet<Connection>(connections);
                }
                for (Connection conn : temConns) {
                    try {
                        sendOn(message, conn);
                    } catch (Exception ex) {
                        // todo nothing
                    }
                }
            }
        }
    }
}
