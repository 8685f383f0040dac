package cn.drarito.update.tool;

import android.content.Context;

import cn.drarito.update.enums.Chinese;
import cn.drarito.update.enums.English;
import cn.drarito.update.enums.Thai;

import java.util.Locale;

/**
 * Text of the update screens by tag (the constant names of Chinese, English and Thai), in the
 * language of the context's locale; English when the locale's table lacks the tag.
 */
public class ResString {

    public static String get(Context context, String tag) {
        if (tag == null) {
            return null;
        }
        Locale locale = context != null
                ? context.getResources().getConfiguration().locale : Locale.getDefault();
        String language = locale == null ? "" : locale.getLanguage();
        String text = null;
        if ("zh".equals(language)) {
            text = Chinese.getStringByTag(tag);
        } else if ("th".equals(language)) {
            text = Thai.getStringByTag(tag);
        }
        if (text == null) {
            text = English.getStringByTag(tag);
        }
        return text;
    }
}
