/*
 * Builds audio-language entries from a JSON array of language abbreviations. createFromJson reads
 * each string and passes it to getLanguageType, which looks it up by AudioType.shortName, then
 * copies the matched type's short and full names into a new entry. Strings that are empty,
 * unmatched or unreadable are dropped, so the list can be shorter than the array. A null array
 * gives an empty list, and alID is never filled by this parser.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import cn.drarito.framework.vedio.enums.AudioType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import cn.drarito.mobile.tv.utils.StringUtils;

public class AudioInfo {
    /**
     * Never returns null. Each element gets a fresh AudioInfo, and only entries whose type
     * resolved are added.
     */
    public static List<AudioInfo> createFromJson(JSONArray jsonArray) {
        List<AudioInfo> list = new ArrayList<>();
        if (jsonArray != null) {
            AudioInfo audioInfo = null;
            for (int index = 0; index < jsonArray.length(); index++) {
                try {
                    audioInfo = new AudioInfo();
                    AudioType l = getLanguageType(jsonArray.getString(index));
                    audioInfo.setAudioType(l);
                    if (audioInfo.getAudioType() != null) {
                        audioInfo.setAlAbbr(audioInfo.getAudioType().shortName);
                        audioInfo.setAlName(audioInfo.getAudioType().allName);
                    } else {
                        // Setting the entry to null makes the check after the try skip it, so
                        // unknown abbreviations leave no placeholder.
                        audioInfo = null;
                    }
                } catch (JSONException e) {
                    // A bad element is logged and skipped, and the loop goes on with the next
                    // index instead of failing the whole array.
                    e.printStackTrace();
                    audioInfo = null;
                }
                if (audioInfo != null) {
                    list.add(audioInfo);
                }
            }
        }
        return list;
    }

    /**
     * Scans the constants in declaration order with an exact, case-sensitive equals and returns
     * the first match. If two constants shared a shortName, only the earlier one could ever be
     * returned.
     */
    private static AudioType getLanguageType(String abbr) {
        if (StringUtils.isEmpty(abbr)) {
            return null;
        }

        for (AudioType l : AudioType.values()) {
            if (abbr.equals(l.shortName)) {
                return l;
            }
        }
        return null;
    }

    private String alAbbr;

    // 音频语言编号
    private int alID;
    private String alName;
    // 自定义参数：音频语言
    private AudioType audioType;

    public String getAlAbbr() {
        return alAbbr;
    }

    public int getAlID() {
        return alID;
    }

    public String getAlName() {
        return alName;
    }

    public AudioType getAudioType() {
        return audioType;
    }

    public void setAlAbbr(String alAbbr) {
        this.alAbbr = alAbbr;
    }

    public void setAlID(int alID) {
        this.alID = alID;
    }

    public void setAlName(String alName) {
        this.alName = alName;
    }

    public void setAudioType(AudioType audioType) {
        this.audioType = audioType;
    }

}
