package app.m3u8;

public class StreamSpec {
    public int freq = 0;
    public String ip = "";
    public int port = -1;
    public String mcacheHost = "";
    public int mcachePort = -1;
    public String bakIp = "";
    public int bakPort = -1;

    /**
     * url must be non-null; fields not found keep their defaults: empty strings, -1 ports and freq
     * 0.
     */
    public static StreamSpec parse(String url) {
        StreamSpec s = new StreamSpec();
        if (url.toLowerCase().startsWith("udp://")) {
            String udpTmp = url.substring(6);
            if (udpTmp.startsWith("@")) udpTmp = udpTmp.substring(1);
            if (udpTmp.contains("]:")) {
                s.ip = udpTmp.substring(0, udpTmp.lastIndexOf(":"));
                s.port = Integer.valueOf(udpTmp.substring(udpTmp.lastIndexOf(":")+1), 10);
            } else if (udpTmp.contains(":")) {
                s.ip = udpTmp.split(":")[0];
                s.port = Integer.valueOf(udpTmp.split(":")[1], 10);
            }
        } else if (url.toLowerCase().startsWith("multi://")) {
            // Each '/'-separated part is key:value with a case-insensitive key. Values are cut
            // from the original part by prefix length, keeping their case. Only a bad freq is
            // ignored; bad ports throw.
            String[] params = url.substring(8).split("/");
            for (String a : params) {
                String[] temps = a.toLowerCase().split(":");
                if (temps.length > 1) {
                    if (temps[0].equalsIgnoreCase("freq")) { try { s.freq = Integer.parseInt(a.substring(5),10); } catch (Exception ignore) {} }
                    else if (temps[0].equalsIgnoreCase("ip")) s.ip = a.substring(3);
                    else if (temps[0].equalsIgnoreCase("port")) s.port = Integer.parseInt(temps[1],10);
                    else if (temps[0].equalsIgnoreCase("mcache")) s.mcacheHost = a.substring(7);
                    else if (temps[0].equalsIgnoreCase("mcacheport")) s.mcachePort = Integer.parseInt(temps[1],10);
                    else if (temps[0].equalsIgnoreCase("bakip")) s.bakIp = a.substring(6);
                    else if (temps[0].equalsIgnoreCase("bakport")) s.bakPort = Integer.parseInt(temps[1],10);
                }
            }
        }
        return s;
    }
}
