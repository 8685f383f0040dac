/*
 * Plain mutable holder of three int counters: bytes, milliseconds and samples.
 */
package com.jaldelio.playProxy.model;

public class SpeedInfo {
    public int totalBytes;
    public int elapsedMillis;
    public int sampleCount;
}
