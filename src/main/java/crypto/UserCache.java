package crypto;

/**
 * Text form of the codecs' bytes: each byte as two lowercase hex digits.
 */
public class UserCache {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Bytes to lowercase hex, e.g. {0x0f, (byte) 0xa0} gives "0fa0". */
    public static String byteToString(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }

    /** Hex (either letter case) to bytes; the inverse of byteToString. */
    public static byte[] stringToByte(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length hex: " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex digit at " + (i * 2));
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
