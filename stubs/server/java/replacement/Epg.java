// Replacement for the operator's servers, for local runs and tests: the EPG api/<Path> answers (and the
// report server's api/onlineStatus), with the reply fields the app's parsers read.
package replacement;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

import static replacement.ReplacementServer.*;

final class Epg {

  private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd"),
      TIME = DateTimeFormatter.ofPattern("HHmmss"), STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

  private final Data data;

  Epg(Data data) {
    this.data = data;
  }

  /** The reply to api/<path>, or null for a path the app never sends (answered 404). */
  JSONObject answer(String path, Map<String, String> p, String ip) {
    String ck = p.get("checkkey"), user = data.userOf(p.get("u")), id = p.get("id");
    if (ck != null && !ck.isEmpty() && !data.checkKeys.contains(ck) || user == null) return err(BAD_TOKEN);
    boolean anonymous = Data.ANONYMOUS.equals(user);
    ZoneOffset z = Data.zone(p);
    long now = System.currentTimeMillis() / 1000;
    switch (path) {
      case "Config": {
        JSONObject lr = data.d.getJSONObject("config").clone();
        lr.put("ParaList", lr.getJSONObject("ParaList").clone().fluentPut("ServerTime", now));
        return ok("LoginResp", lr);
      }
      case "ServerTime":
        return ok("ServerTime", now);
      case "Globalization": {
        // ver is the version the app has cached; the same version gets an empty GlobalCode, which it keeps.
        String ver = data.d.getString("globalVersion");
        return ok("GlobalVersion", ver, "GlobalCode", ver.equals(p.get("ver")) ? new JSONObject() : data.d.getJSONObject("errorTexts"));
      }
      case "NetArea":
        return ok("NetAreaType", data.d.getIntValue("netAreaType"));
      case "onlineStatus":
      case "playaction":
        data.reports.add(new JSONObject(new LinkedHashMap<>(p)).fluentPut("path", path));
        return ok();
      case "AllChannelList": {
        JSONArray list = new JSONArray();
        for (JSONObject c : data.channels.values()) list.add(live(c));
        return ok("ChannelList", list);
      }
      case "Catalog":
        return data.catalogs.containsKey(id) ? ok("CatalogList", tree(data.catalogs.get(id).getJSONArray("children"))) : err(NOT_FOUND);
      case "ContentList":
        return contentList(id, user, z, now);
      case "ContentDetail":
        return detail(id);
      case "SubSeriesDetail": {
        JSONObject s = data.series.get(id);
        if (s == null) return err(NOT_FOUND);
        JSONArray list = new JSONArray();
        for (JSONObject e : data.episodes.values())
          if (id.equals(e.getString("series")))
            list.add(obj("ContentID", e.getString("id"), "Name", e.getString("name"), "Desc", str(s, "desc"),
                "VolID", e.getIntValue("index"), "Length", e.getIntValue("length"), "IsForcedWatermark", false,
                "IsParentalControl", s.getIntValue("parental"), "SubTitleDetails", new JSONArray()));
        return ok("SubSeriesDetails", page(list, p));
      }
      case "Schedule":
        return schedule(id, p.get("date"), z, now);
      case "Play":
        return play(p, user, z, now).fluentPut("ClientIp", ip);
      case "Search":
        return search(p);
      case "Favorite":
      case "GetFav":
        return anonymous ? err(BAD_TOKEN) : favourites(path, p, data.user(user));
      case "ViewHistory":
      case "ClearViewHistory":
      case "GetViewHistory":
        return anonymous ? err(BAD_TOKEN) : history(path, p, data.user(user), z, now);
      case "FocusList": {
        JSONArray focus = data.d.getJSONArray("focus"), list = new JSONArray();
        for (int i = 0; i < focus.size(); i++) {
          JSONObject f = focus.getJSONObject(i);
          list.add(obj("Title", f.getString("title"), "ImageURI", img("focus" + i), "Desc", f.getString("desc"), "LinkURI", f.getString("link")));
        }
        return ok("FocusList", list);
      }
      case "Subtitle": {
        // The item's tracks ([language, name, cues]); each URI is its SubRip file, sub/<id>/<language>.srt.
        JSONObject c = data.content(id);
        if (c == null) return err(NOT_FOUND);
        JSONArray list = new JSONArray(), subs = c.getJSONArray("subtitles");
        if (subs != null) for (int i = 0; i < subs.size(); i++) {
          String lang = subs.getJSONArray(i).getString(0);
          list.add(obj("Language", lang, "LanguageName", subs.getJSONArray(i).getString(1), "URI", data.base + "sub/" + id + "/" + lang + ".srt"));
        }
        return ok("SubtitleList", list);
      }
      default:
        return null;
    }
  }

