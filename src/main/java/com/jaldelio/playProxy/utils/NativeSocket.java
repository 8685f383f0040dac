/*
 * Holds the shared receive ring and gives a static front end over one NativeSocketDrm instance. At
 * class load it allocates bufferCount arrays of bufferSize bytes. NativeSocketDrm fills these as a
 * ring and raises packetCount for each full array, while a reader raises lastPacketCount, so the
 * difference is the number of full arrays not yet read. start, switchToBackupUdp and stop forward
 * to the instance and keep the running flag. The getters return what its poll last stored, and
 * resetFields and clearLostRate put those values back to defaults.
 */
package com.jaldelio.playProxy.utils;

import android.content.Context;
import android.net.Uri;

import com.jaldelio.playProxy.M3u8Proxy;
import com.jaldelio.playProxy.PlayProxyConfig;
import com.jaldelio.playProxy.model.ArchType;
import com.jaldelio.playProxy.model.SpeedInfo;

import java.util.ArrayList;

public class NativeSocket {
    /**
     * 1316 bytes, seven 188-byte TS packets; bufferSize is a whole multiple of it.
     */
    public static int packetSize = 188 * 7; // 1316;
    public static int bufferCount = 640;
    /**
     * Raised by NativeSocketDrm.received once per full array and zeroed by its stop together with
     * the ring index, so the array being filled is packetCount % bufferCount.
     */
    public static long packetCount = 0;
    /**
     * Reader position; the poll treats packetCount - lastPacketCount as full arrays waiting, and
     * an unchanged value while that is non-zero as a stall.
     */
    public static long lastPacketCount = 0;
    /**
     * 7896 bytes, so each array holds 42 TS packets and the ring takes 640 × 7896 = 5,053,440
     * bytes.
     */
    public static int bufferSize = packetSize * 6;
    /**
     * Bytes behind one packetCount step (one filled buffer).
     */
    public static int udpPacketLength = bufferSize;
    /**
     * Counts received packets of packetSize bytes; goes back to 0 on every stop.
     */
    public static long receivedPacketCount = 0;
    public static ArrayList<byte[]> buffers = new ArrayList<>();
    /**
     * Raised on every NativeSocketDrm.stop, including the one startPlay runs before each start or
     * backup switch.
     */
    public static int stopCount = 0;

    /**
     * Set by start and by switchToBackupUdp even when the switch is refused; cleared by stop.
     */
    public static boolean running = false;

    static {
        // The ring is filled before drm is created, so the instance never copies into an empty
        // list.
        LogUtils.debug("m3u8", "create buffer start: " + (bufferCount * bufferSize));
        buffers.clear();
        for(int i = 0; i < bufferCount; i++) {
            byte[] b = new byte[bufferSize];
            buffers.add(b);
        }
        LogUtils.debug("m3u8", "create buffer end");

        drm = new NativeSocketDrm();
    }

    /**
     * Declared without an initializer, so the value assigned in the static block above stands;
     * adding "= null" here would reset it after that block runs.
     */
    private static NativeSocketDrm drm;

    public native static String getDomainIp(String domain);
    public native static String getLocalIp();
    public native static String getLocalIp2();
    public native static String getLocalIp3();

    public static boolean bufferIsNotEnough(int reset) {
        return drm.bufferIsNotEnough(reset);
    }

    private native static int getSpeed(String hostname, String url, int port, SpeedInfo speedInfo);

    /**
     * Both sides are cleared because the next poll overwrites these fields from the native info,
     * which would undo a Java-only reset.
     */
    public static void clearLostRate() {
        drm.lastLostRate = 0f;
        drm.maxLostRate = 0f;
        drm.avgLostRate = 0f;

        drm.itvMCClearLostRate();
    }

