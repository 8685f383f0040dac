// Replacement for the operator's servers, for local runs and tests: HLS master and index playlists and
// MPEG-TS segments made by code (PAT, PMT, and one timed PES packet per second on an H.264 PID).
package replacement;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Hls {

  static final int SEG = 10, WINDOW = 6;

  private final Data data;

  Hls(Data data) {
    this.data = data;
  }

  /**
   * hls/<kind>/<id>/<file>, kind: live (sliding window; delay=N seconds moves it back), vod (film or episode),
   * trailer, pb (id "<channel>_<start>_<end>", a past programme). Files: master.m3u8 (two variants),
   * index.m3u8 (also served under name(kind, id), the name the master gives with ?bitrate=), and segments "<seq>_<time, 10 digits>_<duration>_0.ts". Null when there is no such stream.
   */
  byte[] serve(String path, String rawQuery) {
    String[] s = path.split("/");
    if (s.length != 4) return null;
    String kind = s[1], id = s[2], file = s[3], prefix = data.base + "hls/" + kind + "/" + id + "/";
    JSONObject c = data.content(id);
    long length = -1, origin = 0, now = System.currentTimeMillis() / 1000;
    try {
      if ("pb".equals(kind)) {
        String[] f = id.split("_");
        origin = Long.parseLong(f[1]);
        length = f.length == 3 && data.channels.containsKey(f[0]) ? Long.parseLong(f[2]) - origin : 0;
        if (length > 86400) return null;
      } else if ("vod".equals(kind) || "trailer".equals(kind)) {
        if (c == null || data.channels.containsKey(id) || "vod".equals(kind) && data.series.containsKey(id)) return null;
        length = c.getIntValue("vod".equals(kind) ? "length" : data.series.containsKey(id) ? "trailerTime" : "trailer");
      } else if (!"live".equals(kind) || !data.channels.containsKey(id)) {
        return null;
      }
    } catch (RuntimeException e) {
      return null;
    }
    if (length == 0 || length < -1) return null;
    StringBuilder sb = new StringBuilder("#EXTM3U\n");
    if ("master.m3u8".equals(file)) {
      String rest = rawQuery == null || rawQuery.isEmpty() ? "" : "&" + rawQuery;
      for (int bw : new int[]{400000, 1200000})
        // TOTALSIZE: the bytes of a recorded stream's segments (two tables and one packet a second each), for download sizes
        sb.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=").append(bw).append(length > 0 ? ",TOTALSIZE=" + (2 * ((length + SEG - 1) / SEG) + length) * 188 : "").append('\n').append(prefix).append(name(kind, id)).append(".m3u8?bitrate=").append(bw).append(rest).append('\n');
    } else if ("index.m3u8".equals(file) || (name(kind, id) + ".m3u8").equals(file)) {
      sb.append("#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(SEG).append('\n');
      if (length < 0) {
        int delay = Data.intOr(ReplacementServer.split(rawQuery).get("delay"), 0);
        long last = (now - Math.min(Math.max(data.channels.get(id).getIntValue("catchupDays") * 86400, 7200), Math.max(0, delay))) / SEG - 1;
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(last - WINDOW + 1).append('\n');
        for (long seq = last - WINDOW + 1; seq <= last; seq++) segment(sb, prefix, seq, seq * SEG, SEG);
      } else {
        sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (long seq = 0; seq * SEG < length; seq++) segment(sb, prefix, seq, origin + seq * SEG, (int) Math.min(SEG, length - seq * SEG));
        sb.append("#EXT-X-ENDLIST\n");
      }
    } else {
      String[] f = file.replaceFirst("\\.ts$", "").split("_");
      if (!file.endsWith(".ts") || f.length != 4) return null;
      try {
        long seq = Long.parseLong(f[0]), t = Long.parseLong(f[1]);
        int dur = Integer.parseInt(f[2]);
        boolean ok = length < 0 ? t == seq * SEG && t <= now : seq * SEG < length && t == origin + seq * SEG;
        return ok && seq >= 0 && dur >= 1 && dur <= SEG ? ts(t, seq, dur) : null;
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }

  /** The index playlist's name: 32 hex digits made from the stream, which the app's downloads take as the resource id. */
  static String name(String kind, String id) {
    return java.util.UUID.nameUUIDFromBytes((kind + "/" + id).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
  }

  private static void segment(StringBuilder sb, String prefix, long seq, long t, int dur) {
    sb.append("#EXTINF:").append(dur).append(".000,\n").append(prefix).append(seq).append('_')
        .append(String.format("%010d", t)).append('_').append(dur).append("_0.ts\n");
  }

  // ------------------------------------------------------------------ MPEG-TS

  static byte[] ts(long t, long seq, int dur) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int cc = (int) (seq & 15);
    // PAT: programme 1 on PMT PID 0x1000. PMT: PCR and one H.264 stream (type 0x1B) on PID 0x100.
    out.write(psi(0x0000, cc, 0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00), 0, 188);
    out.write(psi(0x1000, cc, 0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00, 0x1B, 0xE1, 0x00, 0xF0, 0x00), 0, 188);
    for (int k = 0; k < dur; k++) out.write(pes((t + k) * 90000L, (int) ((seq * SEG + k) & 15)), 0, 188);
    return out.toByteArray();
  }

  /** A packet holding one section (the given bytes and their MPEG-2 CRC32), padded with 0xFF. */
  private static byte[] psi(int pid, int cc, int... section) {
    byte[] p = new byte[188];
    Arrays.fill(p, (byte) 0xFF);
    p[0] = 0x47;
    p[1] = (byte) (0x40 | pid >> 8);
    p[2] = (byte) pid;
    p[3] = (byte) (0x10 | cc);
    p[4] = 0;
    int crc = -1;
    for (int i = 0; i < section.length; i++) {
      p[5 + i] = (byte) section[i];
      crc ^= section[i] << 24;
      for (int j = 0; j < 8; j++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
    }
    for (int i = 0; i < 4; i++) p[5 + section.length + i] = (byte) (crc >>> (24 - 8 * i));
    return p;
  }

  /** An adaptation field with PCR (random access), then a PES header with PTS and an access unit delimiter. */
  private static byte[] pes(long pts, int cc) {
    pts &= (1L << 33) - 1;
    byte[] payload = {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5, (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22),
        (byte) ((pts >> 14) & 0xFE | 1), (byte) (pts >> 7), (byte) ((pts << 1) & 0xFE | 1), 0, 0, 0, 1, 9, (byte) 0xF0};
    byte[] p = new byte[188];
    Arrays.fill(p, (byte) 0xFF);
    int af = 188 - 5 - payload.length;
    byte[] head = {0x47, 0x41, 0x00, (byte) (0x30 | cc), (byte) af, 0x50, (byte) (pts >> 25), (byte) (pts >> 17), (byte) (pts >> 9),
        (byte) (pts >> 1), (byte) ((pts & 1) << 7 | 0x7E), 0};
    System.arraycopy(head, 0, p, 0, head.length);
    System.arraycopy(payload, 0, p, 5 + af, payload.length);
    return p;
  }
}
