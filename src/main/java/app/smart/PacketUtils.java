/*
 * Frames a JSON object as a length-prefixed packet for the box link, and reads the four-byte
 * big-endian length back. codePacket, intToByte and byteToInt all use that byte order.
 */
package app.smart;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * 描述: 数据包编码。一个包 = 4字节长度（大端）+ UTF-8 编码的 JSON 文本。
 * TCP 连接与 UDP 搜索使用同一格式。
 */
public class PacketUtils {

    private PacketUtils() {
    }

    public static byte[] codePacket(JSONObject json) throws UnsupportedEncodingException {
        if (json == null) {
            return null;
        }
        // The prefix counts UTF-8 bytes, not characters, so the receiver can slice the body
        // exactly.
        byte[] body = json.toString().getBytes("UTF-8");
        byte[] packet = new byte[4 + body.length];
        byte[] len = intToByte(body.length);
        System.arraycopy(len, 0, packet, 0, 4);
        System.arraycopy(body, 0, packet, 4, body.length);
        return packet;
    }

    public static byte[] intToByte(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int byteToInt(byte[] b) {
        return byteToInt(b, 0);
    }

    public static int byteToInt(byte[] b, int offset) {
        // Masking with 0xff stops sign extension, so the bytes 00 00 01 2C give 300.
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
                | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }
}
