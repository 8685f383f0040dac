/*
 * Keeps an in-memory key/value cache of API responses and app context, backed by an offline store
 * reached through AuthProviderClient, and tracks whether the app runs online, offline or in
 * transition. Writes go through put into a pending map, which a main-looper Handler flushes to the
 * store after a 30-second delay, while get reads only the loaded map. Every data key has a
 * companion "&Time" key holding its write time in milliseconds, which checkExpire uses to drop
 * stale entries after the date or time changes. Offline state changes are posted to the same
 * Handler, which rechecks network and login state, broadcasts an online or offline intent, and
 * while offline polls server time until a request succeeds. initialized must run first; before it,
 * getInstance returns null and most static helpers either do nothing or return fallback values.
 */
package cn.drarito.framework.vedio.api.v3.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.drarito.framework.base.device.LoginState;
import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.epg.ServerTimeRetrofitRequest;

import time.DateFormats;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import app.system.AuthProviderClient;

import org.json.JSONException;
import org.json.JSONObject;

import cn.drarito.mobile.tv.utils.StringUtils;

public class LocalCache {


    /**
     * Key under which ItvContext's whole data map is stored as one JSON string; hasOfflineData
     * also needs this key to be non-empty.
     */
    public final static String ITVCONTEXT = "ItvContext";

    /**
     * Singleton created only by initialized; the static helpers check it for null before touching
     * the Handler or the maps.
     */
    private static LocalCache instance = null;

    public final static String TAG = "itvapp";

    public final static int SHARED_PREFERENCES_COMMIT = 2035;

    /**
     * Posted by setOffline(boolean, String) with a Boolean in msg.obj, which the Handler unboxes.
     */
    public final static int OFFLINE_STATE_CHANGED = 2038;

    public final static int OFFLINE_REQUEST_SERVERTIME = 2040;

    public final static int OFFLINE_CACHE_INITIALIZED = 2050;

    public final static int OFFLINE_CACHE_EXPIRE_CHECK = 2044;

    /**
     * A stored cache whose CacheVersion value differs from this is wiped entirely by checkExpire.
     */
    private final static String CACHE_VERSION = "1001";

    private final static String CACHE_VERSION_KEY = "CacheVersion";

    /**
     * Time of the last online or offline broadcast; a request that repeats the current state
     * passes the filter in setOffline only once 30 seconds have passed since this.
     */
    private static long setOfflineTime = 0;

    private Handler handler = null;

    /**
     * Snapshot loaded from the store and read by get.
     */
    private Map<String, String> cache = new HashMap<String, String>();

    /**
     * Pending writes from put, not visible to get until update2DB merges them into cache.
     */
    private Map<String, String> addCache = new HashMap<String, String>();

    public final static String OFFLINE_ACTION = "cn.drarito.intent.action.OFFLINE";

    public final static String ONLINE_ACTION = "cn.drarito.intent.action.ONLINE";

    public final static String TRANSITION_ACTION = "cn.drarito.intent.action.TRANSITION";

    private static Context context = null;

    /**
     * Static and shared by all callers; starts as TRANSITION until setOfflineState decides
     * otherwise.
     */
    private static OfflineState offline = OfflineState.TRANSITION;

    public enum OfflineState {
        OFFLINE,
        TRANSITION,
        ONLINE
    }

