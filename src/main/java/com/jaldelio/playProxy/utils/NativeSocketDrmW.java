/*
 * Declares private native calls to start and stop a multicast DRM session and to read its speed
 * and lost rates, plus public static statusNotify and received methods whose bodies here do
 * nothing.
 */
package com.jaldelio.playProxy.utils;

public class NativeSocketDrmW {
    private native static int startMultiDrm(
            String udpAddress,
            int udpPort,
            String primaryUrl,
            int bufferSize,
            float lostRateLimit,
            String drmKeyUrl,
            String drmUserUrl,
            byte[] buffer
    );

    private native static int stopMultiDrm();

    private native static int getSpeed();

    private native static float getLostRateLastSecond();

    private native static float getLostRateMax();

    private native static float getLostRateAvg();

    public static void statusNotify(int status) {
    }

    public static void received(byte[] bytes, int size) {
    }

}
