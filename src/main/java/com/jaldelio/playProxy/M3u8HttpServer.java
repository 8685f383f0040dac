/*
 * Runs a local HTTP proxy for the media player on top of NanoHTTPD. serve reads each request's
 * query parameters and passes it to one handler: a playlist built from the segment queue in
 * PlayProxyConfig.m3u8Queue, a segment stream, a UDP or multicast stream, a file, or an app asset.
 * Playlists that serveRaM3u8 builds point each segment back at this server as "?seqId=N", and
 * serve's seqId branch resolves that id through the same queue. Per-instance counters (sessionId,
 * lastSeqId, accumulatedTsDuration) and the cached playlist in lastM3u8 carry over between
 * requests until stop clears them. The static proxyType carries the playlist's type over to later
 * segment requests.
 */
package com.jaldelio.playProxy;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.SystemClock;
import android.util.SparseIntArray;

import app.m3u8.TsSegment;

import com.jaldelio.playProxy.model.ProxyType;
import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.InfoDispatcher;
import com.jaldelio.playProxy.utils.LogUtils;
import com.jaldelio.playProxy.utils.NanoHTTPD;
import com.jaldelio.playProxy.utils.NativeSocket;
import com.jaldelio.playProxy.utils.TimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Map;

public class M3u8HttpServer extends NanoHTTPD {

    /**
     * Shared by all instances. serveRaM3u8 writes it, and serve's seqId branch reads it to pick a
     * bitrate when no download speed has been measured yet.
     */
    private static ProxyType proxyType = ProxyType.RAWithLow;
    private long lastRequestTime = 0;
    /**
     * Incremented once per incoming request in serve, before routing, so rejected requests also
     * use up an id. It appears in logs and is passed to the streaming responses.
     */
    public int sessionId = 0;
    /**
     * Static copy of sessionId, taken by serveRaTs.
     */
    public static int lastSessionId = 0;

    /**
     * -1 means no queued segment has been served since construction or stop, so the first seqId
     * request always counts as new.
     */
    private int lastSeqId = -1;
    /**
     * Running sum of ts.size, counted once for each change of seqId. serve uses it to key
     * PlayProxyConfig.errorCodeCounts by the segment's start offset.
     */
    private int accumulatedTsDuration = 0;
    /**
     * Last non-empty playlist text. It is returned when the queue holds no segments, so the player
     * does not get an empty list.
     */
    private String lastM3u8 = "";

    public M3u8HttpServer(int port) {
        super(port);
    }
    public Response serveFile(String uri, String contentType, int rangeStart, int rangeEnd) {
        LogUtils.debug("m3u8", String.format(Locale.US, "proxy received file request: %s, rangeStart: %d, rangeEnd: %d, sessionId: %d", uri, rangeStart, rangeEnd, sessionId));
        Response.Status status = Response.Status.OK;
        String filename = uri.substring(7);
        InputStream is = null;
        try {
            // Nothing in the data folder, where the app keeps its logins and tokens, is served:
            // pushed media and offline segments lie on shared storage.
            if (new File(filename).getCanonicalPath().startsWith(Environment.getDataDirectory().getCanonicalPath() + File.separator)) {
                // Canonical paths resolve links and ".." before the prefix test. A match is
                // treated like any other open failure and falls into the 500 branch below.
                throw new FileNotFoundException(filename);
            }
            is = new FileInputStream(filename);
            // An open-ended header such as "bytes=100-" arrives as MAX_VALUE. It becomes the last
            // byte index from available(), so a 5000-byte file gives rangeEnd 4999.
            if (rangeEnd == Integer.MAX_VALUE) {
                rangeEnd = is.available() - 1 ;
                LogUtils.debug("m3u8", String.format(Locale.US, "fixed range end: %d", rangeEnd));
            }
        } catch (Exception e) {
            // The stream stays null here, but a Response is still built with it, using the error
            // status.
            status = Response.Status.INTERNAL_ERROR;
            LogUtils.error("m3u8", "open local file failed: " + uri);
        }
        // MIN_VALUE means serve found no usable range, so the whole file is sent. Otherwise 200
        // becomes 206 Partial Content, while a failed open keeps its 500.
        if (rangeStart == Integer.MIN_VALUE || rangeEnd == Integer.MIN_VALUE) {
            return new Response(status, contentType, is);
        } else {
            if (status == Response.Status.OK) {
                status = Response.Status.PARTIAL_CONTENT;
            }
            return new Response(status, contentType, is, rangeStart, rangeEnd);
        }
    }
    /**
     * Serves a file bundled in the app's assets through PlayProxyConfig.appContext. The decoded
     * localUrl loses its first eight characters. The content type is always video/mp2t, whatever
     * the asset holds.
     */
    public Response serveAsset(String uri) {
        LogUtils.debug("m3u8", String.format(Locale.US, "proxy received local request: %s, sessionId: %d", uri, sessionId));

        Response.Status status = Response.Status.OK;
        String filename = uri.substring(8);
        InputStream is = null;
        AssetManager assetManager = PlayProxyConfig.appContext.getAssets();
        try {
            is = assetManager.open(filename);
        } catch (Exception e) {
            status = Response.Status.INTERNAL_ERROR;
            LogUtils.error("m3u8", "open local file failed: " + uri);
        }
        return new Response(status, "video/mp2t", is);
    }