    public class TimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "TimeReceiver" + intent.getAction());
            // Collapses bursts of date and time broadcasts into a single expiry check, run after a
            // random delay under five seconds.
            if (handler != null && !handler.hasMessages(OFFLINE_CACHE_EXPIRE_CHECK)) {
                handler.sendEmptyMessageDelayed(OFFLINE_CACHE_EXPIRE_CHECK, new Random().nextInt(5 * 1000));
            }
        }
    }

    private LocalCache(Context context) {
        // The Handler is built first because it reads the static context, which initialized sets
        // before calling this constructor.
        initializedCache();
        Log.i(TAG, "local cache read db data");
        cache.putAll(AuthProviderClient.getOfflineCache(context));
        // Filling in the version when the store has none keeps the first checkExpire from wiping a
        // cache that merely lacks the key.
        if (StringUtils.isEmpty(cache.get(CACHE_VERSION_KEY))) {
            cache.put(CACHE_VERSION_KEY, CACHE_VERSION);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        context.registerReceiver(new TimeReceiver(), filter);
    }

    private void initializedCache() {
        // Bound to the main looper, so every commit, expiry check and state change runs on the
        // main thread, one at a time.
        handler = new Handler(getContext().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage what=" + msg.what);
                switch (msg.what) {
                    case SHARED_PREFERENCES_COMMIT:
                        update2DB();
                        break;
                    case OFFLINE_STATE_CHANGED:
                        boolean isOffline = (boolean) msg.obj;
                        setOffline(isOffline);
                        break;
                    case OFFLINE_CACHE_EXPIRE_CHECK:
                        // Flushing pending writes first merges them and their time keys into
                        // cache, so the expiry check sees them; the still-queued commit later
                        // finds addCache empty and returns.
                        if (hasMessages(SHARED_PREFERENCES_COMMIT)) {
                            update2DB();
                        }
                        checkExpire();
                        break;
                    case OFFLINE_REQUEST_SERVERTIME:
                        // Polling runs only while offline: each pass sends a server time request
                        // and reschedules itself every SYS_TIME seconds (default 30); a successful
                        // request calls setOffline(false), which rechecks the state through
                        // NetUtil.
                        if (offline == OfflineState.OFFLINE) {
                            Log.i(TAG, "LocalCache serverTime ,package=" + context.getPackageName());
                            new ServerTimeRetrofitRequest(true).request(new IRequest.RequestCallback() {
                                @Override
                                public void success(IRequest request) {
                                    Log.i(TAG, "ServerTimeRequest success");
                                    setOffline(false);
                                }
                                @Override
                                public void failure(IRequest request, Throwable exception) {
                                    Log.i(TAG, "ServerTimeRequest failure");
                                }
                            });
                            sendEmptyMessageDelayed(OFFLINE_REQUEST_SERVERTIME, ItvContext.getParmInt("cn.drarito.api.config.parm.SYS_TIME", 30) * 1000);
                        }
                        break;
                }
            }
        };
    }


    /**
     * Request paths whose responses may be served from the local cache; isLocalCache needs an
     * exact, case-sensitive match.
     */
    private final static String[] AGREEMENT = {"ProgramAuthenticate.ashx", "AllChannelList", "Catalog",
            "ContentList", "GetViewHistory", "GetFav", "ContentDetail", "SubSeriesDetail", "Schedule"};

    public static boolean isLocalCache(String path) {
        for (String agreement : AGREEMENT) {
            if (agreement.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when initialized and the network is not DISCONNECTED, and either the state is
     * ONLINE or cached data exists with the offline switch not turned off.
     */
    public static boolean canStartTVService() {
        Log.i(TAG, "canStartTVService::NetState " + NetUtil.getNetType(getContext()) + " , offline " + offline.toString());
        boolean isInited = false;
        if (instance != null && NetUtil.getNetType(getContext()) != NetUtil.NetState.DISCONNECTED) {
            if (offline == OfflineState.ONLINE) {
                isInited = true;
            } else {
                if (instance.hasOfflineData() && offlineAvailable()) {
                    isInited = true;
                    Log.i(TAG, "canStartTVService::instance.hasOfflineData()" + instance.hasOfflineData());
                }
            }
        }
        Log.i(TAG, "canStartTVService::" + isInited);
        return isInited;
    }

    /**
     * Only the first call builds the instance, but every call replaces the static context used by
     * all later calls.
     */
    public static void initialized(Context context) {
        LocalCache.context = context;
        if (instance == null) {
            instance = new LocalCache(context);
        }
    }

    public void initItvContextFromLocal() {
        String localMapJson = get(ITVCONTEXT);
        if (!StringUtils.isEmpty(localMapJson)) {
            Map<String, String> localMap = string2Map(localMapJson);
            // string2Map returns an empty map on malformed JSON, so nothing is pushed into
            // ItvContext in that case.
            if (!StringUtils.isEmpty(localMap)) {
                ItvContext.putAllLocalData(localMap);
            }
        }
    }

    public void saveItvContextToLocal() {
        // Stored through put, so it reaches the store only after the delayed commit.
        put(ITVCONTEXT, map2String(ItvContext.getAllData()));
    }

    public static LocalCache getInstance() {
        return instance;
    }

    /**
     * Before initialization, callers are told the app is online.
     */
    public static OfflineState getOfflineState() {
        if (instance == null) {
            return OfflineState.ONLINE;
        }
        return offline;
    }

    /**
     * Offline data counts as present only if the ItvContext JSON and the root live catalog are
     * both cached; with ROOT_LIVE_ID "5" the catalog key is "Catalog&5".
     */
    private boolean hasOfflineData() {
        if (!StringUtils.isEmpty(get(ITVCONTEXT))) {
            String liveId = "Catalog&" + ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID");
            if (!StringUtils.isEmpty(get(liveId))) {
                Log.i(TAG, "return true liveId =" + liveId);
                return true;
            }
            Log.i(TAG, "return false liveId =" + liveId);
        }
        return false;
    }

    /**
     * A pair that JSONObject rejects is logged and left out, not fatal.
     */
    private String map2String(Map<String, String> map) {
        JSONObject json = new JSONObject();
        for (String key : map.keySet()) {
            String value = map.get(key);
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    /**
     * On malformed JSON the map holds only the pairs read before the failure, possibly none;
     * optString turns non-string values into text.
     */
    private Map<String, String> string2Map(String jsonString) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(jsonString);
            Iterator keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = json.optString(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }

    private static Context getContext() {
        return context;
    }

    /**
     * A missing switch counts as on; otherwise only "true", in any letter case, enables offline
     * use.
     */
    public static boolean offlineAvailable() {
        if (instance != null && context != null) {
            String offline = instance.get(OFFLINE_SWITCH);
            if (StringUtils.isEmpty(offline)) {
                return true;
            }
            return Boolean.parseBoolean(offline);
        }
        return false;
    }

    private void checkExpire() {
        if (!this.cache.isEmpty()) {
            Set<String> expire = new HashSet<String>();
            if (CACHE_VERSION.equals(this.cache.get(CACHE_VERSION_KEY))) {
                for (String key : this.cache.keySet()) {
                    // Time keys and the version key are not entries themselves, so they are never
                    // judged for expiry directly.
                    if (!isTimeKey(key) && !CACHE_VERSION_KEY.equals(key)) {
                        String cacheTime = this.cache.get(getTimeKey(key));
                        if (!StringUtils.isEmpty(cacheTime)) {
                            try {
                                long time = Long.parseLong(cacheTime);
                                // timestamps older than three years are treated as invalid and reset to now
                                if ((System.currentTimeMillis() - time) > 1000L * 60 * 60 * 24 * 365 * 3) {
                                    time = System.currentTimeMillis();
                                    cacheTime = String.valueOf(time);
                                    this.cache.put(getTimeKey(key), cacheTime);
                                }
                                // OFFLINE_AVAILABLE_TIME is in seconds, default 604800, which is
                                // seven days; an entry written eight days ago is therefore
                                // expired.
                                if ((System.currentTimeMillis() - time) > ItvContext.getParmInt("cn.drarito.api.config.parm.OFFLINE_AVAILABLE_TIME", 604800) * 1000L) {
                                    Log.w(TAG, key + " expire! time:" + time + ", sysTime:" + System.currentTimeMillis());
                                    expire.add(key);
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "clear " + key + ", error " + e.getMessage());
                                expire.add(key);
                            }
                        } else {
                            Log.w(TAG, "clear " + key + ", cache time is null!");
                            expire.add(key);
                        }
                    }
                }
                //cn parm don't clear
                Set<String> expireReal = new HashSet<String>();
                // The offline switch and HTTP_TIME_OUT keys are exempt by substring match; every
                // other expired key is queued together with its time key.
                for (String key : expire) {
                    if (!key.contains(OFFLINE_SWITCH) && !key.contains("cn.drarito.api.config.parm.HTTP_TIME_OUT")) {
                        expireReal.add(key);
                        expireReal.add(getTimeKey(key));
                    }
                }
                //clear schedule
                if (expireSchedule(expireReal) || expireReal.size() > 0) {
                    AuthProviderClient.clearOfflineCache(context, expireReal);
                    // Keys are dropped from memory after the store so that get matches what was
                    // deleted.
                    cache.keySet().removeAll(expireReal);
                    Log.i(TAG, "clear schedule re save map " + (cache == null ? 0 : cache.size()));
                }
            } else {
                Log.w(TAG, "clear local cache, version not equals!");
                clear();
            }
        }
    }

    /**
     * Schedule keys end in "&" followed by a yyyyMMdd day number; the whole numbers are compared
     * with today's, and the method returns on the first key older than SCHEDULE_BEFORE_DAYSCOUNT
     * (default 3), so each call removes at most one schedule entry.
     */
    private boolean expireSchedule(Set<String> expire) {
        try {
            Log.w(TAG, "check expire Schedule!");
            int today = Integer.valueOf(DateFormats.yyyyMMdd_E().format(new Date()));
            int scheduleDaycount = ItvContext.getParmInt("cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT", 3);
            Set<String> cacheKeys = new HashSet<String>();
            // Iterates over a copy of the key set, since the cache may change elsewhere during the
            // check.
            cacheKeys.addAll(cache.keySet());
            for (String key : cacheKeys) {
                if (key.startsWith("Schedule") && !isTimeKey(key)) {
                    try {
                        // The day is the text after the last "&"; a suffix that is not a number
                        // clears the key too.
                        int scheduleDay = Integer.parseInt(key.substring(key.lastIndexOf("&") + 1));
                        if (today - scheduleDay > scheduleDaycount) {
                            Log.d(TAG, "clear schedule key::" + key);
                            expire.add(key);
                            expire.add(getTimeKey(key));
                            return true;
                        }
                    } catch (NumberFormatException e) {
                        Log.d(TAG, e.getStackTrace() + "clear schedule key::" + key);
                        expire.add(key);
                        expire.add(getTimeKey(key));
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Every cached value has a companion key of the form key + "&Time" holding its write time.
     */
    private boolean isTimeKey(String key) {
        return key.endsWith("&Time");
    }

    private String getTimeKey(String key) {
        return key + "&Time";
    }

    /**
     * Requests from "ServerTime" are ignored. Others pass when the state is TRANSITION, when the
     * request differs from the current state, or when 30 seconds have passed since the last
     * broadcast. The change is applied one second later, and while one change is pending any newer
     * request is dropped, so the first one wins.
     */
    public static void setOffline(boolean isOffline, String from) {
        if (instance != null && context != null) {
            Log.i(TAG, context.getPackageName() + " " + from + " setOffline " + isOffline + ", localOffline " + offline);
            if (context == null || "ServerTime".equals(from)) {
                return;
            }
            if (offline == OfflineState.TRANSITION || isOffline != (offline == OfflineState.OFFLINE)
                    || (System.currentTimeMillis() - setOfflineTime) > 30000L) {
                Log.d(TAG, String.format("offline:%s,isOffline:%b,overTime:%b",
                        offline.toString(), isOffline, (System.currentTimeMillis() - setOfflineTime) > 30000L));
                Message msg = new Message();
                msg.what = OFFLINE_STATE_CHANGED;
                msg.obj = isOffline;
                if (!instance.handler.hasMessages(OFFLINE_STATE_CHANGED)) {
                    instance.handler.sendMessageDelayed(msg, 1000L);
                }
            }
        }
    }

    /**
     * With now set, the change is applied at once on the caller's thread; otherwise it goes
     * through the delayed path, which repeats the same filters.
     */
    public static void setOffline(boolean isOffline, String from, boolean now) {
        if (instance != null && context != null) {
            Log.i(TAG, context.getPackageName() + " " + from + " setOffline " + isOffline + ", localOffline " + offline + "now " + now);
            if (context == null || "ServerTime".equals(from)) {
                return;
            }
            if (offline == OfflineState.TRANSITION || isOffline != (offline == OfflineState.OFFLINE)
                    || (System.currentTimeMillis() - setOfflineTime) > 30000L) {
                Log.d(TAG, String.format("offline:%s,isOffline:%b,overTime:%b,now:%b",
                        offline.toString(), isOffline, (System.currentTimeMillis() - setOfflineTime) > 30000L, now));
                if (now) {
                    instance.setOffline(isOffline);
                } else {
                    setOffline(isOffline, from);
                }
            }
        }
    }

    private void setOffline(boolean isOffline) {
        // NetUtil decides the real state given the requested flag; DISCONNECTED or UNKNOWN leave
        // the state unchanged and send no broadcast.
        NetUtil.NetState net = NetUtil.getNetState(context, isOffline);
        Log.i(TAG, context.getPackageName() + " setOffline NetState:" + net);
        if (net != NetUtil.NetState.DISCONNECTED && net != NetUtil.NetState.UNKNOWN) {
            setOfflineState(net == NetUtil.NetState.OFFLINEMULTI);
            if (offline == OfflineState.OFFLINE) {
                // Entering offline starts server time polling unless a poll is already queued.
                if (!handler.hasMessages(OFFLINE_REQUEST_SERVERTIME)) {
                    Log.i(TAG, "10s...OFFLINE_REQUEST_SERVERTIME");
                    handler.sendEmptyMessageDelayed(OFFLINE_REQUEST_SERVERTIME, ItvContext.getParmInt("cn.drarito.api.config.parm.SYS_TIME", 30) * 1000);
                }
                setOfflineTime = System.currentTimeMillis();
                context.sendBroadcast(new Intent(OFFLINE_ACTION));
                Log.i(TAG, context.getPackageName() + " sendBroadcast " + OFFLINE_ACTION);
            } else if (offline == OfflineState.ONLINE) {
                setOfflineTime = System.currentTimeMillis();
                context.sendBroadcast(new Intent(ONLINE_ACTION));
                Log.i(TAG, context.getPackageName() + " sendBroadcast " + ONLINE_ACTION);
            }
        }
    }

    /**
     * OFFLINE needs cached data, the offline switch on, and a login state of OFFLINE or SUCCESS;
     * ONLINE needs login SUCCESS; every other combination gives TRANSITION.
     */
    private void setOfflineState(boolean isOffline) {
        Log.d(TAG, "setOfflineState(" + isOffline + ")");
        if (isOffline) {
            Log.d(TAG, "offlineAvailable()=" + offlineAvailable());
            Log.d(TAG, "hasOfflineData()=" + hasOfflineData());
            Log.d(TAG, "LoginState()=" + AuthProviderClient.loginOfflineState(context));
            if (hasOfflineData() && offlineAvailable()) {
                if (AuthProviderClient.loginOfflineState(context) == LoginState.OFFLINE || AuthProviderClient.loginOfflineState(context) == LoginState.SUCCESS) {
                    offline = OfflineState.OFFLINE;
                } else {
                    offline = OfflineState.TRANSITION;
                }
            } else {
                offline = OfflineState.TRANSITION;
            }
        } else if (AuthProviderClient.loginOfflineState(context) == LoginState.SUCCESS) {
            offline = OfflineState.ONLINE;
        } else {
            offline = OfflineState.TRANSITION;
        }
        Log.d(TAG, "offline = " + offline.toString());
    }

    /**
     * Each value is stamped with the current time under its time key. The first put schedules a
     * commit 30 seconds later, and later puts ride along without pushing that commit back.
     */
    public void put(String key, String value) {
        addCache.put(key, value);
        addCache.put(getTimeKey(key), String.valueOf(System.currentTimeMillis()));
        Log.i(TAG, "wait 30s add local cache " + key);
        if (!handler.hasMessages(SHARED_PREFERENCES_COMMIT)) {
            handler.sendEmptyMessageDelayed(SHARED_PREFERENCES_COMMIT, 1000 * 30);
        }
    }

    /**
     * Returns only flushed data, so a value just passed to put reads as null or as its old value
     * until the commit runs.
     */
    public String get(String key) {
        return cache.get(key);
    }

    private void update2DB() {
        // Nothing pending means nothing to write.
        if (StringUtils.isEmpty(addCache)) {
            return;
        }
        if (!StringUtils.isEmpty(cache)) {
            // When memory lacks the ItvContext entry, the store is reloaded before merging so that
            // pending writes are layered on its full contents.
            if (!cache.containsKey(ITVCONTEXT)) {
                cache = AuthProviderClient.getOfflineCache(context);
                if (StringUtils.isEmpty(cache.get(CACHE_VERSION_KEY))) {
                    cache.put(CACHE_VERSION_KEY, CACHE_VERSION);
                }
            }
            cache.putAll(addCache);
            Log.i(TAG, "add map " + addCache.size());
        } else {
            cache = addCache;
        }
        //cn parm expire
        addCache.put(getTimeKey(OFFLINE_SWITCH), String.valueOf(System.currentTimeMillis()));
        addCache.put(getTimeKey(ITVCONTEXT), String.valueOf(System.currentTimeMillis()));
        addCache.put(getTimeKey("cn.drarito.api.config.parm.HTTP_TIME_OUT"), String.valueOf(System.currentTimeMillis()));
        AuthProviderClient.saveOfflineCache(context, addCache);
        Log.i(TAG, "write local map " + addCache.size());
        addCache.clear();
    }

    private final static String OFFLINE_SWITCH = "OfflineSwitch";

    /**
     * Persisted through put, so offlineAvailable sees the new value only after the delayed commit.
     */
    public static void setOfflineSwitch(boolean on) {
        if (instance != null && context != null) {
            Log.i(TAG, "setOfflineSwitch::" + on);
            instance.put(OFFLINE_SWITCH, String.valueOf(on));
        }
    }

    public static void clear() {
        if (instance != null) {
            // Dropping the queued commit first keeps it from running before the wipe below
            // completes.
            instance.handler.removeMessages(SHARED_PREFERENCES_COMMIT);
            // Every loaded key is deleted from the store, then the version key is added back both
            // as a pending write and in memory and is flushed at once, and the state returns to
            // TRANSITION.
            AuthProviderClient.clearOfflineCache(context, instance.cache.keySet());
            instance.cache.clear();
            instance.addCache.clear();
            instance.put(CACHE_VERSION_KEY, CACHE_VERSION);
            instance.cache.put(CACHE_VERSION_KEY, CACHE_VERSION);
            instance.handler.sendEmptyMessage(SHARED_PREFERENCES_COMMIT);
            offline = OfflineState.TRANSITION;
        }
    }

}
