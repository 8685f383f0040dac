/*
 * Runs an HLS proxy session. A background thread resolves the play address, downloads the master
 * playlist and picks the variant streams to follow. It then repeatedly downloads each variant's
 * index playlist, decrypts it when it is wrapped as #KEYURI= or #BODY=, and parses its segments
 * into the shared M3u8Queue kept in PlayProxyConfig. State lives in static fields: the cached
 * master text, an index text reused when the master is itself an index, a per-channel play-URL
 * cache and two decoded base keys. Each cycle calls fetchMasterM3u8, then refreshIndexItems (load,
 * then parse, per variant), then sleeps. A loop keeps running only while its thread id equals
 * managerThreadId.
 */
package com.jaldelio.playProxy;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;

import app.m3u8.FetchResult;
import app.m3u8.M3u8Index;
import app.m3u8.M3u8Queue;
import app.m3u8.TsCursor;

import com.jaldelio.playProxy.exception.CodeException;
import com.jaldelio.playProxy.model.PlayerType;
import com.jaldelio.playProxy.model.ProxyType;
import com.jaldelio.playProxy.ssl.M3u8HttpClient;
import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.CryptoUtils;
import com.jaldelio.playProxy.utils.HttpRequester;
import com.jaldelio.playProxy.utils.InfoDispatcher;
import com.jaldelio.playProxy.utils.LogUtils;
import com.jaldelio.playProxy.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, so one session runs per process; starting a new manager stops and
 * resets the previous one.
 */
public class M3u8Manager {

    /**
     * Text of the last master playlist. While it is non-empty, fetchMasterM3u8 returns without a
     * request, so the manager loop clears it through setMasterM3u8("") at most every 30 seconds
     * while no #EXT-X-LASTTIMESTAMP has been parsed.
     */
    private static String masterM3u8 = "";
    /**
     * Holds the master text when that text has no #EXT-X-STREAM-INF, so loadIndexM3u8Content can
     * reuse it instead of downloading. fetchMasterM3u8 clears it first, so it is used only in the
     * cycle that set it.
     */
    private static String indexM3u8 = "";

    /**
     * Id of the one thread allowed to keep looping, or -1 for none. Worker loops compare their own
     * id with it, which lets a stop or restart end an old loop without joining it.
     */
    private static long managerThreadId = -1;
    private static Thread managerThread;
    /**
     * Counts master downloads since the last stop; variants are added to the queue only when it
     * equals 1, so later master refreshes do not add them again.
     */
    private static int masterRequestCount = 0;

    /**
     * Base keys decoded from Base64 strings supplied by LocalKeyParser; they stay null if loading
     * fails, and the XOR helpers read their first 24 bytes.
     */
    private static byte[] keyHttp;
    private static byte[] keyHttps;

    /**
     * Maps a channel id to its resolved base play URL; nothing in this class removes entries, so
     * each channel hits the play API once per process.
     */
    private static HashMap<String, String> epgUrlCache;

    static {
        // A failure here is only logged, so the class still loads, with both key fields left null.
        try {
            LocalKeyParser parser = new LocalKeyParser();
            keyHttp = Base64.decode(parser.getKeyHttp(), Base64.DEFAULT);
            keyHttps = Base64.decode(parser.getKeyHttps(), Base64.DEFAULT);
        } catch (Exception e) {
            LogUtils.error("m3u8", "load key failed from so: " + e.toString());
        }
        // Created outside the try so the cache exists even when key loading fails.
        epgUrlCache = new HashMap<String, String>();
    }

    /**
     * Thin public entry points that delegate to the private workers below; updateTsItemOnDemand
     * uses the load and parse pair for a single variant.
     */
    public static void loadIndexM3u8(M3u8Index item) throws Exception {
        loadIndexM3u8Content(item);
    }

    public static void parseM3u8(M3u8Queue m3u8Event, M3u8Index item) throws Exception {
        parseM3u8Items(m3u8Event, item);
    }

    public static long getManagerThreadId() {
        return managerThreadId;
    }

    /**
     * Returns the value it stores; the manager loop passes an empty string to force a new master
     * download.
     */
    public static String setMasterM3u8(String value) {
        masterM3u8 = value;
        return value;
    }

    public static String resolveMediaId(String mediaId) throws Exception {
        return requestEpgPlayUrl(mediaId);
    }

    public static String resolveChannelId(
            String channelId, String token, int timeshift, int begin, int end) throws Exception {
        return requestChannelPlayUrl(channelId, token, timeshift, begin, end);
    }

    public static void requestMasterM3u8(M3u8Queue m3u8Event) throws Exception {
        fetchMasterM3u8(m3u8Event);
    }

    public static void refreshM3u8Items(M3u8Queue m3u8Event) throws Exception {
        refreshIndexItems(m3u8Event);
    }

    /**
     * Builds a query string from the media id and PlayProxyConfig.streamInfo fields,
     * Base64-encodes and URL-encodes it, and calls /api/Play. The reply body is Base64 text
     * holding JSON with MainDomain, Path, ResultCode and ResultDesc. Unlike the channel variant,
     * it sends mc=1, takes checkkey from streamInfo.query, passes 0 to the request's last argument
     * and caches nothing.
     */
    private static String requestEpgPlayUrl(String mediaId) throws Exception {
        String data = String.format(Locale.US,
                "id=%s&ec=1&tz=-480&dt=4&pk=1&u=%s&pt=1&cc=0&version=%s&mc=1&lg=chinese&hs=2&oid=%s",
                mediaId,
                PlayProxyConfig.streamInfo.host,
                PlayProxyConfig.version,
                PlayProxyConfig.streamInfo.path);
        // Order matches the three %s placeholders below: scheme prefix, checkkey, then encoded
        // data.
        Object[] args = new Object[]{
                PlayProxyConfig.streamInfo.scheme,
                PlayProxyConfig.streamInfo.query,
                Uri.encode(Base64.encodeToString(data.getBytes(), Base64.NO_WRAP))};
        String result = HttpRequester.getString(String.format(Locale.US,
                "%s/api/Play?checkkey=%s&data=%s",
                args), PlayProxyConfig.connectTimeoutMs, 0);
        LogUtils.debug("m3u8", "epg play result(base64): " + result);
        // Decodes the Base64 reply to the JSON text parsed below.
        result = new String(Base64.decode(result.getBytes(), Base64.DEFAULT));
        LogUtils.debug("m3u8", "epg play result: " + result);

        JSONObject playbackInfo = new JSONObject(result);
        String mdr = playbackInfo.getString("MainDomain");
        String path = playbackInfo.getString("Path");
        int rc = playbackInfo.getInt("ResultCode");
        String rd = playbackInfo.getString("ResultDesc");
        // The play URL is always built as plain http from the returned domain and path.
        String url = "http://" + mdr + "/" + path;

        // Nonzero result codes are moved into separate ranges before throwing: 5 becomes 300005
        // and -5 becomes 310005, so callers can tell the sign from the code alone.
        if (rc != 0) {
            if (rc > 0) {
                rc += 300000;
            } else if (rc < 0) {
                rc = -rc + 310000;
            }
            throw new CodeException(rc, rd);
        }

        LogUtils.debug("m3u8", "m3u8 url: " + url);
        return url;
    }

