/*
 * Receives UDP data through native code into a ring of buffers. start stops any previous session,
 * allocates bufferCount buffers and runs the native listener on a daemon thread, waiting until
 * native code reports initialized. received copies whole 188-byte packets into the ring under the
 * buffers lock, samples speed and loss from native counters and stops reception when loss crosses
 * configured limits. stop increments sessionId so the listener thread can tell a requested stop
 * from a failure, then resets all ring and statistics state.
 */
package com.jaldelio.playProxy.utils;

import android.content.Context;
import android.net.Uri;

import com.jaldelio.playProxy.PlayProxyConfig;
import com.jaldelio.playProxy.M3u8Proxy;
import com.jaldelio.playProxy.model.ArchType;
import com.jaldelio.playProxy.model.SpeedInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class NativeSocketW {
    /**
     * Ring filled by received, emptied by stop and rebuilt by start; received and stop synchronize
     * on this list.
     */
    public static ArrayList<byte[]> buffers = new ArrayList<>();
    /**
     * Incremented by every stop call; a listener thread compares it with the value it captured
     * when it began.
     */
    public static int sessionId = 0;
    public static int bufferCount = 128;
    /**
     * 42112 bytes, exactly 224 packets of 188 bytes, so writeOffset lands on bufferSize with no
     * partial packet; the ring holds 128 × 42112 = 5,390,336 bytes.
     */
    public static int bufferSize = 1316 * 32;
    private static int udpPacketSize = 1316;
    private static int writeOffset;
    private static int bufferIndex;
    private static long lastReceivedBytes = 0;
    private static long lastLostBytes = 0;
    private static int consecutiveLossSeconds = 0;
    private static Thread receiverThread;
    private static boolean firstPacketReceived = false;
    private static long startTimestamp = 0;
    /**
     * 0 means no buffer has been filled yet in this session, which makes the next filled buffer
     * run the launch loss check.
     */
    private static long lastSpeedTimestamp = 0;
    private static long bytesSinceLastSpeed = 0;
    /**
     * Buffers filled since the last stop; a non-zero value marks that data had arrived when the
     * listener ends with an error.
     */
    public static int receivedBuffers;

    private native static int startUdp(int port, int timeout);

    private native static int startUdpM(String ip, int port, int timeout, String localIp);

    private native static int getSpeed(String host, String path, int port, SpeedInfo msg);

    private native static int stopUdp(int status);

    private native static int stopUdpM(int status);

    /**
     * Cumulative counters kept by native code; received reads both each time a buffer fills.
     */
    public native static long getReceivedBytes();

    public native static long getLostBytes();

    public native static String getLocalIp();

    public native static String getLocalIp2();

    public native static String getLocalIp3();

    public native static int setInitialize();

    public native static boolean getInitialized();

    public static long setStartTimestamp(long timestamp) {
        return (startTimestamp = timestamp);
    }

    public static boolean setFirstPacketReceived(boolean received) {
        return (firstPacketReceived = received);
    }

    public static int startListening(String ip, int port, int timeout, String localIp) {
        return startUdpM(ip, port, timeout, localIp);
    }

    /**
     * Each call starts its own thread to append data to LogUtils.logStream, so chunks from
     * separate calls may be written in any order.
     */
    private static void writeFileAsync(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.logStream.write(data, 0, data.length);
                    LogUtils.verbose("m3u8", String.format(Locale.US, "received: %d", data.length));
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static SpeedInfo getSpeed(Context context, String url, ArchType arch, boolean is64bit) {
        SpeedInfo msg = new SpeedInfo();
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            int port = uri.getPort();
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
            if (CommonUtils.isNullOrEmpty(path)) {
                path = "/";
            }
            M3u8Proxy.getInstance().init(context, arch, is64bit);
            getSpeed(host, path, port, msg);
        }
        catch (Exception e) {
        }
        return msg;
    }

    /**
     * Only whole packets are copied: length 1316 gives 7 packets, and 1400 also gives 7, dropping
     * the last 84 bytes. Nothing is copied while buffers is empty, as after stop.
     */
    public static void received(byte[] data, int length) {
        long nowTimestamp = TimeUtils.getCurrentTimestamp();
        // 开始接收到第一个数据时打印log
        if (!firstPacketReceived) {
            NativeSocketW.setFirstPacketReceived(true);
            // Delay since start set startTimestamp; it is logged only when that timestamp had been
            // set.
            int delay = (int)(nowTimestamp - startTimestamp);
            if (startTimestamp > 0) {
                LogUtils.debug("m3u8", String.format(Locale.US, "received first package: %d ms", delay));
                LogUtils.info("m3u8_info_throw_MultiDelay", String.valueOf(delay));
            }
        }
        // 接收到的数据以188字节为单位写入buffer
        int packs = length / 188;
        synchronized (buffers) {
        for (int i = 0; i < packs; ++i) {
            if (!buffers.isEmpty()) {
                System.arraycopy(data, i * 188, buffers.get(bufferIndex), writeOffset, 188);
                writeOffset += 188;
                // A full buffer advances the ring, wrapping from index 127 back to 0 with the
                // default count, and triggers the statistics below, so speed and loss are sampled
                // at most once per filled buffer.
                if (writeOffset == bufferSize) {
                    ++bufferIndex;
                    if (bufferIndex > bufferCount - 1) {
                        bufferIndex = 0;
                    }
                    writeOffset = 0;
                    ++receivedBuffers;
                    long receivedBytes = NativeSocketW.getReceivedBytes();
                    long lostBytes = NativeSocketW.getLostBytes();
                    // 下载速率
                    bytesSinceLastSpeed += bufferSize;
                    // First filled buffer of a session starts the speed window and checks the
                    // launch loss rate: 5000 lost with 95000 received gives 5.00%, which stops the
                    // session when udpLostRate is 0.05 or lower.
                    if (lastSpeedTimestamp == 0) {
                        lastSpeedTimestamp = nowTimestamp;
                        bytesSinceLastSpeed = 0;
                        if (lostBytes > 0) {
                            float lostRate = (float)lostBytes * 1.0f / (float)(receivedBytes + lostBytes);
                            LogUtils.warn("m3u8", String.format(Locale.US, "launched lost rate: %.2f%%", 100 * lostRate));
                            // 首次启动时丢包率超过上限立即结束播放
                            if (lostRate >= PlayProxyConfig.udpLostRate) {
                                LogUtils.warn("m3u8", "launched lost rate over the threshold");
                                LogUtils.error("m3u8_err_udp", String.valueOf(-111));
                                // stop runs on this thread, which already holds the buffers lock,
                                // and clears the ring, so the remaining packets of this call are
                                // skipped.
                                NativeSocketW.stop(100);
                            }
                        }
                        else {
                            LogUtils.warn("m3u8", "launched lost rate: 0.00%");
                        }
                    }
                    else if (nowTimestamp - lastSpeedTimestamp > 1000) {
                        M3u8Proxy.getInstance().setDownloadSpeedLastSecond((int)bytesSinceLastSpeed);
                        lastSpeedTimestamp = nowTimestamp;
                        bytesSinceLastSpeed = 0;

                        // 实时显示接收大小
                        LogUtils.verbose("m3u8", String.format(Locale.US, "received: %.2f MB", receivedBytes / 1024.0f / 1024.0f));

                        // 本次接收字节
                        long recvBytesDelta = receivedBytes - lastReceivedBytes;
                        // 本次丢包字节
                        long lostBytesDelta = lostBytes - lastLostBytes;
                        if (lostBytesDelta > 0) {
                            // Loss rate of this interval only: 200 lost and 800 received since the
                            // last report give 0.2.
                            float lossRate = (float)lostBytesDelta * 1.0f / (float)(lostBytesDelta + recvBytesDelta);
                            ++consecutiveLossSeconds;
                            M3u8Proxy.getInstance().setLostRateLastSecond(lossRate);
                            // 若连续丢包达到一定时长或丢包率达到一定比率则停止播放
                            if (lossRate >= PlayProxyConfig.udpLostRate || consecutiveLossSeconds >= PlayProxyConfig.udpStraightLost) {
                                // Unlike stop, this calls the native stop directly without bumping
                                // sessionId or resetting state.
                                NativeSocketW.stopUdpM(-999);
                            }
                        }
                        else {
                            M3u8Proxy.getInstance().setLostRateLastSecond(0);
                            consecutiveLossSeconds = 0;
                        }
                        lastReceivedBytes = receivedBytes;
                        lastLostBytes = lostBytes;
                    }
                }
            }
        }
        }
    }

    /**
     * Does nothing unless M3u8Proxy's playRequested flag is set, and clears it, so each play
     * request starts at most one session.
     */
    public static void start(String ip, int port, int timeout) {
        if (M3u8Proxy.getInstance().playRequested)
        {
            M3u8Proxy.getInstance().playRequested = false;
            {// 停止上次udp服务
                NativeSocketW.stop(100);
                // 等待上次线程退出
                if (receiverThread != null) {
                    try {
                        receiverThread.join();
                        receiverThread = null;
                    }
                    catch (InterruptedException e) {
                        receiverThread = null;
                        e.printStackTrace();
                    }
                }
            }

            // 创建新的buffer并准备接收数据
            NativeSocketW.buffers.clear();
            for (int i = 0; i < NativeSocketW.bufferCount; ++i) {
                byte[] buffer = new byte[bufferSize];
                NativeSocketW.buffers.add(buffer);
            }

            // 启动新的udp接收服务
            {
                setInitialize();
                receiverThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Captured before listening; if stop runs meanwhile, sessionId changes
                            // and the exit below is not treated as a failure.
                            int nowSessionId = sessionId;
                            LogUtils.debug("m3u8", String.format(Locale.US, "udp listen start, ip:%s, port:%d", ip, port));
                            if (PlayProxyConfig.localHost == null) {
                                LogUtils.error("m3u8_err_udp", "-555");
                                return;
                            }
                            // 创建UDP接收服务
                            setStartTimestamp(TimeUtils.getCurrentTimestamp());
                            setFirstPacketReceived(false);
                            int result = startListening(ip, port, timeout, PlayProxyConfig.localHost);
                            LogUtils.debug("m3u8", String.format(Locale.US, "udp listen stopped, returnCode:%d", result));
                            // UDP线程结束后判断是主动退出还是异常退出
                            if (nowSessionId == sessionId) {
                                // Status 0, -999 and any other value except 100 each log their own
                                // code, plus a second code when at least one buffer had filled;
                                // 100 matches the status start and the launch check pass to stop.
                                if (result == 0) {
                                    LogUtils.error("m3u8_err_udp", "0");
                                    if (NativeSocketW.receivedBuffers > 0) {
                                        LogUtils.error("m3u8_err_throw", "2002");
                                    }
                                }
                                else if (result == -999) {
                                    LogUtils.error("m3u8_err_udp", "-999");
                                    if (NativeSocketW.receivedBuffers > 0) {
                                        LogUtils.error("m3u8_err_throw", "2003");
                                    }
                                }
                                else if (result != 100) {
                                    LogUtils.error("m3u8_err_udp", String.valueOf(result));
                                    if (NativeSocketW.receivedBuffers > 0) {
                                        LogUtils.error("m3u8_err_throw", "2004");
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            LogUtils.debug("m3u8", String.format(Locale.US, "udp listen failed, err:%s", e.toString()));
                            LogUtils.error("m3u8_err_udp", String.valueOf(-1));
                        }
                    }
                });
                receiverThread.setDaemon(true);
                receiverThread.setName("udp receiver");
                receiverThread.start();
                // Polls every 100 ms until native code reports initialized, or skips waiting when
                // no local host is configured, since the thread then exits without listening.
                while(PlayProxyConfig.localHost != null && !getInitialized()) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Bumps sessionId first so the ended session's listener sees a changed value and skips its
     * failure logging, then stops native reception and resets the ring and all statistics under
     * the buffers lock.
     */
    public static void stop(int status) {
        ++sessionId;
        LogUtils.debug("m3u8", "ready stop udp");
        NativeSocketW.stopUdpM(status);
        synchronized (buffers) {
        NativeSocketW.buffers.clear();
        writeOffset = 0;
        bufferIndex = 0;
        receivedBuffers = 0;
        lastReceivedBytes = 0;
        lastLostBytes = 0;
        consecutiveLossSeconds = 0;
        lastSpeedTimestamp = 0;
        bytesSinceLastSpeed = 0;
        firstPacketReceived = false;
        startTimestamp = 0;
        }
    }
}
