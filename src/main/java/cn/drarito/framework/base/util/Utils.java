/*
 * Static helpers that read the app's version name from PackageManager and read a system property
 * through reflection on android.os.SystemProperties. The try helpers chain so that a failure at
 * any step gives null rather than an exception. A missing class gives a null Class, the lookup on
 * it fails inside tryGetMethod's catch-all and gives a null Method, and invoking that null Method
 * is swallowed by tryInvoke. Only exceptions thrown by the invoked method itself escape, wrapped
 * in a RuntimeException.
 */
package cn.drarito.framework.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 常用方法集合类
 *
 */
public class Utils {
    /**
     * 获取版本名称
     *
     * @return version string
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Returned only when the package lookup throws NameNotFoundException.
        String version = "Unknow";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取系统属性值
     *
     * @param propertyKey 属性名
     * @return 属性值
     */
    public static String getSystemProperty(String propertyKey) {
        Class<?> clazz = tryClassForName("android.os.SystemProperties");
        Method getMethod = tryGetMethod(clazz, "get", String.class);
        // Passes a null target, which Method.invoke accepts only for a static method; the result
        // is null whenever the reflection chain fails.
        String value = tryInvoke(getMethod, null, propertyKey);
        return value;
    }

    /*
     * Utility methods to avoid unnecessary try/catch blocks
     */
    private static Class<?> tryClassForName(String className) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException nfe) {
        }
        return clazz;
    }

    private static Method tryGetMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        Method method = null;
        try {
            method = clazz.getDeclaredMethod(name, parameterTypes);
        } catch (Exception nfe) {
        }
        return method;
    }

    private static <T> T tryInvoke(Method method, Object target, Object... args) {
        T value = null;
        try {
            // This cast is unchecked, so a mismatched T shows up as a ClassCastException at the
            // caller, not here.
            value = (T) method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the invoked method are rethrown
            throw new RuntimeException(e);
        } catch (Exception e) {
        }
        return value;
    }
}
