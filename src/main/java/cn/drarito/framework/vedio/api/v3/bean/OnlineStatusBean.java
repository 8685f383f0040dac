/*
 * Carries one online-status report made of short-named metrics, mostly plain int, long and String
 * fields with getters and setters. The three string metrics lr, avglr and maxlr are read through
 * getters that return "0" when the stored value is null or empty. toString prints the raw fields
 * instead, so an unset lr prints as "lr=null" while getLr returns "0". ps starts at 2, and every
 * other number starts at 0.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * 在线状态信息
 */
public class OnlineStatusBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private int ds;

    private String st;

    private String pid;

    private String domain;

    private int rate;

    private String lr;

    private String avglr;

    private String maxlr;

    private int dmult;

    private int sceneId;

    private int us;

    private int maxSpeed;

    private int minSpeed;

    private long connectTime;

    private long dnsTime;

    private long firstByteTime;
    /**
     * Has a getter and a setter but is not included in toString.
     */
    private long downloadBytes;

    // 未设置时返回 "0"
    public String getAvglr() {
        if (StringUtils.isEmpty(this.avglr)) {
            return "0";
        }

        return avglr;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public int getDmult() {
        return dmult;
    }

    public long getDnsTime() {
        return dnsTime;
    }

    public String getDomain() {
        return domain;
    }

    public long getDownloadBytes() {
        return downloadBytes;
    }

    public int getDs() {
        return ds;
    }

    public long getFirstByteTime() {
        return firstByteTime;
    }

    /**
     * Uses the same empty-to-"0" rule as getAvglr. A stored empty string comes back as "0", not
     * "".
     */
    public String getLr() {
        if (StringUtils.isEmpty(this.lr)) {
            return "0";
        }

        return lr;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Uses the same empty-to-"0" rule, so callers that parse the result as a number never get null
     * or "".
     */
    public String getMaxlr() {
        if (StringUtils.isEmpty(this.maxlr)) {
            return "0";
        }

        return maxlr;
    }

    public int getMinSpeed() {
        return minSpeed;
    }

    public String getPid() {
        return pid;
    }

    /**
     * Declared between the getters. It starts at 2 rather than 0, so a report that never calls
     * setPs still carries 2.
     */
    private int ps = 2;

    public int getPs() {
        return ps;
    }

    public int getRate() {
        return rate;
    }

    public int getSceneId() {
        return sceneId;
    }

    public String getSt() {
        return st;
    }

    public int getUs() {
        return us;
    }

    public void setAvglr(String avglr) {
        this.avglr = avglr;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public void setDmult(int dmult) {
        this.dmult = dmult;
    }

    public void setDnsTime(long dnsTime) {
        this.dnsTime = dnsTime;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDownloadBytes(long downloadBytes) {
        this.downloadBytes = downloadBytes;
    }

    public void setDs(int ds) {
        this.ds = ds;
    }

    public void setFirstByteTime(long firstByteTime) {
        this.firstByteTime = firstByteTime;
    }

    public void setLr(String lr) {
        this.lr = lr;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setMaxlr(String maxlr) {
        this.maxlr = maxlr;
    }

    public void setMinSpeed(int minSpeed) {
        this.minSpeed = minSpeed;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setPs(int ps) {
        this.ps = ps;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public void setUs(int us) {
        this.us = us;
    }

    @Override
    public String toString() {

        // Lists ds through firstByteTime. us, maxSpeed, minSpeed and downloadBytes are left out,
        // and lr, avglr and maxlr appear unquoted and unsubstituted.
        return "OnlineStatusBean{" +
                "ds=" + ds +
                ", ps=" + ps +
                ", st='" + st + '\'' +
                ", pid='" + pid + '\'' +
                ", domain='" + domain + '\'' +
                ", rate=" + rate +
                ", lr=" + lr +
                ", avglr=" + avglr +
                ", maxlr=" + maxlr +
                ", dmult=" + dmult +
                ", sceneId=" + sceneId +
                ", connectTime=" + connectTime +
                ", dnsTime=" + dnsTime +
                ", firstByteTime=" + firstByteTime +
                '}';
    }
}
