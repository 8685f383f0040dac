/*
 * Lazily created single logger whose log method discards its input, so nothing is stored and
 * getLog returns an empty string.
 */
package app.smart;

import java.util.ArrayList;
import java.util.List;

public class Logger2 {

    private static Logger2 instance = null;

    private List<String> logs = new ArrayList<>();

    private static final boolean debugEnabled = false;

    private Logger2 () {

    }

    public static Logger2 getInstance () {
        if (instance == null) {
            instance = new Logger2();
        }
        return instance;
    }

    // 日志记录已关闭，不做任何处理
    public void log (String log) {
    }

    public String getLog (int line) {
        // Counts that are out of range, including zero or negative ones, are clamped to the number
        // of stored lines.
        if (line > logs.size() || line <= 0) {
            line = logs.size();
        }
        StringBuffer log = new StringBuffer();
        for (int i=0; i<line; i++) {
            log.append(logs.get(i));
            log.append("\n");
        }
        return log.toString();
    }

}
