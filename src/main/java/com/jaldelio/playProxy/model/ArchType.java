package com.jaldelio.playProxy.model;

/**
 * cpu架构类型
 */
public enum ArchType {
    /**
     * 自动
     */
    automatic(0),
    /**
     * 64位 arm v8
     */
    arm64_v8a(1),
    /**
     * arm v5 / v6
     */
    armeabi(2),
    /**
     * arm v7/v7a
     */
    armeabi_v7a(3),
    /**
     * mips32
     */
    mips(4),
    /**
     * mips64
     */
    mips64(5),
    /**
     * intel 32位
     */
    x86(6),
    /**
     * intel 64位
     */
    x86_64(7);

    /**
     * Each architecture maps to a fixed number: automatic is 0, and the concrete architectures run
     * from 1 to 7.
     */
    private final int value;

    ArchType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
