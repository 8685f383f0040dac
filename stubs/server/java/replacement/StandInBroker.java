// Stand-in for the operator's MQTT broker (a server that can't be had), for local runs and tests only: the bare
// MQTT 3.1.1 the app's push client (stubs/java/com/itv/android/cpush) speaks. It takes any CONNECT, records each
// client's SUBSCRIBE topics (exact names), hands each PUBLISH on to the clients subscribed to its topic at QoS 0,
// answers PINGREQ, and ends a client on DISCONNECT. publish() sends a message as the operator's server does;
// published holds the last message the clients published on each topic.
// It listens on 127.0.0.1 only.
package replacement;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInBroker {
  private final ServerSocket server;
  private final List<Client> clients = new CopyOnWriteArrayList<>();
  public final Map<String, String> published = new ConcurrentHashMap<>();

  public static StandInBroker start() {
    try {
      return new StandInBroker();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private StandInBroker() throws IOException {
    server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread(this::accept, "broker-accept");
    t.setDaemon(true);
    t.start();
  }

  /** The URL the app's MQTT_HOST_URL names for this broker. */
  public String url() {
    return "tcp://127.0.0.1:" + server.getLocalPort();
  }

  /** Whether a connected client has subscribed to the topic. */
  public boolean subscribed(String topic) {
    for (Client c : clients) if (c.topics.contains(topic)) return true;
    return false;
  }

  public int clients() {
    return clients.size();
  }

  /** Sends the message to each client subscribed to the topic. */
  public void publish(String topic, String payload) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    string(body, topic);
    body.writeBytes(payload.getBytes(UTF_8));
    for (Client c : clients) if (c.topics.contains(topic)) c.send(0x30, body.toByteArray());
  }

  public void stop() {
    try {
      server.close();
      for (Client c : clients) c.socket.close();
    } catch (IOException ignored) {
    }
  }

  private void accept() {
    while (!server.isClosed()) {
      try {
        Client c = new Client(server.accept());
        Thread t = new Thread(c::serve, "broker-client");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        if (!server.isClosed()) System.out.println("broker: " + e);
      }
    }
  }

  private final class Client {
    final Socket socket;
    final Set<String> topics = new HashSet<>();

    Client(Socket socket) {
      this.socket = socket;
    }

    void serve() {
      try (Socket s = socket) {
        DataInputStream in = new DataInputStream(s.getInputStream());
        while (true) {
          int header = in.readUnsignedByte();
          int length = 0;
          for (int shift = 0, digit = 0x80; (digit & 0x80) != 0; shift += 7) {
            digit = in.readUnsignedByte();
            length |= (digit & 0x7F) << shift;
          }
          byte[] body = new byte[length];
          in.readFully(body);
          DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
          switch (header >> 4) {
            case 1: // CONNECT: accepted
              clients.add(this);
              send(0x20, new byte[] {0, 0});
              System.out.println("broker: connected " + s.getRemoteSocketAddress());
              break;
            case 8: { // SUBSCRIBE: packet id, then (topic, QoS) pairs; each granted QoS 0
              int id = b.readUnsignedShort();
              ByteArrayOutputStream ack = new ByteArrayOutputStream();
              ack.write(id >> 8);
              ack.write(id);
              while (b.available() > 0) {
                topics.add(b.readUTF());
                b.readByte();
                ack.write(0);
              }
              send(0x90, ack.toByteArray());
              break;
            }
            case 3: { // PUBLISH from a client: on to the subscribers
              String topic = b.readUTF();
              if ((header & 0x06) != 0) b.readUnsignedShort();
              published.put(topic, new String(b.readAllBytes(), UTF_8));
              publish(topic, published.get(topic));
              break;
            }
            case 12: // PINGREQ
              send(0xD0, new byte[0]);
              break;
            case 14: // DISCONNECT
              return;
            default:
              break;
          }
        }
      } catch (IOException e) {
        // the client went away
      } finally {
        clients.remove(this);
        System.out.println("broker: disconnected");
      }
    }

    synchronized void send(int header, byte[] body) {
      try {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(header);
        int length = body.length;
        do {
          packet.write(length > 127 ? (length & 0x7F) | 0x80 : length);
          length >>= 7;
        } while (length > 0);
        packet.writeBytes(body);
        socket.getOutputStream().write(packet.toByteArray());
      } catch (IOException e) {
        System.out.println("broker: " + e);
      }
    }
  }

  private static void string(ByteArrayOutputStream out, String s) {
    byte[] bytes = s.getBytes(UTF_8);
    out.write(bytes.length >> 8);
    out.write(bytes.length);
    out.writeBytes(bytes);
  }
}
