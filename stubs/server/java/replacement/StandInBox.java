// Stand-in for the user's set-top box (a device that can't be had), for local runs and tests only. It speaks just what
// the app's LAN link needs (app/smart): it answers the discovery packet the app sends to UDP 45231 with its stb_info,
// takes the app's TCP connection, records and prints each command frame it gets, and can send status reports back.
// Frames are PacketUtils': a 4-byte big-endian length, then UTF-8 JSON. It listens on one loopback address only (its
// host), so that builds running side by side each find their own box on the fixed search port.
package replacement;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.*;
import java.net.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInBox {
  /** The port the app's SearchSendThread sends its search packets to. */
  public static final int SEARCH_PORT = 45231;

  /** Every command the box got, in order. */
  public final List<JSONObject> commands = new CopyOnWriteArrayList<>();
  private final String user, password, loginServer, host;
  private final DatagramSocket udp;
  private final ServerSocket tcp;
  private volatile Socket phone;
  private volatile int searches;

  /** A box on the loopback address host, logged in as user/password to the login server (its login_server decides whether the app lists it). */
  public static StandInBox start(String host, String user, String password, String loginServer) {
    try {
      return new StandInBox(host, user, password, loginServer);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private StandInBox(String host, String user, String password, String loginServer) throws IOException {
    this.host = host;
    this.user = user;
    this.password = password;
    this.loginServer = loginServer;
    InetAddress local = InetAddress.getByName(host);
    tcp = new ServerSocket(0, 5, local);
    udp = new DatagramSocket(null);
    udp.setReuseAddress(true);
    udp.bind(new InetSocketAddress(local, SEARCH_PORT));
    daemon("box-search", this::answerSearches);
    daemon("box-accept", this::acceptPhones);
  }

  /** The TCP port the box takes the app's connection on (its stb_info names it). */
  public int port() {
    return tcp.getLocalPort();
  }

  public int searches() {
    return searches;
  }

  public boolean connected() {
    return phone != null;
  }

  /** The first command with this action ("a") that arrives within the time, or null. */
  public JSONObject await(String action, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    do {
      for (JSONObject c : commands) {
        if (action.equals(c.getString("a"))) return c;
      }
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
    return null;
  }

  /** Sends a report (status, position, volume) to the connected app. */
  public void send(JSONObject report) throws IOException {
    byte[] out = packet(report);
    synchronized (this) {
      phone.getOutputStream().write(out);
      phone.getOutputStream().flush();
    }
  }

  public void stop() {
    udp.close();
    try {
      tcp.close();
      if (phone != null) phone.close();
    } catch (IOException ignored) {
    }
  }

  private void answerSearches() {
    byte[] buffer = new byte[2048];
    while (!udp.isClosed()) {
      try {
        DatagramPacket in = new DatagramPacket(buffer, buffer.length);
        udp.receive(in);
        JSONObject search = frame(new DataInputStream(new ByteArrayInputStream(in.getData(), 0, in.getLength())));
        if (search == null || !"search".equals(search.getString("a"))) continue;
        searches++;
        JSONObject info = new JSONObject();
        info.put("a", "stb_info");
        info.put("username", user);
        info.put("password", password);
        info.put("mcid", "STANDIN" + tcp.getLocalPort());
        info.put("ip", host);
        info.put("port", tcp.getLocalPort());
        info.put("v", "2");
        info.put("login_server", loginServer);
        byte[] out = packet(info);
        udp.send(new DatagramPacket(out, out.length, InetAddress.getByName(search.getString("ip")), search.getIntValue("port")));
      } catch (IOException e) {
        if (!udp.isClosed()) System.out.println("box: " + e);
      }
    }
  }

  private void acceptPhones() {
    while (!tcp.isClosed()) {
      try (Socket s = tcp.accept()) {
        phone = s;
        System.out.println("box: connected from " + s.getRemoteSocketAddress());
        DataInputStream in = new DataInputStream(s.getInputStream());
        JSONObject command;
        while ((command = frame(in)) != null) {
          System.out.println("box: got " + command);
          commands.add(command);
        }
      } catch (IOException e) {
        if (!tcp.isClosed()) System.out.println("box: " + e);
      } finally {
        phone = null;
        System.out.println("box: disconnected");
      }
    }
  }

  /** The next frame, or null at the end of the stream. */
  private static JSONObject frame(DataInputStream in) throws IOException {
    try {
      byte[] body = new byte[in.readInt()];
      in.readFully(body);
      return JSON.parseObject(new String(body, UTF_8));
    } catch (EOFException | RuntimeException e) {
      return null;
    }
  }

  private static byte[] packet(JSONObject json) {
    byte[] body = json.toJSONString().getBytes(UTF_8);
    byte[] out = new byte[4 + body.length];
    for (int i = 0; i < 4; i++) out[i] = (byte) (body.length >>> (24 - 8 * i));
    System.arraycopy(body, 0, out, 4, body.length);
    return out;
  }

  private static void daemon(String name, Runnable r) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    t.start();
  }
}
