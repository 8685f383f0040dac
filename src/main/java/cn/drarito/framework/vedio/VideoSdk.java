/*
 * Keeps process-wide video module settings in static fields: the app context, device and platform
 * identifiers, domains, feature flags and a shared OkHttp client. init must run first, because it
 * stores the context, platform type and root domain that later calls read, and then builds the
 * user agent. updateUserAgent builds that string from the platform type, the device mode, the
 * version name and the user id held in ItvContext, and stores it in the inherited userAgent field.
 * An interceptor attaches it to every request of the client from getOkHttpClient. Platform type
 * "1" adds extra steps: local cache setup, reloading parameters from a content provider, and
 * reading the version from a system config file.
 */
package cn.drarito.framework.vedio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.player.manager.VedioManager;

import app.system.DeviceModel;
import cn.drarito.mobile.tv.utils.StringUtils;
import app.util2.UrlUtils;
import config.ConfigReader;
import player.PlayerFactory;
import download.DownloadThread;

import time.Clock;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * 点播模块sdk相关辅助类
 */
public class VideoSdk extends DebugSwitch {

    public static String platformTag;
    private static Context context;
    private static String identityCode;
    private static String deviceType;
    private static String rootDomain;
    private static String backupDomain;
    private static String epgDomainTest;//epg请求服务器地址，测试环境
    private static String userCenterDomain;//用户中心的地址
    private static String platformType; //平台编号
    private static String versionName = null;//项目版本号
    private static String device;//设备唯一ID
    private static String mode;

    public static int netAreaType = 3;

    public static int userLevel = 0;

    private static boolean encryptVedio = true;

    /**
     * 是否使用https
     */
    private static int supportHttps = 2;

    private static int supportMulticast = 1;

    private static boolean supportMulticastDrm = true;//是否支持组播DRM
    private static boolean supportMulticastPlayer = true;//是否支持组播播放
    private static boolean codVideo = true;
    private static String language;//语言

    private static boolean rerfreshFocus = true; //是否重置焦点

    private static boolean liveResumeToSeek = false;


    /**
     * Set when the class loads; init resets it only after more than 72 hours have passed since it
     * was last set.
     */
    private static long initTime = System.currentTimeMillis();

    private static long loopRefreshTime = 5 * 60;//轮询时间


    private static boolean server;
    private static OkHttpClient okHttpClient;
    private static boolean mpVersion;


    public static String getTimeZoneOffset() {
        // The result is the offset in minutes with the sign flipped, plus an hour when daylight
        // time is in effect at the instant from Clock.toLong(). For UTC+8 without daylight time,
        // 28800000 ms becomes 480 minutes and the result is "-480". For UTC-5 in daylight time,
        // -300 + 60 = -240 gives "240".
        int timeZoneOffsetInMinitue = TimeZone.getDefault().getRawOffset() / 1000 / 60;
        if (TimeZone.getDefault().inDaylightTime(new Date(Clock.toLong()))) {
            timeZoneOffsetInMinitue += 60;
        }
        timeZoneOffsetInMinitue = -1 * timeZoneOffsetInMinitue;
        return String.valueOf(timeZoneOffsetInMinitue);
    }


    private static Response addUserAgentHeader(Interceptor.Chain chain) throws IOException {
        // The old User-Agent header is removed first so each request carries exactly one.
        // getUserAgent is read per request, so a later updateUserAgent also changes requests sent
        // by a client that is already built.
        return chain.proceed(chain.request().newBuilder()
                .removeHeader("User-Agent")
                .addHeader("User-Agent", VideoSdk.getUserAgent())
                .build());
    }

    public static void destroy(Context context) {
        DebugSwitch.destroy(context);
    }

