package cn.drarito.framework.vedio.api.v3.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * One subtitle track of a program: the language code, its display name and the URL of the
 * subtitle file. Serializable because the programs that hold it travel in Bundles.
 */
public class SubtitleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each array entry is an object {Language, LanguageName, URI}. A null array gives an empty
     * list, never null; the list is mutable.
     */
    public static List<SubtitleInfo> createFromJson(JSONArray jsonArray) {
        List<SubtitleInfo> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int index = 0; index < jsonArray.size(); index++) {
                JSONObject obj = jsonArray.getJSONObject(index);
                if (obj == null) {
                    continue;
                }
                SubtitleInfo info = new SubtitleInfo();
                info.setLanguage(StringUtils.ignoreNull(obj.getString("Language")));
                info.setLanguageName(StringUtils.ignoreNull(obj.getString("LanguageName")));
                info.setUrl(StringUtils.ignoreNull(obj.getString("URI")));
                list.add(info);
            }
        }
        return list;
    }

    private String language;
    private String languageName;
    private String url;

    public String getLanguage() {
        return language;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getUrl() {
        return url;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
