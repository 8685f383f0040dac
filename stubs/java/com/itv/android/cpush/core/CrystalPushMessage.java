/*
 * Stand-in for the push SDK's message (the maker's MQTT push SDK is not available): one MQTT
 * application message with its payload, QoS and flags.
 */
package com.itv.android.cpush.core;

public class CrystalPushMessage {
    private byte[] payload;
    private int qos = 1;
    private boolean retained;
    private boolean duplicate;

    public CrystalPushMessage(byte[] payload) {
        setPayload(payload);
    }

    public CrystalPushMessage(byte[] payload, int qos, boolean retained, boolean duplicate) {
        setPayload(payload);
        setQos(qos);
        this.retained = retained;
        this.duplicate = duplicate;
    }

    public static void validateQos(int qos) {
        if (qos < 0 || qos > 2) {
            throw new IllegalArgumentException("qos " + qos);
        }
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        if (payload == null) {
            throw new NullPointerException("payload");
        }
        this.payload = payload;
    }

    public void clearPayload() {
        payload = new byte[0];
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        validateQos(qos);
        this.qos = qos;
    }

    public boolean isRetained() {
        return retained;
    }

    public void setRetained(boolean retained) {
        this.retained = retained;
    }

    public boolean isDuplicate() {
        return duplicate;
    }
}
