/*
 * Holds one advert's fields behind plain getters and setters, plus the decoded Bitmap and a cache
 * window. isExpired judges freshness from createTime in milliseconds and cacheTime in seconds.
 * AdvertImageLoader reads imageUrl and writes image. AdvertLogReporter reads logUrl, aid and lid.
 */
package advert;

import android.graphics.Bitmap;

/**
 * One advert as delivered by the advert server (XML MediaPlayerData element or JSON Ads item).
 * The loaders stamp createTime and cacheTime; the image is filled in by AdvertImageLoader.
 */
public class Advert {
    /** 请求该广告的地址 */
    private String url;
    /** 上报日志的地址 */
    private String logUrl;
    private String linkUrl;
    private String text;
    private String imageUrl;
    /** 12 图片, 14 文字, 20 视频 */
    private int type;
    private int aid;
    private int lid;
    private int picWidth;
    private int picHeight;
    private int animTime;
    /**
     * The getter returns the stored array itself, so changes made through it alter this advert.
     */
    private String[] contentIds;
    /** 缓存时间，单位秒 */
    private int cacheTime;
    /**
     * Milliseconds since the epoch, compared against System.currentTimeMillis in isExpired.
     */
    private long createTime;
    /**
     * AdvertImageLoader sets this only when decoding produced a bitmap; it stays null otherwise.
     */
    private Bitmap image;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public int getLid() {
        return lid;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public int getPicWidth() {
        return picWidth;
    }

    public void setPicWidth(int picWidth) {
        this.picWidth = picWidth;
    }

    public int getPicHeight() {
        return picHeight;
    }

    public void setPicHeight(int picHeight) {
        this.picHeight = picHeight;
    }

    public int getAnimTime() {
        return animTime;
    }

    public void setAnimTime(int animTime) {
        this.animTime = animTime;
    }

    public String[] getContentIds() {
        return contentIds;
    }

    public void setContentIds(String[] contentIds) {
        this.contentIds = contentIds;
    }

    public int getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * 缓存是否过期：创建时间加上缓存时间（秒）已过去。缓存时间为0时总是过期。
     */
    public boolean isExpired() {
        // Multiplying by 1000L widens to long, so large second counts cannot overflow int. For
        // example, createTime 1,000,000 with cacheTime 60 expires at 1,060,000 ms. An advert whose
        // createTime was never set counts from the epoch, so it reads as expired.
        return System.currentTimeMillis() >= createTime + cacheTime * 1000L;
    }
}
