/*
 * Reads one search datagram back into JSON, checking its length prefix against the bytes actually
 * received.
 */
package app.smart;

import java.net.DatagramPacket;

import org.json.JSONObject;

/**
 * 描述: 搜索报文的解析（格式见 PacketUtils）
 */
public class ServerSearchThread {

    private ServerSearchThread() {
    }

    /**
     * 返回报文中的 JSON；长度不符或不是 JSON 时返回 null。
     */
    public static JSONObject parsePacket(DatagramPacket pack) {
        if (pack == null || pack.getLength() < 4) {
            return null;
        }
        byte[] data = pack.getData();
        // The packet's bytes begin at its offset within the data array, which need not be zero.
        int offset = pack.getOffset();
        int size = PacketUtils.byteToInt(data, offset);
        // A declared length larger than the bytes received after the prefix marks a truncated or
        // foreign packet.
        if (size <= 0 || size > pack.getLength() - 4) {
            return null;
        }
        try {
            return new JSONObject(new String(data, offset + 4, size, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
