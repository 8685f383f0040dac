/*
 * Reports a second tap on the same id within one second, using static state that every caller
 * shares.
 */
package app.dialog;

public class DoubleClickGuard {

    private static final long DOUBLE_CLICK_INTERVAL = 1000;
    private static int lastClickId = -1;
    private static long lastClickTime;

    private static boolean checkDoubleClick(int id, long interval) {
        boolean isDoubleClick = false;
        long now = System.currentTimeMillis();
        long lastTime = lastClickTime;
        // Because of lastTime > 0, the first call after start is never a double click; id 5 at
        // 1000 ms and again at 1800 ms gives 800 < 1000, so true.
        if (lastClickId == id && lastTime > 0 && now - lastTime < interval) {
            isDoubleClick = true;
        }
        lastClickTime = now;
        lastClickId = id;
        return isDoubleClick;
    }

    public static boolean isFastDoubleClick() {
        return checkDoubleClick(-1, DOUBLE_CLICK_INTERVAL);
    }

    public static boolean isFastDoubleClick(int id) {
        return checkDoubleClick(id, DOUBLE_CLICK_INTERVAL);
    }
}
