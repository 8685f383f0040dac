/*
 * Holds one subtitle cue: a start time and an end time in milliseconds, plus its text. It also
 * provides validation, ordering and printable forms. Equality and hashing ignore whitespace around
 * the text, so cues that differ only in padding are equal and hash alike. compareTo orders cues by
 * start time.
 */
package app.subtitle;

/**
 * @ClassName: SubtitleCue
 * @Description: 字幕段
 */

public class SubtitleCue implements Cloneable, Comparable<SubtitleCue> {
    /**
     * 字幕开始时间,ms
     */
    private long start;
    /**
     * 字幕结束时间,ms
     */
    private long end;
    /**
     * 字幕内容
     */
    private String text;

    public SubtitleCue() {
        this(0, 0, "");
    }

    public SubtitleCue(long start, long end, String text) {
        // These defaults are overwritten at once by the arguments, so a null text argument still
        // leaves text null.
        this.start = 0;
        this.end = 0;
        this.text = "";
        this.start = start;
        this.end = end;
        this.text = text;
    }

    private final static String formatTime(long time) {
        // For 3723004 ms this yields hour 1, minute 2, seconds 3 and mill 4, printed as
        // 01:02:03:004; hours of 100 or more are printed in full.
        long hour = time / (1000 * 60 * 60);
        long minute = time / (1000 * 60) % 60;
        long seconds = time / (1000) % 60;
        long mill = time % 1000;

        StringBuffer buffer = new StringBuffer();

        if (hour < 10) {
            buffer.append("0");
            buffer.append(hour);
        } else {
            buffer.append(hour);
        }

        buffer.append(":");

        if (minute < 10) {
            buffer.append("0");
            buffer.append(minute);
        } else {
            buffer.append(minute);
        }

        buffer.append(":");

        if (seconds < 10) {
            buffer.append("0");
            buffer.append(seconds);
        } else {
            buffer.append(seconds);
        }

        buffer.append(":");

        // Milliseconds are padded to three digits: 4 becomes 004 and 45 becomes 045.
        if (mill < 10) {
            buffer.append("00");
            buffer.append(mill);
        } else if (mill < 100) {
            buffer.append("0");
            buffer.append(mill);
        } else {
            buffer.append(mill);
        }

        return buffer.toString();
    }

    /**
     * 检查字幕是否合格
     */
    public boolean check() {
        boolean result = false;

        // A cue passes only when end is after start and the text has a non-whitespace character; a
        // cue from 0 to 0 or a blank text fails.
        if (getLength() > 0 && text != null && text.trim()
                .length() > 0) {
            result = true;
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof SubtitleCue) {
            SubtitleCue cue = (SubtitleCue) obj;

            result = true;

            if (cue.start != this.start) {
                result = false;
            }

            if (cue.end != this.end) {
                result = false;
            }

            // Texts are compared after trimming; two null texts are equal, and a null text never
            // equals a non-null one.
            if (cue.text != null && this.text != null) {
                if (!cue.text.trim()
                        .equals(this.text.trim())) {
                    result = false;
                }
            } else {
                if (!(cue.text == null && this.text == null)) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = (int) (start ^ (start >>> 32));
        result = 31 * result + (int) (end ^ (end >>> 32));
        // Trims the text in the same way equals does, so equal cues get the same hash.
        result = 31 * result + (text == null ? 0 : text.trim().hashCode());
        return result;
    }

    /**
     * 取字幕结束时间
     */
    public long getEnd() {
        return end;
    }

    /**
     * 取字幕内容持续时间
     */
    public long getLength() {
        return (end - start);
    }

    /**
     * 取字幕开始时间
     */
    public long getStart() {
        return start;
    }

    public String getText() {
        // Never returns null; a null text reads as an empty string.
        return text == null ? "" : text;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        // Prints as (length)[start-end], then a newline and the text; a cue from 1000 to 3000 ms
        // gives (2000)[00:00:01:000-00:00:03:000].
        buffer.append("(")
                .append(getLength())
                .append(")")
                .append("[")
                .append(formatTime(getStart()))
                .append("-")
                .append(formatTime(getEnd()))
                .append("]")
                .append("\n")
                .append(text == null ? "" : text);

        return buffer.toString();
    }

    @Override
    public SubtitleCue clone() {
        // The copy refers to the same text string as this cue.
        SubtitleCue cue = new SubtitleCue();

        cue.start = this.start;
        cue.end = this.end;
        cue.text = this.text;

        return cue;
    }

    @Override
    public int compareTo(SubtitleCue another) {
        // A null argument returns -1, which places this cue before it.
        if (another == null) {
            return -1;
        }

        // Any two negative start times compare as equal; otherwise the result follows the start
        // difference, so 5000 against 2000 gives 3000 and the later cue sorts after.
        if (start < 0 && another.start < 0) {
            return 0;
        }

        return (int) (start - another.start);
    }
}
