/*
 * Gathers network facts for the device through static helpers that share no mutable state. URL
 * text is parsed by getDomain, which getHost, getPort and buildRequest build on. execute uses them
 * to time a DNS lookup, a socket connect plus request write, and the first response bytes into a
 * ResultEntity. Connection type comes either from a content provider row or from
 * ConnectivityManager. Local IP and MAC addresses are read from the interface list, a file under
 * /sys/class/net or shell commands.
 */
package cn.drarito.framework.base.device;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.system.ResultEntity;

public class NetUtil {

    /**
     * UNKNOWN is returned only by getConnectionType, OFFLINEMULTI only by getNetState, and MOBILE
     * only by the getNetType variants.
     */
    public enum NetState {
        OFFLINEMULTI, LINECONNECTED, WIFICONNECTED, DISCONNECTED, MOBILE, UNKNOWN;
    }

    // 检查 IP 合法性正则表达式
    private static final Pattern ipPattern = Pattern
            .compile("\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b");

    /**
     * Not instantiable; every member is static.
     */
    private NetUtil() {

    }

    /**
     * Returns getDomain's result cut before any colon, or null when no dotted name is found;
     * execute uses it as the socket host and buildRequest as the Host header.
     */
    private static String getHost(String url) {

        String domain = getDomain(url);

        if (domain == null) {
            return null;
        }

        int nIdx = domain.indexOf(":");

        if (nIdx >= 0) {
            domain = domain.substring(0, nIdx);
        }

        return domain;
    }

    /**
     * Lines are joined by single newlines and encoded as ISO-8859-1. The request line carries the
     * whole URL, while Referer carries only the bare domain. Returns null if encoding throws.
     */
    private static byte[] buildRequest(String url) {
        StringBuffer sb = new StringBuffer();

        sb.append("GET").append(" ").append(url).append("\n");
        sb.append("Host:").append(" ").append(getHost(url)).append("\n");
        sb.append("Accept:").append(" ").append("*/*").append("\n");
        sb.append("Pragma:").append(" ").append("no-cache").append("\n");
        sb.append("Cache-Control:").append(" ").append("no-cache").append("\n");
        sb.append("Referer:").append(" ").append(getDomain(url)).append("\n");
        sb.append("User-Agent:").append(" ").append("Mozilla/4.04[en](Win95;I;Nav) Android Net Speed");

        String str = sb.toString();

        byte[] buffer = null;

        try {
            buffer = str.getBytes("ISO-8859-1");

        } catch (Exception ex) {
        }

        return buffer;
    }

