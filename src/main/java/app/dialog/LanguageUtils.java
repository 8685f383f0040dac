/*
 * Switches the app's locale to a given language code and picks a default code per build. Below API
 * 24 it changes the passed context's resources and the process default Locale in place and returns
 * the same context; from API 24 on it also sets the default LocaleList and returns a new
 * configuration context. getDefaultLanguage gives "my" when DeviceUtils.isMpt is true, else "th"
 * or "zh" by package name.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.RequiresApi;

import cn.drarito.framework.base.util.Logger;
import config.DeviceUtils;

import java.util.Locale;

public class LanguageUtils {
    private LanguageUtils() {
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static Context createLocalizedContextApi24(Context currentContext, String language) {
        Resources mResources = currentContext.getResources();
        Locale locale = new Locale(language);
        Configuration configuration =
                mResources.getConfiguration();
        configuration.setLocale(locale);
        LocaleList localeList = new LocaleList(locale);
        // LocaleList.setDefault changes the default for the whole process, not just this context.
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);
        // The locale applies through the returned Context, so callers must use the value returned
        // by changeAppLanguage.
        return currentContext.createConfigurationContext(configuration);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void applyLocaleLegacy(Context currentContext, String language) {
        Resources mResources = currentContext.getResources();
        Locale locale = new Locale(language);
        // Changes the default Locale for the whole process.
        Locale.setDefault(locale);

        Configuration configuration = mResources.getConfiguration();
        configuration.setLocale(locale);
        // Updates the resources of the passed context in place, which is why the legacy path can
        // return that same context.
        mResources.updateConfiguration(configuration, mResources.getDisplayMetrics());
    }

    public static Context changeAppLanguage(Context context, String language) {
        int currentApiVersion = Build.VERSION.SDK_INT;
        Logger.i("itvapp","VERSION SDK_INT="+currentApiVersion);
        // API level 24 is Android 7.0, the level createLocalizedContextApi24 requires.
        if (currentApiVersion < 24) {
            //7.0以下系统使用此方式
            applyLocaleLegacy(context, language);
            return context;
        }
        //7.0及以上系统使用此方式
        return createLocalizedContextApi24(context, language);
    }

    public static String getDefaultLanguage(Context currentContext) {
        String defaultLanguage;
        // The isMpt check comes first, so it decides the language whatever the package name is.
        if (DeviceUtils.isMpt(currentContext)) {
            defaultLanguage = "my";
        } else {
            //根据包名设定defaultLanguage
            if (currentContext.getPackageName().equals("cn.drarito.mobile.tv")) {
                defaultLanguage = "th";
            } else {
                defaultLanguage = "zh";
            }
        }
        return defaultLanguage;
    }
}
