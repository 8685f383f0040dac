/*
 * Collects the log tags and event-name strings for the m3u8 code as constants, with no behaviour
 * of their own.
 */
package app.m3u8;

/** 常量与事件名集中（无逻辑依赖） */
public class M3u8Events {
    // 身份/标签
    public static final String tagProxy = "m3u8";
    /**
     * All seven tag constants hold the same string, so whichever tag a caller passes, its log
     * lines land on one shared channel.
     */
    public static final String tagNet = "m3u8";
    public static final String tagCache = "m3u8";
    public static final String tagPlay = "m3u8";
    public static final String tagStream = "m3u8";
    public static final String tagDefault = "m3u8";
    public static final String tagAlt = "m3u8";

    // 日志通道
    public static final String unitTestTag = "unitTest";

    // 事件名
    public static final String infoBufferEnd      = "m3u8_info_throw_BufferEnd";
    public static final String infoTsTimestamp    = "m3u8_info_throw_TsTimestamp";
    public static final String infoMultiDelay     = "m3u8_info_throw_MultiDelay";
    public static final String infoUdpTimeout     = "m3u8_info_throw_UdpTimeout";
    public static final String infoUdpTimeoutOk   = "m3u8_info_throw_UdpTimeoutOk";
    public static final String infoUdpTimeoutForBuffer = "m3u8_info_throw_UdpTimeoutForBuffer";
    public static final String infoUdpTimeoutForBufferOk = "m3u8_info_throw_UdpTimeoutForBufferOk";
    public static final String infoM3u8Master     = "m3u8_info_throw_M3u8Master";
    /**
     * The error event names use an m3u8_err_ prefix, apart from the m3u8_info_throw_ prefix shared
     * by the info events above.
     */
    public static final String errThrow = "m3u8_err_throw";
    public static final String errHttp = "m3u8_err_http";
    public static final String errUdp = "m3u8_err_udp";
}
