/*
 * Holds the proxy's process-wide settings and runtime state as public static fields, which every
 * other part of the proxy reads and writes directly with no locking in this class. It also does
 * three jobs. It builds the monitor page by Base64-decoding a stored template and inserting a
 * WebSocket URL. It rotates through a list of CDN names to rewrite request URLs. It encrypts user
 * tokens with two keys that LocalKeyParser supplies as Base64 text and that are decoded on first
 * use. Both getUserToken and setUserToken load the keys if needed, so either may be called first.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.util.Base64;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.jaldelio.playProxy.model.PlayerType;
import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.CryptoUtils;
import com.jaldelio.playProxy.utils.LogUtils;

import app.m3u8.M3u8Queue;
import app.m3u8.StreamInfo;
import app.m3u8.TsCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//
//
//  some configuration about PlayProxy
//
//

public class PlayProxyConfig
{

    // version
    public static String version = "100.20210323.01b";

    public static String appName = "uitv android play proxy";

    /**
     * These three start as placeholder text, and setUserToken overwrites all three together so the
     * plain and encrypted forms stay in step.
     */
    public static String userToken = "play proxy userToken";
    public static String httpEncryptedToken = "play proxy userToken http encrypted";
    public static String httpsEncryptedToken = "play proxy userToken https encrypted";

    /**
     * Is never assigned in this class, so it stays null until other code sets it.
     */
    public static Context appContext;

    // key, loaded lazily from the native library
    private static byte[] httpKey;
    /**
     * Both keys stay null until getUserToken or setUserToken loads them, and they stay null if
     * loading throws.
     */
    private static byte[] httpsKey;

    /**
     * Holds the literal "unavailable" until setMonitorAddress stores the decoded template here.
     */
    public static String monitorPage = "unavailable";
    /**
     * This is Base64 text, and setMonitorAddress decodes it and fills in its %%WEBSOCKET_URL%%
     * placeholder.
     */
    private static final String monitorPageTemplate = "PCFET0NUWVBFIEhUTUw+CjxodG1sPgogICAgPGhlYWQ+CiAgICAgICAgPHRpdGxlPmlUViBpT1MgTW9uaXRvcjwvdGl0bGU+CiAgICAgICAgPG1ldGEgaHR0cC1lcXVpdj0iQ29udGVudC1UeXBlIiBjb250ZW50PSJ0ZXh0L2h0bWw7IGNoYXJzZXQ9dXRmLTgiIC8+CiAgICA8L2hlYWQ+CiAgICA8Ym9keT4KICAgICAgICAKICAgICAgICA8ZGl2IGlkPSJsYmxNc2ciPjwvZGl2PgogICAgICAgIAogICAgICAgIDxkaXYgc3R5bGU9InBvc2l0aW9uOmZpeGVkOyByaWdodDoxMHB4OyBib3R0b206MTBweDsiPgoJCQk8ZGl2IHN0eWxlPSJmbG9hdDpyaWdodCI+CgkJCQk8bGFiZWwgZm9yPSJ0eHRVcmwiPnVybDogPC9sYWJlbD4KCQkJCTxpbnB1dCBpZD0idHh0VXJsIiB0eXBlPSJ0ZXh0IiBzdHlsZT0id2lkdGg6IDMwMHB4IiAvPgoJCQk8L2Rpdj4KCQkJPGJyIC8+CgkJCTxiciAvPgoJCQk8ZGl2IHN0eWxlPSJmbG9hdDpyaWdodCI+CgkJCQk8bGFiZWwgZm9yPSJ0eHRVc2VyVG9rZW4iPnVzZXJUb2tlbjogPC9sYWJlbD4KCQkJCTxpbnB1dCBpZD0idHh0VXNlclRva2VuIiB0eXBlPSJ0ZXh0IiBzdHlsZT0id2lkdGg6IDMwMHB4IiAvPgoJCQk8L2Rpdj4KCQkJPGJyIC8+CgkJCTxiciAvPgoJCQk8ZGl2IHN0eWxlPSJmbG9hdDpyaWdodCI+CgkJCQk8aW5wdXQgaWQ9ImJ0blN1Ym1pdCIgdHlwZT0iYnV0dG9uIiBzdHlsZT0id2lkdGg6IDEwMHB4IiB2YWx1ZT0i5pKt5pS+IiBvbmNsaWNrPSJidG5TdWJtaXRQcmVzc2VkKCk7IiAvPgoJCQk8L2Rpdj4KCQkJPGJyIC8+CgkJCTxiciAvPgoJCQk8ZGl2IHN0eWxlPSJmbG9hdDpyaWdodCI+CgkJCQk8aW5wdXQgaWQ9ImNoayIgdHlwZT0iY2hlY2tib3giIGNoZWNrZWQgb25jbGljaz0iY2hrUHJlc3NlZCgpOyAiLz4KCQkJCTxsYWJlbCBmb3I9ImNoayI+6Ieq5Yqo5rua5YqoPC9sYWJlbD4KCQkJPC9kaXY+CiAgICAgICAgPC9kaXY+CiAgICAgICAgCiAgICAgICAgPHNjcmlwdCB0eXBlPSJ0ZXh0L2phdmFzY3JpcHQiPgogICAgICAgICAgICAKCQkJdmFyIHdzID0gbnVsbDsKCQkJCiAgICAgICAgICAgIGNvbm5lY3QoKTsKICAgICAgICAgICAgZnVuY3Rpb24gY29ubmVjdCgpCiAgICAgICAgICAgIHsKICAgICAgICAgICAgICAgIGlmICgiV2ViU29ja2V0IiBpbiB3aW5kb3cpCiAgICAgICAgICAgICAgICB7CiAgICAgICAgICAgICAgICAgICAgd3MgPSBuZXcgV2ViU29ja2V0KCIlJVdFQlNPQ0tFVF9VUkwlJSIpOwogICAgICAgICAgICAgICAgICAgIHdzLm9ub3BlbiA9IGZ1bmN0aW9uKCkKICAgICAgICAgICAgICAgICAgICB7CiAgICAgICAgICAgICAgICAgICAgICAgIHdyaXRlTGluZSgicy1XZWJTb2NrZXQg6L+e5o6l5LiK5LqGIik7CiAgICAgICAgICAgICAgICAgICAgfQogICAgICAgICAgICAgICAgICAgIHdzLm9ubWVzc2FnZSA9IGZ1bmN0aW9uKGV2dCkKICAgICAgICAgICAgICAgICAgICB7CiAgICAgICAgICAgICAgICAgICAgICAgIHdyaXRlTGluZShldnQuZGF0YSk7CiAgICAgICAgICAgICAgICAgICAgfQogICAgICAgICAgICAgICAgICAgIHdzLm9uY2xvc2UgPSBmdW5jdGlvbihldnQpCiAgICAgICAgICAgICAgICAgICAgewoJCQkJCQlpZiAoZXZ0LmNvZGUgPT0gMTAwMCkgLy8gMTAwMCDlrprkuYnlj4Lop4EgYW5kcm9pZCDnq68KCQkJCQkJewoJCQkJCQkJd3JpdGVMaW5lKCJzLVdlYlNvY2tldCDlhbPpl63kuoYsIGNvZGU6ICIgKyBldnQuY29kZSArICIsIHJlYXNvbjogIiArIGV2dC5yZWFzb24pOwoJCQkJCQkJd3JpdGVMaW5lKCJzLeiiq+i4ouS6hu+8jOS4jeS8muiHquWKqOmHjei/nu+8jOWmguaenOehruiupOimgemHjei/nu+8jOivt+WIt+aWsOa1j+iniOWZqCIpOwoJCQkJCQl9CgkJCQkJCWVsc2UKCQkJCQkJewoJCQkJCQkJd3JpdGVMaW5lKCJzLVdlYlNvY2tldCDlhbPpl63kuoYsIGNvZGU6ICIgKyBldnQuY29kZSArICIsIHJlYXNvbjogIiArIGV2dC5yZWFzb24pOwoJCQkJCQkJd3JpdGVMaW5lKCJzLTEg56eS5ZCO6YeN6L+eOiIpOwoJCQkJCQkJd2luZG93LnNldFRpbWVvdXQoY29ubmVjdCwgMTAwMCk7CgkJCQkJCX0KICAgICAgICAgICAgICAgICAgICB9CiAgICAgICAgICAgICAgICAgICAgd3Mub25lcnJvciA9IGZ1bmN0aW9uKGV2dCkKICAgICAgICAgICAgICAgICAgICB7CiAgICAgICAgICAgICAgICAgICAgICAgIHdyaXRlTGluZSgicy1XZWJTb2NrZXQg5Y+R55Sf6ZSZ6K+vLCBjb2RlOiAiICsgZXZ0LmNvZGUgKyAiLCByZWFzb246ICIgKyBldnQucmVhc29uKTsKICAgICAgICAgICAgICAgICAgICB9CiAgICAgICAgICAgICAgICB9CiAgICAgICAgICAgICAgICBlbHNlCiAgICAgICAgICAgICAgICB7CiAgICAgICAgICAgICAgICAgICAgYWxlcnQoInMt5rWP6KeI5Zmo5LiN5pSv5oyBIGh0bWw1IFdlYlNvY2tldCIpOwogICAgICAgICAgICAgICAgfQogICAgICAgICAgICB9CiAgICAgICAgCgkJCWZ1bmN0aW9uIGJ0blN1Ym1pdFByZXNzZWQoKQogICAgICAgICAgICB7CgkJCQlpZiAod3MpCgkJCQl7CgkJCQkJd3Muc2VuZChkb2N1bWVudC5nZXRFbGVtZW50QnlJZCgndHh0VXJsJykudmFsdWUrIiwiK2RvY3VtZW50LmdldEVsZW1lbnRCeUlkKCd0eHRVc2VyVG9rZW4nKS52YWx1ZSk7CgkJCQl9CgkJCX0KICAgICAgICAKICAgICAgICAgICAgZnVuY3Rpb24gd3JpdGVMaW5lKG1zZykKICAgICAgICAgICAgewoJCQkJbXNnID0gaHRtbEVuY29kZShtc2cpOwoKCQkJCS8vIG1zZyA9IG1zZy5yZXBsYWNlKC9cbi9nLCAiPGJyIC8+Iik7CiAgICAgICAgICAgICAgICBpZiAobXNnLmluZGV4T2YoJ2UtJykgPT0gMCkKICAgICAgICAgICAgICAgICAgICBtc2cgPSAiPHNwYW4gc3R5bGU9J2NvbG9yOiNkMjAwMDAnPiIrZ2V0SE1TKCkrIiAtICIrbXNnLnN1YnN0cigyKSsiPC9zcGFuPiI7CgkJCQllbHNlIGlmIChtc2cuaW5kZXhPZigndy0nKSA9PSAwKQogICAgICAgICAgICAgICAgICAgIG1zZyA9ICI8c3BhbiBzdHlsZT0nY29sb3I6I2Q5YTMwMCc+IitnZXRITVMoKSsiIC0gIittc2cuc3Vic3RyKDIpKyI8L3NwYW4+IjsKCQkJCWVsc2UgaWYgKG1zZy5pbmRleE9mKCdzLScpID09IDApCiAgICAgICAgICAgICAgICAgICAgbXNnID0gIjxzcGFuIHN0eWxlPSdjb2xvcjojMDBiODExJz4iK2dldEhNUygpKyIgLSAiK21zZy5zdWJzdHIoMikrIjwvc3Bhbj4iOwoJCQkJZWxzZQoJCQkJCW1zZyA9IGdldEhNUygpKyIgLSAiK21zZzsKCiAgICAgICAgICAgICAgICB2YXIgbGluZSA9IGRvY3VtZW50LmNyZWF0ZUVsZW1lbnQoInNwYW4iKTsKICAgICAgICAgICAgICAgIGxpbmUuaW5uZXJIVE1MID0gbXNnOwogICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICB2YXIgbGJsTXNnID0gZG9jdW1lbnQuZ2V0RWxlbWVudEJ5SWQoImxibE1zZyIpOwogICAgICAgICAgICAgICAgbGJsTXNnLmFwcGVuZENoaWxkKGxpbmUpOwogICAgICAgICAgICAgICAgbGJsTXNnLmFwcGVuZENoaWxkKGRvY3VtZW50LmNyZWF0ZUVsZW1lbnQoImJyIikpOwogICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICBpZiAoZG9jdW1lbnQuZ2V0RWxlbWVudEJ5SWQoImNoayIpLmNoZWNrZWQpCiAgICAgICAgICAgICAgICAgICAgd2luZG93LnNjcm9sbFRvKDAsIGRvY3VtZW50LmJvZHkuc2Nyb2xsSGVpZ2h0KTsKICAgICAgICAgICAgfQogICAgICAgIAogICAgICAgICAgICBmdW5jdGlvbiBjaGtQcmVzc2VkKCkKICAgICAgICAgICAgewogICAgICAgICAgICAgICAgaWYgKGRvY3VtZW50LmdldEVsZW1lbnRCeUlkKCJjaGsiKS5jaGVja2VkKQogICAgICAgICAgICAgICAgICAgIHdpbmRvdy5zY3JvbGxUbygwLCBkb2N1bWVudC5ib2R5LnNjcm9sbEhlaWdodCk7CiAgICAgICAgICAgIH0KICAgICAgICAKICAgICAgICAgICAgZnVuY3Rpb24gaHRtbEVuY29kZShzdHIpCiAgICAgICAgICAgIHsKICAgICAgICAgICAgICAgIHZhciBzID0gIiI7CiAgICAgICAgICAgICAgICBpZiAoc3RyLmxlbmd0aCA9PSAwKSByZXR1cm4gIiI7CiAgICAgICAgICAgICAgICBzID0gc3RyLnJlcGxhY2UoLyYvZywgIiZhbXA7Iik7CiAgICAgICAgICAgICAgICBzID0gcy5yZXBsYWNlKC88L2csICImbHQ7Iik7CiAgICAgICAgICAgICAgICBzID0gcy5yZXBsYWNlKC8+L2csICImZ3Q7Iik7CiAgICAgICAgICAgICAgICBzID0gcy5yZXBsYWNlKC9cJy9nLCAiJiMzOTsiKTsKICAgICAgICAgICAgICAgIHMgPSBzLnJlcGxhY2UoL1wiL2csICImcXVvdDsiKTsKICAgICAgICAgICAgICAgIHJldHVybiBzOwogICAgICAgICAgICB9CgkJCQoJCQlmdW5jdGlvbiBnZXRITVMoKQoJCQl7CgkJCQl2YXIgY3VyckRhdGUgPSBuZXcgRGF0ZSgpOyAgCgkJCQlobXMgPSBjdXJyRGF0ZS5nZXRIb3VycygpICsgJzonICsgY3VyckRhdGUuZ2V0TWludXRlcygpICsgJzonICsgKGN1cnJEYXRlLmdldFNlY29uZHMoKSA8IDEwID8gJzAnK2N1cnJEYXRlLmdldFNlY29uZHMoKSA6IGN1cnJEYXRlLmdldFNlY29uZHMoKSk7CgkJCQlyZXR1cm4gaG1zOwoJCQl9CiAgICAgICAgCiAgICAgICAgPC9zY3JpcHQ+CiAgICAgICAgCiAgICA8L2JvZHk+CjwvaHRtbD4=";
    /**
     * Decodes the template on every call and replaces each %%WEBSOCKET_URL%% with wsUrl, so
     * calling it again with a new URL rebuilds the page from the untouched template.
     */
    public static void setMonitorAddress(String wsUrl)
    {
        monitorPage = CommonUtils.bytesToString(Base64.decode(monitorPageTemplate, Base64.DEFAULT)).replace("%%WEBSOCKET_URL%%", wsUrl);
    }

    // key cache
    public static Map<String, byte[]> keyCache = new HashMap<>();

    /**
     * This is the IPv4 wildcard address, which stands for all local interfaces rather than one.
     */
    public static String localHost = "0.0.0.0";

    public static int connectTimeoutMs = 5000; // 连接远程超时时间
    public static int readTimeoutMs = 5000; // 每次读取数据超时时间
    public static int socketTimeoutMs = 5000;
    public static int heartbeatTimeoutMs = 5000; // 心跳超时时间间隔ms

    /**
     * 1048576 bytes is 1024 * 1024, so one read takes at most 1 MiB.
     */
    public static int maxBufferSize = 1048576;   // socket buffer 一次读取最大字节数
    public static int udpStraightLost = 1000000;
    public static int interval = 1000;

    /**
     * These timing and speed counters start at zero or unset, and this class never updates them.
     */
    public static int downloadSpeedLastTs = 0;
    public static long lastRequestTime;
    public static long lastResponseTime;
    public static int downloadSpeedAvg = 0;

    public static boolean isRunning = false;

    public static String proxyHost = "";
    public static boolean useHttpsProxy = false; // 是否使用了 https 代理

    public static int hasLastTimestamp = 0;
    public static int skippedFrames = 0;    // 跳过的帧数
    public static int lowTsNumber = 0;
    public static int lowTsCount = 0;
    public static float bufferFactor = 1.3f;

    /**
     * Both stay null until other code assigns them, so readers must allow for null.
     */
    public static M3u8Queue m3u8Queue = null;
    public static StreamInfo streamInfo = null;

    public static boolean isPaused = false;
    public static boolean isClosed = false;
    public static boolean logcatEnabled = true;
    public static boolean isCompressed = true;

    public static PlayerType playerType = PlayerType.MediaPlayer;

    public static int minThreads = 1;
    public static int udpTimeoutLimitMs = Integer.MAX_VALUE;
    public static int bufferTimeoutLimitMs = Integer.MAX_VALUE;
    public static int raMaxBitrate = Integer.MAX_VALUE;
    public static int httpHeaderBytes = 0;

    public static int bakMultiRole = 0;
    public static int downloadSpeedLastSecond = 0;
    public static long firstSampleTime = 0;
    public static long firstBufferTime = 0;
    public static long playStartTime = 0;

    /**
     * Maps an int code to an int count, and a code that was never added reads as 0 through
     * SparseIntArray.get.
     */
    public static SparseIntArray errorCodeCounts = new SparseIntArray();
    public static int cacheExpirySeconds = 3600;  // 3600 sec

    public static boolean isLive = false;
    public static float udpLostRate = 1.0f;
    public static int minLatency = Integer.MAX_VALUE;
    /**
     * Declares two separate int fields, and each starts at 2.
     */
    public static int maxRetries = 2,retryLimit = 2;
    /**
     * Keyed by int, so a lookup for a missing key returns null from SparseArray.get.
     */
    public static SparseArray<TsCursor> sessionsByKey = new SparseArray<>();
    public static int exoBufferForPlaybackMs = -1;
    public static int exoBufferForPlaybackAfterRebufferMs = -1;
    public static int maxSeqId = 0;
    public static int currentSeqId = 0;
    public static int bytesReceived = 0;
    public static int bufferMinMs = 2000;
    public static int bufferMaxMs = 2000 ;
    public static int maxQueuedSegments = Integer.MAX_VALUE;
    public static int mode = 1;
    /**
     * 200 * 1024 = 204800 bytes.
     */
    public static int udpStartPlayBuffer =  200 * 1024;
    public static boolean enableFcc = true;
    public static boolean bufferEndReported = false;

    /**
     * An empty list turns off rewriting in getSwitchedUrl, and cdnIndex is the position in this
     * list of the name now in use.
     */
    public static List<String> cdnNames = new ArrayList<String>();
    public static int cdnIndex = 0;
    /**
     * Returns defaultUrl with its CDN name replaced by the current entry of cdnNames. When
     * openNext is true it first moves to the next entry, wrapping around at the end.
     */
    public static String getSwitchedUrl(String defaultUrl, boolean openNext)
    {
        // When cdnNames is empty the input comes back unchanged, and cdnIndex is neither read nor
        // changed.
        String updatedUrl = defaultUrl;
        if (cdnNames.size() > 0)
        {
            if (openNext) {
                // The index moves forward before it is used, so the first switch with a fresh
                // index of 0 picks entry 1.
                cdnIndex++;

                // Wraps past the last entry. For example, with 3 names and cdnIndex at 2, the
                // increment gives 3, which is greater than 2, so the index resets to 0.
                if (cdnIndex > cdnNames.size() - 1)
                    cdnIndex = 0;
            }
            // With openNext false this reuses the current index, which must already be in range
            // for cdnNames.get. If the list shrinks below cdnIndex + 1, this call throws.
            updatedUrl = CommonUtils.replaceCdnName(defaultUrl, cdnNames.get(cdnIndex));
        }
        return updatedUrl;
    }

    /**
     * Encrypts the given string with CryptoUtils.encrypt3DES and returns the result. encrypted
     * true selects the https key and false the http key. The keys are loaded first if they are not
     * yet present.
     */
    public static String getUserToken(String path, boolean encrypted)
    {
        // The check looks only at httpKey, so a later call tries loading again only while httpKey
        // is still null.
        if (httpKey == null)
        {
            try
            {
                LocalKeyParser kp = new LocalKeyParser();
                // Both keys come Base64-encoded from LocalKeyParser and are turned into raw bytes
                // here with the default decoding flags.
                httpKey = Base64.decode(kp.getKeyHttp(), Base64.DEFAULT);
                httpsKey = Base64.decode(kp.getKeyHttps(), Base64.DEFAULT);
            }
            catch (Exception ex)
            {
                // A failure is only logged, and the method still goes on to encrypt with whatever
                // key fields are set at that point.
                LogUtils.e("m3u8", "load key failed from so: " + ex.toString());
            }
        }

        // The flag only chooses which key to use; the same encryption routine runs in both
        // branches.
        if (encrypted)
        {
            return CryptoUtils.encrypt3DES(path, httpsKey);
        }
        else
        {
            return CryptoUtils.encrypt3DES(path, httpKey);
        }
    }

    /**
     * Stores the plain token and its encryptions under both keys, so the three token fields always
     * come from the same input after this call. The key loading here repeats the one in
     * getUserToken.
     */
    public static void setUserToken(String token)
    {
        if (httpKey == null)
        {
            try
            {
                LocalKeyParser kp = new LocalKeyParser();
                httpKey = Base64.decode(kp.getKeyHttp(), Base64.DEFAULT);
                httpsKey = Base64.decode(kp.getKeyHttps(), Base64.DEFAULT);
            }
            catch (Exception ex)
            {
                LogUtils.e("m3u8", "load key failed from so: " + ex.toString());
            }
        }

        userToken = token;
        // Both encrypted forms are computed right away rather than on request, so reads of
        // httpEncryptedToken and httpsEncryptedToken cost nothing.
        httpEncryptedToken = CryptoUtils.encrypt3DES(token, httpKey);
        httpsEncryptedToken = CryptoUtils.encrypt3DES(token, httpsKey);
    }
}