    /**
     * Resolves a live channel to its playlist URL, then appends time-shift or range parameters.
     * Only the base URL is cached, so delay, start and end can change per call without a new
     * request. Any failure other than a CodeException is rethrown as code 1008 with the original
     * message.
     */
    private static String requestChannelPlayUrl(
            String channelId, String token, int timeshift, int begin, int end) throws Exception {
        try {
            String url;
            // 1. 优先从内存缓存中加载
            if (epgUrlCache.containsKey(channelId)) {
                url = epgUrlCache.get(channelId);
                LogUtils.debug("m3u8", "loaded url from memory: " + url);
            } else {
                String data = String.format(Locale.US,
                        "id=%s&ec=1&tz=-480&dt=4&pk=1&u=%s&pt=1&cc=0&version=%s&mc=0&lg=chinese&hs=2&oid=%s",
                        channelId,
                        PlayProxyConfig.streamInfo.host,
                        PlayProxyConfig.version,
                        PlayProxyConfig.streamInfo.path);
                // The checkkey is "0x" followed by the current local time as yyyyMMddHHmmss, and
                // the request passes 3 as its last argument.
                String result = HttpRequester.getString(String.format(Locale.US,
                        "%s/api/Play?checkkey=0x%s&data=%s",
                        PlayProxyConfig.streamInfo.scheme,
                        TimeUtils.dateToString(new Date(), "yyyyMMddHHmmss"),
                        Uri.encode(Base64.encodeToString(data.getBytes(), Base64.NO_WRAP))
                ), PlayProxyConfig.connectTimeoutMs, 3);

                LogUtils.debug("m3u8", "epg play result(base64): " + result);
                result = new String(Base64.decode(result.getBytes(), Base64.DEFAULT));
                LogUtils.debug("m3u8", "epg play result: " + result);

                JSONObject playbackInfo = new JSONObject(result);
                String mdr = playbackInfo.getString("MainDomain");
                String path = playbackInfo.getString("Path");
                int rc = playbackInfo.getInt("ResultCode");
                String rd = playbackInfo.getString("ResultDesc");
                url = "http://" + mdr + "/" + path;

                if (rc != 0) {
                    if (rc > 0) {
                        rc += 300000;
                    } else if (rc < 0) {
                        rc = -rc + 310000;
                    }
                    throw new CodeException(rc, rd);
                }

                // 2. 放入内存缓存
                epgUrlCache.put(channelId, url);
            }

            // A delay takes precedence over a range: delay 30 appends "&delay=30"; with delay 0,
            // start 100 and end 200 append "&start=100&end=200". A range needs both bounds above
            // zero, and the parameters are appended with '&' as they are.
            if (timeshift > 0) {
                url += "&delay=" + timeshift;
            } else if (begin > 0 && end > 0) {
                url += "&start=" + begin + "&end=" + end;
            }

            LogUtils.debug("m3u8", "m3u8 url: " + url);
            return url;
        } catch (CodeException e) {
            throw e;
        } catch (Exception e) {
            LogUtils.debug("m3u8", "request epg play error: " + e.toString());
            throw new CodeException(1008, e.toString());
        }
    }

    /**
     * XORs the first 24 bytes of the two base keys into a 24-byte 3DES key, used for #BODY=
     * playlists, which carry no key URI.
     */
    private static byte[] combineKeys(){
        byte[] tmp = new byte[24];
        byte[] byteHttp = keyHttp;
        byte[] byteHttps = keyHttps;
        for (int i = 0; i < 24; i++) {
            tmp[i] = (byte)(byteHttp[i] ^ byteHttps[i]);
        }
        String res = new String(Base64.encode(tmp, Base64.NO_WRAP));
        return tmp;
    }

    /**
     * Derives the 3DES key for a #KEYURI= playlist whose URI is not https by XORing the fetched
     * bytes with keyHttp; input shorter than 24 bytes throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] xorWithKeyHttp(byte[] input) {
        byte[] res = new byte[24];
        byte[] byteHttp = keyHttp;
        for (int i = 0; i < 24; i++) {
            res[i] = (byte)(input[i] ^ byteHttp[i]);
        }
        return res;
    }

    /**
     * Same as xorWithKeyHttp, but with keyHttps, for key URIs starting with https.
     */
    private static byte[] xorWithKeyHttps(byte[] input) {
        byte[] res = new byte[24];
        byte[] byteHttps = keyHttps;
        for (int i = 0; i < 24; i++) {
            res[i] = (byte)(input[i] ^ byteHttps[i]);
        }
        return res;
    }

