/*
 * Static lookups of device facts: the model through DeviceModel, the local IP through NetUtil with
 * a Wi-Fi fallback, and the screen density from an Activity.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import app.system.DeviceModel;
import cn.drarito.framework.base.device.NetUtil;

/**
 * 设备信息：型号、本机IP、屏幕密度
 */
public class DeviceMode {

    private DeviceMode() {
    }

    /**
     * 型号按 DeviceModel 的优先级取得；ClientInfo 未初始化时不查询 provider。
     */
    public static String getModel() {
        ClientInfo clientInfo = ClientInfo.getInstance();
        return DeviceModel.getModelByPriority(clientInfo != null ? clientInfo.getContext() : null);
    }

    public static String getIp() {
        String ip = NetUtil.getIp();
        // NetUtil knows the address only by the interface names eth0/wlan0; otherwise the Wi-Fi address is used
        if (ip == null && ClientInfo.getInstance() != null) {
            WifiManager wifi = (WifiManager) ClientInfo.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // formatIpAddress turns the DHCP address integer into dotted-quad text.
            ip = Formatter.formatIpAddress(wifi.getDhcpInfo().ipAddress);
        }
        // Stays null when NetUtil finds no address and ClientInfo has no instance.
        return ip;
    }

    public static float getDensity(Activity activity) {
        // The density scale factor, for example 1.0 at mdpi and 2.0 at xhdpi.
        return activity.getResources().getDisplayMetrics().density;
    }
}