  /** sub/<id>/<language>.srt: the track's cues ([start s, end s, text]) as SubRip, in UTF-16 with a byte-order mark (app.subtitle.SubtitleLoader reads "unicode"). */
  byte[] srt(String path) {
    String[] f = path.split("/");
    JSONObject c = f.length == 3 ? data.content(f[1]) : null;
    JSONArray subs = c == null ? null : c.getJSONArray("subtitles");
    if (subs != null) for (int i = 0; i < subs.size(); i++) {
      if (!(subs.getJSONArray(i).getString(0) + ".srt").equals(f[2])) continue;
      JSONArray cues = subs.getJSONArray(i).getJSONArray(2);
      StringBuilder b = new StringBuilder();
      for (int n = 0; n < cues.size(); n++) {
        JSONArray q = cues.getJSONArray(n);
        b.append(n + 1).append("\r\n").append(srtTime(q.getIntValue(0))).append(" --> ").append(srtTime(q.getIntValue(1)))
            .append("\r\n").append(q.getString(2)).append("\r\n\r\n");
      }
      return b.toString().getBytes(java.nio.charset.StandardCharsets.UTF_16);
    }
    return null;
  }

  private static String srtTime(int s) {
    return String.format("%02d:%02d:%02d,000", s / 3600, s / 60 % 60, s % 60);
  }

  // ------------------------------------------------------------------ items

  private String img(String id) {
    return data.base + "img/" + id + ".png";
  }

  private JSONObject live(JSONObject c) {
    String id = c.getString("id");
    return obj("ContentID", id, "CatalogID", nz(data.catalogOf.get(id)), "Name", c.getString("name"), "ChannelNumber", c.getIntValue("number"),
        "LogoURI", img(id), "Desc", str(c, "desc"), "IsParentalControl", c.getIntValue("parental"), "IsFingerprint", 0,
        "IsEncryption", 0, "VolumeOffset", 0, "IsFree", "free".equals(data.packageOf(id)) ? 1 : 0, "HlsPlayDrm", 0,
        "MultPlayDrm", 0, "LiveChannelType", 1, "ChannelType", 2);
  }

  private JSONObject channelDetail(JSONObject c) {
    JSONObject o = live(c);
    o.putAll(obj("WatermarkURI", "", "WatermarkPos", 3, "AdURI", "", "SwitchURI", ""));
    return o;
  }

  /** A film (VideoType 0), series (1) or episode (2); an episode takes rating, text and package from its series. */
  private JSONObject vod(String id) {
    JSONObject c = data.content(id), s = data.priced(id);
    return obj("ContentID", id, "Name", c.getString("name"), "Rating", s.getIntValue("rating"), "Desc", str(s, "desc"),
        "Length", c.getIntValue("length"), "ImageURI", img(id), "IsParentalControl", s.getIntValue("parental"),
        "IsEncryption", 0, "IsFingerprint", 0, "VideoType", data.series.containsKey(id) ? 1 : data.episodes.containsKey(id) ? 2 : 0,
        "IsFree", "free".equals(data.packageOf(id)) ? 1 : 0, "IsForcedWatermark", false);
  }

  /** A favourite or history entry: ContentType 2 for channels, 1 for the rest. */
  private JSONObject item(String id) {
    JSONObject c = data.channels.get(id);
    return (c != null ? live(c) : vod(id)).fluentPut("ContentType", c != null ? 2 : 1);
  }

  private JSONArray tree(JSONArray kids) {
    JSONArray out = new JSONArray();
    if (kids != null) for (Object o : kids) {
      JSONObject k = (JSONObject) o;
      JSONArray children = k.getJSONArray("children");
      out.add(obj("CatalogID", k.getString("id"), "Name", k.getString("name"), "Desc", str(k, "desc"), "ImageURI", img(k.getString("id")),
          "LinkURI", "", "LeafFlag", children == null || children.isEmpty() ? 1 : 0, "CatalogType", 1, "CatalogList", tree(children)));
    }
    return out;
  }

