package config;

import android.content.Context;

/**
 * Device and operator facts: whether the app runs as the Mpt build, the Mpt login mode and
 * the state of the Mpt auto registration.
 */
public class DeviceUtils {

    /** Package name of the Mpt build. */
    public static final String MPT_PACKAGE_NAME = "com.iptv.mpt.mm";

    public static final int LOGIN_MODE_ANONYMOUS = 0;
    public static final int LOGIN_MODE_TYPE5_USER = 1;
    public static final int LOGIN_MODE_REGULAR = 2;

    /** Terminal id handed out by GetPara. */
    public static String tid = null;
    /** Registration address handed out by GetPara. */
    public static String registerUrl = null;

    private static int mptLoginMode = LOGIN_MODE_ANONYMOUS;
    private static boolean hostUser = false;

    public static boolean isMpt(Context context) {
        return context != null && MPT_PACKAGE_NAME.equals(context.getPackageName());
    }

    public static int getMptLoginMode() {
        return mptLoginMode;
    }

    public static void setMptLoginMode(int mode) {
        mptLoginMode = mode;
    }

    public static void setHostUser(boolean isHostUser) {
        hostUser = isHostUser;
    }
}
