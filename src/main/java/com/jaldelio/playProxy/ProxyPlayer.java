/*
 * Gives a video player URLs that play through the local M3u8Proxy, both for online streams with TS
 * caching and for downloaded offline tasks. A static initializer starts the proxy and records
 * whether that succeeded. getPlayUrl installs log and info listeners, rewrites the stream's query
 * parameters, and stores the user token and app name in PlayProxyConfig. It then asks the proxy
 * for a local URL, which is kept for later seeks. Error log events reach errorCallback at most
 * once per playback. stopProxyServer removes the listeners, forgets the last URL and stops the
 * proxy.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.os.Build;

import com.jaldelio.playProxy.model.ArchType;
import com.jaldelio.playProxy.model.ProxyType;
import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.InfoDispatcher;
import com.jaldelio.playProxy.utils.LogUtils;

import java.util.Locale;

/**
 * 视频边下边播，ts缓存功能（视频播放器调用sdk的接口的地方）
 */
public class ProxyPlayer {
    /**
     * If the static initializer failed, the online getPlayUrl returns the rewritten remote URL,
     * and the offline variants return the taskId unchanged.
     */
    private static boolean initialized = false;

    public static final int ERROR_401001 = 401001;
    public static final int ERROR_401002 = 401002;
    public static final int ERROR_401003 = 401003;
    public static final int ERROR_401004 = 401004;

    // 出错回调
    public static ErrorCallback errorCallback;
    // 播放信息
    public static InfoCallback infoCallback;

    /**
     * Limits error reporting to the first thrown error of a playback session. Each getPlayUrl and
     * getPlayUrlOffline call resets it.
     */
    private static boolean errorRaised = false;

    // 上次播放的链接地址
    private static String lastPlayUrl = "";

    public static boolean isErrorRaised() {
        return errorRaised;
    }

    /**
     * Returns the value just stored.
     */
    public static boolean setErrorRaised(boolean raised) {
        errorRaised = raised;
        return errorRaised;
    }

    // 显示错误提示
    public static void raiseError(int errorNo) {
        // With no callback set, the error is dropped without being logged.
        if (errorCallback != null) {
            LogUtils.debug("m3u8", String.format(Locale.US, "raised error:%d", errorNo));
            errorCallback.onError(errorNo);
        }
    }

    // 显示播放信息
    public static void raiseInfo(int infoNo, Object info) {
        if (infoCallback != null) {
            LogUtils.debug("m3u8", String.format(Locale.US, "raised info:%d", infoNo));
            infoCallback.onInfo(infoNo, info);
        }
    }

    // 设置API调用应用信息
    public static void setPlatformInfo(String platformInfo) {
        // For example, model "M1", version "1.0" and platformInfo "userId" give
        // "hx|android|M1|1.0|userId".
        PlayProxyConfig.appName = String.format(Locale.US, "hx|android|%s|%s|%s", android.os.Build.MODEL, PlayProxyConfig.version,  platformInfo);
    }

    // 设置用户hxut，取得m3u8参数使用
    public static void setUserToken(String hxut, int mid, int vtype, int hxno, String sign, int platform) {
        // For example, mid 5, vtype 2, hxno 7, platform 1, sign "s" and hxut "t" give
        // "android_5_2_7_1_s_|t".
        PlayProxyConfig.setUserToken(
                        "android_"
                        + mid
                        + "_"
                        + vtype
                        + "_"
                        + hxno
                        + "_"
                        + platform
                        + "_"
                        + sign
                        + "_"
                        + "|"
                        + hxut
                );

        LogUtils.debug("m3u8", String.format(Locale.US, "setUserToken hxut:%s, mid:%d, vtype:%d, hxno:%d, sign:%s, platform:%d", hxut, mid, vtype, hxno, sign, platform));
    }

    //播放视频，自动启动代理服务器
    public static String getPlayUrl(String m3u8Url, int bi, String userToken, int mid, int vtype, int hxno, String sign, int platform) {
      // Starts playback at position 0.
      return getPlayUrl(m3u8Url, bi, userToken, mid, vtype, hxno, sign, platform, 0);
    }

    //从指定位置快进
    public static String getPlayUrl(int seekTime) {
        LogUtils.debug("m3u8", String.format(Locale.US, "getPlayUrl start:%d", seekTime));

        String url = "";
        // With no earlier successful proxied play, this returns "". Otherwise only vodSeekTo
        // changes, for example to 120.
        if (!CommonUtils.isNullOrEmpty(lastPlayUrl)) {
            url = CommonUtils.replaceUrlParam(lastPlayUrl, "vodSeekTo", String.valueOf(seekTime));
        }

        LogUtils.debug("m3u8", String.format(Locale.US, "m3u8Proxy url:%s", url));

        return url;
    }

