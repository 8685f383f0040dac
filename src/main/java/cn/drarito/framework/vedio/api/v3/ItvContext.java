/*
 * Holds key/value login and configuration parameters in two synchronized static maps: PARM for
 * values read live, and OFFLINE_PARM for values restored from local storage. Reads look in PARM
 * first and fall back to OFFLINE_PARM. When LocalCache reports a state other than ONLINE and the
 * offline map is still empty, LocalCache is asked to fill it first. Writes go to PARM and are
 * mirrored into OFFLINE_PARM only once that map has entries, so the offline copy stays empty until
 * something such as putAllLocalData seeds it.
 */
package cn.drarito.framework.vedio.api.v3;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.drarito.framework.base.ParamProvider;
import cn.drarito.framework.vedio.api.v3.bean.SmartService;
import cn.drarito.framework.vedio.api.v3.dao.CacheManager;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;

import cn.drarito.mobile.tv.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ItvContext implements ParamProvider {

    private static Map<String, String> PARM = Collections.synchronizedMap(new HashMap<String, String>());
    private static Map<String, String> OFFLINE_PARM = Collections.synchronizedMap(new HashMap<String, String>());

    public static List<SmartService> smartServices = new ArrayList<SmartService>();


    /**
     * Clears only the live map and the cache; OFFLINE_PARM keeps its entries.
     */
    public static void clear() {

        if (!PARM.isEmpty()) {
            PARM.clear();
        }
        CacheManager.forceClearAll();
    }

    /**
     * 从ContentProvider读取登录参数
     *
     * @param context App 上下文Context
     */
    public static void fromContentProvider(Context context) throws Exception {
        // The local fallback loads before the null check on context, so it can run even when the
        // call then throws.
        if (LocalCache.getOfflineState() != LocalCache.OfflineState.ONLINE) {
            if (StringUtils.isEmpty(OFFLINE_PARM)) {
                LocalCache.getInstance().initItvContextFromLocal();
            }
        }

        Objects.requireNonNull(context, "Context is null");

        // Live parameters are cleared before reading, so keys missing from the provider do not
        // survive; if the query fails they stay cleared.
        clear();

        Cursor cursor = null;

        try {
            Uri uri = Uri.parse("content://cn.drarito.auth.provider/api");
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            if (null != cursor) {
                while (cursor.moveToNext()) {
                    // Each row gives the key in column 0 and the value in column 1; setParm skips
                    // rows whose key is empty.
                    String key = cursor.getString(0);
                    String value = cursor.getString(1);
                    setParm(key, value);
                }
            }
        } catch (Exception e) {
            // Rethrown unchanged; the finally block still closes the cursor.
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 获取AAA服务域名
     */
    public static String getAAADomain() {
        return getParm("cn.drarito.api.config.domain.AAA");
    }

    /**
     * 获取所有参数
     */
    public static Map<String, String> getAllData() {
        Map<String, String> data = new HashMap();
        // Returns a copy of the live map only; offline values are left out, and changes to the
        // copy do not reach the stored parameters.
        data.putAll(PARM);
        return data;
    }

    /**
     * 获取EPG服务域名
     */
    public static String getEpgDomain() {
        return getParm("cn.drarito.api.config.domain.EPG");
    }


    /**
     * 获取参数值
     *
     * @param name
     * @return
     */
    public static String getParm(String name) {
        if (StringUtils.isEmpty(name)) {
            return "";
        }

        // The token is checked in the live map before any local loading, so a live token never
        // touches LocalCache; other names may trigger local loading first. In both branches an
        // empty live value falls through to the offline map, whose result may be null or empty.
        if (StringUtils.equals("cn.drarito.api.config.auth.USER_TOKEN", name)) {

            String value = PARM.get(name);
            if (!StringUtils.isEmpty(value)) {
                return value;
            }
            if (LocalCache.getOfflineState() != LocalCache.OfflineState.ONLINE) {
                if (StringUtils.isEmpty(OFFLINE_PARM)) {
                    LocalCache.getInstance().initItvContextFromLocal();
                }
            }


            value = PARM.get(name);
            if (!StringUtils.isEmpty(value)) {
                return value;
            }

            return OFFLINE_PARM.get(name);

        } else {


            if (LocalCache.getOfflineState() != LocalCache.OfflineState.ONLINE) {
                if (StringUtils.isEmpty(OFFLINE_PARM)) {
                    LocalCache.getInstance().initItvContextFromLocal();
                }
            }

            String value = PARM.get(name);
            if (!StringUtils.isEmpty(value)) {
                return value;
            }

            return OFFLINE_PARM.get(name);
        }
    }

    /**
     * 获取参数值int
     *
     * @param name
     * @param def
     * @return
     */
    public static int getParmInt(String name, int def) {
        String value = getParm(name);
        // Missing, empty or non-numeric values return def: "30000" gives 30000, while "abc" or
        // "3.5" gives def.
        if (StringUtils.isEmpty(value)) {
            return def;
        }

        int result = 0;
        try {
            result = Integer.valueOf(value);
        } catch (NumberFormatException ignore) {
            return def;
        }
        return result;
    }

    /**
     * 获取注册服务域名
     */
    public static String getRegisterDomain() {
        return getParm("cn.drarito.api.config.domain.REGISTER");
    }

    /**
     * 获取上报服务域名
     */
    public static String getReportDomain() {
        return getParm("cn.drarito.api.config.domain.REPORT");
    }

    public static String getReportDomain30() {
        return getParm("cn.drarito.api.config.domain.REPORT_30");
    }

    /**
     * 获取本服务域名
     */
    public static String getSelfDomain() {
        return getParm("cn.drarito.api.config.domain.SELF");
    }

    /**
     * 获取用户令牌
     */
    public static String getToken() {
        // Only a null result becomes "ANONYMOUS"; an empty string is returned as is.
        return (getParm("cn.drarito.api.config.auth.USER_TOKEN") == null) ? "ANONYMOUS" : getParm("cn.drarito.api.config.auth.USER_TOKEN");
    }

    /**
     * 用户是否已登入
     */
    public static boolean isLogin() {
        String userId = getParm("cn.drarito.api.config.auth.USER_ID");
        if (StringUtils.isEmpty(userId)) {
            return false;
        }

        // A user id equal to "ANONYMOUS" in any letter case counts as not logged in.
        if ("ANONYMOUS".equalsIgnoreCase(userId)) {
            return false;
        }

        return true;
    }

    /**
     * 设置所有参数
     *
     * @param parms
     */
    public static void putAllData(Map<String, String> parms) {
        if (parms != null) {
            PARM.putAll(parms);

            // Mirrored only when the offline map already holds entries.
            if (!OFFLINE_PARM.isEmpty()) {
                OFFLINE_PARM.putAll(parms);
            }
        }
    }

    public static void putAllLocalData(Map<String, String> parms) {
        if (parms != null) {
            // Unlike setParm and putAllData, this writes to OFFLINE_PARM even when it is empty.
            OFFLINE_PARM.putAll(parms);
        }
    }

    /**
     * 设置参数
     *
     * @param name
     * @param value
     */
    public static void setParm(String name, String value) {
        // Empty names are ignored; a null value is stored as given.
        if (StringUtils.isEmpty(name)) {
            return;
        }
        PARM.put(name, value);

        if (!OFFLINE_PARM.isEmpty()) {
            OFFLINE_PARM.put(name, value);
        }
    }
}
