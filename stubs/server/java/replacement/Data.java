// Replacement for the operator's servers, for local runs and tests: the catalogue read from data.json and the
// state kept in memory (sessions, passwords, packages, purchases, favourites, view history).
package replacement;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import static replacement.ReplacementServer.obj;

final class Data {

  static final String ANONYMOUS = "ANONYMOUS";

  final JSONObject d;
  final String base;
  final Map<String, JSONObject> channels = new LinkedHashMap<>(), films = new LinkedHashMap<>(), series = new LinkedHashMap<>(),
      episodes = new LinkedHashMap<>(), catalogs = new LinkedHashMap<>(), packages = new LinkedHashMap<>(),
      accounts = new ConcurrentHashMap<>();
  /** Content id to the first catalog listing it; episode id to its series id. */
  final Map<String, String> catalogOf = new LinkedHashMap<>(), seriesOf = new LinkedHashMap<>();
  /** Token to {user, expiry in ms}; TimeSpan given by the user centre to its user; CheckKeys given out. */
  final Map<String, Object[]> sessions = new ConcurrentHashMap<>();
  final Map<String, String> timeSpans = new ConcurrentHashMap<>();
  final Set<String> checkKeys = ConcurrentHashMap.newKeySet();
  /** The reports received (onlineStatus, playaction, ClientAction, CdnSpeed): their parameters or body and "path". */
  final List<JSONObject> reports = new java.util.concurrent.CopyOnWriteArrayList<>();
  private final Map<String, User> users = new ConcurrentHashMap<>();

  /** Favourites and history in insertion order (latest last), rentals (item id to end, s). Locked on itself. */
  static final class User {
    final LinkedHashMap<String, Long> fav = new LinkedHashMap<>();
    final LinkedHashMap<String, JSONObject> hist = new LinkedHashMap<>();
    final Map<String, Long> bought = new LinkedHashMap<>();
  }

  Data(String json, String base) {
    d = JSON.parseObject(json);
    this.base = base;
    // Times come from System.currentTimeMillis() throughout, the clock the app itself reads.
    long today = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    for (Object o : d.getJSONArray("packages")) packages.put(((JSONObject) o).getString("id"), (JSONObject) o);
    for (Object o : d.getJSONArray("accounts")) {
      JSONObject a = (JSONObject) o;
      // Package periods are given in days from today.
      for (Object s : a.getJSONArray("packages"))
        ((JSONObject) s).fluentPut("start", today + ((JSONObject) s).getLongValue("from") * 86400)
            .fluentPut("end", today + ((JSONObject) s).getLongValue("to") * 86400);
      accounts.put(a.getString("user"), a);
    }
    for (Object o : d.getJSONArray("channels")) channels.put(((JSONObject) o).getString("id"), (JSONObject) o);
    for (Object o : d.getJSONArray("films")) films.put(((JSONObject) o).getString("id"), (JSONObject) o);
    for (Object o : d.getJSONArray("series")) {
      JSONObject s = (JSONObject) o;
      series.put(s.getString("id"), s);
      JSONArray eps = s.getJSONArray("episodes");
      for (int i = 0; i < eps.size(); i++) {
        JSONArray e = eps.getJSONArray(i);
        episodes.put(e.getString(0), obj("id", e.getString(0), "name", e.getString(1), "length", e.getIntValue(2),
            "index", i + 1, "series", s.getString("id")));
        seriesOf.put(e.getString(0), s.getString("id"));
      }
    }
    index(d.getJSONArray("catalogs"));
  }

  private void index(JSONArray list) {
    if (list != null) for (Object o : list) {
      JSONObject c = (JSONObject) o;
      catalogs.put(c.getString("id"), c);
      if (c.getJSONArray("items") != null) for (Object i : c.getJSONArray("items")) catalogOf.putIfAbsent((String) i, c.getString("id"));
      index(c.getJSONArray("children"));
    }
  }

  // ------------------------------------------------------------------ lookups

  JSONObject content(String id) {
    if (id == null) return null;
    JSONObject c = channels.get(id);
    if (c == null) c = films.get(id);
    if (c == null) c = series.get(id);
    return c != null ? c : episodes.get(id);
  }

  /** The item that carries package, price and texts: an episode's series, else the item itself. */
  JSONObject priced(String id) {
    return content(seriesOf.getOrDefault(id, id));
  }

  String packageOf(String id) {
    String p = ReplacementServer.str(priced(id), "package");
    return p.isEmpty() ? "free" : p;
  }

  static int intOr(String s, int def) {
    try {
      return Integer.parseInt(s.trim());
    } catch (RuntimeException e) {
      return def;
    }
  }

  /** The client's zone from its tz parameter (minus the UTC offset in minutes, DST included). */
  static ZoneOffset zone(Map<String, String> p) {
    int tz = intOr(p.get("tz"), Integer.MIN_VALUE);
    if (Math.abs((long) tz) > 18 * 60) return ZoneId.systemDefault().getRules().getOffset(Instant.ofEpochMilli(System.currentTimeMillis()));
    return ZoneOffset.ofTotalSeconds(-tz * 60);
  }

  // ------------------------------------------------------------------ accounts, sessions, entitlement

  long tokenSeconds() {
    return d.getLongValue("tokenSeconds");
  }

  String issueToken(String user) {
    String token = ReplacementServer.randomHex(16);
    sessions.put(token, new Object[]{user, System.currentTimeMillis() + tokenSeconds() * 1000});
    return token;
  }