    /**
     * Turns one variant's decrypted playlist text into segment entries on the queue. Ids passed to
     * addTsItem are sequence numbers shifted by the variant's TsCursor, which records backward
     * jumps in the server's numbering so ids keep rising across them. Parsing stops once the
     * summed #EXTINF durations would exceed PlayProxyConfig.minLatency. Keys named by #EXT-X-KEY
     * are fetched once per "version" URL parameter and cached in keyCache.
     */
    private static void parseM3u8Items(M3u8Queue m3u8Event, M3u8Index item) throws Exception {
        // Empty content returns before a cursor is created or any shared flag changes.
        if (CommonUtils.isNullOrEmpty(item.content)) {
            return;
        }

        LogUtils.debug("m3u8", "parse m3u8 begin");

        // There is one TsCursor per bitrate, created on first sight and kept across refreshes, so
        // sequence history survives between playlist downloads.
        if (PlayProxyConfig.sessionsByKey.indexOfKey(item.bitrate) < 0) {
            PlayProxyConfig.sessionsByKey.put(item.bitrate, TsCursor.Create(item.bitrate));
        }
        TsCursor session = PlayProxyConfig.sessionsByKey.get(item.bitrate);

        // Lines split on CRLF when the text contains any CRLF, otherwise on LF.
        String splitter = "\r\n";
        if (!item.content.contains(splitter)) {
            splitter = "\n";
        }

        int value;
        int lastSeq = -1;   // sequence of the last added ts entry
        int seq2 = -1;      // cursor-adjusted id of the last added ts entry
        int secScope = 0;   // The total length of the fragment list parsed
        int length = -1;
        int mediaSeq = -1;  // first media sequence of this playlist
        int seq = -1;       // sequence of the next ts entry
        byte[] key = null;
        byte[] iv = null;
        String hexKey = "";
        String hexIv = "";
        // Set at each sequence tag when its value is at or above the cursor's highSeq; entries
        // then take their id from offset instead of count.
        boolean backupMode = false;

        // 解析m3u8的条目
        String[] lines = item.content.split(splitter);
        length = lines.length;
        // A playlist containing #EXT-X-LASTTIMESTAMP clears seeking; one with only #EXT-X-ENDLIST
        // sets it; with neither, the flag keeps its previous value.
        if (item.content.contains("#EXT-X-LASTTIMESTAMP")) {
            m3u8Event.seeking = false;
        } else if (item.content.contains("#EXT-X-ENDLIST")) {
            m3u8Event.seeking = true;
        }

        // Reset before parsing and set to 1 only when the tag line is reached below; the manager
        // loop reads it to decide on master refreshes and on throttling.
        PlayProxyConfig.hasLastTimestamp = 0;

        for (int i = 0; i < length; i++) {
            String line = lines[i];
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // 22 is the length of "#EXT-X-MEDIA-SEQUENCE:", so the rest parses as a decimal
                // number.
                value = Integer.parseInt(line.substring(22), 10);
                backupMode = value >= session.highSeq;
                if (seq == -1) {
                    // 开始时，从开头找
                    if (value < session.lastRead - 10 && session.lowSeq != session.lastRead) {
                        session.offset = session.count;
                        session.count += 1 + (session.lastWritten - value);
                        session.lowSeq = session.lastWritten;
                        session.highSeq = session.lastRead;
                        Log.d("m3u8", String.format(Locale.US,
                                "sequence cycle: %d, %d, %d, %d, %d",
                                session.lastWritten, value, session.offset, session.count, session.highSeq
                        ));
                        backupMode = false;
                    }
                    mediaSeq = value;
                } else {
                    // 序号出现较小值时，递增offset
                    if (value < seq - 10 && session.lowSeq != seq - 1) {
                        session.offset = session.count;
                        session.count += seq - value;
                        session.lowSeq = seq - 1;
                        session.highSeq = mediaSeq;
                        Log.d("m3u8", String.format(Locale.US,
                                "sequence cycle: %d, %d, %d, %d, %d",
                                seq - 1, value, session.offset, session.count, session.highSeq
                        ));
                        backupMode = false;
                    }
                }
                // Each following #EXTINF consumes this number and increments it.
                seq = value;
            } else if (line.startsWith("#EXTINF:")) {
                if (line.contains(",")) {
                    // Keeps only the part before the first comma, so "#EXTINF:4.5,title" leaves a
                    // duration that is read after the 8-character tag.
                    line = line.split(",")[0];
                }
                // Duration in whole milliseconds, truncated: 4.5 becomes 4500.
                value = (int) (Float.parseFloat(line.substring(8)) * 1000);
                int nextSecScope = secScope + value;
                // 当待添加条目内容超过再缓冲时间时暂停
                if (nextSecScope > PlayProxyConfig.minLatency) {
                    break;
                }
                // The segment URI must be on the next line; a trailing #EXTINF ends parsing.
                if (i + 1 >= length) {
                    break;
                }
                String url = lines[i + 1];
                String domain = Uri.parse(url).getHost();
                // The first segment after isRunning was cleared reports info 401003 with the
                // segment's host and sets the flag, so this happens once per such reset.
                if (!PlayProxyConfig.isRunning) {
                    InfoDispatcher.info(401003, domain);
                    PlayProxyConfig.isRunning = true;
                }
                Matcher match;
                int tsTime = 0;
                // Outside seeking mode, a name such as /7_1234567890_1_2.ts yields the ten-digit
                // second field, 1234567890, as tsTime; otherwise tsTime stays 0.
                if (!m3u8Event.seeking &&
                        (match = Pattern.compile(
                                "/\\d{1,}_(\\d{10})_\\d{1,}_\\d{1,}\\.ts", Pattern.CASE_INSENSITIVE).matcher(url)).find()) {
                    tsTime = Integer.parseInt(match.group(1), 10);
                }
                // Hex text is converted again for each segment; empty text leaves the previous
                // arrays in place until METHOD=NONE clears both, or a key tag without IV= clears
                // the IV.
                if (!CommonUtils.isNullOrEmpty(hexKey)) {
                    key = CommonUtils.hexStringToBytes(hexKey);
                }
                if (!CommonUtils.isNullOrEmpty(hexIv)) {
                    iv = CommonUtils.hexStringToBytes(hexIv);
                }
                // Example: with count 5000 and seq 12, the id is 5012 in normal mode; in backup
                // mode it is offset + 12.
                seq2 = backupMode ? (session.offset + seq) : (session.count + seq);
                lastSeq = seq;
                m3u8Event.addTsItem(item, seq2, value, tsTime, url, key, iv);
                // Tracks the highest id handed out across all variants.
                if (PlayProxyConfig.maxSeqId < seq2) {
                    PlayProxyConfig.maxSeqId = seq2;
                }
                seq++;
                secScope = nextSecScope;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                // Encryption is switched off for the following segments.
                if (line.startsWith("#EXT-X-KEY:METHOD=NONE")) {
                    hexKey = "";
                    hexIv = "";
                    key = null;
                    iv = null;
                    continue;
                }
                // Takes a quoted URI up to its closing quote, or an unquoted one up to the next
                // comma.
                String uri = line.substring(line.indexOf("URI=") + 4);
                uri = uri.startsWith("\"") ? uri.substring(1, uri.indexOf("\"", 1)) : uri.split(",")[0];
                if (line.contains("IV=")) {
                    // Takes the 34 characters after "IV=", which fits "0x" followed by 32 hex
                    // digits.
                    hexIv = line.substring(line.indexOf("IV=") + 3, line.indexOf("IV=") + 37);
                } else {
                    hexIv = "";
                    iv = null;
                }
                // The cache is keyed by the URI's version parameter, so two key URIs with the same
                // version share one cached key.
                String version = CommonUtils.getUrlParam(uri, "version");
                if (PlayProxyConfig.keyCache.containsKey(version)) {
                    hexKey = CommonUtils.bytesToHexString(PlayProxyConfig.keyCache.get(version));
                    continue;
                }
                byte[] bytes;
                try {
                    // https URIs are posted through M3u8HttpClient with the https token, all
                    // others through HttpRequester with the http token; both use the configured
                    // timeout and retries.
                    if (uri.toLowerCase(Locale.ENGLISH).startsWith("https")) {
                        bytes = M3u8HttpClient.postBytes(
                                uri, PlayProxyConfig.httpsEncryptedToken,
                                PlayProxyConfig.connectTimeoutMs,
                                PlayProxyConfig.maxRetries);
                        LogUtils.verbose("m3u8", String.format(Locale.US,
                                "play traffic m3u8(aes key) size: %d, %d, total:%d",
                                PlayProxyConfig.httpHeaderBytes,
                                bytes.length,
                                M3u8Proxy.getInstance().getDownloadedBytes()));
                    } else {
                        bytes = HttpRequester.postBytes(
                                uri, PlayProxyConfig.httpEncryptedToken,
                                PlayProxyConfig.connectTimeoutMs,
                                PlayProxyConfig.maxRetries);
                        LogUtils.verbose("m3u8", String.format(Locale.US,
                                "play traffic m3u8(aes key) size: %d, %d, total:%d",
                                PlayProxyConfig.httpHeaderBytes,
                                bytes.length,
                                M3u8Proxy.getInstance().getDownloadedBytes()));
                    }
                } catch (Exception e) {
                    // Logs code 1101 and rethrows, so the manager loop stops with the error.
                    LogUtils.error("m3u8_err_throw", String.valueOf(1101));
                    throw e;
                }

                // The fetched bytes are cached raw and kept as hex for the segments that follow.
                PlayProxyConfig.keyCache.put(version, bytes);
                hexKey = CommonUtils.bytesToHexString(bytes);
            } else if (!line.startsWith("#EXT-X-ENDLIST")) {
                if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    // TARGETDURATION 6 gives 6000 ms here, but the value is set to 2000 once
                    // parsing ends.
                    PlayProxyConfig.heartbeatTimeoutMs = Integer.parseInt(line.substring(22), 10) * 1000;
                } else if (line.startsWith("#EXT-X-LASTTIMESTAMP:")) {
                    // 21 is the length of "#EXT-X-LASTTIMESTAMP:"; the stored value becomes the
                    // start parameter of the next index request for this variant.
                    item.lastTimestamp = Integer.parseInt(line.substring(21), 10);
                    PlayProxyConfig.hasLastTimestamp = 1;
                }
            }
        }

        // The cursor stores this text's first sequence and the last sequence added; when no
        // segment was added, lastWritten becomes -1.
        session.lastRead = mediaSeq;
        session.lastWritten = lastSeq;
        PlayProxyConfig.heartbeatTimeoutMs = 2000;

        // When seeking, readIndex is raised to the total duration parsed in this pass and never
        // lowered here.
        if (m3u8Event.seeking && secScope > m3u8Event.readIndex) {
            m3u8Event.readIndex = secScope;
        }
        LogUtils.debug("m3u8", String.format(Locale.US,
                "parse m3u8 end(%d; %d; %d; %,d)",
                seq - 1, seq2, item.segments.size(), item.content.length()));
    }

    /**
     * 加载指定带宽url的m3u8结果
     */
    private static void loadIndexM3u8Content(M3u8Index item) throws Exception {
        // Uses indexM3u8 when fetchMasterM3u8 found the master to be an index; otherwise it
        // downloads item.url. Once lastTimestamp is above -1, its start parameter is replaced with
        // that value so live refreshes continue from it. Downloaded length plus the header size is
        // added to the proxy's traffic counter.
        String content = indexM3u8;
        if (CommonUtils.isNullOrEmpty(content)) {
            String url = item.url;
            if (item.lastTimestamp > -1) {
                url = CommonUtils.replaceUrlParam(url,
                        "start", String.valueOf(item.lastTimestamp));
            }
            content = HttpRequester.getString(url, PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxRetries);
            M3u8Proxy.getInstance().setDownloadedBytes(PlayProxyConfig.httpHeaderBytes + content.length() + M3u8Proxy.getInstance().getDownloadedBytes());
            LogUtils.verbose("m3u8", String.format(Locale.US,
                    "play traffic m3u8(index) bitrate:%d size: %d, %d, total:%d",
                    item.bitrate,
                    PlayProxyConfig.httpHeaderBytes,
                    content.length(),
                    M3u8Proxy.getInstance().getDownloadedBytes()));
        }

        byte[] key;
        String body;
        // Expected shape: first line "#KEYURI=<url>", second line "#BODY=<ciphertext>";
        // substring(8) and substring(6) strip those prefixes. The key fetched from the URI is
        // XORed with the base key for its scheme, and decrypt3DES turns the body into playlist
        // text.
        if (content.startsWith("#KEYURI=")) {
            String splitter = "\r\n";
            if (!content.contains(splitter)) {
                splitter = "\n";
            }

            String[] lines = content.split(splitter);
            String uri = lines[0].substring(8);
            body = lines[1].substring(6);
            String version = CommonUtils.getUrlParam(uri, "version");
            // The version parameter decides whether a cached key is reused before any request is
            // made.
            if (uri.toLowerCase(Locale.ENGLISH).startsWith("https")) {
                if (PlayProxyConfig.keyCache.containsKey(version)) {
                    key = PlayProxyConfig.keyCache.get(version);
                } else {
                    try {
                        key = M3u8HttpClient.postBytes(
                                uri, PlayProxyConfig.httpsEncryptedToken,
                                PlayProxyConfig.connectTimeoutMs,
                                PlayProxyConfig.maxRetries);
                        M3u8Proxy.getInstance().setDownloadedBytes(PlayProxyConfig.httpHeaderBytes + key.length + M3u8Proxy.getInstance().getDownloadedBytes());
                        LogUtils.verbose("m3u8", String.format(Locale.US,
                                "play traffic m3u8(3des key) size: %d, %d, total:%d",
                                PlayProxyConfig.httpHeaderBytes,
                                key.length,
                                M3u8Proxy.getInstance().getDownloadedBytes()));
                    } catch (Exception e) {
                        LogUtils.error("m3u8_err_throw", String.valueOf(1101));
                        throw e;
                    }
                    PlayProxyConfig.keyCache.put(version, key);
                }
                // XOR is applied after caching, so the cache keeps the fetched bytes and each use
                // derives the key again.
                key = xorWithKeyHttps(key);
            } else {
                if (PlayProxyConfig.keyCache.containsKey(version)) {
                    key = PlayProxyConfig.keyCache.get(version);
                } else {
                    try {
                        key = HttpRequester.postBytes(
                                uri, PlayProxyConfig.httpEncryptedToken,
                                PlayProxyConfig.connectTimeoutMs,
                                PlayProxyConfig.maxRetries);
                        M3u8Proxy.getInstance().setDownloadedBytes(PlayProxyConfig.httpHeaderBytes + key.length + M3u8Proxy.getInstance().getDownloadedBytes());
                        LogUtils.verbose("m3u8", String.format(Locale.US,
                                "play traffic m3u8(3des key) size: %d, %d, total:%d",
                                PlayProxyConfig.httpHeaderBytes,
                                key.length,
                                M3u8Proxy.getInstance().getDownloadedBytes()));
                    } catch (Exception e) {
                        LogUtils.error("m3u8_err_throw", String.valueOf(1101));
                        throw e;
                    }
                    PlayProxyConfig.keyCache.put(version, key);
                }
                key = xorWithKeyHttp(key);
            }
            LogUtils.debug("m3u8", "m3u8 decrypting");
            content = CryptoUtils.decrypt3DES(body, key);
            LogUtils.debug("m3u8", "m3u8 decrypted");
        } else if (content.startsWith("#BODY=")) {
            body = content.substring(6);
            key = combineKeys();

            LogUtils.debug("m3u8", "m3u8 decrypting.");
            content = CryptoUtils.decrypt3DES(body, key);
            LogUtils.debug("m3u8", "m3u8 decrypted.");
        }
        // Text with neither prefix is stored unchanged.
        item.content = content;
        LogUtils.verbose("m3u8", String.format(Locale.US,
                "request index m3u8 result: %s",
                item.content));
    }

    /**
     * Downloads the master playlist when no copy is cached and, on the first download after a
     * stop, registers the variants to follow. indexM3u8 is cleared before the early return, so a
     * cached master never reuses an old index text.
     */
    private static void fetchMasterM3u8(M3u8Queue m3u8Event) throws Exception {
        indexM3u8 = "";
        if (!CommonUtils.isNullOrEmpty(masterM3u8)) {
            return;
        }
        // The url field of the FetchResult is used as the playlist text from here on, and its
        // success flag later sets queue readiness.
        FetchResult result = HttpRequester.getString2(m3u8Event.url, PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxRetries);
        masterM3u8 = result.url;

        masterRequestCount++;
        LogUtils.verbose("m3u8", "request master m3u8 result: " + masterM3u8);
        M3u8Proxy.getInstance().setDownloadedBytes(PlayProxyConfig.httpHeaderBytes + result.url.length() + M3u8Proxy.getInstance().getDownloadedBytes());
        LogUtils.verbose("m3u8", String.format(Locale.US,
                "play traffic m3u8(master) size: %d, %d, total:%d",
                PlayProxyConfig.httpHeaderBytes,
                result.url.length(),
                M3u8Proxy.getInstance().getDownloadedBytes()));

        // 无EXT-X-STREAM-INF时，该地址为索引m3u8
        if (!masterM3u8.contains("#EXT-X-STREAM-INF")) {
            // Without variants, the address itself is treated as the single index with bitrate 0;
            // this path returns before ready is updated.
            m3u8Event.addM3u8Item(0, 0, m3u8Event.url);
            indexM3u8 = masterM3u8;
            PlayProxyConfig.proxyHost = m3u8Event.url;
            LogUtils.debug("m3u8", "m3u8 is index m3u8");
            return;
        }

        // Captured here and applied after parsing, so ready reflects whether the download
        // succeeded.
        int mark = result.success ? 1 : 0;

        String splitter = "\r\n";
        if (!masterM3u8.contains(splitter)) {
            splitter = "\n";
        }

        List<M3u8Index> items = new ArrayList<M3u8Index>();
        List<Integer> bes = new ArrayList<Integer>();
        int bandwidth;
        long totalSize;
        String url;

        String[] lines = masterM3u8.split(splitter);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                bandwidth = 0;
                totalSize = 0;
                // 18 is the length of "#EXT-X-STREAM-INF:"; the variant URI is taken from the next
                // line.
                line = line.substring(18);
                url = lines[i + 1];
                // "BANDWIDTH=800000,TOTALSIZE=123" gives bandwidth 800000 and totalSize 123;
                // pieces without exactly one '=' are skipped, and missing values stay 0.
                String[] bandwidths = line.split(",");
                for (String be : bandwidths) {
                    String[] resolution = be.trim().split("=");
                    if (resolution.length != 2) {
                        continue;
                    }
                    if (resolution[0].equalsIgnoreCase("BANDWIDTH")) {
                        bandwidth = Integer.parseInt(resolution[1], 10);
                    } else if (resolution[0].equalsIgnoreCase("TOTALSIZE")) {
                        totalSize = Long.parseLong(resolution[1], 10);
                    }
                }
                LogUtils.debug("m3u8", String.format(Locale.US,
                        "bitrate:%d, totalSize:%d",
                        bandwidth, totalSize));
                if (!url.toLowerCase().startsWith("http")) {
                    int len = m3u8Event.url.lastIndexOf("/") + 1;
                    url = m3u8Event.url.substring(0, len) + lines[i + 1];
                }
                // Set for each variant, so it ends as the last variant's URL.
                PlayProxyConfig.proxyHost = url;
                items.add(new M3u8Index(bandwidth, totalSize, url));
            }
        }

        // 第一次请求时，根据代理器类型加载不同带宽的url
        if (masterRequestCount == 1 && items.size() > 0) {
            // Level2Low and Level2High map to Bitrate0 and Bitrate9. Any type outside Bitrate0 to
            // Bitrate9 adds every variant; one inside that range adds a single variant.
            ProxyType proxyType = m3u8Event.proxyType;
            // 低清或高清，根据流数量选择不同类型的带宽
            if (proxyType == ProxyType.Level2Low) {
                proxyType = ProxyType.Bitrate0;
            } else if (proxyType == ProxyType.Level2High) {
                proxyType = ProxyType.Bitrate9;
            }
            if (proxyType.getValue() < ProxyType.Bitrate0.getValue() ||
                    proxyType.getValue() > ProxyType.Bitrate9.getValue()) {
                for (M3u8Index item : items) {
                    m3u8Event.addM3u8Item(item.bitrate, item.totalSize, item.url);
                    bes.add(item.bitrate);
                }
            } else {
                LogUtils.debug("m3u8", "m3u8Items size: " + items.size());
                // A type whose value is 103 asks for index 3, which becomes 2 with three variants.
                // With exactly two variants, 0 and 1 pick the first and any higher index picks the
                // second.
                int index = proxyType.getValue() - 100;
                if (items.size() == 2) {
                    index = (index == 0 || index == 1) ? 0 : 1;
                } else if (index > items.size() - 1) {
                    index = items.size() - 1;
                }
                LogUtils.debug("m3u8", "manual bitrate index: " + index);
                M3u8Index item = items.get(index);
                m3u8Event.addM3u8Item(item.bitrate, item.totalSize, item.url);
                bes.add(item.bitrate);
            }
        }

        // Reports the bitrates added in this call as info 401001; after the first download the
        // list is empty.
        InfoDispatcher.info(401001, bes);
        List<JSONObject> infos = new ArrayList<JSONObject>();
        for (M3u8Index item : items) {
            JSONObject info = new JSONObject();
            info.put("bitrate", item.bitrate);
            info.put("totalSize", item.totalSize);
            infos.add(info);
        }
        // Logs every parsed variant with its bitrate and total size as a JSON array.
        LogUtils.info("m3u8_info_throw_M3u8Master", new JSONArray(infos).toString());

        if (mark == 1) {
            m3u8Event.ready = true;
        } else if (mark == 0) {
            m3u8Event.ready = false;
        }
    }

    /**
     * Resets readIndex, then loads and parses each variant in order, handling only the first when
     * useHttpsProxy is set. Sets paused on the queue afterwards.
     */
    private static void refreshIndexItems(M3u8Queue m3u8Event) throws Exception {
        m3u8Event.readIndex = 0;
        for (M3u8Index item : m3u8Event.getM3u8Items()) {
            loadIndexM3u8Content(item);
            parseM3u8Items(m3u8Event, item);
            if (PlayProxyConfig.useHttpsProxy) {
                break;
            }
        }
        m3u8Event.paused = true;
    }

    /**
     * 开启网络获取索引m3u8线程
     */
    public static void startM3u8Manager(final String url, final ProxyType proxyType) {
        // Starts the online worker. Each pass checks two watchdogs, refreshes the master as
        // needed, loads and parses the index playlists, then sleeps for the rest of the heartbeat.
        // Live streams loop until too many segments are queued; seeking streams do one pass. Any
        // error records a code on the queue and ends the thread.
        LogUtils.debug("m3u8", String.format(
                Locale.US, "start online m3u8 manager: %d",
                proxyType.getValue()));

        // Stopping first resets shared state and changes the id that the old thread checks, so it
        // exits at its next check.
        stopM3u8Manager();

        // task thread
        managerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // -1 until the first master result; afterwards 1 or 0 mirrors the queue's ready
                // flag.
                int status = -1;
                long lastIndexUrlRequest = 0;
                long beginTime;
                while (Thread.currentThread().getId() == getManagerThreadId()) {
                    // Only for MediaPlayer outside seeking: 30 s without a playlist read logs 1005
                    // and ends the thread; the check below does the same for segments after 60 s,
                    // with code 1009.
                    if (PlayProxyConfig.playerType == PlayerType.MediaPlayer &&
                        PlayProxyConfig.m3u8Queue != null &&
                        !PlayProxyConfig.m3u8Queue.seeking &&
                        PlayProxyConfig.m3u8Queue.lastReadTime > 0 &&
                        (SystemClock.elapsedRealtime() - PlayProxyConfig.m3u8Queue.lastReadTime) > 30000) {
                        LogUtils.debug("m3u8", String.format(Locale.US,
                                "mediaplayer was no longer requested m3u8: %d > %d",
                                SystemClock.elapsedRealtime() - PlayProxyConfig.m3u8Queue.lastReadTime,
                                30000));
                        LogUtils.error("m3u8_err_throw", "1005");
                        return;
                    }
                    if (PlayProxyConfig.playerType == PlayerType.MediaPlayer &&
                            PlayProxyConfig.m3u8Queue != null &&
                            !PlayProxyConfig.m3u8Queue.seeking &&
                            PlayProxyConfig.m3u8Queue.lastTsRequestTime > 0 &&
                            (SystemClock.elapsedRealtime() - PlayProxyConfig.m3u8Queue.lastTsRequestTime) > 60000) {
                        LogUtils.debug("m3u8", String.format(Locale.US,
                                "mediaplayer was no longer requested ts: %d > %d",
                                SystemClock.elapsedRealtime() - PlayProxyConfig.m3u8Queue.lastTsRequestTime,
                                60000));
                        LogUtils.error("m3u8_err_throw", "1009");
                        return;
                    }
                    beginTime = TimeUtils.getCurrentTimestamp();
                    // While no #EXT-X-LASTTIMESTAMP was seen, the master cache is cleared at most
                    // every 30 s, so the next request downloads it again.
                    if (PlayProxyConfig.hasLastTimestamp == 0 && beginTime - lastIndexUrlRequest > 30000) {
                        setMasterM3u8("");
                        lastIndexUrlRequest = beginTime;
                    }
                    try {
                        if (PlayProxyConfig.m3u8Queue == null) {
                            String playUrl = url;
                            if (url.toLowerCase().startsWith("mediaid://")) {
                                playUrl = resolveMediaId(url.substring(10));
                            } else if (url.toLowerCase().startsWith("channelid://")) {
                                String params = url.substring(12);
                                playUrl = resolveChannelId(
                                        CommonUtils.getUrlParam(params, "channelId"),
                                        CommonUtils.getUrlParam(params, "openId"),
                                        CommonUtils.stringToInt(CommonUtils.getUrlParam(params, "delay"), 0),
                                        CommonUtils.stringToInt(CommonUtils.getUrlParam(params, "start"), 0),
                                        CommonUtils.stringToInt(CommonUtils.getUrlParam(params, "end"), 0)
                                );
                            }
                            PlayProxyConfig.m3u8Queue = new M3u8Queue(playUrl, proxyType);
                        } else {
                            // Throttles live playback: after 20 s of elapsed time with 26 s
                            // buffered, the 5 s margin is exceeded, so the thread sleeps 1 s and
                            // skips this pass.
                            long playDur = SystemClock.elapsedRealtime() - PlayProxyConfig.m3u8Queue.createTime;
                            long bufDur = PlayProxyConfig.m3u8Queue.getM3u8BufferTotalDuration();
                            if (bufDur > playDur + 5000 && PlayProxyConfig.hasLastTimestamp == 1) {
                                Log.d("M3u8", String.format(Locale.US,
                                        "m3u8 buffer total duration: %d, play total duraion: %d",
                                        bufDur, playDur
                                ));
                                Thread.sleep(1000);
                                continue;
                            }
                        }
                        requestMasterM3u8(PlayProxyConfig.m3u8Queue);
                        // Checked again after each long network step, because a stop can happen
                        // while it runs.
                        if (Thread.currentThread().getId() != getManagerThreadId()) {
                            break;
                        }
                        // A change of readiness between master downloads clears error counts and
                        // the queue, logs 1003 and ends the thread.
                        if (status == -1) {
                            status = PlayProxyConfig.m3u8Queue.ready ? 1 : 0;
                        } else if (status != (PlayProxyConfig.m3u8Queue.ready ? 1 : 0)) {
                            PlayProxyConfig.errorCodeCounts = new SparseIntArray();
                            PlayProxyConfig.m3u8Queue.clearAll();
                            LogUtils.error("m3u8_err_throw", String.valueOf(1003));
                            break;
                        }
                        status = PlayProxyConfig.m3u8Queue.ready ? 1 : 0;
                        refreshM3u8Items(PlayProxyConfig.m3u8Queue);
                        // 线程被中止
                        if (Thread.currentThread().getId() != getManagerThreadId()) {
                            break;
                        }
                        // 在线或直播
                        if (!PlayProxyConfig.m3u8Queue.seeking) {
                            if (Thread.currentThread().getId() != getManagerThreadId()) {
                                break;
                            }
                            // Live streams loop while queued ids are at most maxQueuedSegments.
                            // With heartbeat 2000 and 700 ms spent, the thread sleeps 1300 ms; at
                            // or past the heartbeat it sleeps 1000 ms, and negative elapsed time
                            // sleeps the full heartbeat. A fuller queue logs 1006 and ends.
                            if (PlayProxyConfig.m3u8Queue.getSeqIds().size() <=
                                    PlayProxyConfig.maxQueuedSegments) {
                                // 消耗的时间少于心跳时间, 则再等
                                int pass = (int) (TimeUtils.getCurrentTimestamp() - beginTime);
                                if (pass < 0) {
                                    Thread.sleep(PlayProxyConfig.heartbeatTimeoutMs);
                                } else if (PlayProxyConfig.heartbeatTimeoutMs > pass) {
                                    Thread.sleep(PlayProxyConfig.heartbeatTimeoutMs - pass);
                                } else {
                                    Thread.sleep(1000);                         // 不致于频繁通信
                                }
                                continue;
                            }
                            LogUtils.error("m3u8_err_throw", String.valueOf(1006));
                        }
                        break;
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        LogUtils.error("m3u8", "backgroud m3u8 task stopped request: " + e.toString());
                        // CodeException codes are stored on the queue and logged; any other error
                        // becomes 1004.
                        if (e instanceof CodeException) {
                            int code = ((CodeException) e).getCode();
                            if (PlayProxyConfig.m3u8Queue != null) {
                                PlayProxyConfig.m3u8Queue.errorCode = code;
                            }
                            LogUtils.error("m3u8_err_throw", String.valueOf(code));
                        } else {
                            if (PlayProxyConfig.m3u8Queue != null) {
                                PlayProxyConfig.m3u8Queue.errorCode = 1004;
                            }
                            LogUtils.error("m3u8_err_throw", "1004");
                        }
                        break;
                    }
                }
            }
        });
        // The id is published before start so the loop's first id check passes.
        managerThreadId = managerThread.getId();
        // Daemon, so the thread does not keep the process alive.
        managerThread.setDaemon(true);
        managerThread.setName("online m3u8 manager");
        managerThread.start();
    }

    /**
     * 开启本地解密线程
     */
    public static void startM3u8ManagerOffline(final OfflineTask task) {
        // Starts a worker that builds the queue from a stored offline task in one pass: it reads
        // and converts the encrypted playlist, then adds every segment with its key.
        LogUtils.debug("m3u8", "start offline m3u8 manager");

        stopM3u8Manager();

        // task thread
        managerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (Thread.currentThread().getId() == getManagerThreadId()) {
                    try {
                        // Uses a fresh queue with one bitrate-0 item and seeking set, which makes
                        // the loop end after this pass.
                        PlayProxyConfig.m3u8Queue = new M3u8Queue("i am offline vod", ProxyType.Unavailable);
                        PlayProxyConfig.m3u8Queue.seeking = true;
                        PlayProxyConfig.m3u8Queue.addM3u8Item(0, 0, "");
                        M3u8Index m3u8Index = PlayProxyConfig.m3u8Queue.getM3u8Items().get(0);

                        String cacheDir = OfflineTaskStore.getTaskDir(task);
                        String content = OfflineTaskStore.readEncryptedFile(cacheDir + "/offline");
                        // The file named "offline" in the task directory is read and converted to
                        // a playlist of local entries before parsing.
                        m3u8Index.content = M3u8Parser.toLocalPlaylist(cacheDir, content);

                        String splitter = "\n";
                        if (m3u8Index.content.contains("\r\n")) {
                            splitter = "\r\n";
                        }

                        // Ids here are plain sequence numbers with no cursor, no duration limit
                        // and tsTime 0.
                        int seqCursor = 0;
                        int length;
                        byte[] key = null;
                        byte[] iv = null;
                        String hexKey = "";
                        String hexIv = "";

                        // 解析m3u8的条目
                        String[] lines = m3u8Index.content.split(splitter);
                        length = lines.length;

                        for (int i = 0; i < length; i++) {
                            String line = lines[i];
                            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                                seqCursor = Integer.parseInt(line.substring(22), 10);
                            } else if (line.startsWith("#EXTINF:")) {
                                if (line.contains(",")) {
                                    line = line.split(",")[0];
                                }
                                if (i + 1 >= length) {
                                    break;
                                }
                                String url = lines[i + 1];
                                int timescale = (int) (Float.parseFloat(line.substring(8)) * 1000);
                                if (!CommonUtils.isNullOrEmpty(hexKey)) {
                                    key = CommonUtils.hexStringToBytes(hexKey);
                                }
                                if (!CommonUtils.isNullOrEmpty(hexIv)) {
                                    iv = CommonUtils.hexStringToBytes(hexIv);
                                }
                                PlayProxyConfig.m3u8Queue.addTsItem(m3u8Index, seqCursor, timescale, 0, url, key, iv);
                                seqCursor++;
                            } else if (line.startsWith("#EXT-X-KEY-OFFLINE:")) {
                                // IV takes 34 characters after "IV="; the KEY= value is decrypted
                                // with 3DES using keyHttp, and the result is used as hex key text
                                // for later segments.
                                hexIv = line.substring(line.indexOf("IV=") + 3, line.indexOf("IV=") + 37);
                                hexKey = CryptoUtils.decrypt3DES(line.substring(line.indexOf("KEY=") + 4),
                                        Base64.decode(new LocalKeyParser().getKeyHttp(), Base64.DEFAULT));
                            }
                        }

                        // Marks the queue paused; since seeking was set above, the loop falls
                        // through to break.
                        PlayProxyConfig.m3u8Queue.paused = true;
                        if (!PlayProxyConfig.m3u8Queue.seeking) {
                            continue;
                        }
                    } catch (Exception e) {
                        // Any failure records 1004 on the queue and ends the thread.
                        LogUtils.error("m3u8", "backgroud m3u8 task stopped request: " + e.toString());
                        if (PlayProxyConfig.m3u8Queue != null) {
                            PlayProxyConfig.m3u8Queue.errorCode = 1004;
                        }
                        LogUtils.error("m3u8_err_throw", "1004");
                    }
                    break;
                }
            }
        });
        managerThreadId = managerThread.getId();
        managerThread.setDaemon(true);
        managerThread.setName("offline m3u8 manager");
        managerThread.start();
    }

    /**
     * Cancels pending requests of both HTTP clients, interrupts the worker and resets shared
     * state. Setting the id to -1 makes any running loop exit at its next check. With no thread
     * running, only the state is reset.
     */
    public static void stopM3u8Manager() {
        if (managerThread != null) {
            try {
                HttpRequester.cancelAll();
                M3u8HttpClient.cancelAll();
                managerThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                managerThread = null;
            }
        }

        masterM3u8 = "";
        masterRequestCount = 0;
        PlayProxyConfig.m3u8Queue = null;
        PlayProxyConfig.errorCodeCounts = new SparseIntArray();
        managerThreadId = -1;
    }

    /**
     * Runs only in https proxy mode. It scans variants from last to first and takes the first one
     * that is at or below raMaxBitrate and whose bitrate times bufferFactor is below the recent
     * speed times 8. For example, speed 250000 gives 2000000, which passes an 800000 variant with
     * factor 2. The scan stops at that variant; if it has no segments yet, a daemon thread loads
     * and parses it.
     */
    public synchronized static void updateTsItemOnDemand() {
        if (!PlayProxyConfig.useHttpsProxy) {
            return;
        }
        int speed = M3u8Proxy.getInstance().getDownloadSpeedLast5Ts();
        ArrayList<M3u8Index> items = PlayProxyConfig.m3u8Queue.getM3u8Items();
        for (int i = items.size() - 1; i > -1; i--) {
            final M3u8Index item = items.get(i);
            if (speed * 8 > item.bitrate * PlayProxyConfig.bufferFactor && item.bitrate <= PlayProxyConfig.raMaxBitrate) {
                if (item.segments.size() == 0) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LogUtils.debug("m3u8", String.format(
                                        Locale.US, "request bitrate:%d", item.bitrate));
                                loadIndexM3u8(item);
                                parseM3u8(PlayProxyConfig.m3u8Queue, item);
                            } catch (Exception e) {
                                LogUtils.warn("m3u8", "m3u8OnDemand thread failed: " + e.toString());
                            }
                        }
                    });
                    thread.setDaemon(true);
                    thread.setName("m3u8OnDemand thread");
                    thread.start();
                }
                break;
            }
        }
    }
}
