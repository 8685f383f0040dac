/*
 * Works out a device model name by priority. For getModelByPriority the order is the system etc
 * config file, then the auth provider's tv_model column, then Build.MODEL, then a fixed fallback
 * string. getPropname reads only the etc config, either directly or through a system property that
 * the config names, and turns spaces into underscores so the name can sit inside delimited
 * strings.
 */
package app.system;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import cn.drarito.framework.base.util.Utils;

import cn.drarito.mobile.tv.utils.StringUtils;
import config.ConfigReader;

import java.util.Properties;

/**
 * 设备型号
 */
public class DeviceModel {
    /**
     * Reads the tv_model column of the first row. It returns null for a null context, no rows, or
     * any failure.
     */
    private static String queryModelFromProvider(Context context) {
        Cursor cursor = null;
        String model=null;
        try {
            Uri tvModelUri = Uri.parse("content://cn.drarito.auth.provider/tv_model");
            if (context != null) {
                cursor = context.getContentResolver().query(tvModelUri, null, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    model = cursor.getString(cursor.getColumnIndex("tv_model"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return model;
    }

    /**
     * Each source is used only if it gives a non-empty string, so an empty config entry falls
     * through to the provider and then to Build.MODEL.
     */
    public static String getModelByPriority(Context context) {
        String deviceModel = null;
        Properties p = ConfigReader.readConfigFromSysEtc();
        if (p != null) {
            deviceModel = (String) p.get("device_model");
            if (!StringUtils.isEmpty(deviceModel)) {
                return deviceModel;
            }
        }
        deviceModel = queryModelFromProvider(context);
        if (!StringUtils.isEmpty(deviceModel)) {
            return deviceModel;
        }
        deviceModel = Build.MODEL;
        if (!StringUtils.isEmpty(deviceModel)) {
            return deviceModel;
        }
        deviceModel = "MPIPTV";
        return deviceModel;
    }

    /**
     * For the config value "Box 4K" the result is "Box_4K". When a config file exists but has
     * neither key, or reading fails, Build.MODEL is returned with underscores. Without a config
     * file, Build.MODEL is returned unchanged.
     */
    public static String getPropname() {
        Properties p = ConfigReader.readConfigFromSysEtc();
        if (p != null) {
            try {
                String deviceModel = (String) p.get("device_model");
                if (!StringUtils.isEmpty(deviceModel)) {
                    return deviceModel.replace(" ", "_"); //地方配置文件里面写了，就不用后续拼接了
                }

                String propName = (String) p.get("propname");
                if (!StringUtils.isEmpty(propName)) {
                    String deviceModel_xieyi = Utils.getSystemProperty(propName);
                    Log.i("itvapp", "mp-->device model(get from etc config) : " + propName + ":" + deviceModel_xieyi);
                    // 分隔符的问题
                    if (!StringUtils.isEmpty(deviceModel_xieyi))
                    {
                        deviceModel_xieyi = deviceModel_xieyi.replace(" ", "_");
                        Log.i("itvapp", "mp-->device model(format) : " + propName + ":" + deviceModel_xieyi);
                    }
                    // If the named property is null, this replace throws; the catch then logs it
                    // and falls through to Build.MODEL.
                    return deviceModel_xieyi.replace(" ", "_");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("itvapp", "mp-->device model error(get from etc config) : " + e.getMessage());
            }
            return Build.MODEL.replace(" ", "_"); //系统返回结果，这个也容易有空格
        }
        return Build.MODEL;
    }
}
