/*
 * Moves transport-stream data from the native multicast client into NativeSocket's shared ring,
 * and decides when to report errors or ask for a fallback. Each tick pulls bytes into an 8MB
 * staging buffer and parses the native JSON info into the public statistics fields. It then copies
 * the bytes in 188-byte packets into NativeSocket.buffers through received, but only when the ring
 * has room. The same tick runs stall, shortage, no-data and lost-rate checks, and each passes its
 * own code to switchToBackupUdp. Every startPlay begins with stop, which cancels the timer, stops
 * the native client and zeroes the ring positions shared through NativeSocket's static counters.
 */
package com.jaldelio.playProxy.utils;

import com.jaldelio.playProxy.M3u8Proxy;
import com.jaldelio.playProxy.PlayProxyConfig;

import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Drives the native multicast client: startPlay configures and starts it, a daemon Timer polls it
 * every timerPeriod ms into the shared ring, and switchToBackupUdp allows a single switch to the backup
 * source.
 */
public class NativeSocketDrm {
    /**
     * Byte offset inside the current ring array; it steps by 188 and wraps at bufferSize, which is
     * 42 × 188.
     */
    private int packetOffset = 0;
    /**
     * Index of the ring array being filled; wraps from bufferCount - 1 to 0.
     */
    private int bufferIndex = 0;
    private boolean firstPackageReceived = false;
    private boolean udpTimeout = false;
    private boolean bufferTimeout = false;
    /**
     * Time of the last once-per-second check in received; 0 means the next full array only starts
     * the clock.
     */
    private long lastSpeedTime = 0;
    /**
     * Consecutive ticks whose data was discarded; changed only inside bufferIsNotEnough.
     */
    private long notEnoughCount = 0;

    /**
     * Bytes fetched since the last stop, including bytes later discarded for lack of ring space.
     */
    public long receivedBytes = 0;
    public String mcInfo = "";
    public int downloadSpeed = 0;
    public float lastLostRate = 0F;
    public float maxLostRate = 0F;
    public float avgLostRate = 0F;
    public int delayTime = -1;
    public int liveServerTime = 0;
    public int errorType = 0;
    public int errorNo = 0;
    public int fccEnabled = -1;
    public int patChanged = 0;
    public int pmtChanged = 0;
    public boolean fccUsed = false;
    public boolean isBackup = false;
    public String networkDevice = "";
    public String keyUrl = "";
    public String userAgent = "";
    public String urlFragment = "";
    public String userCertFilePath = "";
    public String userKeyFilePath = "";

    private String ip = "";
    private int port = 0;
    private String bakIp = "";
    private int bakPort = 0;
    private String multicastIp = "";
    private int multicastPort = 0;
    private boolean backupDisabled = true; // false while a switch to the backup source is still possible
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Cleared while a tick runs; stopTimer polls it to wait for that tick.
     */
    private boolean taskFinished = true;
    private int timerPeriod = 40;

    /**
     * noDataMs, udpTimeoutMs and bufferTimeoutMs grow together by timerPeriod per tick without
     * data; stallMs grows while the reader does not move.
     */
    private int noDataMs = 0;
    private int udpTimeoutMs = 0;
    private int bufferTimeoutMs = 0;
    private int stallMs = 0;
    /**
     * Reader position seen on the previous tick, used for stall detection.
     */
    private long previousPacketCount = 0;

    private byte[] buffer = new byte[8388608]; // 8MB


    public native void setMCKeyUrl(String value);
    public native void setMCUserAgent(String value);
    public native void setMCUrlFragment(String value);
    public native void setMCUserCertFilePath(String value);
    public native void setMCUserKeyFilePath(String value);
    public native void setMCNetworkDevice(String value);
    public native void setMCAudioIdentifier(int value);
    public native void setMCUrl(String value);
    public native void setMCFCCUrl(String value);
    public native boolean MCPlay();
    public native void MCStop();
    public native int getMCSamples(byte[] bytes);
    public native String getMCInfo();
    public native void itvMCClearLostRate();

