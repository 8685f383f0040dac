package utf8;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Utf8Test {

    /** The size is what the UTF-8 encoding takes; a lone surrogate counts as the one-byte '?'. */
    @Test
    public void sizeIsTheUtf8EncodedLength() {
        String[] samples = {"", "tv", "\u00e9t\u00e9", "\u7535\u89c6", "a\ud83d\ude00b", "x\ud83d", "\ude00y", "\ud83d\ud83d\ude00"};
        for (String s : samples) {
            assertEquals(s, s.getBytes(StandardCharsets.UTF_8).length, Utf8.size(s));
        }
        // A range that cuts a pair leaves its high half alone.
        assertEquals(2, Utf8.size("a\ud83d\ude00b", 0, 2));
    }
}
