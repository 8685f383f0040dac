/*
 * Host-to-IP lookup consulted by HttpRequester; getIp returns null for every host, so requests
 * keep their host names.
 */
package com.jaldelio.playProxy.utils;

import java.util.HashMap;
import java.util.Map;

public class DnsCache {
    private static int ttlSeconds = 1800;
    private static Map<String, String> ipCache = new HashMap<>();

    public static String getIp(String host) {
        synchronized (DnsCache.class) {
            return null;
        }
    }
}
