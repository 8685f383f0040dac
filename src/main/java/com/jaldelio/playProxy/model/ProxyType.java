/*
 * Maps each proxy mode to a fixed integer code: 0 to 3 for the level modes, 99 for Unavailable,
 * and 100 to 109 for the Bitrate variants.
 */
package com.jaldelio.playProxy.model;

/**
 * 内通代理方式
 */
public enum ProxyType {
    Level2Low(0),
    Level2High(1),
    RAWithLow(2),
    RAWithHigh(3),
    /**
     * 不可用状态
     */
    Unavailable(99),
    /**
     * 根据码率选择
     */
    Bitrate0(100),
    Bitrate1(101),
    Bitrate2(102),
    Bitrate3(103),
    Bitrate4(104),
    Bitrate5(105),
    Bitrate6(106),
    Bitrate7(107),
    Bitrate8(108),
    Bitrate9(109);

    private final int value;

    ProxyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
