/*
 * Lists the push transport kinds: MQTT, local, or none.
 */
package cn.drarito.mobile.tv.utils;

/**
 * 推送类型的枚举类
 */
public enum PushType {
    MQTT, LOCAL, NONE;
}
