package util;

import android.content.Context;

/**
 * Null-safe string checks, and strings looked up by resource name.
 */
public class ResourceUtils {

    private ResourceUtils() {
    }

    /** True for null or "". */
    public static boolean empty(String value) {
        return value == null || value.length() == 0;
    }

    /** Exact comparison; two nulls are equal. */
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The app's string resource of that name, else the update engine's text of that tag (ResString), else the name.
     */
    public static String getResString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        String text = id == 0 ? cn.drarito.update.tool.ResString.get(context, name) : context.getString(id);
        return text == null ? name : text;
    }
}
