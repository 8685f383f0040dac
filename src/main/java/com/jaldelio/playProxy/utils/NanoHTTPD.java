/*
 * Subclasses implement the serve(IHTTPSession) overload; the library's own serve overload wraps
 * each library session in HTTPSession, together with the socket that the connection's handler
 * thread stored in a thread-local, so handlers can watch that socket. Response constructors choose
 * a body: a stream with its available bytes as length, a byte range after skipping to its start,
 * text, a fully buffered segment fetched over HTTP, or an open-ended RingInputStream. A fetched
 * segment updates the M3u8Proxy speed and traffic counters before decryption and the pushed-byte
 * counter after it.
 */
package com.jaldelio.playProxy.utils;

import android.os.SystemClock;
import android.util.SparseIntArray;

import app.m3u8.FetchResult;
import app.m3u8.TsSegment;

import com.jaldelio.playProxy.M3u8HttpServer;
import com.jaldelio.playProxy.M3u8Manager;
import com.jaldelio.playProxy.M3u8Proxy;
import com.jaldelio.playProxy.PlayProxyConfig;
import com.jaldelio.playProxy.model.ProxyType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;

/**
 * The local proxy's HTTP server. Serving (accepting, parsing requests, writing responses) is done
 * by org.nanohttpd's NanoHTTPD; this layer hands each session its client socket and an id, and
 * gives Response the forms the proxy streams: local files with byte ranges, HLS segments fetched
 * (and AES-decrypted) on request, and the multicast ring buffer of NativeSocket.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    /**
     * Each connection's handler thread sets this for as long as it runs, so serve on that thread
     * finds its socket; a thread that never set it reads null.
     */
    private final ThreadLocal<Socket> clientSocket = new ThreadLocal<Socket>();

    public NanoHTTPD(int port) {
        super(port);
    }

    public interface IHTTPSession {
        Map<String, String> getHeaders();

        String getUri();

        Map<String, String> getParms();

        InputStream getInputStream();

        Socket getSocket();

        int getSessionId();

        void setSessionId(int sessionId);
    }

    /**
     * Forwards every request accessor to the library session and adds the socket and a session id,
     * which stays 0 until setSessionId is called.
     */
    private static class HTTPSession implements IHTTPSession {
        private final fi.iki.elonen.NanoHTTPD.IHTTPSession session;
        private final Socket socket;
        private int sessionId;

        HTTPSession(fi.iki.elonen.NanoHTTPD.IHTTPSession session, Socket socket) {
            this.session = session;
            this.socket = socket;
        }

        @Override
        public Map<String, String> getHeaders() {
            return session.getHeaders();
        }

        @Override
        public String getUri() {
            return session.getUri();
        }

        @SuppressWarnings("deprecation")
        @Override
        public Map<String, String> getParms() {
            return session.getParms();
        }

        @Override
        public InputStream getInputStream() {
            return session.getInputStream();
        }

        @Override
        public Socket getSocket() {
            return socket;
        }

        @Override
        public int getSessionId() {
            return sessionId;
        }

        @Override
        public void setSessionId(int sessionId) {
            this.sessionId = sessionId;
        }
    }

    public abstract Response serve(IHTTPSession session);

    /**
     * Final so every library call goes through the wrapping; the socket read here is the one the
     * current handler thread stored.
     */
    @Override
    public final fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        return serve(new HTTPSession(session, clientSocket.get()));
    }

    /**
     * Each connection is handled on its own thread; the socket is kept for the sessions it serves.
     */
    @Override
    protected ClientHandler createClientHandler(final Socket finalAccept, InputStream inputStream) {
        return new ClientHandler(inputStream, finalAccept) {
            @Override
            public void run() {
                // Stored before the request loop and removed in finally, so the thread keeps no
                // socket once the connection ends, even after an exception.
                clientSocket.set(finalAccept);
                try {
                    super.run();
                } finally {
                    clientSocket.remove();
                }
            }
        };
    }

    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

        private static final byte[] EMPTY = new byte[0];

        /**
         * Streams the given data; the length is taken from what the stream has available.
         */
        public Response(Status status, String mimeType, InputStream data) {
            // A null stream with status OK turns into 500 with an empty body; with any other
            // status that status is kept, still with an empty body.
            super(data == null && status == Status.OK ? Status.INTERNAL_ERROR : status, mimeType,
                    data == null ? new ByteArrayInputStream(EMPTY) : data, availableOf(data));
        }

        /**
         * Serves bytes rangeStart..rangeEnd (inclusive) of the given data.
         */
        public Response(Status status, String mimeType, InputStream data, int rangeStart, int rangeEnd) {
            // The length counts both ends, e.g. range 100..199 gives 100 bytes; an end before the
            // start clamps to 0.
            super(data == null ? Status.INTERNAL_ERROR : status, mimeType,
                    data == null ? new ByteArrayInputStream(EMPTY) : data,
                    data == null ? 0 : Math.max(0, rangeEnd - rangeStart + 1));
            if (data != null) {
                // Read before skipping, so it covers the whole stream: 1000 bytes available and
                // range 100..199 give bytes 100-199/1000; with nothing available the total falls
                // back to rangeEnd + 1, here 200.
                long total = availableOf(data);
                try {
                    long skipped = 0;
                    // skip may move fewer bytes than asked, so it loops, and it stops when a call
                    // makes no progress.
                    while (skipped < rangeStart) {
                        long n = data.skip(rangeStart - skipped);
                        if (n <= 0) {
                            break;
                        }
                        skipped += n;
                    }
                } catch (IOException e) {
                    LogUtils.error("m3u8", "skip to range start failed: " + e.toString());
                }
                addHeader("Accept-Ranges", "bytes");
                addHeader("Content-Range", String.format(Locale.US, "bytes %d-%d/%d", rangeStart, rangeEnd,
                        total > 0 ? total : (long) rangeEnd + 1));
            }
        }

        public Response(Status status, String mimeType, String text) {
            // Null text becomes an empty body that keeps the given status, since only null bytes
            // turn into 500.
            this(status, mimeType, text == null ? EMPTY : text.getBytes(Charset.forName("UTF-8")));
        }

        /**
         * Streams the multicast data NativeSocket receives, from the oldest buffer not yet sent,
         * until the player disconnects, the stream stops or a newer request takes over.
         */
        public Response(Status status, String mimeType, String host, int port, int sessionId, Socket socket) {
            // Length -1 leaves the size open; host and port appear only in the log line.
            super(status, mimeType, new RingInputStream(sessionId, socket), -1);
            LogUtils.debug("m3u8", String.format(Locale.US, "stream multicast %s:%d to session %d", host, port, sessionId));
        }

        /**
         * Fetches one TS segment and decrypts it when a key and IV are given.
         */
        public Response(Status status, String mimeType, String tsUrl, byte[] aesKey, byte[] aesIv, Socket socket) {
            // The seqId for the end-of-list check comes from PlayProxyConfig.currentSeqId.
            this(status, mimeType, fetchTs(tsUrl, aesKey, aesIv, PlayProxyConfig.currentSeqId));
        }

        /**
         * The segment with the given seqId from the current queue, at the bitrate the measured
         * speed allows.
         */
        public Response(Status status, String mimeType, ProxyType proxyType, int seqId, int sessionId) {
            // With no queue or no item for seqId the body is empty and the status is kept; a
            // failed fetch instead gives 500.
            this(status, mimeType, fetchTs(queuedTs(seqId), seqId));
        }

        private Response(Status status, String mimeType, byte[] data) {
            super(data == null ? Status.INTERNAL_ERROR : status, mimeType,
                    new ByteArrayInputStream(data == null ? EMPTY : data), data == null ? 0 : data.length);
        }

        private static long availableOf(InputStream data) {
            if (data == null) {
                return 0;
            }
            try {
                int available = data.available();
                // Zero available and an IOException both map to -1, an unknown length.
                return available > 0 ? available : -1;
            } catch (IOException e) {
                return -1;
            }
        }

        private static TsSegment queuedTs(int seqId) {
            if (PlayProxyConfig.m3u8Queue == null) {
                return null;
            }
            // The queue chooses the item for seqId using the speed M3u8Proxy reports for the last
            // five segments.
            return PlayProxyConfig.m3u8Queue.getTsItem(seqId, M3u8Proxy.getInstance().getDownloadSpeedLast5Ts());
        }

        private static byte[] fetchTs(TsSegment ts, int seqId) {
            if (ts == null) {
                return EMPTY;
            }
            String tsUrl = ts.url;
            // A relative name is joined to proxyHost up to its last slash, e.g. live/a/index.m3u8
            // with seg7.ts gives live/a/seg7.ts; without proxyHost it stays relative. ts.header
            // and ts.body go in as key and IV.
            if (!tsUrl.toLowerCase().startsWith("http") && !CommonUtils.isNullOrEmpty(PlayProxyConfig.proxyHost)) {
                tsUrl = PlayProxyConfig.proxyHost.substring(0, PlayProxyConfig.proxyHost.lastIndexOf("/") + 1) + ts.url;
            }
            return fetchTs(tsUrl, ts.header, ts.body, seqId);
        }

        /**
         * Returns the segment's bytes (decrypted), or null when it could not be fetched. The
         * speed of the download goes to the proxy's statistics.
         */
        private static byte[] fetchTs(String tsUrl, byte[] aesKey, byte[] aesIv, int seqId) {
            byte[] data;
            long begin = SystemClock.elapsedRealtime();
            try {
                FetchResult result = HttpRequester.getStream(tsUrl, PlayProxyConfig.readTimeoutMs, PlayProxyConfig.retryLimit);
                ByteArrayOutputStream out = new ByteArrayOutputStream(result.length > 0 ? (int) result.length : 1 << 16);
                byte[] buffer = new byte[1 << 14];
                int len;
                try {
                    while ((len = result.stream.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    result.stream.close();
                }
                data = out.toByteArray();
            } catch (Exception e) {
                LogUtils.error("m3u8", String.format(Locale.US, "ts request failed: %s, url: %s", e.toString(), tsUrl));
                // Any exception in the request or the read yields null and so a 500 response.
                return null;
            }
            // At least 1 ms, to avoid dividing by zero; 500000 bytes in 250 ms give 2000000 bytes
            // per second, measured over the whole request including connecting and retries.
            long elapsed = Math.max(1, SystemClock.elapsedRealtime() - begin);
            M3u8Proxy proxy = M3u8Proxy.getInstance();
            int speed = (int) (data.length * 1000L / elapsed);
            proxy.setDownloadSpeedLastTs(speed);
            proxy.setDownloadSpeedLastSecond(speed);
            // Traffic adds PlayProxyConfig.httpHeaderBytes per segment to the body as received,
            // before decryption.
            proxy.setDownloadedBytes(PlayProxyConfig.httpHeaderBytes + data.length + proxy.getDownloadedBytes());
            LogUtils.verbose("m3u8", String.format(Locale.US, "play traffic ts size: %d, %d, total:%d",
                    PlayProxyConfig.httpHeaderBytes, data.length, proxy.getDownloadedBytes()));
            if (PlayProxyConfig.m3u8Queue != null) {
                M3u8Manager.updateTsItemOnDemand();
            }

            // Decrypts only when both key and IV are present; a failed decrypt returns null, so
            // the player gets 500.
            if (aesKey != null && aesIv != null) {
                data = CryptoUtils.decodeAES(aesIv, aesKey, data);
                if (data == null) {
                    LogUtils.error("m3u8", "ts decrypt failed: " + tsUrl);
                    return null;
                }
            }
            // Pushed bytes count what the player receives, after decryption.
            proxy.setPushedBytes(proxy.getPushedBytes() + data.length);

            // the last segment of a vod list has been handed to the player
            if (PlayProxyConfig.m3u8Queue != null && PlayProxyConfig.m3u8Queue.seeking) {
                SparseIntArray seqIds = PlayProxyConfig.m3u8Queue.getSeqIds();
                // SparseIntArray keeps its keys ascending, so the last key is the highest seqId in
                // the list.
                if (seqIds.size() > 0 && seqId >= seqIds.keyAt(seqIds.size() - 1)) {
                    LogUtils.info("m3u8_info_throw_BufferEnd", String.valueOf(seqId));
                }
            }
            return data;
        }
    }

    /**
     * Reads the buffers NativeSocket's receiver fills, in order, as one stream.
     */
    private static class RingInputStream extends InputStream {
        private final int sessionId;
        private final Socket socket;
        /**
         * A copy of the buffer being read and the next index in it; null before the first buffer.
         */
        private byte[] current;
        private int position;

        RingInputStream(int sessionId, Socket socket) {
            this.sessionId = sessionId;
            this.socket = socket;
        }

        private boolean ended() {
            // A closed player socket, a stopped or replaced server, a newer session id or a
            // stopped receiver each end the stream.
            if (socket != null && socket.isClosed()) {
                return true;
            }
            M3u8HttpServer server = M3u8Proxy.getInstance().getM3u8Server();
            return server == null || !server.isAlive() || server.sessionId != sessionId || !NativeSocket.running;
        }

        private boolean next() {
            // Loops until a buffer with unread bytes is at hand or the stream has ended.
            while (current == null || position >= current.length) {
                if (ended()) {
                    return false;
                }
                // packetCount counts buffers filled and lastPacketCount those taken, both shared
                // through NativeSocket; slots are reused modulo bufferCount, e.g. bufferCount 8
                // and lastPacketCount 19 read slot 3. The slot is cloned so later writes to it
                // don't change the bytes being sent.
                if (NativeSocket.lastPacketCount < NativeSocket.packetCount) {
                    int index = (int) (NativeSocket.lastPacketCount % NativeSocket.bufferCount);
                    current = NativeSocket.buffers.get(index).clone();
                    position = 0;
                    NativeSocket.lastPacketCount++;
                    M3u8Proxy.getInstance().setPushedBytes(M3u8Proxy.getInstance().getPushedBytes() + current.length);
                } else {
                    try {
                        // Polls every 10 ms while no new buffer has arrived.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public int read() throws IOException {
            if (!next()) {
                return -1;
            }
            return current[position++] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // A zero-length read returns 0 at once, without waiting for data.
            if (len == 0) {
                return 0;
            }
            if (!next()) {
                return -1;
            }
            // At most the rest of the current buffer is returned, so one call never spans two
            // buffers.
            int n = Math.min(len, current.length - position);
            System.arraycopy(current, position, b, off, n);
            position += n;
            return n;
        }
    }
}
