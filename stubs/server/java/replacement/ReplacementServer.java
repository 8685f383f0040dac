// Replacement for the operator's servers (root user centre, AAA, EPG, report, login nodes, web pages, HLS),
// for local runs and tests only. Written from the app's own request classes; it listens on 127.0.0.1 only.
package replacement;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ReplacementServer {

  // Codes as the app reads them: 2039 no such user (302039 "no_user"; tolerated for anonymous), -1002 wrong
  // password (311002 in SplashActivity), 2011 token ended (heartbeat), 2012 token not valid (MyProfileActivity),
  // 2036 not entitled (PlayUrl's order flow), 2037 no playback, 2022 not found, 2001 refused.
  static final int NO_USER = 2039, BAD_PASSWORD = -1002, TOKEN_ENDED = 2011, BAD_TOKEN = 2012,
      NOT_ENTITLED = 2036, NO_PLAYBACK = 2037, NOT_FOUND = 2022, REFUSED = 2001;

  /** ChangePasswordRequest's key literal, used as it stands in the app. */
  static final String CHANGE_PASSWORD_KEY = "CHANGE_ME_24_BYTE_DESKEY";
  static final SecureRandom RANDOM = new SecureRandom();

  final String base;
  final Data data;
  private final Epg epg;
  private final Hls hls;
  /** The update server: its releases and the reports it received. */
  public final Upgrade upgrade;
  /** The operator's MQTT broker, which the config's MQTT_HOST_URL (${mqtt}) names. */
  public final StandInBroker broker = StandInBroker.start();
  private final HttpServer http;
  private final ExecutorService pool;
  private final Map<String, byte[]> images = new ConcurrentHashMap<>();
  private final Set<String> refused = ConcurrentHashMap.newKeySet();

  public static void main(String[] args) {
    System.out.println("Replacement server listening on " + start(Integer.getInteger("stub.port", 8686)).base);
  }

  /** Port 0 picks a free port. data.json: -Dstub.data, else <stub.root, default "stubs">/server/data.json, else ./data.json. */
  public static ReplacementServer start(int port) {
    try {
      return new ReplacementServer(port);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private ReplacementServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
    base = "http://127.0.0.1:" + port() + "/";
    Path p = Paths.get(System.getProperty("stub.data", System.getProperty("stub.root", "stubs") + "/server/data.json"));
    if (!Files.exists(p)) p = Paths.get("data.json");
    // ${localhost} names the same server under another host name (a second login node).
    data = new Data(new String(Files.readAllBytes(p), UTF_8).replace("${base}", base)
        .replace("${localhost}", "http://localhost:" + port() + "/").replace("${mqtt}", broker.url()), base);
    epg = new Epg(data);
    hls = new Hls(data);
    upgrade = new Upgrade(data);
    pool = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "replacement-server");
      t.setDaemon(true);
      return t;
    });
    http.setExecutor(pool);
    http.createContext("/", this::serve);
    http.start();
  }

  public void stop() {
    broker.stop();
    http.stop(0);
    pool.shutdownNow();
  }

  public int port() {
    return http.getAddress().getPort();
  }

  /** The reports the report server received (api/onlineStatus, api/playaction; ClientAction, CdnSpeed): their parameters or body and "path". */
  public List<JSONObject> reports() {
    return data.reports;
  }

  /** Ends every session of the user, as the operator does when the account is used elsewhere. */
  public void endSessions(String user) {
    data.sessions.values().removeIf(s -> user.equals(s[0]));
  }

  /** Makes the AAA path (e.g. GetPara.ashx) answer ErrorCode 2001, as the operator does when it turns a request down. */
  public void refuse(String path) {
    refused.add(path);
  }

  /** Sets the film's copyright end (yyyy-MM-dd; null: none), as the operator does when its rights end. */
  public void endCopyright(String id, String date) {
    if (date == null) data.content(id).remove("copyrightEnd");
    else data.content(id).put("copyrightEnd", date);
  }

  // ------------------------------------------------------------------ HTTP

  private void serve(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", ""), raw = ex.getRequestURI().getRawQuery();
      // The raw query is never form-decoded, so '+' in the Base64 data stays a '+'.
      Map<String, String> q = split(raw), p = new LinkedHashMap<>();
      byte[] d = q.containsKey("data") ? b64(q.get("data")) : null;
      if (d != null) p.putAll(split(new String(d, UTF_8)));
      q.forEach(p::putIfAbsent);
      String body;
      try (InputStream in = ex.getRequestBody()) {
        body = new String(readAll(in), UTF_8);
      }
      String ip = ex.getRemoteAddress().getAddress().getHostAddress(), type = "application/json; charset=utf-8";
      Object out;
      if (path.startsWith("api/")) out = epg.answer(path.substring(4), p, ip);
      else if (path.startsWith("hls/")) {
        out = hls.serve(path, raw);
        type = path.endsWith(".ts") ? "video/mp2t" : "application/vnd.apple.mpegurl";
      } else if (path.startsWith("img/")) {
        out = images.computeIfAbsent(path, ReplacementServer::png);
        type = "image/png";
      } else if (path.startsWith("web/")) {
        out = page(path.substring(4).replace("/", ""), raw, q.get("u"));
        type = "text/html; charset=utf-8";
      } else if (path.startsWith("sub/")) {
        out = epg.srt(path);
        type = "application/x-subrip";
      } else if (path.startsWith("upgrade/")) {
        out = upgrade.file(path.substring(8));
        type = "application/octet-stream";
      } else if (path.equals("Update/VersionQuery.ashx") || path.equals("Report/UpdateReport.ashx")) {
        // The update server's replies are Base64 JSON (UpgradeResponseParser).
        Object r = d == null ? obj("status", -1) : path.startsWith("Update") ? upgrade.query(p) : upgrade.report(p);
        out = Base64.getEncoder().encode(JSON.toJSONString(r).getBytes(UTF_8));
        type = "text/plain";
      } else if (refused.contains(path)) out = aaaError(REFUSED);
      else switch (path) {
        case "HUserCenterController.ashx": out = userCenter(p, ip); break;
        case "HAuthenticate.ashx": out = authenticate(p); break;
        case "HLoginStatusHeartbeat.ashx": out = heartbeat(p); break;
        case "ProgramAuthenticate.ashx": out = programAuth(p); break;
        case "GetDomain.ashx": out = loginNodes(p); break;
        case "GetPara.ashx": out = getPara(q); break;
        // header enrichment: the operator's network tells the number of the line a request comes from (data.json's heLines)
        case "GetHE.ashx": out = obj("MSISDN", str(data.d.getJSONObject("heLines"), ip)); break;
        case "MptRegister.ashx": out = mptRegister(p); break;
        // the report server's JSON reports (AbsBilogRetrofitRequest's POST body), kept with their "path"
        case "ClientAction": case "CdnSpeed": data.reports.add(JSON.parseObject(body).fluentPut("path", path)); out = obj("ResultCode", 0); break;
        case "app.aspx": case "ad/":
          out = adverts(q);
          if (!"json".equals(q.get("contenttype"))) type = "text/xml; charset=utf-8";
          break;
        case "UserAccountServices.ashx":
        case "ProductOrderServices.ashx":
          out = xmlService(body);
          type = "text/xml; charset=utf-8";
          break;
        default: out = null;
      }
      byte[] b = out == null || out instanceof byte[] ? (byte[]) out : (out instanceof String ? (String) out : JSON.toJSONString(out)).getBytes(UTF_8);
      // GetDomain.ashx asks for a Base64 body (rpef=base64); the app decodes any body not starting with '{'.
      if (b != null && "base64".equals(p.get("rpef"))) b = Base64.getEncoder().encode(b);
      send(ex, b == null ? 404 : 200, type, b);
    } catch (RuntimeException e) {
      send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
    }
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    if (body == null) body = "not found".getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(body);
    }
  }

  // ------------------------------------------------------------------ root user centre and AAA (JSON)

  /** Fields of "rand$ip$username$pt$00$CTC", sent 3DES-encrypted with the AAA key as token (MobileLogin, UserLoginCenterRequest). */
  private static String[] loginData(Map<String, String> p) {
    String plain = dec(aaaKey(), p.get("token"));
    String[] f = plain == null ? new String[0] : plain.split("\\$", -1);
    return f.length == 6 ? f : null;
  }

  private JSONObject userCenter(Map<String, String> p, String ip) {
    boolean anonymous = "GetAAAServerByAnonymous".equals(p.get("Action"));
    String[] f = loginData(p);
    if (f == null) return aaaError(REFUSED);
    JSONObject acc = data.accounts.get(anonymous ? Data.ANONYMOUS : f[2]);
    // The app goes on after 2039 for an anonymous login, so the lists are sent with it.
    if (acc == null && !anonymous) return aaaError(NO_USER);
    String timeSpan = System.currentTimeMillis() / 1000 + String.format("%03d", RANDOM.nextInt(1000));
    data.timeSpans.put(timeSpan, anonymous ? Data.ANONYMOUS : f[2]);
    String checkKey = randomHex(8);
    data.checkKeys.add(checkKey);
    int tz = Data.intOr(p.get("tz"), 0);
    return obj("ErrorInfo", obj("ErrorCode", acc == null ? NO_USER : 0), "ServerList", data.d.getJSONObject("serverList"),
        "ParaList", obj("Timezone", String.valueOf(-tz / 60.0).replace(".0", ""),
            "TimezoneId", String.format("GMT%+03d:%02d", -tz / 60, Math.abs(tz) % 60),
            "NodeId", data.d.getString("nodeId"), "TimeSpan", timeSpan),
        "UserAccount", userAccount(acc == null ? obj("user", Data.ANONYMOUS) : acc), "ClientIp", ip, "CheckKey", checkKey);
  }

  private static JSONObject userAccount(JSONObject a) {
    return obj("UserId", a.getString("user"), "TrueName", str(a, "trueName"), "NickName", str(a, "nickName"),
        "UserType", a.getIntValue("userType"), "UserLevel", a.getIntValue("userLevel"), "CityId", str(a, "cityId"),
        "CityName", "", "OpenMobileRemoteControl", String.valueOf(a.getIntValue("remoteControl")), "OpenBufferReport", "false");
  }

  private JSONObject authenticate(Map<String, String> p) {
    String user = nz(p.get("userid"));
    if (data.accounts.get(user) == null) return aaaError(NO_USER);
    // Authenticator = 3DES(first 24 hex digits of MD5(password), "user$pt$TimeSpan$mac$user").
    String plain = dec(md5hex(data.password(user)).substring(0, 24), p.get("Authenticator"));
    String[] f = plain == null ? new String[0] : plain.split("\\$", -1);
    if (f.length != 5 || !f[0].equals(user) || !f[4].equals(user)) return aaaError(BAD_PASSWORD);
    if (!user.equals(data.timeSpans.get(f[2]))) return aaaError(REFUSED);
    if ("Logout".equals(p.get("Action"))) {
      data.sessions.remove(nz(p.get("UserToken")));
      return aaaError(0);
    }
    return obj("ErrorInfo", obj("ErrorCode", 0), "TokenList", obj("UserToken", data.issueToken(user),
        "ExpireAfterSeconds", data.tokenSeconds(), "HeartInterval", data.d.getIntValue("heartInterval")));
  }

  /** CheckNum = 12315 + the chars of the token's last 10. TokenList is read even on error, so it is always sent. */
  private JSONObject heartbeat(Map<String, String> p) {
    String token = nz(p.get("UserToken")), user = data.userOf(token);
    int sum = 12315;
    for (int i = Math.max(0, token.length() - 10); i < token.length(); i++) sum += token.charAt(i);
    int code = !String.valueOf(sum).equals(p.get("CheckNum")) ? REFUSED : user == null || Data.ANONYMOUS.equals(user) ? TOKEN_ENDED : 0;
    JSONObject o = obj("ErrorInfo", obj("ErrorCode", code), "TokenList", obj("UserToken", token, "ExpireAfterSeconds", data.tokenSeconds()));
    if (code == 0) o.put("UserAccount", userAccount(data.accounts.get(user)));
    return o;
  }

  /** AuthToken = 3DES(AAA key, UserToken). AllChannelAuthResult is read as a plain boolean, so it is always sent. */
  private JSONObject programAuth(Map<String, String> p) {
    String token = p.get("UserToken"), user = data.userOf(token);
    boolean signed = token != null && token.equals(dec(aaaKey(), p.get("AuthToken"))), all = user != null && signed;
    JSONArray list = new JSONArray();
    if (all) for (String id : data.channels.keySet()) {
      long end = data.entitledUntil(user, id);
      boolean ok = end > System.currentTimeMillis() / 1000;
      all &= ok;
      list.add(obj("programId", id, "Result", ok, "PlayStatus", ok ? 0 : NOT_ENTITLED,
          "EndTimeStamp", end == Long.MAX_VALUE ? "" : String.valueOf(end)));
    }
    return obj("ErrorInfo", obj("ErrorCode", user == null ? BAD_TOKEN : signed ? 0 : REFUSED),
        "AllChannelAuthResult", all, "AuthResultList", all ? new JSONArray() : list);
  }

  private JSONObject loginNodes(Map<String, String> p) {
    String[] f = loginData(p);
    if (f == null) return aaaError(REFUSED);
    JSONObject acc = data.accounts.get(f[2]);
    if (acc == null) return aaaError(NO_USER);
    JSONArray nodes = data.d.getJSONArray("loginNodes"), out = new JSONArray();
    for (int i = 0; i < nodes.size(); i++) {
      JSONObject n = nodes.getJSONObject(i);
      String region = acc.getString("region");
      out.add(obj("IsCurrent", region == null ? i == 0 : region.equals(n.getString("RegionID")), "LoginDomainMain", n.getString("main"),
          "LoginDomainBackup", n.getString("backup"), "RegionID", n.getString("RegionID"),
          "RegionName", n.getString("RegionName"), "RegionType", n.getIntValue("RegionType")));
    }
    return obj("ErrorInfo", obj("ErrorCode", 0), "DomainList", out);
  }

  /**
   * GetPara.ashx?data=Base64(hex 3DES(AAA key, "k=v&...")); Tid comes as "null" until one is given out. The header
   * enrichment and registration addresses are this server's.
   */
  private JSONObject getPara(Map<String, String> q) {
    byte[] raw = b64(nz(q.get("data")));
    String plain = raw == null ? null : dec(aaaKey(), new String(raw, UTF_8));
    if (plain == null) return aaaError(REFUSED);
    String tid = nz(split(plain).get("Tid"));
    if (tid.isEmpty() || "null".equals(tid)) tid = randomHex(8);
    return obj("ErrorInfo", obj("ErrorCode", 0, "ErrorMsg", ""), "Tid", tid, "GetHEUrl", base + "GetHE.ashx",
        "RegisterUrl", base + "MptRegister.ashx", "PollingNum", 3, "PollingInterval", 10);
  }

  /**
   * MptRegister.ashx?data=Base64("ukey=..&pt=..&dt=..") with ukey = 3DES(AAA key, "device$null$model$null$MSISDN"):
   * the number's mobile account (userType 5, made at its first registration), its password 3DES(AAA key, ...). A number
   * that another kind of account holds is refused.
   */
  private JSONObject mptRegister(Map<String, String> p) {
    String plain = dec(aaaKey(), p.get("ukey"));
    String[] f = plain == null ? new String[0] : plain.split("\\$", -1);
    JSONObject acc = f.length == 5 && !f[4].isEmpty() && !"null".equals(f[4]) ? data.mobileAccount(f[4]) : null;
    if (acc == null) return aaaError(REFUSED);
    return obj("ErrorInfo", obj("ErrorCode", 0, "ErrorMsg", ""), "UserName", acc.getString("user"),
        "Pwd", enc(aaaKey(), data.password(acc.getString("user"))));
  }

  /**
   * The ad service: app.aspx (AdLoadTask, JSON when contenttype=json) and the batch address ad/ (AdvertsLoader, XML) give
   * the adverts of data.json's "adverts" whose slot is the request's mid.
   */
  private Object adverts(Map<String, String> q) {
    JSONArray all = data.d.getJSONArray("adverts"), ads = new JSONArray();
    StringBuilder xml = new StringBuilder("<Adverts><Lid>" + nz(q.get("mid")) + "</Lid><LogUrl>" + base + "adlog</LogUrl><CacheTime>60</CacheTime>");
    for (int i = 0; all != null && i < all.size(); i++) {
      JSONObject a = all.getJSONObject(i);
      if (!a.getString("slot").equals(q.get("mid"))) continue;
      JSONObject ad = obj("AdType", a.getIntValue("AdType"), "Aid", a.getIntValue("Aid"), "LinkUrl", str(a, "LinkUrl"),
          "Content", str(a, "Content"), "MaterialPath", str(a, "MaterialPath"), "MaterialTime", a.getIntValue("MaterialTime"));
      ads.add(ad);
      xml.append("<MediaPlayerData>");
      ad.forEach((k, v) -> xml.append('<').append(k).append('>').append(esc(String.valueOf(v))).append("</").append(k).append('>'));
      xml.append("<ContentIds>*</ContentIds></MediaPlayerData>");
    }
    if ("json".equals(q.get("contenttype")))
      return obj("Lid", Data.intOr(q.get("mid"), 0), "LogUrl", base + "adlog", "Width", 1080, "Height", 1920, "Ads", ads);
    return xml.append("</Adverts>").toString();
  }

  private static JSONObject aaaError(int code) {
    return obj("ErrorInfo", obj("ErrorCode", code, "ErrorMsg", code == 0 ? "" : "error " + code));
  }

  // ------------------------------------------------------------------ AAA XML services (POST body)

  private String xmlService(String body) {
    String token = nz(tag(body, "UserToken")), user = data.userOf(token), id = nz(tag(body, "ContentID"));
    if (user == null || Data.ANONYMOUS.equals(user)) return xml("ErrorCode", BAD_TOKEN, "ErrorMsg", "not signed in");
    JSONObject a = data.accounts.get(user);
    SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
    switch (nz(tag(body, "Cmd"))) {
      case "GetUserInfo":
        return xml("UserId", user, "UserName", str(a, "nickName").isEmpty() ? user : str(a, "nickName"), "StbNum", str(a, "stbNum"),
            "MobilePhone", str(a, "mobile"), "HomePhone", str(a, "homePhone"), "Email", str(a, "email"),
            "ZipCode", str(a, "zipCode"), "Address", str(a, "address"), "ErrorCode", 0);
      case "ChangePassword": {
        String old = dec(CHANGE_PASSWORD_KEY, tag(body, "OriginalPassword")), neu = dec(CHANGE_PASSWORD_KEY, tag(body, "NewPassword"));
        if (old == null || !old.equals(data.password(user))) return xml("ErrorCode", BAD_PASSWORD);
        if (neu == null || neu.isEmpty()) return xml("ErrorCode", REFUSED);
        data.setPassword(user, neu);
        return xml("ErrorCode", 0);
      }
      case "GetUserNowPackage": {
        // Each Item ends with a texted Status and ErrorCode comes last: UserPackagesRequest's parser needs both.
        int size = Math.max(1, Data.intOr(tag(body, "PageSize"), 10)), from = Math.max(0, Data.intOr(tag(body, "PageNum"), 1) - 1) * size;
        StringBuilder sb = new StringBuilder();
        synchronized (a) {
          JSONArray subs = a.getJSONArray("packages");
          for (int i = from; i < subs.size() && i < from + size; i++) {
            JSONObject s = subs.getJSONObject(i), pkg = data.packages.get(s.getString("id"));
            sb.append("<Item>").append(fields("Num", i + 1, "logo", data.base + "img/" + s.getString("id") + ".png",
                "picture", data.base + "img/" + s.getString("id") + "_pic.png", "Name", str(pkg, "name"),
                "CreatTime", day.format(new Date(s.getLongValue("start") * 1000)),
                "ExpirationTime", day.format(new Date(s.getLongValue("end") * 1000)), "Money", str(pkg, "money"),
                "Status", s.getLongValue("end") * 1000 > System.currentTimeMillis() ? 1 : 0)).append("</Item>");
          }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Items>" + sb + "</Items><ErrorCode>0</ErrorCode></Response>";
      }
      case "GetProgramPrice": {
        // OrderStatus 1: the item itself is for rent; -1: its package is to be ordered; 0: already entitled.
        if (data.content(id) == null) return xml("ErrorCode", NOT_FOUND);
        if (data.entitled(user, id)) return xml("OrderStatus", 0, "ErrorCode", 0);
        JSONObject item = data.priced(id), pkg = data.packages.get(data.packageOf(id));
        boolean rent = item.getString("price") != null;
        if (!rent && pkg == null) return xml("ErrorCode", NOT_FOUND);
        int days = rent ? Math.max(1, item.getIntValue("rentDays")) : pkg.getIntValue("days");
        String price = rent ? item.getString("price") : pkg.getString("money");
        return xml("OrderStatus", rent ? 1 : -1, "OrderPrice", price, "UserPrice", price, "Days", days,
            "ExpirationTime", day.format(new Date(System.currentTimeMillis() + days * 86400000L)),
            "Description", (rent ? item : pkg).getString("name"), "Currency", data.d.getString("currency"), "ErrorCode", 0);
      }
      case "OrderProgram": {
        // CheckNum = 12315 + the chars of the token's first 3 and of the ContentID's first 8.
        int sum = 12315;
        for (int i = 0; i < 3 && i < token.length(); i++) sum += token.charAt(i);
        for (int i = 0; i < 8 && i < id.length(); i++) sum += id.charAt(i);
        if (!String.valueOf(sum).equals(tag(body, "CheckNum"))) return xml("ErrorCode", REFUSED, "ErrorMsg", "check number");
        if (data.content(id) == null) return xml("ErrorCode", NOT_FOUND, "ErrorMsg", "no such content");
        data.order(user, id);
        return xml("ErrorCode", 0, "ErrorMsg", "ordered");
      }
      default:
        return xml("ErrorCode", REFUSED, "ErrorMsg", "unknown command");
    }
  }

  private static String fields(Object... kv) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < kv.length; i += 2) sb.append('<').append(kv[i]).append('>').append(esc(String.valueOf(kv[i + 1]))).append("</").append(kv[i]).append('>');
    return sb.toString();
  }

  private static String xml(Object... kv) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>" + fields(kv) + "</Response>";
  }

  private static String tag(String xml, String name) {
    Matcher m = Pattern.compile("<" + name + ">\\s*(.*?)\\s*</" + name + ">", Pattern.DOTALL).matcher(xml);
    return m.find() ? m.group(1) : null;
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // ------------------------------------------------------------------ web pages and images

  /** web/<page>, or web/?<page> as WebFragment builds the self page; the signed-in user comes from the u token. */
  private String page(String name, String raw, String token) {
    if (name.isEmpty() && raw != null) for (String k : raw.split("&")) if (!k.contains("=")) { name = k; break; }
    JSONObject pg = data.d.getJSONObject("webPages").getJSONObject(name.isEmpty() ? "about" : name);
    if (pg == null) return null;
    String user = data.userOf(token), title = esc(pg.getString("title"));
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
        + esc(pg.getString("body")) + "</p><p>" + (user == null || Data.ANONYMOUS.equals(user) ? "Not signed in." : "Signed in as " + esc(user) + ".")
        + "</p></body></html>";
  }

  private static byte[] png(String name) {
    BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
    int h = name.hashCode(), rgb = new Color(64 + (h & 0x7f), 64 + (h >> 8 & 0x7f), 64 + (h >> 16 & 0x7f)).getRGB();
    for (int y = 0; y < 180; y++) for (int x = 0; x < 320; x++) img.setRGB(x, y, y > 140 && y < 152 && x > 20 && x < 300 ? -1 : rgb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(img, "png", out);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }

  // ------------------------------------------------------------------ encodings

  static Map<String, String> split(String s) {
    Map<String, String> m = new LinkedHashMap<>();
    if (s != null) for (String kv : s.split("&")) {
      int i = kv.indexOf('=');
      if (!kv.isEmpty()) m.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : kv.substring(i + 1));
    }
    return m;
  }

  /** Base64 as the app sends it, raw; only %XX escapes that a client may add are undone. */
  static byte[] b64(String s) {
    try {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
        if (s.charAt(i) == '%' && i + 2 < s.length()) {
          sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
          i += 2;
        } else sb.append(s.charAt(i) == ' ' ? '+' : s.charAt(i));
      }
      return Base64.getMimeDecoder().decode(sb.toString());
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  /**
   * The AAA login key, built as AESCoder.create_AAA_Login_KEY builds it from the byte arrays the app holds
   * (AESCoder.encodedKeyPartA, TripleDesCodec.secondaryKey). Both are zero-filled placeholders there and are
   * used here as they stand; no other key is known or used.
   */
  static String aaaKey() {
    byte[] partA = new byte[12], partB = new byte[12];
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 12; i++) sb.append((char) (byte) (partB[i] + i)).append((char) (byte) (partA[i] + i < 127 ? partA[i] - i : partA[i]));
    return sb.toString();
  }

  /** 3DES/ECB/PKCS5 keyed by the UTF-8 bytes of a key string; cipher bytes travel as lowercase hex (UserCache). */
  static String enc(String key, String text) {
    try {
      return hex(des(Cipher.ENCRYPT_MODE, key, text.getBytes(UTF_8)));
    } catch (GeneralSecurityException e) {
      return null;
    }
  }

  static String dec(String key, String hexText) {
    try {
      return hexText == null ? null : new String(des(Cipher.DECRYPT_MODE, key, unhex(hexText)), UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      return null;
    }
  }

  private static byte[] des(int mode, String key, byte[] in) throws GeneralSecurityException {
    Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
    c.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key.getBytes(UTF_8))));
    return c.doFinal(in);
  }

  static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(Character.forDigit(x >> 4 & 15, 16)).append(Character.forDigit(x & 15, 16));
    return sb.toString();
  }

  static byte[] unhex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0 || s.length() % 2 != 0) throw new IllegalArgumentException("not hex");
      b[i] = (byte) (hi << 4 | lo);
    }
    return b;
  }

  static String md5hex(String s) {
    try {
      return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  static String randomHex(int bytes) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    return hex(b);
  }

  static JSONObject obj(Object... kv) {
    JSONObject o = new JSONObject(true);
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    return o;
  }

  static String str(JSONObject o, String k) {
    return nz(o == null ? null : o.getString(k));
  }

  static String nz(String s) {
    return s == null ? "" : s;
  }
}
