/*
 * Reads length-prefixed frames from one connection until it drops: a four-byte length, then that
 * many bytes of UTF-8 JSON. The JSON is parsed and handed to the owning MessageSender's
 * dispatchReceive. Any read or parse failure closes the connection, which ends the loop.
 */
package app.smart;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 描述: 实现消息读取
 */
public class MessageReadThread extends Thread {

    private MessageSender owner = null;
    private Connection connection = null;

    public MessageReadThread(MessageSender owner, Connection connection) {
        super();
        if (owner == null || connection == null) {
            throw new NullPointerException();
        }
        this.owner = owner;
        this.connection = connection;
        this.setName("SmartApi Read");
    }

    public void run() {
        int len = 0;
        String jsonStr = null;
        final byte[] lenBytes = new byte[4];
        final byte[] jsonBytes = new byte[2000];

        while (connection.isConnect()) {
            try {
                InputStream inputStream = connection.getInputStream();
                if (inputStream != null && readFully(inputStream, lenBytes, 4)) {

                    //读数据的长度
                    int size = PacketUtils.byteToInt(lenBytes);
                    // Frames of 1 to 2000 bytes fit the buffer. A length of zero or below consumes
                    // nothing more, and the loop goes on to read the next header.
                    if (size > 0 && size <= 2000) {

                        //读取数据
                        len = readFully(inputStream, jsonBytes, size) ? size : -1;

                        //数据检测
                        if (len == size) {

                            jsonStr = new String(jsonBytes, 0, len, "UTF-8");
                            JSONObject jsonObject = new JSONObject(jsonStr);

                            owner.dispatchReceive(jsonObject);
                        }
                    } else if (size > 2000) {
                        // Oversized bodies are read and dropped in buffer-sized chunks so the
                        // stream stays aligned on the next header. For example, 4500 bytes are
                        // consumed as 2000, 2000, then 500.
                        for (int left = size; left > 0; left -= 2000) {
                            if (!readFully(inputStream, jsonBytes, Math.min(left, 2000))) {
                                break;
                            }
                        }
                    }
                } else if (inputStream != null) {
                    // The stream ended before a full header arrived. Closing clears the streams,
                    // so isConnect turns false and the loop exits.
                    connection.close();
                } else {
                    sleep(500);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                connection.close();
            }
        }
    }

    private static boolean readFully(InputStream in, byte[] buf, int len) throws IOException {
        int off = 0;
        while (off < len) {
            // read may return fewer bytes than asked for, so this loops. A negative count means
            // the stream ended before len bytes arrived.
            int n = in.read(buf, off, len - off);
            if (n < 0) {
                return false;
            }
            off += n;
        }
        return true;
    }
}