  /**
   * The user of a token: a token given out and not expired (each use extends it), or ANONYMOUS for the app's
   * own anonymous forms ("ANONYMOUS", and StbLogin's "n_<node>_p_<pt>_ANONYMOUS_<uuid>_<date>"). Else null.
   */
  String userOf(String token) {
    if (token == null) return null;
    if (ANONYMOUS.equals(token) || token.startsWith("n_" + d.getString("nodeId") + "_p_") && token.contains("_" + ANONYMOUS + "_"))
      return ANONYMOUS;
    Object[] s = sessions.get(token);
    long now = System.currentTimeMillis();
    if (s == null || (long) s[1] < now) {
      sessions.remove(token);
      return null;
    }
    s[1] = now + tokenSeconds() * 1000;
    return (String) s[0];
  }

  String password(String user) {
    JSONObject a = accounts.get(user);
    synchronized (a) {
      return ReplacementServer.str(a, "password");
    }
  }

  void setPassword(String user, String pwd) {
    JSONObject a = accounts.get(user);
    synchronized (a) {
      a.put("password", pwd);
    }
  }

  /** The mobile account (userType 5) of a phone number, made at its first use; null when another kind of account holds it. */
  synchronized JSONObject mobileAccount(String msisdn) {
    for (JSONObject a : accounts.values()) if (msisdn.equals(a.getString("mobile"))) return a.getIntValue("userType") == 5 ? a : null;
    JSONObject a = obj("user", "m" + msisdn, "password", ReplacementServer.randomHex(4), "nickName", msisdn, "userType", 5,
        "mobile", msisdn, "packages", new JSONArray());
    accounts.put(a.getString("user"), a);
    return a;
  }

  User user(String name) {
    return users.computeIfAbsent(name, k -> new User());
  }

  /** End (epoch s) of the user's right to an item: Long.MAX_VALUE when free, 0 when none. */
  long entitledUntil(String user, String id) {
    String pkg = packageOf(id);
    if ("free".equals(pkg)) return Long.MAX_VALUE;
    if (user == null || ANONYMOUS.equals(user)) return 0;
    long now = System.currentTimeMillis() / 1000, end = 0;
    JSONObject a = accounts.get(user);
    synchronized (a) {
      for (Object o : a.getJSONArray("packages")) {
        JSONObject p = (JSONObject) o;
        if (pkg.equals(p.getString("id")) && p.getLongValue("start") <= now) end = Math.max(end, p.getLongValue("end"));
      }
    }
    User u = user(user);
    synchronized (u) {
      return Math.max(end, u.bought.getOrDefault(priced(id).getString("id"), 0L));
    }
  }

  boolean entitled(String user, String id) {
    return entitledUntil(user, id) > System.currentTimeMillis() / 1000;
  }

  /** OrderProgram: an item with a price is rented for its rentDays, anything else subscribes its package. */
  void order(String user, String id) {
    JSONObject c = priced(id), pkg = packages.get(packageOf(id));
    long now = System.currentTimeMillis() / 1000;
    if (c.getString("price") != null) {
      User u = user(user);
      synchronized (u) {
        u.bought.put(c.getString("id"), now + Math.max(1, c.getIntValue("rentDays")) * 86400L);
      }
    } else if (pkg != null) {
      JSONObject a = accounts.get(user);
      synchronized (a) {
        a.getJSONArray("packages").add(obj("id", pkg.getString("id"), "start", now, "end", now + pkg.getIntValue("days") * 86400L));
      }
    }
  }

  // ------------------------------------------------------------------ schedules

  static final class Prog {
    final String channel, name;
    final long start, end;

    Prog(String channel, String name, long start, long end) {
      this.channel = channel;
      this.name = name;
      this.start = start;
      this.end = end;
    }

    String id() {
      return channel + "_" + start;
    }
  }

  /** A channel's day, 00:00 to 24:00 in the client's zone: its programme list (minutes) cycled, rotated by the date. */
  List<Prog> day(JSONObject ch, LocalDate date, ZoneOffset zone) {
    JSONArray ps = ch.getJSONArray("programmes");
    List<Prog> out = new ArrayList<>();
    long t = date.atStartOfDay(zone).toEpochSecond(), end = t + 86400;
    for (int i = (int) Math.floorMod(date.toEpochDay(), (long) ps.size()); t < end; i++) {
      JSONArray p = ps.getJSONArray(i % ps.size());
      long e = Math.min(end, t + Math.max(1, p.getIntValue(1)) * 60L);
      out.add(new Prog(ch.getString("id"), p.getString(0), t, e));
      t = e;
    }
    return out;
  }

  /** The programme of a schedule id ("<channel>_<start>"), or null. */
  Prog find(String sid, ZoneOffset zone) {
    int i = sid == null ? -1 : sid.lastIndexOf('_');
    JSONObject ch = i < 0 ? null : channels.get(sid.substring(0, i));
    if (ch == null) return null;
    try {
      long start = Long.parseLong(sid.substring(i + 1));
      for (Prog p : day(ch, Instant.ofEpochSecond(start).atZone(zone).toLocalDate(), zone)) if (p.start == start) return p;
    } catch (NumberFormatException ignored) {
    }
    return null;
  }

  /** Whether a programme can be played back now: started, and ending inside the channel's catch-up days. */
  boolean playable(Prog p) {
    long now = System.currentTimeMillis() / 1000;
    int days = channels.get(p.channel).getIntValue("catchupDays");
    return days > 0 && p.start < now && p.end > now - days * 86400L;
  }
}
