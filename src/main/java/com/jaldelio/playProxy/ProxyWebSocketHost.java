/*
 * WebSocket server that keeps one connection: a new handshake closes the previous socket with a
 * normal-closure code, ignoring any IOException from that close. It then creates a non-debug
 * ProxyWebSocket whose text messages are relayed to the single MessageListener.
 */
package com.jaldelio.playProxy;

import com.jaldelio.playProxy.utils.NanoHTTPD;
import com.jaldelio.playProxy.webSocket.WebSocket;
import com.jaldelio.playProxy.webSocket.WebSocketFrame;

import com.jaldelio.playProxy.webSocket.WebSocketServer;

import java.io.IOException;

public class ProxyWebSocketHost extends WebSocketServer {

    public ProxyWebSocket webSocket;
    public MessageListener messageListener;
    public interface MessageListener {
        void onReceived(String text);
    }
    public ProxyWebSocketHost(int port) {
        super(port);
    }

    public void notifyReceived(String text) {
        if (messageListener != null){
            this.messageListener.onReceived(text);
        }
    }

    @Override
    public WebSocket openWebSocket(NanoHTTPD.IHTTPSession session) {
        // The newest client replaces the older one, which is closed before the new socket is
        // returned to the server.
        if (webSocket!=null){
            try {
                webSocket.close(WebSocketFrame.CloseCode.NormalClosure,"被踢了");
            } catch (IOException e) {
            }
        }
        webSocket = new ProxyWebSocket(session,false);
        webSocket.setOnReceivedListener(new ProxyWebSocket.TextListener() {
            @Override
            public void onReceived(String text) {
                notifyReceived(text);
            }
        });
        return webSocket;
    }
    public void setOnReceivedListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }
}
