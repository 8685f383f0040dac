package app.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.subtitle.SubtitleCue;

/**
 * Reads subtitle cues from a stream.
 */
public interface SubtitleParser {
    List<SubtitleCue> parser(InputStream stream, String encoding) throws IOException;
}
