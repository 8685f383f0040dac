/*
 * Loads subtitle cues from a URL on a background thread and answers cue lookups by playback time.
 * build stores the context and URL, starts a DownloadThread given the loader, and returns without
 * waiting. run downloads and parses the file into the shared cue list, and the volatile loading
 * flag marks that the load is in progress. While loading, or when no cues were parsed, lookups
 * return an empty cue; otherwise they subtract the offset, check the last matched cue, and then
 * scan the list.
 */
package app.subtitle;

import android.content.Context;
import android.text.SpannableString;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.parser.DefaultSubtitleParser;
import app.parser.SubtitleParser;
import download.DownloadThread;

/**
 * @ClassName: SubtitleLoader
 * @Description: 字幕加载器
 */

public class SubtitleLoader implements Runnable {
    private static final String ENCODING = "unicode";

    private SubtitleLoader() {
    }

    private SubtitleParser createParser(String url) {
        return new DefaultSubtitleParser();
    }

    private InputStream openStream(Context context, String url) throws MalformedURLException, IOException {
        final URL url_ = new URL(url);
        // The connection is wrapped by Firebase Performance instrumentation, and then timeouts of
        // 3 s to connect and 10 s to read are set.
        final URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url_.openConnection());

        connection.setConnectTimeout(3000);
        connection.setReadTimeout(10000);
        connection.setDoInput(true);
        connection.connect();

        return connection.getInputStream();
    }

    private Context context = null;
    private String url = null;
    private long offset = 0L;
    private volatile boolean loading = false;
    /**
     * Copy-on-write, so findSubtitleInfo can iterate while run adds parsed cues without a
     * ConcurrentModificationException.
     */
    private final List<SubtitleCue> cues = new CopyOnWriteArrayList<SubtitleCue>();
    private SubtitleCue lastCue = null;

    public static SubtitleLoader build(Context context, String url) {
        final SubtitleLoader loader = new SubtitleLoader();

        loader.context = context;
        loader.url = url;

        DownloadThread load = new DownloadThread(loader);

        load.start();

        return loader;
    }

    public CharSequence findSubtitle(int second) {
        CharSequence result = "";

        // Seconds become milliseconds here: second 12 looks up 12000 ms.
        SubtitleCue info = this.findSubtitleInfo(second * 1000);

        if (info != null) {
            String text = info.getText();

            if (text != null && text.trim()
                    .length() > 0) {
                result = new SpannableString(text.trim());
            }
        }

        return result;
    }

    public SubtitleCue findSubtitleInfo(long millisecond) {
        SubtitleCue result = null;

        if (loading) {
            result = new SubtitleCue(0, 0, "");
        } else {
            if (cues != null && !cues.isEmpty()) {
                // At 12000 ms with an offset of 2000, the cue covering 10000 ms is chosen, so a
                // positive offset shows cues later.
                millisecond = millisecond - offset;

                if (lastCue != null) {
                    // Start is inclusive and end is exclusive: a cue from 1000 to 3000 matches
                    // 2999 but not 3000.
                    if (millisecond >= lastCue.getStart() && millisecond < lastCue.getEnd()) {
                        result = lastCue;
                    } else {
                        lastCue = null;
                    }
                }

                if (result == null) {
                    for (SubtitleCue cue : cues) {
                        if (millisecond >= cue.getStart() && millisecond < cue.getEnd()) {
                            // Returns a clone of the first matching cue in list order and
                            // remembers it for the next call; when nothing matches, the result is
                            // null.
                            result = cue.clone();
                            lastCue = result;
                            break;
                        }
                    }
                }
            } else {
                result = new SubtitleCue(0, 0, "");
            }
        }

        return result;
    }

    public long getOffset() {
        return offset;
    }

    @Override
    public void run() {
        loading = true;
        cues.clear();

        InputStream stream = null;
        List<SubtitleCue> result = null;

        try {
            if (url.contains("http://")) {
                stream = openStream(context, url);

                SubtitleParser parser = createParser(url);

                result = parser.parser(stream, ENCODING);

                cues.addAll(result);
            } else {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            // A failed load leaves the cue list empty.
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }

            // Cleared in finally, so lookups stop returning the placeholder cue whether the load
            // succeeded or failed.
            loading = false;
        }
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