  private JSONObject contentList(String id, String user, ZoneOffset z, long now) {
    JSONObject cat = data.catalogs.get(id);
    if (cat == null) return err(NOT_FOUND);
    JSONArray videos = new JSONArray(), channels = new JSONArray(), playbacks = new JSONArray();
    List<String> items = new ArrayList<>();
    if (id.equals(data.d.getJSONObject("config").getString("LoveChannel"))) {
      // The love-channel group holds the user's favourite channels.
      if (!Data.ANONYMOUS.equals(user)) {
        Data.User u = data.user(user);
        synchronized (u) {
          for (String f : u.fav.keySet()) if (data.channels.containsKey(f)) items.add(f);
        }
      }
    } else if (cat.getJSONArray("items") != null) {
      items.addAll(cat.getJSONArray("items").toJavaList(String.class));
    }
    for (String i : items) {
      if (data.channels.containsKey(i)) channels.add(live(data.channels.get(i)));
      else if (data.content(i) != null) videos.add(vod(i));
    }
    if (cat.getIntValue("playback") > 0) {
      // The latest programmes that can be played back, over the channels with catch-up.
      List<Data.Prog> recent = new ArrayList<>();
      LocalDate today = Instant.ofEpochSecond(now).atZone(z).toLocalDate();
      for (JSONObject c : data.channels.values())
        for (int back = 0; back < 2; back++)
          for (Data.Prog pr : data.day(c, today.minusDays(back), z)) if (pr.end <= now && data.playable(pr)) recent.add(pr);
      recent.sort(Comparator.comparingLong((Data.Prog pr) -> -pr.end));
      for (Data.Prog pr : recent.subList(0, Math.min(cat.getIntValue("playback"), recent.size())))
        playbacks.add(obj("ScheduleID", pr.id(), "Name", pr.name, "ImageURI", img(pr.channel), "StartTimestamp", pr.start,
            "EndTimestamp", pr.end, "ScheduleType", 3, "StartDate", fmt(DAY, pr.start, z), "StartTime", fmt(TIME, pr.start, z),
            "ChannelInfo", live(data.channels.get(pr.channel))));
    }
    return ok("VideoList", videos, "ChannelList", channels, "PlaybackList", playbacks);
  }

  private JSONObject detail(String id) {
    JSONObject c = data.content(id);
    if (c == null) return err(NOT_FOUND);
    if (data.channels.containsKey(id)) return ok("ChannelDetail", channelDetail(c));
    JSONObject s = data.priced(id), o = vod(id);
    o.putAll(obj("ReleaseDate", str(s, "releaseDate"), "Language", str(s, "language"), "Actor", str(s, "actor"), "Director", str(s, "director")));
    if (data.series.containsKey(id)) {
      int count = 0;
      for (JSONObject e : data.episodes.values()) if (id.equals(e.getString("series"))) count++;
      o.putAll(obj("TitlesTime", s.getIntValue("titlesTime"), "TrailerTime", s.getIntValue("trailerTime"), "SeriesCount", count,
          "HasTrailer", s.getIntValue("trailerTime") > 0 ? 1 : 0));
      return ok("SeriesDetail", o);
    }
    o.putAll(obj("HasTrailer", c.getIntValue("trailer") > 0 ? 1 : 0, "TrailerLength", c.getIntValue("trailer"), "SubtitleDetail", new JSONArray()));
    return ok("VideoDetail", o);
  }

  /** A channel's day (date yyyyMMdd, default today), empty outside ScheduleBefore/AfterDaysCount of the Config reply. */
  private JSONObject schedule(String id, String date, ZoneOffset z, long now) {
    JSONObject c = data.channels.get(id), cfg = data.d.getJSONObject("config");
    if (c == null) return err(NOT_FOUND);
    LocalDate today = Instant.ofEpochSecond(now).atZone(z).toLocalDate(), day;
    try {
      day = date == null || date.isEmpty() ? today : LocalDate.parse(date, DAY);
    } catch (RuntimeException e) {
      return err(REFUSED);
    }
    JSONArray list = new JSONArray();
    int days = c.getIntValue("catchupDays");
    if (!day.isBefore(today.minusDays(cfg.getIntValue("ScheduleBeforeDaysCount"))) && !day.isAfter(today.plusDays(cfg.getIntValue("ScheduleAfterDaysCount"))))
      for (Data.Prog pr : data.day(c, day, z))
        list.add(obj("ScheduleID", pr.id(), "Name", pr.name, "StartTimestamp", pr.start, "EndTimestamp", pr.end, "DispFlag", 1,
            "Status", days > 0 && pr.end > now - days * 86400L ? 1 : 0, "WatermarkURI", "", "WatermarkPos", 0, "ScheduleType", 2,
            "StartDate", fmt(DAY, pr.start, z), "StartTime", fmt(TIME, pr.start, z), "SubTitleDetail", new JSONArray()));
    return ok("Channel", channelDetail(c), "ScheduleList", list, "ServerTime", now);
  }

