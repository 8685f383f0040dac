/*
 * Holds one purchase offer or order for a program: a status, price and currency strings, a day
 * count, an expiration string, a description, an int order type and the linked program. The three
 * public constants 1, 2 and 3 name order types, but nothing here checks urlOrderType against them.
 * Prices and the expiration time are kept as unparsed strings.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

/**
 * 订购信息
 */
public class OrderInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 默认类型
     */
    public static final int DEFAULT_ORDER_TYPE = 1;
    /**
     * 单片类型
     */
    public static final int SINGLE_ORDER_TYPE = 2;
    /**
     * 包月类型
     */
    public static final int PACKAGE_ORDER_TYPE = 3;

    /**
     * -1 until setStatus is called, so a status that was never set can be told apart from any
     * value the caller stores.
     */
    private int status = -1;
    private String orderPrice = null;
    private String currency = null;
    private String userPrice = null;
    /**
     * 0 until set. Nothing here derives it from expirationTime.
     */
    private int days = 0;
    /**
     * Kept as a raw string. PackageInfo stores its expiration as a Date instead.
     */
    private String expirationTime = null;
    private String desc = null;
    /**
     * Starts at 0, which matches none of DEFAULT_ORDER_TYPE, SINGLE_ORDER_TYPE or
     * PACKAGE_ORDER_TYPE until a caller sets it.
     */
    private int urlOrderType = 0;

    // 订购信息对应的节目
    private VedioDetailInfo vedioInfo = null;

    public String getCurrency() {
        return currency;
    }

    public int getDays() {
        return days;
    }

    public String getDesc() {
        return desc;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public String getOrderPrice() {
        return orderPrice;
    }

    public int getStatus() {
        return status;
    }

    public int getUrlOrderType() {
        return urlOrderType;
    }

    public String getUserPrice() {
        return userPrice;
    }

    /**
     * Returns the program the caller attached, or null if setVedioInfo was never called.
     */
    public VedioDetailInfo getVedioInfo() {
        return vedioInfo;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setOrderPrice(String orderPrice) {
        this.orderPrice = orderPrice;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUrlOrderType(int urlOrderType) {
        this.urlOrderType = urlOrderType;
    }

    public void setUserPrice(String userPrice) {
        this.userPrice = userPrice;
    }

    public void setVedioInfo(VedioDetailInfo vedioInfo) {
        this.vedioInfo = vedioInfo;
    }

}
