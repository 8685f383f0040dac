package crypto;

import android.util.Base64;

/**
 * Base64 with the flags of android.util.Base64 (DEFAULT = 0, NO_WRAP = 2, ...).
 */
public class Base64Util {

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        return Base64.decode(input, flags);
    }
}
