/*
 * Describes one hot-play entry: a display name, an image, a description, a value string and an
 * EntryType tag with its name. getType classifies the value string rather than reading a stored
 * field, returning -1 for empty, 0 for a web address and 1 for anything else.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * 热播信息
 */
public class HotLinkInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name = null;
    private String imageUrl = null;
    private String des = null;
    private String value = null;
    /**
     * Starts as Unknown with an empty name rather than null, so readers of a fresh object need no
     * null check here.
     */
    private EntryType entryType = EntryType.Unknown;
    private String entryName = "";

    public String getDes() {
        return des;
    }

    public String getEntryName() {
        return entryName;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    /**
     * 结果类型 -1 : 空 0 : http:// 或 https:// 开头 1 : 内容ID
     */
    public int getType() {
        if (StringUtils.isEmpty(value)) {
            return -1;
        }

        if (value.startsWith("http://") || value.startsWith("https://")) {
            return 0;
        }

        return 1;
    }

    public String getValue() {
        return value;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public void setEntryType(EntryType entryType) {
        this.entryType = entryType;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Each constant carries an int code. Unknown and Schedule share 0, so getValue alone cannot
     * tell those two apart when the code is mapped back to a constant.
     */
    public enum EntryType {
        Channel(4), // 频道
        Unknown(0), // 未知
        Detail(3), // 详情
        Schedule(0), // 节目单
        Url(2), // 网址
        Vod(12);// 点播

        private int value = 0;

        private EntryType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
