/*
 * Reports connectivity state, a hardware address and a local IPv4 address for the device. The
 * three connectivity checks share getActiveNetwork, which counts a network only when the active
 * NetworkInfo is CONNECTED, so a network that is still connecting reads as unavailable. getMac
 * tries the first line of a busybox ifconfig command, then the wlan0 interface, then eth0, and
 * treats empty or zero-prefixed results as missing. getLocalHostIp walks every interface address
 * and prefers the first non-loopback IPv4 address it meets.
 */
package com.jaldelio.playProxy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * 网络工具
 */

public class NetUtils {
    // 判断网络是否可用
    public static boolean isNetworkAvailable(Context context) {
        return getActiveNetwork(context) != null;
    }

    // 判断网络类型是否为手机网络
    public static boolean isNetworkTypeMobile(Context context) {
        NetworkInfo networkInfo = getActiveNetwork(context);
        if (networkInfo == null) {
            return false;
        }
        int type = networkInfo.getType();
        // Any of the mobile subtypes (DUN, HIPRI, MMS, SUPL) counts as mobile, not only
        // TYPE_MOBILE.
        return type == ConnectivityManager.TYPE_MOBILE
                || type == ConnectivityManager.TYPE_MOBILE_DUN
                || type == ConnectivityManager.TYPE_MOBILE_HIPRI
                || type == ConnectivityManager.TYPE_MOBILE_MMS
                || type == ConnectivityManager.TYPE_MOBILE_SUPL;
    }

    // 判断网络类型是否为无线
    public static boolean isNetworkTypeWifi(Context context) {
        NetworkInfo networkInfo = getActiveNetwork(context);
        if (networkInfo == null) {
            return false;
        }
        int type = networkInfo.getType();
        return type == ConnectivityManager.TYPE_WIFI;
    }

    // 返回可用的网络连接
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as having no network rather than raising an
        // error.
        if (null == cm) {
            return null;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (null != info && info.getState() == NetworkInfo.State.CONNECTED) {
            return info;
        }
        return null;
    }

    /**
     * 得到设备的Mac。
     */
    public static String getMac() {
        String strMac = getMac1();
        // A result starting with four zero octets, in either '-' or ':' form, counts as no
        // address, and the next source is tried.
        if (strMac == null || strMac == "" || strMac.startsWith("00-00-00-00") || strMac.startsWith("00:00:00:00")) {
            strMac = getMac2("wlan0");
        }
        if (strMac == null || strMac == "" || strMac.startsWith("00-00-00-00") || strMac.startsWith("00:00:00:00")) {
            strMac = getMac2("eth0");
        }
        if (strMac == null || strMac == "" || strMac.startsWith("00-00-00-00") || strMac.startsWith("00:00:00:00")) {
            // When all three sources fail, the caller gets "" rather than null.
            strMac = "";
        }

        return strMac;
    }

    /**
     * 得到设备的Mac地址。
     *
     * @return String 当前设备Mac地址。
     */
    public static String getMac1() {
        String macSerial = null;
        InputStreamReader ir = null;
        Process pp = null;
        try {
            pp = Runtime.getRuntime().exec("busybox ifconfig");

            ir = new InputStreamReader(
                    pp.getInputStream());

            // 只读取第一行输出
            String str = new BufferedReader(ir).readLine();
            if (str != null && str.contains("HWaddr")) {
                // Takes the text after "HWaddr" up to but not including the last character, then
                // trims it. If exec fails, macSerial stays null.
                macSerial = str.substring(
                        str.indexOf("HWaddr") + 6, str.length() - 1);
                macSerial = macSerial.trim();//去空格
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (pp != null) {
                // The process is destroyed in finally, including after a successful read.
                pp.destroy();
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
     * 得到设备的Mac地址。
     *
     * @param interfaceName 名称
     * @return String 当前设备Mac地址。
     */
    public static String getMac2(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] mac = intf.getHardwareAddress();
                // An interface matching the name but lacking a hardware address ends the search
                // with "".
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac)
                    buf.append(String.format(Locale.US, "%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * 获取本地IP
     *
     * @return 本地IP
     */
    public static String getLocalHostIp() {
        String ipAddress = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enIpAddress = networkInterface
                        .getInetAddresses(); enIpAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enIpAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // A non-loopback address that is not IPv4, such as IPv6, is remembered and
                        // is returned only if no IPv4 address turns up; the last such address seen
                        // wins.
                        ipAddress = inetAddress.getHostAddress();
                        if (inetAddress instanceof Inet4Address) {
                            LogUtils.d("m3u8", "getLocalHostIp: " + ipAddress);
                            return ipAddress;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // After a failure, whatever ipAddress held before the error is returned, or "" if
            // nothing was found.
            LogUtils.d("m3u8", "get local ip address failed");
        }

        LogUtils.d("m3u8", "getLocalHostIp: " + ipAddress);
        return ipAddress;
    }
}
