// Replacement for the operator's update server, for local runs and tests: the version query (VersionQuery.ashx),
// the update reports (UpdateReport.ashx) and the packages themselves, from data.json's "upgrade" releases.
package replacement;

import com.alibaba.fastjson.JSONObject;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static replacement.ReplacementServer.obj;

public final class Upgrade {

  /** The app's package key (CipherTool.key), a zero-filled placeholder, used as it stands. */
  private static final byte[] KEY = new byte[16];

  private final Data data;
  /** The reports received, each the decoded parameters of one UpdateReport.ashx request, in order. */
  public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

  Upgrade(Data data) {
    this.data = data;
  }

  /** The release offered to an app name (data.json "upgrade.releases"), or null. */
  public JSONObject release(String appName) {
    for (Object o : data.d.getJSONObject("upgrade").getJSONArray("releases"))
      if (((JSONObject) o).getString("appname").equals(appName)) return (JSONObject) o;
    return null;
  }

  /** VersionQuery.ashx: status -1 without app name or type, -2 for an app with no release of that type. */
  JSONObject query(Map<String, String> p) {
    if (p.get("appname") == null || p.get("type") == null) return obj("status", -1);
    JSONObject r = release(p.get("appname"));
    if (r == null || !p.get("type").equals(r.getString("type"))) return obj("status", -2, "msg", "package_not_found");
    byte[] plain = bytes(r);
    return obj("status", 0, "name", r.getString("appname"), "type", r.getString("type"), "version", r.getString("version"),
        "md5sum", md5(plain), "size", plain.length, "msg", "", "description", r.getString("description"),
        "silent", r.getIntValue("silent"), "interval", data.d.getJSONObject("upgrade").getIntValue("interval"),
        "necessary", r.getIntValue("necessary"), "url", data.base + "upgrade/" + file(r), "suffix", r.getString("suffix"));
  }

  /** UpdateReport.ashx: recorded; status 0. */
  JSONObject report(Map<String, String> p) {
    if (p.get("action") == null) return obj("status", -1);
    reports.add(new LinkedHashMap<>(p));
    return obj("status", 0);
  }

  /** upgrade/<file>: the package bytes, encrypted with the package key when the file name ends in .imgs. */
  byte[] file(String name) {
    for (Object o : data.d.getJSONObject("upgrade").getJSONArray("releases")) {
      JSONObject r = (JSONObject) o;
      if (file(r).equals(name)) return r.getBooleanValue("encrypted") ? aes(bytes(r)) : bytes(r);
    }
    return null;
  }

  private static String file(JSONObject r) {
    return r.getString("appname") + "-" + r.getString("version") + r.getString("suffix") + (r.getBooleanValue("encrypted") ? ".imgs" : "");
  }

  /** A release's package: its name and version repeated up to its size. */
  private static byte[] bytes(JSONObject r) {
    byte[] line = ("package " + r.getString("appname") + " " + r.getString("version") + "\n").getBytes(UTF_8);
    byte[] b = new byte[r.getIntValue("size")];
    for (int i = 0; i < b.length; i++) b[i] = line[i % line.length];
    return b;
  }

  private static String md5(byte[] b) {
    try {
      return ReplacementServer.hex(MessageDigest.getInstance("MD5").digest(b));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] aes(byte[] b) {
    try {
      Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
      return c.doFinal(b);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
