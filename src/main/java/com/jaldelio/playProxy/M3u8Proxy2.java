package com.jaldelio.playProxy;

import com.jaldelio.playProxy.model.ProxyType;
import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.LogUtils;
import com.jaldelio.playProxy.utils.NetUtils;

import java.net.URLEncoder;

/**
 * Play URLs for another device on the LAN (DLNA push): the proxy is addressed by this device's
 * LAN IP, and the playlist it rebuilds names its segment (tsProxyType 1) or key (tsProxyType 0)
 * URLs on that address too.
 */
public class M3u8Proxy2 {

    public static String getPushUrl(String url, int proxyType, int tsProxyType) {
        String playUrl = M3u8Proxy.getInstance().getPlayUrl(url, ProxyType.values()[proxyType], false, 0);
        String localIp = NetUtils.getLocalHostIp();
        if (CommonUtils.isNullOrEmpty(playUrl) || CommonUtils.isNullOrEmpty(localIp)) {
            return playUrl;
        }
        playUrl = playUrl.replace("127.0.0.1", localIp)
                + "&localIp=" + URLEncoder.encode(localIp) + "&tsProxyType=" + tsProxyType;
        LogUtils.debug("m3u8", "m3u8Proxy push url: " + playUrl);
        return playUrl;
    }
}
