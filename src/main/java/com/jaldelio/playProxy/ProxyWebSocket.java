/*
 * Server-side WebSocket for one handshake session. Each received text frame is logged verbosely
 * and passed to the registered TextListener before the base class handles the frame. With debug
 * on, received, sent, pong and close events are printed to standard output. Outgoing frames go
 * through a synchronized sendFrame, so concurrent senders cannot interleave frames.
 */
package com.jaldelio.playProxy;

import com.jaldelio.playProxy.utils.LogUtils;
import com.jaldelio.playProxy.utils.NanoHTTPD;
import com.jaldelio.playProxy.webSocket.WebSocket;
import com.jaldelio.playProxy.webSocket.WebSocketFrame;

import java.io.IOException;

public class ProxyWebSocket extends WebSocket {

    private final boolean debug;
    public TextListener textListener;
    public interface TextListener {
        void onReceived(String text);
    }
    public ProxyWebSocket(NanoHTTPD.IHTTPSession handshakeRequest, boolean debug) {
        super(handshakeRequest);
        this.debug = debug;
    }

    @Override
    public void onFrameReceived(WebSocketFrame frame) throws IOException {
        if (this.debug) {
            System.out.println("R " + frame);
        }
        if (frame.getOpCode() == WebSocketFrame.OpCode.Text) {
            String msg = frame.getTextPayload();
            LogUtils.verbose("m3u8",msg);
            dispatchText(msg);
        }
        // Called after dispatch so the base class still processes every frame, text frames
        // included.
        super.onFrameReceived(frame);
    }

    @Override
    public void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
        if (this.debug) {
            // A null close code prints as UnknownCloseCode[null]; a null or empty reason is left
            // out.
            System.out.println("C [" + (initiatedByRemote ? "Remote" : "Self") + "] " + (code != null ? code : "UnknownCloseCode[" + code + "]") + (reason != null && !reason.isEmpty() ? ": " + reason : ""));
        }
    }

    @Override
    public void onException(IOException e) {
        e.printStackTrace();
    }

    @Override
    public void sendUnmasked(WebSocketFrame socketFrame) {
        try {
            socketFrame.setUnmasked();
            sendFrame(socketFrame);
        } catch (IOException e) {
            // Rethrown unchecked because the overridden signature declares no IOException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onPong(WebSocketFrame pong) {
        if (this.debug) {
            System.out.println("P " + pong);
        }
    }
    public void dispatchText(String text){
        if (this.textListener!=null){
            this.textListener.onReceived(text);
        }
    }
    @Override
    public synchronized void sendFrame(WebSocketFrame frame) throws IOException {
        if (this.debug) {
            System.out.println("S " + frame);
        }
        super.sendFrame(frame);
    }
    public void setOnReceivedListener(TextListener textListener){
        this.textListener = textListener;
    }

}