    /**
     * Ignores tsProxyOnDemand and forwards everything else to serveRaM3u8, so both ProxyType
     * branches in serve end up in the same playlist builder.
     */
    public Response serveM3u8(String uri, ProxyType proxyType, boolean tsProxyOnDemand
            , boolean needWait, int vodSeekTo, String localIp, int tsProxyType) {
        return serveRaM3u8(uri, proxyType, needWait, vodSeekTo, localIp, tsProxyType);
    }


    private String lastUrl = "";
    /**
     * Start of the current one-second window for the request-rate warning. It moves only when a
     * window expires, not on every request.
     */
    private long lastServeTime = 0;
    private int frequentRequestCount = 0;
    @Override
    public Response serve(IHTTPSession session) {

        // Counts requests in fixed one-second windows. The first request opens a window with count
        // 0, and each later request inside it increments the count. The twelfth request within one
        // second is the first to log the warning. Requests are still served either way.
        long now = TimeUtils.getCurrentTimestamp();
        if (lastServeTime == 0) {
            lastServeTime = now;
        } else if (now - lastServeTime > 1000) {
            frequentRequestCount = 0;
            lastServeTime = now;
        } else if (++frequentRequestCount > 10) {
            LogUtils.warn("m3u8", "mediaPlayer request data is too frequently");
        }

        sessionId++;
        // Sets the session's id before any handler runs, so the handlers and the response they
        // create see the same value as this.sessionId.
        session.setSessionId(sessionId);

        Response r = null;
        Response.Status status = Response.Status.OK;

        int rangeStart = Integer.MIN_VALUE;
        int rangeEnd = Integer.MIN_VALUE;
        Map<String, String> headers = session.getHeaders();
        // Handles a single byte range. "bytes=200-" gives 200 to MAX_VALUE, and "bytes=200-499"
        // gives 200 to 499. The suffix form "bytes=-500" leaves both values at MIN_VALUE, so the
        // whole file is served.
        if (headers.containsKey("range")) {
            String range = headers.get("range").toLowerCase();
            range = range.replace("bytes=", "");
            if (range.endsWith("-")) {
                rangeStart = Integer.parseInt(range.replace("-", ""), 10);
                rangeEnd = Integer.MAX_VALUE;
            } else if (range.startsWith("-")) {
                //not exists
            } else {
                if (range.contains("-")) {
                    rangeStart = Integer.parseInt(range.split("-")[0], 10);
                    rangeEnd = Integer.parseInt(range.split("-")[1], 10);
                }
            }
        }

        String uri = session.getUri();

        Map<String, String> parms = session.getParms();
        // Local variable that shadows the static field. Only the m3u8Url branch replaces its
        // default.
        ProxyType proxyType = ProxyType.Level2Low;
        String localIp = "127.0.0.1";
        if (parms.containsKey("localIp")) {
            localIp = URLDecoder.decode(parms.get("localIp"));
        }
        int tsProxyType = 1;
        if (parms.containsKey("tsProxyType")) {
            tsProxyType = Integer.parseInt(URLDecoder.decode(parms.get("tsProxyType")), 10);
        }

        // A request tagged with a player session other than MediaPlayerPlus's current one gets an
        // empty 500 before any routing. This stops a released player's late requests from reaching
        // the queue.
        if (parms.containsKey("playerSessionId")) {

            int _playerSessionId = Integer.parseInt(parms.get("playerSessionId"), 10);
            LogUtils.debug("m3u8", String.format(Locale.US, "m3u8HttpServer playerSessionId: %d", _playerSessionId));
            if (MediaPlayerPlus.playerSessionId != _playerSessionId) {
                LogUtils.warn("m3u8", String.format(Locale.US, "media player request the data was released, so return 500, currentPlayerSessionId: %d, requestedPlayerSessionId: %d", MediaPlayerPlus.playerSessionId, _playerSessionId));
                return new Response(Response.Status.INTERNAL_ERROR, "text/html", "");
            }
        }

        if (parms.containsKey("m3u8Url")) {
            String m3u8Url = URLDecoder.decode(parms.get("m3u8Url"));
              // The parameter is an ordinal into ProxyType.values(), so "0" selects the first
              // constant. A number outside the enum throws ArrayIndexOutOfBoundsException.
              proxyType = ProxyType.values()[Integer.parseInt(URLDecoder.decode(parms.get("proxyType")), 10)];
            boolean _tsProxyOnDemand = Boolean.parseBoolean(URLDecoder.decode(parms.get("tsProxyOnDemand")));
            boolean needWait = Boolean.parseBoolean(URLDecoder.decode(parms.get("needWait")));
            int vodSeekTo = Integer.parseInt(URLDecoder.decode(parms.get("vodSeekTo")), 10);
            if (proxyType == ProxyType.Level2Low || proxyType == ProxyType.Level2High) {
                r = serveM3u8(m3u8Url, proxyType, _tsProxyOnDemand, needWait, vodSeekTo, localIp, tsProxyType);
            } else {
                r = serveRaM3u8(m3u8Url, proxyType, needWait, vodSeekTo, localIp, tsProxyType);
            }
        } else if (parms.containsKey("multiUrl")) {
            String multiUrl = URLDecoder.decode(parms.get("multiUrl"));
            String ism = URLDecoder.decode(parms.get("ism"));
            boolean needWait = Boolean.parseBoolean(URLDecoder.decode(parms.get("needWait")));
            // With ism "1" the reply is a one-entry playlist pointing back here with ism=0. The
            // player's follow-up request then takes the streaming path for the same URL.
            if (ism.equalsIgnoreCase("1")) {
                r = serveBigTsM3u8(multiUrl, needWait);
            } else {
                r = serveMulti(multiUrl, session.getSocket(), needWait);
            }
        } else if (parms.containsKey("udpUrl")) {
            String udpUrl = URLDecoder.decode(parms.get("udpUrl"));
            String ism = URLDecoder.decode(parms.get("ism"));
            boolean needWait = Boolean.parseBoolean(URLDecoder.decode(parms.get("needWait")));
            if (ism.equalsIgnoreCase("1")) {
                r = serveBigTsM3u8(udpUrl, needWait);
            } else {
                r = serveUdp(udpUrl, session.getSocket(), needWait);
            }
        } else if (parms.containsKey("localUrl")) {
            r = serveAsset(URLDecoder.decode(parms.get("localUrl")));
        } else if (parms.containsKey("fileUrl")) {
            // Unlike the other parameters, fileUrl and contentType are passed without
            // URL-decoding.
            r = serveFile(parms.get("fileUrl"), parms.get("contentType"), rangeStart, rangeEnd);
        } else if (parms.containsKey("tsUrl")) {
            // Hex strings become key and IV bytes. An absent or empty parameter leaves null, which
            // serveTs passes on unchanged.
            byte[] aesKey = null;
            if (parms.containsKey("aesKey") && !CommonUtils.isNullOrEmpty(parms.get("aesKey"))) {
                aesKey = CommonUtils.hexStringToBytes(URLDecoder.decode(parms.get("aesKey")));
            }
            byte[] aesIv = null;
            if (parms.containsKey("aesIv") && !CommonUtils.isNullOrEmpty(parms.get("aesIv"))) {
                aesIv = CommonUtils.hexStringToBytes(URLDecoder.decode(parms.get("aesIv")));
            }
            r = serveTs(URLDecoder.decode(parms.get("tsUrl")), aesKey, aesIv, 0, session.getSocket());
        } else if (uri.equalsIgnoreCase("/keyUrl")) {
            int seqId = Integer.parseInt(URLDecoder.decode(parms.get("seqId")), 10);
            TsSegment tsInfo = PlayProxyConfig.m3u8Queue.getTsItem(seqId, Integer.MAX_VALUE);
            r = new Response(status, "application/x-mpegURL", CommonUtils.bytesToInputStream(tsInfo.header));
        } else if (parms.containsKey("seqId")) {

            int bitrateReq = M3u8Proxy.getInstance().getDownloadSpeedLast5Ts(); // bit/s

            // With no speed measurement yet and the last playlist built as RAWithHigh, a fixed
            // large bitrate (Integer.MAX_VALUE / 10) is used instead of 0 in the lookups below.
            if (bitrateReq == 0 && M3u8HttpServer.proxyType == ProxyType.RAWithHigh) {
                bitrateReq = 214748364;
            }

            int seqId = Integer.parseInt(URLDecoder.decode(parms.get("seqId")), 10);
            if (PlayProxyConfig.m3u8Queue == null) {
                r = new NanoHTTPD.Response(status, "video/mp2t", "");
            } else {
                // When the HTTPS proxy is on, waits for queued data at the requested bitrate.
                // waitCount is tested before it is incremented, so there are at most 20 sleeps of
                // 50 ms, about one second. After that the lookup goes ahead whether or not data
                // arrived.
                if (PlayProxyConfig.useHttpsProxy) {
                    int waitCount = 0;
                    while (!PlayProxyConfig.m3u8Queue.existsData(bitrateReq)) {
                        if (waitCount++ >= 20) {
                            break;
                        }
                        try {
                            LogUtils.verbose("m3u8", "wait m3u8");
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                TsSegment ts = PlayProxyConfig.m3u8Queue.getTsItem(seqId, bitrateReq);
                // An unknown seqId gets a 200 with an empty body, not an error status.
                if (ts == null) {
                    r = new NanoHTTPD.Response(status, "video/mp2t", "");
                } else {
                    InfoDispatcher.info(401002, ts.bitrate);

                    // Only a change of seqId adds to the running total. Repeated requests for the
                    // same segment, such as range retries, count once. Going back to an earlier id
                    // after another one counts it again.
                    if (lastSeqId != seqId) {
                        lastSeqId = seqId;
                        accumulatedTsDuration += ts.size;
                    }
                    if (ts.durationMs > 0) {
                        LogUtils.info("m3u8_info_throw_TsTimestamp", String.valueOf(ts.durationMs));
                    }
                    // The key is the total before this segment, that is, its start offset. With
                    // sizes 100 then 200, the first segment is stored under 0 and the second under
                    // 100, each mapped to its bitrate.
                    PlayProxyConfig.errorCodeCounts.put(accumulatedTsDuration - ts.size, ts.bitrate);

                    String tsUrl = ts.url;
                    if ((!tsUrl.toLowerCase().startsWith("http")) && !CommonUtils.isNullOrEmpty(PlayProxyConfig.proxyHost)) {
                        tsUrl = PlayProxyConfig.proxyHost.substring(0, PlayProxyConfig.proxyHost.lastIndexOf("/") + 1) + ts.url;
                    }
                    // The segment's header and body fill serveTs's key and IV parameters, and its
                    // seqId is recorded there as the current one.
                    r = serveTs(tsUrl, ts.header, ts.body, ts.seqId, session.getSocket());
                }
            }
        } else if (uri.equalsIgnoreCase("/m3u8offline")) {
            // Builds the playlist from whatever is already queued, waiting for it to be ready,
            // without naming a source URL.
            r = serveRaM3u8("", ProxyType.Unavailable, true, 0, localIp, tsProxyType);
        } else if (uri.equalsIgnoreCase("/m")) {
            r = new NanoHTTPD.Response(status, "text/html", PlayProxyConfig.monitorPage);
        } else {
            r = new NanoHTTPD.Response(status, "text/html", "");
        }

        return r;
    }
    /**
     * Resets the per-playback fields before NanoHTTPD stops. A restarted instance therefore counts
     * sizes from zero and has no cached playlist to fall back on. sessionId and the rate-window
     * fields are left as they are.
     */
    @Override
    public void stop() {
        lastUrl = "";
        lastRequestTime = 0;

        lastSeqId = -1;
        accumulatedTsDuration = 0;
        lastM3u8 = "";

        super.stop();
    }

    /**
     * Writes the static proxyType that later seqId requests read. It can wait for the queue to
     * become ready, then builds a playlist from the queued segment ids and durations. The HTTP
     * status reports whether the result can be used.
     */
    public Response serveRaM3u8(String uri, ProxyType proxyType, boolean needWait, int vodSeekTo, String localIp, int tsProxyType) {
        this.proxyType = proxyType;
        LogUtils.debug("m3u8", String.format(Locale.US, "proxy received m3u8 ra request: %s, sessionId: %d", uri, sessionId));

        Response.Status status = null;
        String m3u8;
        String respTxt;

        // Polls in 40 ms steps until the queue reports paused (ready). The limit is
        // connectTimeoutMs * (maxRetries + 1) / 40 + 1 steps: 3000 ms and 2 retries give 226
        // steps, about 9 s. The loop ends early if the server stops. An interrupted sleep does not
        // count as a step.
        if (needWait) {
            int waitCount = 0;
            while (true) {
                if (PlayProxyConfig.m3u8Queue != null && PlayProxyConfig.m3u8Queue.paused) {
                    break;
                }
                if (waitCount >= (((PlayProxyConfig.connectTimeoutMs * (PlayProxyConfig.maxRetries + 1)) / 40) + 1)) {
                    break;
                }
                try {
                    if (isAlive()) {
                        LogUtils.debug("m3u8", "m3u8 not ready, wait 40 ms");
                        Thread.sleep(40);
                        waitCount++;
                    } else {
                        LogUtils.debug("m3u8", "proxy server is not alive");
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        int firstSeqId = 0;
        int validItem = 0;
        StringBuilder m3u8Sb = new StringBuilder();
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        df.applyPattern("0.000");
        // With no queue, or a queue that is not ready, the body stays empty, and that becomes a
        // 404 below.
        if (PlayProxyConfig.m3u8Queue == null || !PlayProxyConfig.m3u8Queue.paused) {
            m3u8 = "";
        } else {

            m3u8Sb.append("#EXTM3U\n");
            m3u8Sb.append("#EXT-X-VERSION:3\n");

            SparseIntArray seqIds = PlayProxyConfig.m3u8Queue.getSeqIds();
            int realCnt = seqIds.size();
            int validCnt = realCnt;
            // A live stream with fewer than two unrequested segments lists at most one. Otherwise
            // at most three are listed. While seeking, every queued segment is listed.
            if (PlayProxyConfig.isLive && PlayProxyConfig.m3u8Queue.getUnrequestedTsNum() < 2 && !PlayProxyConfig.m3u8Queue.seeking) {
                if (validCnt > 0) {
                    validCnt = 1;
                }
            } else {
                if (validCnt > 3 && !PlayProxyConfig.m3u8Queue.seeking) {
                    validCnt = 3;
                }
            }
            LogUtils.debug("m3u8", "unrequested ts num(" + PlayProxyConfig.m3u8Queue.getUnrequestedTsNum() + ") in buffer");

            int sum = 0;
            int maxDuration = 0;
            // SparseIntArray keeps its keys in ascending order, so segments appear in seqId order.
            // Each value is a duration in milliseconds. sum includes the current segment.
            for (int i = 0; i < validCnt; i++) {
                int seqId = seqIds.keyAt(i);
                int dura = seqIds.valueAt(i);
                sum += dura;

                if (i == 0) {
                    m3u8Sb.append("#EXT-X-MEDIA-SEQUENCE:");
                    m3u8Sb.append(seqId + ""); // mediaSequence
                    m3u8Sb.append("\n");

                    // In mode 0 segments are given by their original URLs. If the first segment
                    // has both body and header, a key tag is added: its IV is the body in hex and
                    // its URI is this server's /keyUrl for that seqId.
                    if (tsProxyType == 0) {
                        TsSegment ts = PlayProxyConfig.m3u8Queue.getTsItem(seqId, Integer.MAX_VALUE);

                        if (ts.body != null && ts.header != null) {
                            String keyTag = String.format(Locale.US, "#EXT-X-KEY:METHOD=AES-128,IV=0X%s,URI=\"http://%s:%d/keyUrl?seqId=%d\"",
                                    CommonUtils.bytesToHexString(ts.body), localIp, getListeningPort(), seqId);
                            m3u8Sb.append(keyTag);
                            m3u8Sb.append("\n");
                        }
                    }
                    firstSeqId = seqId;
                } else {
                    // A gap in the ids, outside seeking, throws away everything built so far and
                    // starts the playlist again at this id. For ids 5, 6, 9 the list starts at 9.
                    // A key tag written for the first entry is dropped as well.
                    if (seqId != seqIds.keyAt(i - 1) + 1 && !PlayProxyConfig.m3u8Queue.seeking) {
                        m3u8Sb = new StringBuilder();
                        m3u8Sb.append("#EXTM3U\n");
                        m3u8Sb.append("#EXT-X-VERSION:3\n");

                        m3u8Sb.append("#EXT-X-MEDIA-SEQUENCE:");
                        m3u8Sb.append(seqId + ""); // mediaSequence
                        m3u8Sb.append("\n");
                    }
                }

                // Segments lying before the seek position are left out of the playlist
                boolean seeked = true;
                // vodSeekTo is in seconds. A segment is left out when the seek point lies past its
                // end and either it is the last one or the seek point also lies past the next
                // segment's end. With 10 s segments and a seek to 25 s, segment 0 is dropped and
                // segments 1 and 2 stay.
                if (PlayProxyConfig.m3u8Queue.seeking) {
                    int _vodSeekTo = vodSeekTo * 1000;
                    if ((_vodSeekTo > sum) && ((i == validCnt - 1) || (_vodSeekTo >= sum + seqIds.valueAt(i + 1)))) {
                        seeked = false;
                    }
                }

                if (seeked) {
                    m3u8Sb.append("#EXTINF:");
                    // Milliseconds become seconds with three decimals: 6006 becomes "6.006".
                    m3u8Sb.append(df.format(dura / 1000f));
                    m3u8Sb.append(",\n");
                    if (tsProxyType == 0) {
                        TsSegment ts = PlayProxyConfig.m3u8Queue.getTsItem(seqId, Integer.MAX_VALUE);
                        m3u8Sb.append(ts.url).append("\n");
                    } else {
                        // Points the entry at this server. serve's seqId branch answers it, for
                        // example ".../12.ts?seqId=12".
                        m3u8Sb.append(String.format(Locale.US, "http://%s:%d/%d.ts?seqId=%d\n", localIp, getListeningPort(), seqId, seqId));
                    }
                    validItem++;
                    if (dura > maxDuration) {
                        maxDuration = dura;
                    }
                }
            }
            // Whole seconds plus one, so 6006 ms and 6000 ms both give 7. With nothing listed the
            // value is 1.
            maxDuration = maxDuration / 1000 + 1;
            // Offset 25 is exactly the length of the "#EXTM3U" and "#EXT-X-VERSION:3" lines with
            // their newlines. The tag therefore lands before MEDIA-SEQUENCE, including after a
            // rebuild for a gap, which starts with the same two lines.
            m3u8Sb.insert(25, "#EXT-X-TARGETDURATION:" + maxDuration + "\n");
            // During a seek the list is marked complete, so the player treats it as a finished
            // list and not a live one.
            if (PlayProxyConfig.m3u8Queue.seeking) {
                m3u8Sb.append("#EXT-X-ENDLIST\n");
            }

            respTxt = m3u8Sb.toString();
            // With nothing queued, the previous playlist is reused. After stop that value is
            // empty, which leads to a 404.
            if (validCnt == 0) {
                LogUtils.warn("m3u8", "buffer no m3u8 data, in order to not return empty, so returned the previous results");
                m3u8 = lastM3u8;
            } else {
                m3u8 = lastM3u8 = respTxt;
            }

            // Records when the player last read a built playlist. It is stamped only when the
            // queue was ready.
            PlayProxyConfig.m3u8Queue.lastReadTime = SystemClock.elapsedRealtime();
        }

        // Checked in order: a stopped server, an empty playlist, then a queue error code above 0.
        // Each gives 404 and the first applicable code is logged, but the playlist text is sent as
        // the body either way.
        status = Response.Status.OK;
        if (!isAlive()) {
            status = Response.Status.NOT_FOUND;
        } else if (CommonUtils.isNullOrEmpty(m3u8)) {
            LogUtils.error("m3u8_err_throw", String.valueOf(1001));
            status = Response.Status.NOT_FOUND;
        } else if (PlayProxyConfig.m3u8Queue != null && PlayProxyConfig.m3u8Queue.errorCode > 0) {
            LogUtils.error("m3u8_err_throw", String.valueOf(1002));
            status = Response.Status.NOT_FOUND;
        }

        LogUtils.debug("m3u8", String.format(Locale.US, "m3u8 proxy response result(%d, %d, %d): %s", status.getRequestStatus(), firstSeqId, validItem, m3u8));

        return new Response(status, "audio/x-mpegurl", m3u8);
    }

    /**
     * Once enough UDP data has been received, returns a one-entry playlist whose entry reaches
     * back to this proxy with ism=0. The duration is Integer.MAX_VALUE, so the player treats the
     * entry as a single long segment.
     */
    public Response serveBigTsM3u8(String uri, boolean needWait) {

        LogUtils.debug("m3u8", String.format(Locale.US, "proxy received m3u8(big ts), sessionId: %d", sessionId));
        if (needWait) {
            int waitCount = 0;
            while (true) {
                // Ready when the received packets times the packet length reach
                // udpStartPlayBuffer. After socketTimeoutMs / 40 + 1 idle steps it tries the
                // backup receiver. If that succeeds the step count restarts, otherwise waiting
                // ends.
                if (NativeSocket.packetCount != 0 && (NativeSocket.packetCount * NativeSocket.udpPacketLength) >= PlayProxyConfig.udpStartPlayBuffer) {
                    break;
                }
                if (waitCount >= ((PlayProxyConfig.socketTimeoutMs / 40) + 1)) {
                    // restart the receiver and wait again
                    if (!NativeSocket.switchToBackupUdp("2001")) {
                        break;
                    }
                    waitCount = 0;
                    continue;
                }
                try {
                    if (isAlive()) {
                        LogUtils.debug("m3u8", String.format(Locale.US, "udp not ready(received:%dKB, desired:%dKB), wait 40 ms", NativeSocket.packetCount * NativeSocket.udpPacketLength / 1024L, PlayProxyConfig.udpStartPlayBuffer / 1024));
                        Thread.sleep(40);
                        waitCount++;
                    } else {
                        LogUtils.debug("m3u8", "proxy server is not alive");
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        Response.Status status = null;
        // Nothing received even after waiting gives a 404 with code 2001 logged.
        if (NativeSocket.packetCount == 0) {
            LogUtils.error("m3u8_err_throw", String.valueOf(2001));
            return new Response(Response.Status.NOT_FOUND, "video/mp2t", "");
        }

        status = Response.Status.OK;

        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        df.applyPattern("0.000");
        StringBuilder m3u8Sb = new StringBuilder();
        m3u8Sb.append("#EXTM3U\n");
        m3u8Sb.append("#EXT-X-VERSION:3\n");
        m3u8Sb.append("#EXT-X-TARGETDURATION:" + Integer.MAX_VALUE + "\n");
        m3u8Sb.append("#EXT-X-MEDIA-SEQUENCE:0\n");
        m3u8Sb.append("#EXTINF:");
        m3u8Sb.append(df.format(Integer.MAX_VALUE));
        m3u8Sb.append(",\n");
        // Only udp and multi schemes, matched without regard to case, get an entry URL. The port
        // comes from M3u8Proxy's server, and the source URI is URL-encoded into the query.
        if (uri.toLowerCase().startsWith("udp")) {
            m3u8Sb.append(String.format(Locale.US, "http://127.0.0.1:%d/?udpUrl=%s&ism=0", M3u8Proxy.getInstance().getM3u8Server().getListeningPort(), URLEncoder.encode(uri)));
        } else if (uri.toLowerCase().startsWith("multi")) {
            m3u8Sb.append(String.format(Locale.US, "http://127.0.0.1:%d/?multiUrl=%s&ism=0", M3u8Proxy.getInstance().getM3u8Server().getListeningPort(), URLEncoder.encode(uri)));
        }
        String m3u8 = m3u8Sb.toString();
        status = Response.Status.OK;
        LogUtils.verbose("m3u8", String.format(Locale.US, "m3u8 proxy response result(m3u8 with big ts): %s", m3u8));

        return new NanoHTTPD.Response(status, "audio/x-mpegurl", m3u8);
    }

    /**
     * Waits for UDP data the same way as serveBigTsM3u8, then reads the multicast address from the
     * URI's path parts and hands it to a streaming response on the client socket.
     */
    public Response serveMulti(String uri, Socket socket, boolean needWait) {
        LogUtils.debug("m3u8", String.format(Locale.US, "proxy received multi request: %s, sessionId: %d", uri, sessionId));
        if (needWait) {
            int waitCount = 0;
            while (true) {
                if (NativeSocket.packetCount != 0 && (NativeSocket.packetCount * NativeSocket.udpPacketLength) >= PlayProxyConfig.udpStartPlayBuffer) {
                    break;
                }
                if (waitCount >= ((PlayProxyConfig.socketTimeoutMs / 40) + 1)) {
                    // restart the receiver and wait again
                    if (!NativeSocket.switchToBackupUdp("2001")) {
                        break;
                    }
                    waitCount = 0;
                    continue;
                }
                try {
                    if (isAlive()) {
                        LogUtils.debug("m3u8", String.format(Locale.US, "udp not ready(received:%dKB, desired:%dKB), wait 40 ms", NativeSocket.packetCount * NativeSocket.udpPacketLength / 1024L, PlayProxyConfig.udpStartPlayBuffer / 1024));
                        Thread.sleep(40);
                        waitCount++;
                    } else {
                        LogUtils.debug("m3u8", "proxy server is not alive");
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (NativeSocket.packetCount == 0) {
            LogUtils.error("m3u8_err_throw", String.valueOf(2001));
            return new Response(Response.Status.NOT_FOUND, "video/mp2t", "");
        }

        Response.Status status = Response.Status.OK;
        // The address is given as path parts like "ip:<host>" and "port:<port>"
        String[] parts = uri.split("/");
        String host = "";
        int port = 0;
        for (String part : parts) {
            String lowerPart = part.toLowerCase();
            String[] pair = lowerPart.split(":");
            if (pair.length > 1) {
                if (pair[0].equalsIgnoreCase("ip")) {
                    host = lowerPart.substring(3);
                } else if (pair[0].equalsIgnoreCase("port")) {
                    port = Integer.parseInt(pair[1], 10);
                }
            }
        }
        // A missing host or port 0 ends in an empty 500 response.
        if (host.equalsIgnoreCase("") || port == 0) {
            status = Response.Status.INTERNAL_ERROR;
        }
        if (status == Response.Status.INTERNAL_ERROR) {
            return new Response(status, "video/mp2t", "");
        }
        // Passes host, port, sessionId and the client socket to the streaming Response.
        return new Response(status, "video/mp2t", host, port, sessionId, socket);
    }

    /**
     * Stores seqId as the current one and stamps the queue's last segment request time before the
     * Response is built. Direct tsUrl requests record seqId 0.
     */
    public Response serveTs(String uri, byte[] aesKey, byte[] aesIv, int seqId, Socket socket) {
        PlayProxyConfig.currentSeqId = seqId;
        LogUtils.debug("m3u8", String.format(Locale.US, "proxy received ts request: %s, sessionId: %d, seqId: %d", uri, sessionId, seqId));
        PlayProxyConfig.m3u8Queue.lastTsRequestTime = SystemClock.elapsedRealtime();
        Response.Status status = Response.Status.OK;
        return new Response(status, "video/mp2t", uri, aesKey, aesIv, socket);
    }

    /**
     * Copies sessionId into the static lastSessionId. Only the first call while firstTsRequest is
     * set starts M3u8Manager, and it clears the flag before doing so.
     */
    public Response serveRaTs(String uri, ProxyType proxyType, int seqId) {
        lastSessionId = sessionId;
        LogUtils.debug("m3u8", String.format(Locale.US, "proxy received ts ra request: %s, sessionId: %d", uri, lastSessionId));
        if (M3u8Proxy.getInstance().firstTsRequest) {
            M3u8Proxy.getInstance().firstTsRequest = false;
            M3u8Manager.startM3u8Manager(uri, proxyType);
        }
        Response.Status status = Response.Status.OK;
        return new Response(status, "video/mp2t", proxyType, seqId, sessionId);
    }

    public Response serveUdp(String uri, Socket socket, boolean needWait) {
        LogUtils.debug("m3u8", String.format(Locale.US, "proxy received udp request: %s, sessionId: %d", uri, sessionId));
        if (needWait) {
            int waitCount = 0;
            while (true) {
                if (NativeSocket.packetCount != 0 && (NativeSocket.packetCount * NativeSocket.udpPacketLength) >= PlayProxyConfig.udpStartPlayBuffer) {
                    break;
                }
                if (waitCount >= ((PlayProxyConfig.socketTimeoutMs / 40) + 1)) {
                    // restart the receiver and wait again
                    if (!NativeSocket.switchToBackupUdp("2001")) {
                        break;
                    }
                    waitCount = 0;
                    continue;
                }
                try {
                    if (isAlive()) {
                        LogUtils.debug("m3u8", String.format(Locale.US, "udp not ready(received:%dKB, desired:%dKB), wait 40 ms", NativeSocket.packetCount * NativeSocket.udpPacketLength / 1024L, PlayProxyConfig.udpStartPlayBuffer / 1024));
                        Thread.sleep(40);
                        waitCount++;
                    } else {
                        LogUtils.debug("m3u8", "proxy server is not alive");
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (NativeSocket.packetCount == 0) {
            LogUtils.error("m3u8_err_throw", String.valueOf(2001));
            return new Response(Response.Status.NOT_FOUND, "video/mp2t", "");
        }

        Response.Status status = Response.Status.OK;
        String host = "";
        int port;
        try {
            String address = uri.substring(6);
            if (uri.toLowerCase().startsWith("udp://@")) {
                address = uri.substring(7);
            }
            if (address.contains("]")) {
                // bracketed IPv6 address
                if (address.contains("]:")) {
                    host = address.substring(0, address.lastIndexOf(":"));
                    port = Integer.valueOf(address.substring(address.lastIndexOf(":") + 1), 10);
                } else {
                    port = Integer.valueOf(uri.substring(7), 10);
                    host = "";
                }
            } else if (address.contains(":")) {
                host = address.split(":")[0];
                port = Integer.valueOf(address.split(":")[1], 10);
            } else {
                port = Integer.valueOf(address, 10);
                host = "";
            }
        } catch (Exception e) {
            // Any parse failure, such as a non-numeric port, ends in an empty 500 response.
            status = Response.Status.INTERNAL_ERROR;
            port = 0;
        }
        if (status == Response.Status.INTERNAL_ERROR) {
            return new Response(status, "video/mp2t", "");
        }
        // An empty host is passed through unchanged together with the port, sessionId and client
        // socket.
        return new Response(status, "video/mp2t", host, port, sessionId, socket);
    }


}