    private void startPlay(String ip, int port, String multicastIp, int multicastPort) {
        // Stopping first means a restart, including the backup switch, never copies into the ring
        // with old positions or alongside an old timer.
        stop();

        downloadSpeed = 0;
        lastLostRate = 0F;
        maxLostRate = 0F;
        avgLostRate = 0F;
        delayTime = -1;
        liveServerTime = 0;
        errorType = 0;
        errorNo = 0;
        fccEnabled = -1;
        patChanged = 0;
        pmtChanged = 0;

        // Clears the discard count so shortages from the previous source don't count toward the
        // limit.
        bufferIsNotEnough(1);
        // The timer starts before MCPlay, but early empty ticks don't grow the no-data counters
        // because stop left packetCount at 0.
        startTimer();

        String url = String.format(Locale.US, "udp://%s:%d", ip, port);
        int bakMultiRole = PlayProxyConfig.bakMultiRole;
        // bakMultiRole 1 or 2 replaces the passed address with the backup one.
        if (bakMultiRole == 1 || bakMultiRole == 2) {
            url = String.format(Locale.US, "udp://%s:%d", bakIp, bakPort);
        }
        LogUtils.debug("m3u8", String.format(Locale.US, "udp url: %s", url));
        setMCUrl(url);

        // FCC is used only with a multicast address and a positive port, and never on the backup
        // source.
        if (CommonUtils.isNullOrEmpty(multicastIp) || multicastPort <= 0 || isBackup) {
            fccUsed = false;
        }
        else {
            fccUsed = true;
        }
        // fcc url: mIp:mPort, optionally followed by #ip:port of the primary or backup source
        if (fccUsed && PlayProxyConfig.enableFcc) {
            String fccUrl = String.format(Locale.US,"%s:%d", multicastIp, multicastPort);
            bakMultiRole = PlayProxyConfig.bakMultiRole;
            // Role 1 plays the backup address but points FCC at the primary one; role 2 points
            // both at the backup.
            if (bakMultiRole == 1) {
                fccUrl = String.format(Locale.US, "%s#%s:%d", fccUrl, this.ip, this.port);
            }
            else if (bakMultiRole == 2) {
                fccUrl = String.format(Locale.US, "%s#%s:%d", fccUrl, bakIp, bakPort);
            }

            LogUtils.debug("m3u8", String.format(Locale.US, "fcc url: %s", fccUrl));
            setMCFCCUrl(fccUrl);
        }

        // The network device is set only when one was given; the DRM settings are always passed,
        // empty strings included.
        if (!CommonUtils.isNullOrEmpty(networkDevice)) {
            setMCNetworkDevice(networkDevice);
        }

        setMCKeyUrl(keyUrl);
        setMCUserAgent(userAgent);
        setMCUrlFragment(urlFragment);
        setMCUserCertFilePath(userCertFilePath);
        setMCUserKeyFilePath(userKeyFilePath);

        LogUtils.debug("m3u8", "MCPlay start");
        // The result is only logged; playback is judged afterwards from what the timer polls.
        boolean mcPlayResult = MCPlay();
        LogUtils.debug("m3u8", String.format(Locale.US, "MCPlay end: %b", mcPlayResult));
    }

