/*
 * Holds the progress counters that a loader updates while copying, and turns them into display
 * strings for size, percent, rate and remaining time. getRate both resets the per-tick byte count
 * and sets speedKb, which getRemainTime then uses. The speed limit is copied from
 * UpdateManager.config on request and cleared back to -1.
 */
package app.download;

import android.widget.ProgressBar;

import app.net.UpdateProgressListener;
import util.MathUtil;
import update.UpdateManager;
import cn.drarito.framework.base.util.Logger;

public abstract class ProgressLoader {
    public int bytesInInterval = 0;
    public int speedKb = 1;
    public int downloadedBytes = 0;
    public String sizeMb = "0.0";
    public int totalBytes = 0;
    public boolean stopped = false;
    public ProgressBar progressBar = null;
    public UpdateProgressListener listener = null;
    public String label = null;
    /**
     * A value of -1 means no limit; the throttle only acts on values from 1 to 512.
     */
    public int speedLimitKb = -1;

    private String padTwo(int value) {
        String str2 = String.valueOf(value);
        if (value < 10) {
            return "0" + str2;
        } else return str2;
    }

    /**
     * Formats total seconds as hh:mm:ss; 3700 seconds gives 61 minutes, so h=1, m=1, s=40 and the
     * result is "01:01:40".
     */
    private String formatHms(int minutes, int seconds) {
        int h = minutes / 60;
        int m = minutes % 60;
        String m_s = padTwo(m);
        String h_s = padTwo(h);
        String s = padTwo(seconds % 60);
        return h_s + ":" + m_s + ":" + s;
    }

    private String formatMinutes(int minutes, int seconds) { // 00:mm:ss
        String m_s = padTwo(minutes);
        String s = padTwo(seconds % 60);
        return "00" + ":" + m_s + ":" + s;
    }

    public int getIntSize() {
        return totalBytes;
    }

    public String getPercent() {
        // The ratio is rounded to three places before scaling; a third done gives 333/1000*100,
        // about 33.3, before decimalFormat is applied.
        double percent = Math.round((float) downloadedBytes / totalBytes * 1000.0F) / 1000.0 * 100.0;
        return MathUtil.decimalFormat.format(percent) + "%";
    }

    public String getRate() {
        // Integer division truncates: 921600 bytes gives 900 KB, which is above 850, so 900/1024
        // rounds to 0.9 MB/s; 5000 bytes gives 4 KB, shown as 4096.0 B/s.
        speedKb = bytesInInterval / 1024;
        bytesInInterval = 0;
        if (speedKb > 850) {
            double mb = speedKb / 1024.0D;
            return String.valueOf((double) Math.round(mb * 10.0D) / 10.0D) + " MB/s";
        } else if (speedKb <= 8) {
            double b = speedKb * 1024.0D;
            return String.valueOf((double) Math.round(b * 10.0D) / 10.0D) + " B/s";
        } else {
            return String.valueOf(speedKb) + " KB/s";
        }
    }

    public String getRemainTime() {
        int remainBytes = totalBytes - downloadedBytes;
        // A zero speed returns all zeros rather than dividing by zero.
        if (speedKb == 0) {
            return "00:00:00";
        }
        // The divisor is stored back into speedKb as bytes per second until getRate runs again.
        // For example, 3,072,000 bytes left at 100 KB/s gives 30 seconds and 0 minutes, which
        // formatHms renders as "00:00:30".
        int remainSeconds = remainBytes / (speedKb *= 1024);
        int remainMinutes = remainSeconds / 60;
        if (remainMinutes > 0 && remainMinutes < 60) {
            return formatMinutes(remainMinutes, remainSeconds);
        } else {
            return formatHms(remainMinutes, remainSeconds);
        }
    }

    public String getStrSize() {
        return sizeMb + "MB";
    }

    public void setOnDownloadListener(UpdateProgressListener listener) {
        // Only the first listener set is kept, and later calls are ignored.
        if (this.listener == null) {
            this.listener = listener;
        }
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Reads the current limit from config at call time; later config changes need another call.
     */
    public void speedLimit() {
        speedLimitKb = UpdateManager.config.speedLimitKb;
        Logger.i("itv.upgrade.AbsLoader", "decrypt speend limit : " + String.valueOf(speedLimitKb) + "KB/s");
    }

    public void speedFull() {
        speedLimitKb = -1;
        Logger.i("itv.upgrade.AbsLoader", "decrypt speend full");
    }

    public void stop() {
        stopped = true;
    }
}