    /**
     * 在程序初始化时调用
     *
     * @param context
     * @param device       设备唯一标识符
     * @param deviceType   设备类型
     * @param platformType 平台类型
     * @param domain       根域名
     * @param factory      播放器工厂
     */
    public static void init(Context context, String device, String deviceType, String platformType, String domain, PlayerFactory factory) {
        // The application context is stored when available, since this static field is read long
        // after this call.
        if (context.getApplicationContext() != null) {
            VideoSdk.context = context.getApplicationContext();
        } else {
            VideoSdk.context = context;
        }


        DownloadThread.initThreadPool(50);//初始化线程池

        // Runs the two-argument init reached through DebugSwitch with the stored context, before
        // the fields below are assigned.
        VideoSdk.init(VideoSdk.context, device);
        // A fixed default that setIdentityCode can replace afterwards.
        VideoSdk.identityCode = "A546E96A5F";
        VideoSdk.deviceType = deviceType;
        VideoSdk.platformType = platformType;
        VideoSdk.device = device;
        // Normalised by UrlUtils.fullDomain, as in setRootDomain.
        rootDomain = UrlUtils.fullDomain(domain);

        // Only platform type "1" prepares the local cache.
        if ("1".equals(platformType)) {
            LocalCache.initialized(VideoSdk.context);
        }

        // Must come after the assignments above, because the user agent is built from the platform
        // type and version name they make available.
        updateUserAgent();
        if (factory != null) {
            // The player manager gets the context passed in, not the application context stored
            // above; the step is skipped when no factory is given.
            VedioManager.init(context, factory);
        }

        // Clears parameters and cache after updateUserAgent has run, so parameters loaded during
        // that call are dropped while the user agent string built from them remains.
        ItvContext.clear();
        // 72 * 60 * 60 * 1000 is 259200000 ms, which fits in an int, so the product does not
        // overflow.
        if (System.currentTimeMillis() - initTime > 72 * 60 * 60 * 1000) {
            initTime = System.currentTimeMillis();
            Logger.i("itvapp", "init TimeStemp " + initTime);
        }

    }

    public static String getBackupDomain() {
        return backupDomain;
    }

    public static Context getContext() {
        return context;
    }

    public static String getDevice() {
        return device;
    }

    public static String getDeviceType() {
        return deviceType;
    }

    /**
     * epg请求服务器地址，测试环境
     */
    public static String getEpgDomianTest() {
        return epgDomainTest;
    }

    public static String getIdentityCode() {
        return identityCode;
    }

    public static long getInitTime() {
        return initTime;
    }

    public static String getLanguage() {
        String userLanguage;
        // An explicitly set language wins over the device locale. "zh" and "th" are matched
        // case-insensitively, any code starting with lower-case "my" maps to burmese, and anything
        // else, for example "fr", maps to english.
        if (StringUtils.isEmpty(language)) {
            userLanguage = Locale.getDefault().getLanguage();
        } else {
            userLanguage = language;
        }
        if ("zh".equalsIgnoreCase(userLanguage)) {
            return "chinese";

        } else if ("th".equalsIgnoreCase(userLanguage)) {
            return "thailand";

        } else if (userLanguage.startsWith("my")) {
            return "burmese";

        } else {
            return "english";
        }
    }

    public static long getLoopRefershTime() {
        return loopRefreshTime;
    }

    public static String getMode() {
        // An explicitly set mode wins; otherwise the value from DeviceModel.getPropname() is used.
        if (StringUtils.isEmpty(mode)) {
            return DeviceModel.getPropname();
        } else {
            return mode;
        }
    }

    public static String getOSVersionName() {
        return Build.MODEL + "(" + Build.VERSION.RELEASE + ")@" +
                Build.BRAND;
    }