    /**
     * Resolves getDomain(url) to a textual address. Any failure, including an unresolvable name,
     * is printed and yields null. A null domain resolves to the loopback address under
     * InetAddress.getByName's rules.
     */
    private static String resolveHostAddress(String url) {

        try {
            InetAddress addr = InetAddress.getByName(getDomain(url));

            String ip = addr.getHostAddress();

            return ip;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private static int getPort(String url, int defaultValue) {
        String domain = getDomain(url);

        if (domain == null) {
            return defaultValue;
        }

        String rest = url.substring(url.indexOf(domain) + domain.length());

        String _port = null;

        if (rest.startsWith(":")) {
            _port = rest.substring(1).split("/")[0];
        }

        if (_port == null || _port.trim().length() == 0) {
            return defaultValue;
        }

        int port = -1;

        try {
            port = Integer.parseInt(_port.trim());
        } catch (Exception ex) {
            return defaultValue;
        }

        return port;
    }

    /**
     * Returns null for a null URL and otherwise always returns a ResultEntity; timings not reached
     * before an exception stay unset. DNS time covers only resolveHostAddress, whose address is
     * logged but not reused, because the socket connects by host name.
     */
    public static ResultEntity execute(String url) {

        if (url == null) {

            Log.d("itvapp", "url == null");

            return null;
        }

        ResultEntity resultEntity = new ResultEntity();
        long startTime = System.currentTimeMillis();

        String domain = getDomain(url);

        Log.d("itvapp", "domain = " + domain);

        String ip = resolveHostAddress(domain);

        if (ip != null) {
            Log.d("itvapp", "ip = " + ip);
        } else {
            Log.d("itvapp", "ip == null");
        }

        resultEntity.setDnsTime(System.currentTimeMillis() - startTime);

        Socket socket = null;

        OutputStream out = null;

        InputStream in = null;

        try {

            // startTime is reset, so connect time spans socket creation, stream setup and the
            // request write.
            startTime = System.currentTimeMillis();

            int port = getPort(url, 80);

            socket = new Socket(getHost(url), port);

            // Integer.MAX_VALUE milliseconds is about 24.8 days, so the read below effectively
            // waits without a limit.
            socket.setSoTimeout(Integer.MAX_VALUE);

            out = socket.getOutputStream();

            in = socket.getInputStream();

            byte[] request = buildRequest(url);

            out.write(request);

            out.flush();

            resultEntity.setConnectTime(System.currentTimeMillis() - startTime);

            byte[] buffer = new byte[64];

            Log.d("cn.drarito.net.speed.moon", "downloading ... start..........");

            // Only the first successful read matters: it records the time to first byte and
            // breaks. If the stream ends at once, read returns -1 and no first-byte time is set.
            while ((in.read(buffer)) > 0) {

                resultEntity.setFirstByteTime(System.currentTimeMillis() - startTime);

                break;

            }

        } catch (Exception ex) {

            ex.printStackTrace();

            Log.d("itvapp", "Exception = " + ex.getMessage());

        } finally {
            // The socket is closed first; an IOException there skips closing the streams.
            try {
                if (socket != null) {
                    socket.close();
                }

                if (out != null) {
                    out.close();
                }

                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return resultEntity;
    }

    /**
     * Reads the netType column of the first row from a content provider: 1 gives LINECONNECTED, 0
     * WIFICONNECTED, -1 DISCONNECTED, and any other value UNKNOWN. A null cursor, no row or any
     * exception leaves UNKNOWN, and the cursor is closed in every case.
     */
    public static NetState getConnectionType(Context context) {
        NetState netType = NetState.UNKNOWN;

        Uri uri = Uri.parse("content://cn.drarito.localinterface.interfaceprovider/cn.drarito.net_status");

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToNext()) {
                int type = cursor.getInt(cursor.getColumnIndex("netType"));
                netType = type == 1 ? NetState.LINECONNECTED
                        : (type == 0 ? NetState.WIFICONNECTED
                        : (type == -1 ? NetState.DISCONNECTED : NetState.UNKNOWN));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return netType;
    }

    public static String getDomain(String url) {
        if (null == url || url.trim().equals("")) {
            return null;
        }
        Pattern p = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+");
        Matcher m = p.matcher(url);

        String domain = "";

        if (m.find()) {
            domain = m.group();
        }

        return (domain == null || domain.length() == 0) ? null : domain;
    }

    /**
     * Returns the first output line of the eth0 address file with its colons removed, so
     * 00:11:22:33:44:55 becomes 001122334455, or null if there is no output. Exec failures
     * propagate, and the reader and process are released in finally.
     */
    public static String getEthMac() throws Exception {
        String cmd = "cat /sys/class/net/eth0/address ";
        Process pro = Runtime.getRuntime().exec(cmd);
        LineNumberReader brMac = new LineNumberReader(new InputStreamReader(pro.getInputStream()));
        try {
            String line = "";
            while (line != null) {
                line = brMac.readLine();
                if (line != null) {
                    StringBuffer mac = new StringBuffer();
                    String[] str = line.split(":");
                    for (String s : str) {
                        mac.append(s);
                    }
                    return mac.toString();
                }
            }
            return null;
        } finally {
            brMac.close();
            pro.destroy();
        }
    }

    /**
     * Looks for an address whose text names eth0 or wlan0, as a scoped IPv6 address does after its
     * % sign, then takes the next address of the same interface. That address is used if it is not
     * loopback and ipPattern finds a dotted quad with octets from 0 to 255 in it. A wired match
     * returns at once. Wireless matches are only remembered, later ones replacing earlier ones, so
     * wired wins whenever found. Exceptions are swallowed and whatever was stored is returned.
     */
    public static String getIp() {
        String str = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The hasMoreElements check ensures a following address exists before it is
                    // consumed; the consumed address is then skipped by the inner loop.
                    if (inetAddress.getHostAddress().contains("eth0") && enumIpAddr.hasMoreElements()) {
                        InetAddress inet = enumIpAddr.nextElement();
                        if (!inet.isLoopbackAddress()) {
                            String address = inet.getHostAddress();
                            if (ipPattern.matcher(address).find()) {
                                return address;
                            }
                        }
                    } else if (inetAddress.getHostAddress().contains("wlan0") && enumIpAddr.hasMoreElements()) {
                        InetAddress inet = enumIpAddr.nextElement();
                        if (!inet.isLoopbackAddress()) {
                            String address = inet.getHostAddress();
                            if (ipPattern.matcher(address).find()) {
                                str = address;
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Reads busybox ifconfig output. Only IOException is handled, and null is returned if the
     * first line lacks HWaddr.
     */
    public static String getMac() {
        String macSerial = null;
        InputStreamReader ir = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("busybox ifconfig");
            ir = new InputStreamReader(process.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            String line;
            // keeps the address of the last line in the leading run of lines that contain "HWaddr"
            while ((line = input.readLine()) != null && line.contains("HWaddr")) {
                // Skips the six letters of HWaddr, drops the line's last character, then trims:
                // HWaddr 00:11:22:33:44:55 followed by a space yields 00:11:22:33:44:55.
                macSerial = line.substring(line.indexOf("HWaddr") + 6, line.length() - 1);
                macSerial = macSerial.trim();
            }
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return macSerial;
    }

    /**
     * 获取网络状态
     *
     * @param context 上下文
     * @return NetState 枚举状态
     */
    public static NetState getNetState(Context context, boolean offlineMulti) {
        // Ethernet is checked before Wi-Fi. When either is connected, offlineMulti replaces the
        // specific type with OFFLINEMULTI. With neither connected the flag is ignored and
        // DISCONNECTED is returned.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ethInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (ethInfo != null && ethInfo.isConnected()) {
            if (offlineMulti) {
                return NetState.OFFLINEMULTI;
            }
            return NetState.LINECONNECTED;
        } else if (wifiInfo != null && wifiInfo.isConnected()) {
            if (offlineMulti) {
                return NetState.OFFLINEMULTI;
            }
            return NetState.WIFICONNECTED;
        } else {
            return NetState.DISCONNECTED;
        }

    }

    /**
     * 获取当前的网络状态
     *
     * @param context
     * @return
     * @see ConnectivityManager#getActiveNetworkInfo()
     */
    public static NetState getNetType(Context context) {

        // Only the active network counts: ethernet, Wi-Fi and mobile map to their states. A
        // missing manager, no active network or any other type all give DISCONNECTED, which
        // isNetAvailable relies on.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if (networkInfo != null) {
                if (ConnectivityManager.TYPE_ETHERNET == networkInfo.getType()) {
                    return NetState.LINECONNECTED;
                } else if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                    return NetState.WIFICONNECTED;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return NetState.MOBILE;
                } else {
                    return NetState.DISCONNECTED;
                }
            }
            return NetState.DISCONNECTED;

        } else
            return NetState.DISCONNECTED;
    }

    /**
     * 获取当前的网络状态
     *
     * @param context
     * @return
     * @see ConnectivityManager#getActiveNetworkInfo()
     */
    public static NetState getNetType_Plus(Context context) {

        // Same mapping as getNetType, but the manager is not null-checked; testing mobile before
        // Wi-Fi does not change the result since a network has a single type.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (ConnectivityManager.TYPE_ETHERNET == networkInfo.getType()) {
                return NetState.LINECONNECTED;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetState.MOBILE;
            } else if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                return NetState.WIFICONNECTED;
            } else
                return NetState.DISCONNECTED;
        }
        return NetState.DISCONNECTED;
    }

    public static int getWifiStrength(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Buckets the current RSSI into five levels, 0 to 4.
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
    }

    public static boolean isMobileConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Where no mobile network info exists, getNetworkInfo returns null; the resulting
            // exception is caught and reported as false.
            return cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNetAvailable(Context context) {
        // True when the active network is ethernet, Wi-Fi or mobile.
        return NetUtil.getNetType(context) != NetState.DISCONNECTED;
    }

    /**
     * 检测网络是否可用
     *
     * @param context
     * @return
     * @see ConnectivityManager#getActiveNetworkInfo()
     */
    public static boolean isNetAvaliable_Mobile(Context context) {
        // Checks whether the active network, of whatever type, is connected; no active network
        // gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null) {
            return networkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * 获取wifi连接状态
     *
     * @param context
     * @return
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connecting state counts as connected; missing Wi-Fi info or any exception gives false.
        try {
            NetworkInfo netWorkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netWorkInfo == null) {
                return false;
            } else {
                NetworkInfo.State networkstatus = netWorkInfo.getState();
                return networkstatus == NetworkInfo.State.CONNECTED || networkstatus == NetworkInfo.State.CONNECTING;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 获取线连接状态
     *
     * @param context
     * @return
     */
    public static boolean islineConnected(Context context) {

        // Applies the same rule to ethernet: CONNECTED or CONNECTING gives true, while missing
        // ethernet info, a null state or any exception gives false.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) == null) {
                return false;
            }

            NetworkInfo.State networkstatus = connectivity.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).getState();

            if (networkstatus != null) {
                return networkstatus == NetworkInfo.State.CONNECTED || networkstatus == NetworkInfo.State.CONNECTING;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