    //播放视频视频，自动启动代理服务器
    public static String getPlayUrl(String m3u8Url, int bitrate, String userToken, int mid, int vtype, int hxno, String sign, int platform, int start) {

        // Replaces any previous listener on every call. Levels 6 and 4 match android.util.Log
        // ERROR and INFO.
        LogUtils.setOnLogListener(new LogUtils.LogListener() {
            @Override
            public void onLog(int level, String eventName, String eventValue) {
                // 6: error level, 4: info level
                if (level == 6) {
                    if ("m3u8_err_http".equals(eventName)) {

                    } else if ("m3u8_err_udp".equals(eventName)) {

                    } else if ("m3u8_err_throw".equals(eventName)) {
                        if (!isErrorRaised()) {
                            // The event value must be an integer string, or parseInt throws inside
                            // the listener.
                            raiseError(Integer.parseInt(eventValue));
                            setErrorRaised(true);
                        }
                    }
                } else if (level == 4) {
                    if ("m3u8_info_throw_BufferEnd".equals(eventName)) {
                        // buffer结束
                        if (!PlayProxyConfig.bufferEndReported) {
                            PlayProxyConfig.bufferEndReported = true;
                        }
                    }
                }
            }
        });

        InfoDispatcher.setOnInfoListener(new InfoDispatcher.InfoListener() {
            @Override
            public void onInfo(int infoNo, Object info) {
                raiseInfo(infoNo, info);
            }
        });

        // Re-arms error reporting for the new session.
        errorRaised = false;

        LogUtils.debug("m3u8", String.format(Locale.US, "getPlayUrl m3u8Url:%s, bitrateIndex:%d, start:%d", m3u8Url, bitrate, start));

        // Drops cached keys so the new stream's keys are fetched again, and clears the running
        // flag.
        PlayProxyConfig.keyCache.clear(); //重新加载key
        PlayProxyConfig.isRunning = false;

        //拼播放地址
        String url = CommonUtils.replaceUrlParam(m3u8Url, "pt", "2");
        url = CommonUtils.replaceUrlParam(url, "dt", "3");
        url = CommonUtils.replaceUrlParam(url, "ra", "1");

        // A bitrate of -1 or less leaves any existing bi parameter as it was.
        if(bitrate > -1) {
            url = CommonUtils.replaceUrlParam(url, "bi", String.valueOf(bitrate));
        }

        if (url.toLowerCase().indexOf("https://") == 0) {
            url = CommonUtils.replaceUrlParam(url, "https", "1");
        }

        //设置hxut等参数
        setUserToken(userToken, mid, vtype, hxno, sign, platform);
        // Platform info is always the literal "userId" on this path.
        setPlatformInfo("userId");

        LogUtils.debug("m3u8", String.format(Locale.US, "play m3u8Url:%s", url));

        // lastPlayUrl is updated only with a proxied URL, so seeking works only after an
        // initialized play.
        if (initialized) {
            url = M3u8Proxy.getInstance().getPlayUrl(url, ProxyType.RAWithLow, false, start, true);
            lastPlayUrl = url;
        }

        return url;
    }

    //播放离线视频
    public static String getPlayUrlOffline(Context context, String taskId) {

        // Loads the offline task store and starts downloads before the proxy looks up the task.
        OfflineApi.resume(context);

        errorRaised = false;

        LogUtils.debug("m3u8", String.format(Locale.US, "taskId: %s", taskId));

        PlayProxyConfig.keyCache.clear(); //重新加载key
        String url = taskId;
        if (initialized) {
            url = M3u8Proxy.getInstance().getPlayUrlOffline(taskId);
        }

        return url;
    }

    //播放离线视频
    public static String getPlayUrlOffline(Context context, String taskId, String cacheDirectory) {
        OfflineApi.resume(context);

        errorRaised = false;

        LogUtils.debug("m3u8", String.format(Locale.US, "taskId: %s, cacheDirectory: %s", taskId, cacheDirectory));

        PlayProxyConfig.keyCache.clear(); //重新加载key
        String url = taskId;
        if (initialized) {
            // Same as the two-argument form, but the proxy is also given the cache directory.
            url = M3u8Proxy.getInstance().getPlayUrlOffline(taskId, cacheDirectory);
        }

        return url;
    }

    //初始化
    static
    {
        try
        {
            // The timeout of 10000 ms and the HTTPS proxy flag are set only if the proxy started.
            M3u8Proxy.getInstance().initOnlyHls(null, ArchType.automatic);
            initialized = true;

            PlayProxyConfig.connectTimeoutMs = 10000;
            PlayProxyConfig.useHttpsProxy = true;
        }
        catch (Exception e)
        {
            LogUtils.error("m3u8", "init failed: " + e.toString());
            initialized = false;
        }
    }

    /**
     * 重置RAOn或RAWithLow
     */
    public static void resetRa(int lowTsCount) {
        LogUtils.debug("m3u8", String.format(Locale.US, "resetRa lowTsCount:%d", lowTsCount));
        //恢复
        PlayProxyConfig.lowTsCount = lowTsCount;
        PlayProxyConfig.lowTsNumber = 0;
    }

    //设置错误回调
    public static void setOnErrorListener(ErrorCallback errorCallback) {
        ProxyPlayer.errorCallback = errorCallback;
    }

    //设置播放信息回调
    public static void setOnInfoListener(InfoCallback infoCallback) {
        ProxyPlayer.infoCallback = infoCallback;
    }

    //关闭服务器
    public static void stopProxyServer() {
        // Listeners are removed before the proxy stops, so no callbacks follow. Clearing
        // lastPlayUrl makes getPlayUrl(int) return "".
        LogUtils.setOnLogListener(null);
        InfoDispatcher.setOnInfoListener(null);

        lastPlayUrl = "";

        M3u8Proxy.getInstance().stopM3u8Proxy();
    }

    //错误回调
    public interface ErrorCallback {
        void onError(int error);
    }

    //播放信息回调
    public interface InfoCallback {
        void onInfo(int infoNo, Object info);
    }
}
