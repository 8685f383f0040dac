/*
 * Turns a SubRip stream into a list of cues. Each line does one of three things: a timing line
 * opens a new cue, a blank line closes the open cue, and any other line adds trimmed text to the
 * open cue. The open cue and its text buffer are the only state carried from line to line. add
 * flushes them whenever a cue ends, including at the end of the stream.
 */
package app.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.subtitle.SubtitleCue;

/**
 * SubRip (.srt) parser: numbered blocks of "HH:MM:SS,mmm --> HH:MM:SS,mmm" and text lines, separated by blank lines.
 * Cues that fail {@link SubtitleCue#check()} are dropped; the result is sorted by start time.
 */
public class DefaultSubtitleParser implements SubtitleParser {
    /**
     * Groups 1 to 4 hold the start hours, minutes, seconds and fraction, and groups 5 to 8 hold
     * the same for the end. A comma or a dot may separate the fraction, and find lets the timing
     * sit anywhere in the line.
     */
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");

    @Override
    public List<SubtitleCue> parser(InputStream stream, String encoding) throws IOException {
        List<SubtitleCue> cues = new ArrayList<SubtitleCue>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding));
        SubtitleCue cue = null;
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            Matcher m = TIMES.matcher(line);
            // A timing line with no blank line before it still closes and stores the previous cue
            // first.
            if (m.find()) {
                add(cues, cue, text);
                cue = new SubtitleCue(millis(m, 1), millis(m, 5), "");
                text.setLength(0);
            } else if (line.trim().length() == 0) {
                add(cues, cue, text);
                cue = null;
                text.setLength(0);
            } else if (cue != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(line.trim());
            }
        }
        add(cues, cue, text);
        Collections.sort(cues);
        return cues;
    }

    private static void add(List<SubtitleCue> cues, SubtitleCue cue, StringBuilder text) {
        if (cue != null) {
            cue.setText(text.toString());
            if (cue.check()) {
                cues.add(cue);
            }
        }
    }

    /**
     * Fraction digits are padded on the right, so 01:02:03,5 gives ((1*60+2)*60+3)*1000+500 =
     * 3723500 ms.
     */
    private static long millis(Matcher m, int group) {
        String ms = m.group(group + 3);
        while (ms.length() < 3) {
            ms = ms + "0";
        }
        return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
                + Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(ms);
    }
}
