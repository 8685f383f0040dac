package com.jaldelio.playProxy.webSocket;

import com.jaldelio.playProxy.utils.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One WebSocket connection, opened by WebSocketServer after the handshake. Frames are read on the
 * connection's thread and handed to onFrameReceived; control frames are answered here.
 */
public abstract class WebSocket {

    private final NanoHTTPD.IHTTPSession handshakeRequest;
    private OutputStream out;
    private volatile boolean open = false;

    public WebSocket(NanoHTTPD.IHTTPSession handshakeRequest) {
        this.handshakeRequest = handshakeRequest;
    }

    public NanoHTTPD.IHTTPSession getHandshakeRequest() {
        return handshakeRequest;
    }

    public boolean isOpen() {
        return open;
    }

    public void onFrameReceived(WebSocketFrame frame) throws IOException {
        switch (frame.getOpCode()) {
            case Close:
                if (open) {
                    sendFrame(WebSocketFrame.closeFrame(frame.getCloseCode(), frame.getCloseReason()));
                    open = false;
                    onClose(frame.getCloseCode(), frame.getCloseReason(), true);
                }
                break;
            case Ping:
                sendFrame(new WebSocketFrame(WebSocketFrame.OpCode.Pong, true, frame.getBinaryPayload()));
                break;
            case Pong:
                onPong(frame);
                break;
            default:
                break;
        }
    }

    public abstract void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote);

    public abstract void onException(IOException e);

    public abstract void onPong(WebSocketFrame pong);

    public void sendUnmasked(WebSocketFrame frame) {
        frame.setUnmasked();
        try {
            sendFrame(frame);
        } catch (IOException e) {
            onException(e);
        }
    }

    public synchronized void sendFrame(WebSocketFrame frame) throws IOException {
        if (out == null) {
            throw new IOException("websocket not open");
        }
        frame.write(out);
    }

    public void send(String text) throws IOException {
        sendFrame(new WebSocketFrame(WebSocketFrame.OpCode.Text, true, text));
    }

    public void close(WebSocketFrame.CloseCode code, String reason) throws IOException {
        if (!open) {
            return;
        }
        open = false;
        try {
            sendFrame(WebSocketFrame.closeFrame(code, reason));
        } finally {
            Socket socket = handshakeRequest.getSocket();
            if (socket != null) {
                socket.close();
            }
            onClose(code, reason, false);
        }
    }

    /**
     * Runs until the connection closes.
     */
    void readFrames(InputStream in, OutputStream out) {
        this.out = out;
        this.open = true;
        Socket socket = handshakeRequest.getSocket();
        try {
            if (socket != null) {
                socket.setSoTimeout(0);
            }
            WebSocketFrame message = null;
            while (open) {
                WebSocketFrame frame = WebSocketFrame.read(in);
                if (frame.getOpCode().isControlFrame()) {
                    onFrameReceived(frame);
                } else if (frame.getOpCode() == WebSocketFrame.OpCode.Continuation) {
                    if (message != null) {
                        message.append(frame);
                        if (message.isFin()) {
                            onFrameReceived(message);
                            message = null;
                        }
                    }
                } else if (frame.isFin()) {
                    onFrameReceived(frame);
                } else {
                    message = frame;
                }
            }
        } catch (IOException e) {
            if (open) {
                open = false;
                onException(e);
                onClose(WebSocketFrame.CloseCode.AbnormalClosure, e.toString(), true);
            }
        }
    }
}
