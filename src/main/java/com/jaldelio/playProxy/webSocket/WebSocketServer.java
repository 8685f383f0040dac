package com.jaldelio.playProxy.webSocket;

import android.util.Base64;

import com.jaldelio.playProxy.utils.NanoHTTPD;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Map;

/**
 * HTTP server that upgrades requests carrying a WebSocket handshake and hands each connection to
 * the WebSocket that openWebSocket returns. Other requests get 404.
 */
public abstract class WebSocketServer extends NanoHTTPD {

    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    public WebSocketServer(int port) {
        super(port);
    }

    public abstract WebSocket openWebSocket(NanoHTTPD.IHTTPSession session);

    @Override
    public Response serve(NanoHTTPD.IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        String key = headers.get("sec-websocket-key");
        if (!"websocket".equalsIgnoreCase(headers.get("upgrade")) || key == null) {
            return new Response(Response.Status.NOT_FOUND, "text/plain", "");
        }
        WebSocket webSocket = openWebSocket(session);
        return new HandshakeResponse(webSocket, session, acceptKey(key));
    }

    private static String acceptKey(String key) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest((key.trim() + WEBSOCKET_GUID).getBytes(Charset.forName("US-ASCII")));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the 101 answer, then keeps the connection for the WebSocket's frames.
     */
    private static class HandshakeResponse extends Response {
        private final WebSocket webSocket;
        private final NanoHTTPD.IHTTPSession session;
        private final String acceptKey;

        HandshakeResponse(WebSocket webSocket, NanoHTTPD.IHTTPSession session, String acceptKey) {
            super(Response.Status.SWITCH_PROTOCOL, null, "");
            this.webSocket = webSocket;
            this.session = session;
            this.acceptKey = acceptKey;
            closeConnection(true);
        }

        @Override
        protected void send(OutputStream outputStream) {
            try {
                String head = "HTTP/1.1 101 Switching Protocols\r\n"
                        + "Upgrade: websocket\r\n"
                        + "Connection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + acceptKey + "\r\n\r\n";
                outputStream.write(head.getBytes(Charset.forName("US-ASCII")));
                outputStream.flush();
            } catch (IOException e) {
                webSocket.onException(e);
                return;
            }
            webSocket.readFrames(session.getInputStream(), outputStream);
        }
    }
}