    public static OkHttpClient getOkHttpClient() {
        // The timeout in milliseconds comes from the HTTP_TIME_OUT parameter, or -1 when that is
        // missing or not a number. The cached client is returned only for a positive value, and
        // later changes to a positive value are not applied. With the parameter unset, each call
        // builds a new client with 30000 ms timeouts and replaces the cached one. A value of 0
        // builds zero timeouts, which OkHttp treats as no timeout.
        int time = ItvContext.getParmInt("cn.drarito.api.config.parm.HTTP_TIME_OUT", -1);
        if (okHttpClient != null && time > 0) {
            return okHttpClient;
        }
        if (time < 0) {
            time = 30 * 1000;
        }

        return okHttpClient = (new OkHttpClient.Builder())
                .addInterceptor(VideoSdk::addUserAgentHeader)
                .connectTimeout(time, TimeUnit.MILLISECONDS)
                .readTimeout(time, TimeUnit.MILLISECONDS)
                .writeTimeout(time, TimeUnit.MILLISECONDS)
                .build();
    }

    public static String getPackageVersion() {
        if (context == null) {
            return null;
        } else {

            try {
                // Queries the package manager on every call and overwrites the cached versionName,
                // storing null when the lookup fails.
                versionName = context.getPackageManager().getPackageInfo(VideoSdk.context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                versionName = null;
            }

            return versionName;
        }
    }

    public static String getPt() {
        return platformType;
    }

    public static String getRootDomain() {
        return rootDomain;
    }

    public static int getSupportHttps() {
        return supportHttps;
    }

    public static int getSupportMulticast() {
        return supportMulticast;
    }

    public static String getUserAgent() {
        return DebugSwitch.userAgent;
    }

    /**
     * 用户中心的地址
     */
    public static String getUser_center_domian() {
        return userCenterDomain;
    }

    public static String getVersionName() {
        // In MP mode the installed package version is used; a fresh lookup runs while the cached
        // value is empty.
        if (mpVersion) {
            if (StringUtils.isEmpty(versionName)) {
                versionName = getPackageVersion();
            }
            return versionName;
        }

        if ("1".equals(getPt())) {//只有cod类型的才需要读文件
            if (StringUtils.isEmpty(versionName)) {
                try {
                    // For platform type "1" the stb_version property from the system config is
                    // preferred. An exception, a null Properties object or an empty value falls
                    // back to the package version.
                    Properties pro = ConfigReader.readConfigFromSysEtc();
                    if (pro != null) {
                        //sw版本号,cod
                        versionName = (String) pro.get("stb_version");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    versionName = null;
                }

                if (StringUtils.isEmpty(versionName)) {
                    versionName = getPackageVersion();
                }
            }

            return versionName;
        } else {
            // Other platform types use the package version, looked up again while the cached value
            // is empty.
            if (StringUtils.isEmpty(versionName)) {
                versionName = getPackageVersion();
            }

            return versionName;
        }
    }

    public static boolean isCODVideo() {
        return codVideo;
    }

    public static boolean isEncryptVedio() {
        return encryptVedio;
    }

    public static boolean isLiveResumeToSeek() {
        return liveResumeToSeek;
    }

    public static boolean isMPVersion() {
        return mpVersion;
    }

    public static boolean isRerfreshFocus() {
        return rerfreshFocus;
    }

    public static boolean isServer() {
        return server;
    }

    public static boolean isSupportMulticastDrm() {
        return supportMulticastDrm;
    }

    public static boolean isSupportMulticastPlayer() {
        return supportMulticastPlayer;
    }

    public static void setBackupDomain(String domain) {
        // Domain setters store the form returned by UrlUtils.fullDomain, not the raw argument.
        backupDomain = UrlUtils.fullDomain(domain);
    }

    public static void setCODVideo(boolean codVideo) {
        VideoSdk.codVideo = codVideo;
    }

    public static void setDevice(String device) {
        VideoSdk.device = device;
    }

    public static void setEncryptVedio(boolean encryptVedio) {
        VideoSdk.encryptVedio = encryptVedio;
    }

    public static void setEpgDomianTest(String enpDomainTest) {
        VideoSdk.epgDomainTest = enpDomainTest;
    }

    public static void setIdentityCode(String identityCode) {
        VideoSdk.identityCode = identityCode;
    }

    public static void setLanguage(String language) {
        VideoSdk.language = language;
    }

    public static void setLiveResumeToSeek(boolean liveResumeToSeek) {
        VideoSdk.liveResumeToSeek = liveResumeToSeek;
    }

    public static void setMode(String mode) {
        VideoSdk.mode = mode;
    }

    public static void setRerfreshFocus(boolean rerfreshFocus) {
        VideoSdk.rerfreshFocus = rerfreshFocus;
    }

    public static void setRootDomain(String domain) {
        rootDomain = UrlUtils.fullDomain(domain);
    }

    public static void setServer(boolean server) {
        VideoSdk.server = server;
    }

    /**
     * 是否支持https
     *
     * @param supportHttps
     */
    public static void setSupportHttps(int supportHttps) {
        VideoSdk.supportHttps = supportHttps;
    }

    public static void setSupportMulticast(int supportMulticast) {
        VideoSdk.supportMulticast = supportMulticast;
    }

    public static void setSupportMulticastDrm(boolean supportMulticastDrm) {
        VideoSdk.supportMulticastDrm = supportMulticastDrm;
    }

    public static void setSupportMulticastPlayer(boolean supportMulticastPlayer) {
        VideoSdk.supportMulticastPlayer = supportMulticastPlayer;
    }

    /**
     * 用户中心的地址
     */
    public static void setUser_center_domian(String user_center_domain) {
        userCenterDomain = UrlUtils.fullDomain(user_center_domain);

    }

    public static void setVersionName(String versionName) {
        // Overrides the value getVersionName would compute; an empty value makes getVersionName
        // look it up again.
        VideoSdk.versionName = versionName;

    }

    public static void updateUserAgent() {
        String userName = null;

        // For platform type "1" outside MP mode, parameters are reloaded from the content provider
        // first; a failure keeps the existing parameters.
        if ("1".equals(getPt()) && !mpVersion) {
            try {
                ItvContext.fromContentProvider(context);
            } catch (Exception e) {
                // 读取失败时沿用已有参数
            }
        }
        userName = ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");

        Logger.i("itvapp", "updateUserAgent userName " + userName);
        String mode = getMode();

        // In MP mode with platform type "1", a non-empty Build.MODEL replaces the configured mode.
        if ("1".equals(getPt()) && mpVersion) {
            String tmp = Build.MODEL;
            if (!StringUtils.isEmpty(tmp)) {
                mode = tmp;
            }
        }
        // Both branches use the same format. With platform "1", mode "X1", version "2.0" and no
        // user id, the result is "itv|android|1|X1|2.0|Anonymous".
        if (StringUtils.isEmpty(userName)) {
            userName = "Anonymous";
            userAgent = String.format("itv|android|%s|%s|%s|%s", getPt(), mode, getVersionName(), userName);
        } else {
            userAgent = String.format("itv|android|%s|%s|%s|%s", getPt(), mode, getVersionName(), userName);
        }
    }

    /**
     * Also sets the MP flag that getVersionName and updateUserAgent read. The user agent reflects
     * it only after updateUserAgent runs again.
     */
    public static void setMode(String mode, boolean isMpVersion) {
        VideoSdk.mode = mode;
        VideoSdk.mpVersion = isMpVersion;

    }

    /**
     * Same steps as the no-argument version, except the user name comes from the argument instead
     * of the USER_ID parameter; an empty name becomes "Anonymous".
     */
    public static void updateUserAgent(String userName) {
        if ("1".equals(getPt()) && !mpVersion) {
            try {
                ItvContext.fromContentProvider(context);
            } catch (Exception e) {
                // 读取失败时沿用已有参数
            }
        }
        String mode = getMode();

        if ("1".equals(getPt()) && mpVersion) {
            String tmp = Build.MODEL;
            if (!StringUtils.isEmpty(tmp)) {
                mode = tmp;
            }
        }

        if (TextUtils.isEmpty(userName)) {
            userName = "Anonymous";
        }

        userAgent = String.format("itv|android|%s|%s|%s|%s", getPt(), mode, getVersionName(), userName);
    }
}
