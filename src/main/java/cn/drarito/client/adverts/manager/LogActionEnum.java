/*
 * Constant names are lower case, so name() yields click, start or stop as written.
 */
package cn.drarito.client.adverts.manager;

/**
 * 广告日志上报的动作
 */
public enum LogActionEnum {
    click, start, stop
}