  /** pk 1 live or VOD, 2 playback of sid, 3 time shift (live; the app adds delay=), 4 download; type=1 asks for the trailer. */
  private JSONObject play(Map<String, String> p, String user, ZoneOffset z, long now) {
    String id = p.get("id");
    boolean trailer = "1".equals(p.get("type"));
    Data.Prog pr = null;
    if (Data.intOr(p.get("pk"), 1) == 2) {
      pr = data.find(p.get("sid"), z);
      if (pr == null) return err(NOT_FOUND);
      if (!data.playable(pr)) return err(NO_PLAYBACK);
      id = pr.channel;
    }
    if (data.series.containsKey(id) && !trailer)
      for (JSONObject e : data.episodes.values()) if (id.equals(e.getString("series"))) { id = e.getString("id"); break; }
    if (data.content(id) == null) return err(NOT_FOUND);
    String path;
    if (trailer) {
      if (data.priced(id).getIntValue(data.series.containsKey(id) ? "trailerTime" : "trailer") <= 0) return err(NOT_FOUND);
      path = "hls/trailer/" + id;
    } else if (!data.entitled(user, id)) {
      return err(NOT_ENTITLED);
    } else {
      path = pr != null ? "hls/pb/" + pr.channel + "_" + pr.start + "_" + Math.min(pr.end, now) : (data.channels.containsKey(id) ? "hls/live/" : "hls/vod/") + id;
    }
    return ok("MainDomain", data.base, "SpareDomain", data.base, "Path", path + "/master.m3u8", "OutsiteURI", "", "HlsPlayDrm", 0,
        "MultPlayDrm", 0, "PlayTimeOut", "0", "CopyrightEnd", String.valueOf(copyrightEnd(data.content(id), z)), "Aspect", "16:9");
  }

  /** A film's "copyrightEnd" date (its start, in epoch ms, as the app compares it with its clock), or 0: no end. */
  private static long copyrightEnd(JSONObject c, ZoneOffset z) {
    return c.containsKey("copyrightEnd") ? LocalDate.parse(c.getString("copyrightEnd")).atStartOfDay(z).toInstant().toEpochMilli() : 0;
  }

  /** k arrives URL-encoded inside data; it is matched against names, actors and directors. */
  private JSONObject search(Map<String, String> p) {
    String k;
    try {
      k = URLDecoder.decode(nz(p.get("k")), "UTF-8").trim().toLowerCase(Locale.ROOT);
    } catch (Exception e) {
      return err(REFUSED);
    }
    JSONArray list = new JSONArray();
    List<String> ids = new ArrayList<>(data.films.keySet());
    ids.addAll(data.series.keySet());
    ids.addAll(data.episodes.keySet());
    for (String id : ids) {
      JSONObject s = data.priced(id);
      if (!k.isEmpty() && (data.content(id).getString("name") + "\n" + str(s, "actor") + "\n" + str(s, "director")).toLowerCase(Locale.ROOT).contains(k))
        list.add(vod(id));
    }
    return ok("VideoList", page(list, p));
  }

  private static JSONArray page(JSONArray list, Map<String, String> p) {
    int skip = Math.max(0, Data.intOr(p.get("skip"), 0)), limit = Data.intOr(p.get("limit"), 0);
    JSONArray out = new JSONArray();
    for (int i = skip; i < list.size() && (limit <= 0 || i < skip + limit); i++) out.add(list.get(i));
    return out;
  }

  /** The ft/ct/vt filters: "0" or none matches all, "1" videos, "2" channels. */
  private boolean matches(String filter, String id) {
    return filter == null || "0".equals(filter) || filter.equals(data.channels.containsKey(id) ? "2" : "1");
  }

