/*
 * Counts how many bytes a UTF-8 encoding of a string, or of a range of its chars, would take,
 * without encoding it. Chars below 0x80 count 1, chars below 0x800 count 2 and other
 * non-surrogates count 3; a high surrogate followed by a low one counts 4 for the pair.
 */
package utf8;

public final class Utf8 {
    private Utf8() {
    }

    public static long size(String string) {
        return size(string, 0, string.length());
    }

    /**
     * endIndex is exclusive, and an empty range returns 0. In this overload, a null string or
     * out-of-order or out-of-bounds indexes throw IllegalArgumentException.
     */
    public static long size(String string, int beginIndex, int endIndex) {
        if (string == null) {
            throw new IllegalArgumentException("string == null");
        }
        if (beginIndex < 0) {
            throw new IllegalArgumentException("beginIndex < 0: " + beginIndex);
        }
        if (endIndex < beginIndex) {
            throw new IllegalArgumentException("endIndex < beginIndex: " + endIndex + " < " + beginIndex);
        }
        if (endIndex > string.length()) {
            throw new IllegalArgumentException("endIndex > string.length: " + endIndex + " > " + string.length());
        }
        long result = 0;
        int i = beginIndex;
        while (i < endIndex) {
            int c = string.charAt(i);
            if (c < 128) {
                result++;
            } else if (c < 2048) {
                result += 2;
            } else if (c < 55296 || c > 57343) {
                result += 3;
            } else {
                // Surrogate: a valid pair encodes to 4 bytes, a lone surrogate to 1.
                int low = i + 1 < endIndex ? string.charAt(i + 1) : (char) 0;
                // The pair counts only if c is a high surrogate (0xD800 to 0xDBFF) and the next
                // char within the range is a low surrogate (0xDC00 to 0xDFFF). At the end of the
                // range, low is 0, so a trailing high surrogate counts 1.
                if (c > 56319 || low < 56320 || low > 57343) {
                    result++;
                } else {
                    result += 4;
                    i += 2;
                    continue;
                }
            }
            i++;
        }
        return result;
    }
}