    /**
     * Splits url into host, port and path plus query, and the native probe fills speedInfo. For
     * example, host h with no port, path /live/a.m3u8 and query x=1 gives port 80 and path
     * /live/a.m3u8?x=1. Any exception is swallowed and the SpeedInfo is returned as constructed.
     */
    public static SpeedInfo getSpeed(Context context, String url, ArchType archType, boolean fromAss) {
        SpeedInfo speedInfo = new SpeedInfo();
        try {
            Uri uri = Uri.parse(url);
            String hostname = uri.getHost();
            int port = uri.getPort();
            // Uri.getPort gives -1 when the URL names no port.
            if (port < 0) {
                port = 80;
            }

            String path = uri.getPath();
            String query = uri.getQuery();
            if (query != null) {
                if (query == "") {
                    path += "?";
                }
                else {
                    path += "?" + query;
                }
            }
            // A URL without a path still sends a request target of /.
            if (CommonUtils.isNullOrEmpty(path)) {
                path = "/";
            }
            // The proxy is initialised before the native probe runs; the probe's int result is
            // ignored.
            M3u8Proxy.getInstance().init(context, archType, fromAss);
            getSpeed(hostname, path, port, speedInfo);
        }
        catch (Exception ex) {}
        return speedInfo;
    }

    public static void setAudioIdentifier(int identifier) {
        drm.setMCAudioIdentifier(identifier);
    }

    public static void setMultiNetworkDevice(String networkDevice) {
        drm.networkDevice = networkDevice;
    }

    public static void setUdpDrmParams(
            String keyUrl,
            String userAgent,
            String urlFragment,
            String userCertFilePath,
            String userKeyFilePath
    ) {
        drm.keyUrl = keyUrl;
        drm.userAgent = userAgent;
        drm.urlFragment = urlFragment;
        drm.userCertFilePath = userCertFilePath;
        drm.userKeyFilePath = userKeyFilePath;
    }

    public static void start(
            String ip,
            int port,
            String multicastIp,
            int multicastPort,
            String bakIp,
            int bakPort,
            int socketTimeoutMs
    ) {
        running = true;
        // Stores primary, multicast and backup addresses, decides whether a later backup switch is
        // allowed, and restarts playback on the primary source.
        drm.start(
                ip,
                port,
                multicastIp,
                multicastPort,
                bakIp,
                bakPort
        );
    }

    public static boolean switchToBackupUdp(String errorNo) {
        running = true;
        return drm.switchToBackupUdp(errorNo);
    }

    public static void stop(int sequenceNumber) {
        drm.stop();
        running = false;
    }

    /**
     * Returns 2 unless enableFcc is on and FCC was set up for the current stream.
     */
    public static int getFCCEnabled() {
        if (PlayProxyConfig.enableFcc && drm.fccUsed) {
            // Stays -1 until a poll with data reports FCCEnabled for the current start.
            return drm.fccEnabled;
        }
        else {
            return 2;
        }
    }

    public static int getDownloadSpeed() {
        return drm.downloadSpeed;
    }

    public static float getLastLostRate() {
        return drm.lastLostRate;
    }

    public static float getMaxLostRate() {
        return drm.maxLostRate;
    }

    public static float getAvgLostRate() {
        return drm.avgLostRate;
    }

    public static int getDelayTime() {
        return drm.delayTime;
    }

    public static int getLiveServerTime() {
        return drm.liveServerTime;
    }

    public static long getLostBytes() {
        // Truncated toward zero: 1,000,000 received bytes at a rate of 0.025 give 25,000.
        return (long) (drm.receivedBytes * drm.avgLostRate);
    }

    public static long getReceivedBytes() {
        return drm.receivedBytes;
    }

    public static boolean getIsBackup() {
        return drm.isBackup;
    }

    /**
     * Restores the values startPlay starts from; receivedBytes, patChanged and pmtChanged are left
     * as they are.
     */
    public static void resetFields()
    {
        drm.downloadSpeed = 0;
        drm.lastLostRate = 0f;
        drm.maxLostRate = 0f;
        drm.avgLostRate = 0f;
        drm.delayTime = -1;
        drm.liveServerTime = 0;
        drm.errorType = 0;
        drm.errorNo = 0;
        drm.fccEnabled = -1;
    }
}