    private void startTimer() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                taskFinished = false;
                try {
                    // Byte count written into buffer; 0 or less is handled below as a tick without
                    // data.
                    int lastSamples = getMCSamples(buffer);

                    // Recorded once, on the first tick with data, while firstSampleTime is still 0.
                    if (lastSamples > 0 && PlayProxyConfig.firstSampleTime == 0) {
                        PlayProxyConfig.firstSampleTime = TimeUtils.getElapsedMS();
                        LogUtils.debug("m3u8", String.format(Locale.US, "start play timestamp: %d, first sample timestamp: %d, offset: %d", PlayProxyConfig.playStartTime, PlayProxyConfig.firstSampleTime, PlayProxyConfig.firstSampleTime - PlayProxyConfig.playStartTime));
                    }

                    receivedBytes += lastSamples;
                    LogUtils.verbose("m3u8", String.format(Locale.US,"getMCSamples: %d", lastSamples));

                    mcInfo = getMCInfo();
                    LogUtils.verbose("m3u8", String.format(Locale.US,"getMCInfo: %s", mcInfo));

                    // getInt and getDouble throw on a missing or non-numeric key, and the catch
                    // then skips the rest of the tick, so the samples already fetched are not
                    // copied into the ring.
                    JSONObject jsonObject = new JSONObject(mcInfo);

                    downloadSpeed = jsonObject.getInt("DownloadSpeed");

                    lastLostRate = (float) jsonObject.getDouble("CurrentLostRate");
                    maxLostRate = (float) jsonObject.getDouble("MaxLostRate");
                    avgLostRate = (float) jsonObject.getDouble("AvgLostRate");

                    delayTime = jsonObject.getInt("MCDelayTime");

                    liveServerTime = jsonObject.getInt("LiveServerTime");

                    errorType = jsonObject.getInt("ErrorType");
                    errorNo = jsonObject.getInt("ErrorNo");

                    // Taken once per start, and only from a tick that carried data.
                    if (lastSamples > 0 && fccEnabled == -1 && jsonObject.has("FCCEnabled")) {
                        fccEnabled = jsonObject.getInt("FCCEnabled");
                    }

                    // These keep their last reported value while the key is absent, so a 1 logs
                    // 5010 on every tick until a poll reports otherwise or startPlay resets it.
                    if (jsonObject.has("PATChanged")) {
                        patChanged = jsonObject.getInt("PATChanged");
                    }

                    if (jsonObject.has("PMTChanged")) {
                        pmtChanged = jsonObject.getInt("PMTChanged");
                    }

                    FileOutputStream stream = LogUtils.logStream;
                    if (stream != null) {
                        try {
                            stream.write(buffer, 0, lastSamples);
                        }
                        catch (Exception ex) {
                            LogUtils.verbose("m3u8", String.format(Locale.US, "dump video failed: %s", ex.toString()));
                        }
                    }

                    // Arrays not waiting for the reader, times bytes per array. With packetCount
                    // 100 and lastPacketCount 40, 60 arrays wait and (640 - 60) × 7896 = 4,579,680
                    // bytes are free.
                    long unusedBytes = (NativeSocket.bufferCount - (NativeSocket.packetCount - NativeSocket.lastPacketCount)) * NativeSocket.bufferSize;
                    // A tick that does not fit is dropped whole, not copied in part, and the
                    // discard is counted; a tick that fits clears the count.
                    if (unusedBytes == 0 || unusedBytes < lastSamples) {
                        bufferIsNotEnough(0);
                        LogUtils.verbose("m3u8", String.format(Locale.US, "buffer is not enough(discard the data), %d, %d, %d", unusedBytes, lastSamples, notEnoughCount));
                    }
                    else {
                        bufferIsNotEnough(1);
                        received(buffer, lastSamples);
                    }

                    // the consumer position has not moved since the last tick
                    if (NativeSocket.lastPacketCount != 0 && NativeSocket.lastPacketCount != NativeSocket.packetCount && NativeSocket.lastPacketCount == previousPacketCount) {
                        stallMs += timerPeriod;
                    }
                    else {
                        stallMs = 0;
                    }
                    previousPacketCount = NativeSocket.lastPacketCount;

                    // stallMs is not reset when this fires, so the check repeats on each later
                    // tick while the reader stays stuck.
                    if (stallMs > PlayProxyConfig.bufferMaxMs) {
                        if (!switchToBackupUdp("2105")) {
                            LogUtils.error("m3u8_err_throw", "2105");
                        }
                    }

                    // Cleared before switchToBackupUdp, so the check does not fire again on the next tick.
                    if (NativeSocket.bufferIsNotEnough(-1)) {
                        NativeSocket.bufferIsNotEnough(1);
                        if (!switchToBackupUdp("2104")) {
                            LogUtils.error("m3u8_err_throw", "2104");
                        }
                    }

                    // Counting starts only after the first full array of this start, so the wait
                    // for first data after MCPlay never counts as a timeout.
                    if (lastSamples <= 0 && NativeSocket.packetCount != 0) {
                        noDataMs += timerPeriod;
                        udpTimeoutMs += timerPeriod;
                        bufferTimeoutMs += timerPeriod;
                    }
                    else {
                        noDataMs = 0;
                        udpTimeoutMs = 0;
                        bufferTimeoutMs = 0;
                    }

                    // noDataMs keeps growing after this fires, so a refused switch logs 2101 again
                    // on each tick until data returns.
                    if (noDataMs > PlayProxyConfig.socketTimeoutMs) {
                        if (!switchToBackupUdp("2101")) {
                            LogUtils.error("m3u8_err_throw", "2101");
                        }
                    }

                    // Each notice is logged once per outage: the flag blocks repeats until a tick
                    // with data logs the matching recovery notice and clears it.
                    if (!udpTimeout && udpTimeoutMs > PlayProxyConfig.udpTimeoutLimitMs) {
                        LogUtils.info("m3u8_info_throw_UdpTimeout", "0");
                        udpTimeoutMs = 0;
                        udpTimeout = true;
                    }
                    if (udpTimeout && lastSamples > 0) {
                        LogUtils.info("m3u8_info_throw_UdpTimeoutOk", "0");
                        udpTimeout = false;
                    }
                    if (!bufferTimeout && bufferTimeoutMs > PlayProxyConfig.bufferTimeoutLimitMs) {
                        LogUtils.info("m3u8_info_throw_UdpTimeoutForBuffer", "0");
                        bufferTimeoutMs = 0;
                        bufferTimeout = true;
                    }
                    if (bufferTimeout && lastSamples > 0) {
                        LogUtils.info("m3u8_info_throw_UdpTimeoutForBufferOk", "0");
                        bufferTimeout = false;
                    }

                    if (patChanged == 1 || pmtChanged == 1) {
                        LogUtils.warn("m3u8", String.format(Locale.US, "patChanged:%d, pmtChanged:%d", patChanged, pmtChanged));
                        LogUtils.error("m3u8_err_throw", String.valueOf(5010));
                    }
                }
                catch (Exception ex) {
                    LogUtils.warn("m3u8", "get so data failed: " + ex.toString());
                }
                // Reached after the catch as well, so stopTimer is not left waiting after a failed
                // tick.
                taskFinished = true;
            }
        };
        // A daemon Timer does not keep the process alive; this schedule runs with fixed delay, and
        // the first tick comes 40 ms after start.
        timer = new Timer(true);
        timer.schedule(timerTask, timerPeriod, timerPeriod);
    }

    private void stopTimer() {
        noDataMs = 0;
        udpTimeoutMs = 0;
        bufferTimeoutMs = 0;

        if (timerTask != null) {
            // Cancelling does not interrupt a tick already running, hence the wait below.
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        LogUtils.debug("m3u8", "stop timer start");
        // wait up to 500ms for a running task to finish
        int maxCount = 50;
        int count = 0;
        // 50 checks 10 ms apart cap the wait at about 500 ms; after that, stop goes on even if the
        // tick has not finished.
        while (!taskFinished && count < maxCount) {
            count++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        LogUtils.debug("m3u8", "stop timer end");
    }

    /**
     * synchronized because the timer thread and NativeSocket callers share the count. Any reset
     * other than 0 or 1 is a query. If bufferMinMs were 2000, the limit would be 2000 / 40 = 50,
     * and the query would turn true on the 51st discarded tick in a row.
     */
    public synchronized boolean bufferIsNotEnough(int reset) {
        if (reset == 0) {
            notEnoughCount++;
            return false;
        }
        if (reset == 1) {
            notEnoughCount = 0;
            return false;
        }
        return notEnoughCount > (PlayProxyConfig.bufferMinMs / timerPeriod);
    }

    public void received(byte[] bytes, int size) {
        // Any nonzero error except type 1 with number 2 skips the copy and asks for a fallback
        // with 2102; the values come from this tick's poll.
        if (errorNo != 0 && (errorType != 1 || errorNo != 2)) {
            LogUtils.error("m3u8_err_udp", String.format(Locale.US, "errorType: %d, errorNo: %d", errorType, errorNo));
            if (!switchToBackupUdp("2102")) {
                LogUtils.error("m3u8_err_throw", "2102");
            }
            return;
        }

        long now = TimeUtils.getCurrentTimestamp();

        // Logged once per start, because stop clears the flag, on the first copy after the native
        // info reports a delay of 0 or more.
        if (!firstPackageReceived && (delayTime > -1)) {
            firstPackageReceived = true;
            LogUtils.debug("m3u8", String.format(Locale.US, "received first package: %d ms", delayTime));
            LogUtils.info("m3u8_info_throw_MultiDelay", String.valueOf(delayTime));
        }

        // copy 188-byte TS packets into the ring of shared buffers
        int packetCount = size / 188;
        for (int i = 0; i < packetCount; i++) {
            // stopTimer nulls timer on another thread, which ends the copy early once a stop has
            // begun.
            if (timer == null) {
                break;
            }

            System.arraycopy(bytes, (i * 188), NativeSocket.buffers.get(bufferIndex), packetOffset, 188);
            packetOffset += 188;
            // An array is full after 42 packets, and only then does NativeSocket.packetCount rise,
            // so it counts complete arrays only.
            if (packetOffset == NativeSocket.bufferSize) {
                bufferIndex++;
                if (bufferIndex > (NativeSocket.bufferCount - 1)) {
                    bufferIndex = 0;
                }
                packetOffset = 0;
                NativeSocket.packetCount++;
                // Adds 7896 / 1316 = 6 per array.
                NativeSocket.receivedPacketCount += NativeSocket.bufferSize / NativeSocket.packetSize;

                if (lastSpeedTime == 0) {
                    lastSpeedTime = now;
                }
                else {
                    // These checks run at most once per second and only when an array completes,
                    // so they pause while no data arrives.
                    if (now - lastSpeedTime > 1000) {
                        // Integer division: a downloadSpeed of 8,005 reports 1,000.
                        M3u8Proxy.getInstance().setDownloadSpeedLastSecond(downloadSpeed / 8);
                        lastSpeedTime = now;
                        LogUtils.verbose("m3u8", String.format(Locale.US, "received: %.2f MB", (receivedBytes / 1024f / 1024f)));
                        LogUtils.verbose("m3u8", String.format(Locale.US,"current MCInfo: %s", mcInfo));

                        if (lastLostRate >= PlayProxyConfig.udpLostRate) {
                            if (!switchToBackupUdp("2103")) {
                                LogUtils.error("m3u8_err_throw", "2103");
                            }
                        }
                    }
                }
            }
        }
    }

    public void start(
            String ip,
            int port,
            String multicastIp,
            int multicastPort,
            String bakIp,
            int bakPort
    ) {
        // startPlay and switchToBackupUdp read the backup address from these fields, so it must be
        // stored before them.
        this.ip = ip;
        this.port = port;
        this.bakIp = bakIp;
        this.bakPort = bakPort;
        this.multicastIp = multicastIp;
        this.multicastPort = multicastPort;

        // Without a usable backup, bakMultiRole is forced to 0 globally, so startPlay never
        // substitutes an empty backup address.
        if (CommonUtils.isNullOrEmpty(bakIp) || bakPort == 0) {
            LogUtils.debug("m3u8", "no bakip or bakport, so bakMultiRole adjust to 0");
            PlayProxyConfig.bakMultiRole = 0;
        }

        // Fallback is armed only with a valid backup and bakMultiRole 0.
        if (CommonUtils.isNullOrEmpty(bakIp) || bakPort <= 0 || PlayProxyConfig.bakMultiRole != 0) {
            backupDisabled = true;
        }
        else {
            backupDisabled = false;
        }

        LogUtils.debug("m3u8", String.format(Locale.US, "udp params, ip:%s, port:%d, mIp:%s, mPort:%d, bakip:%s, bakport:%d", ip, port, multicastIp, multicastPort, bakIp, bakPort));

        // Cleared before startPlay so that FCC can be used on the primary source.
        isBackup = false;
        startPlay(ip, port, multicastIp, multicastPort);
    }

    public boolean switchToBackupUdp(String error) {
        // Only "2001" switches, and at most once per start, because backupDisabled is set true.
        if (!backupDisabled && error.equalsIgnoreCase("2001")) {
            backupDisabled = true;
            // Set before startPlay so its fccUsed check sees the backup flag and leaves FCC off.
            isBackup = true;
            LogUtils.warn("m3u8", "error: " + error + ", ready to play backup udp");
            startPlay(bakIp, bakPort, multicastIp, multicastPort);
            return true;
        }
        return false;
    }

    public void stop() {
        NativeSocket.stopCount++;
        // The timer is stopped and waited on before MCStop, so a tick in progress normally
        // finishes before the native client stops.
        stopTimer();

        LogUtils.debug("m3u8", "MCStop start");
        MCStop();
        LogUtils.debug("m3u8", "MCStop end");

        // Ring positions and the shared counters return to zero, so the next start fills the ring
        // from array 0 and the reader position starts over too.
        packetOffset = 0;
        bufferIndex = 0;
        NativeSocket.packetCount = 0;
        NativeSocket.lastPacketCount = 0;
        NativeSocket.receivedPacketCount = 0;
        lastSpeedTime = 0;
        firstPackageReceived = false;
        udpTimeout = false;
        bufferTimeout = false;
        receivedBytes = 0;
    }
}