  private JSONObject favourites(String path, Map<String, String> p, Data.User u) {
    String id = p.get("id"), action = nz(p.get("action"));
    synchronized (u) {
      if ("GetFav".equals(path)) {
        if (p.get("ft") == null) return ok("FavoriteFlg", u.fav.containsKey(id) ? 1 : 0);
        List<String> ids = new ArrayList<>(u.fav.keySet());
        JSONArray list = new JSONArray();
        for (int i = ids.size() - 1; i >= 0; i--) if (matches(p.get("ft"), ids.get(i))) list.add(item(ids.get(i)));
        return ok("ContentFavList", list);
      }
      if ("CLEAR".equals(action)) u.fav.keySet().removeIf(f -> matches(p.get("ct"), f));
      else if ("DELETE".equals(action)) u.fav.remove(id);
      else if (!"ADD".equals(action)) return err(REFUSED);
      else if (data.content(id) == null) return err(NOT_FOUND);
      else {
        u.fav.remove(id);
        u.fav.put(id, System.currentTimeMillis());
      }
      return ok();
    }
  }

  /** Entries are kept per item; episodes are shown under their series (SeriesViewhistory with the latest episode). */
  private JSONObject history(String path, Map<String, String> p, Data.User u, ZoneOffset z, long now) {
    String id = p.get("id");
    synchronized (u) {
      if ("ViewHistory".equals(path)) {
        if (data.content(id) == null) return err(NOT_FOUND);
        String pt = nz(p.get("pt"));
        u.hist.remove(id);
        u.hist.put(id, obj("bm", Math.max(0, Data.intOr(p.get("bm"), 0)), "time", now,
            "platform", "1".equals(pt) ? "STB" : "2".equals(pt) ? "Mobile" : "Other", "cid", p.get("cid"), "codid", p.get("codid")));
        return ok();
      }
      if ("ClearViewHistory".equals(path)) {
        if (p.get("ct") != null) u.hist.keySet().removeIf(h -> matches(p.get("ct"), h));
        else u.hist.keySet().removeIf(h -> h.equals(id) || id != null && id.equals(data.seriesOf.get(h)));
        return ok();
      }
      List<String> ids = new ArrayList<>(u.hist.keySet());
      if (p.get("vt") == null) {
        if (!data.series.containsKey(id)) return u.hist.containsKey(id) ? ok("Viewhistory", view(id, u, z, false)) : ok();
        JSONObject latest = null;
        JSONArray eps = new JSONArray();
        for (int i = ids.size() - 1; i >= 0; i--) {
          String e = ids.get(i);
          if (!id.equals(data.seriesOf.get(e))) continue;
          if (latest == null) latest = view(e, u, z, true);
          eps.add(view(e, u, z, false).fluentPut("ContentID", e));
        }
        return latest == null ? ok() : ok("SeriesViewHistory", latest.fluentPut("ViewHistoryList", eps));
      }
      JSONArray list = new JSONArray();
      List<String> seen = new ArrayList<>();
      for (int i = ids.size() - 1; i >= 0; i--) {
        String h = ids.get(i), s = data.seriesOf.get(h);
        if (!matches(p.get("vt"), h) || seen.contains(s)) continue;
        if (s != null) seen.add(s);
        list.add(s != null ? item(s).fluentPut("SeriesViewhistory", view(h, u, z, true)) : item(h).fluentPut("Viewhistory", view(h, u, z, false)));
      }
      return ok("ContentList", list);
    }
  }

  private JSONObject view(String id, Data.User u, ZoneOffset z, boolean series) {
    JSONObject h = u.hist.get(id), o = obj("PlatformName", h.getString("platform"), "ViewTime", fmt(STAMP, h.getLongValue("time"), z));
    return series ? o.fluentPut("SeriesBookmark", h.getIntValue("bm")).fluentPut("SeriesIndex", data.episodes.get(id).getIntValue("index"))
        : o.fluentPut("Bookmark", h.getIntValue("bm"));
  }

  // ------------------------------------------------------------------ helpers

  private static String fmt(DateTimeFormatter f, long epoch, ZoneOffset z) {
    return f.format(Instant.ofEpochSecond(epoch).atZone(z));
  }

  private static JSONObject ok(Object... kv) {
    JSONObject o = obj("ResultCode", 0);
    o.putAll(obj(kv));
    return o;
  }

  private static JSONObject err(int code) {
    return obj("ResultCode", code);
  }
}
