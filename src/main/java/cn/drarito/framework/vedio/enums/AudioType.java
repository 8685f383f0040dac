/*
 * Maps three-letter audio language codes to display names, falling back to the Default entry;
 * getAllNameFromShortName compares the code case-sensitively against each constant's shortName.
 */
package cn.drarito.framework.vedio.enums;

import android.text.TextUtils;

public enum AudioType {
    DEFUALT(null, "Default"),
    AFRIKAANS("afr", "Afrikaans"),
    ARABIC("ara", "العربية"),
    BELARUSIAN("bel", "беларуская мова"),
    CATALAN("cat", "català"),
    CHINESE("chi", "中文"),
    DANISH("dan", "dansk"),
    DUTCH("dut", "Nederlands"),
    ENGLISH("eng", "English"),
    FRENCH("fre", "français"),
    GERMAN("ger", "Deutsch"),
    GREEK("gre", "ελληνικά"),
    HEBREW("heb", "עברית"),
    HINDI("hin", "हिन्दी"),
    INDONESIAN("ind", "Bahasa Indonesia"),
    ITALIAN("ita", "italiano"),
    JAPANESE("jpn", "にほんご"),
    KOREAN("kor", "한국어"),
    LATIN("lat", "latine"),
    MALAY("may", "bahasa Melayu"),
    MONGOLIAN("mon", "монгол"),
    NORWEGIAN("nor", "Norsk"),
    PORTUGUESE("por", "português"),
    RUSSIAN("rus", "русский язык"),
    SWEDISH("swe", "Svenska"),
    THAI("tha", "ไทย"),
    SPANISH("spa","español");

    public String shortName;
    public String allName;

    AudioType(String shortName, String allName){
        this.shortName = shortName;
        this.allName = allName;
    }

    public static String getAllNameFromShortName(String shortName){
        for (AudioType a : AudioType.values()){
            // A null or empty code returns Default at once; DEFUALT's null shortName never
            // matches, so an unknown code such as "xyz" also ends at Default.
            if (TextUtils.isEmpty(shortName)) {
                return DEFUALT.allName;
            }
            if (shortName.equals(a.shortName)){
                return a.allName;
            }
        }
        return DEFUALT.allName;
    }
}
