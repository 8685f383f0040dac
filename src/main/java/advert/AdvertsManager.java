/*
 * Keeps ad server settings in one shared instance: root and batch URLs, user token, user agent and
 * attached parameters. It answers ad requests from two in-memory caches when it can, and otherwise
 * queues loader tasks on one shared executor. load keys its cache by slot id plus an optional
 * content id. batchLoad and batchLoadYC key batchCache by slot id alone and then pick one advert
 * by content id. Entries are added only through putCache and putBatchCache. pause pauses ad views
 * in the activity's view tree, releases pending image loaders and drops refresh listeners, while
 * resume only resumes the views.
 */
package advert;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.drarito.client.adverts.manager.AdLoadTask;
import cn.drarito.client.adverts.manager.AdvertsLoader;
import cn.drarito.client.adverts.manager.LogActionEnum;
import cn.drarito.client.adverts.widget.AdvertsView;

import app.util2.UrlUtils;

import cn.drarito.mobile.tv.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AdvertsManager {
	/**
	 * Fallback ad type, used by getAdvertsType when the manifest meta-data has no readable
	 * adverts_type entry.
	 */
	private static final int DEFAULT_ADVERTS_TYPE = 202;
	/**
	 * Slot id that load uses when the caller passes an empty one.
	 */
	private static final String DEFAULT_SLOT_ID = "11";
    /** 外部指定的uid，不为空时优先使用 */
    public static String advertsUid;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile AdvertsManager instance;
    private Map<String, String> attachParams = null;
	private String rootUrl = null;
    private String batchUrl = null;
    /**
     * Last value resolved by getUid; it is reassigned on every call that does not return
     * advertsUid.
     */
    private String deviceUid = null;
    /**
     * -1 means not resolved yet; getAdvertsType stores its first positive result here and returns
     * it directly from then on.
     */
    private int advertsType = -1;// 广告类型,可配置，有一个默认值
    /**
     * The queue is unbounded and the core size is 0, so each task is queued and run by a single
     * worker thread. That thread is started when none is alive and exits after 30 idle seconds, so
     * loads, log reports and image loads run one at a time in submission order.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Notified by setRootUrl and emptied by pause, so listeners must be added again after a pause.
     */
    private List<OnRefreshListener> refreshListeners = new ArrayList<AdvertsManager.OnRefreshListener>();
    /** 监听请求图片状态和数据，用来执行ImageLoader的release操作 */
    private List<AdvertImageLoader> pendingLoads = null;

    /** 简单的缓存 */
    private Map<String, List<Advert>> cache = new HashMap<String, List<Advert>>();

    /**
     * Keyed by slot id only; matching by content id happens when batchLoad or batchLoadYC reads an
     * entry.
     */
    private Map<String, List<Advert>> batchCache = new HashMap<String, List<Advert>>();

    /** 控制焦点，默认获取焦点 */
    private static boolean focusable = true;

    /** UserToken字段 */
    private String userToken;

    /** UserAgent字段 */
    private String userAgent = "UserAgentNotSet";

    public static ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

    /**
     * Private so every caller goes through getInstance.
     */
    private AdvertsManager() {
    }

    /**
     * Returns the cached type when it is positive. Otherwise it reads the integer adverts_type
     * from the application's manifest meta-data and uses 202 when the meta-data cannot be read,
     * lacks the key, or getInt throws. The result is then cached. For example, adverts_type=5 is
     * read once, and later calls return 5 without touching the package manager. A configured value
     * of 0 or less is stored but not treated as cached, so it is read again on each call.
     */
    private int getAdvertsType(Context context) {
        int returnType = -1;

        if (advertsType > 0) {
            return advertsType;
        }

        Bundle metaData = null;
        // A failed package lookup leaves metaData null, which leads to the default type below.
        try {
			metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (Exception e1) {
		}

        if (metaData != null && metaData.containsKey("adverts_type")) {
            try {
                returnType = metaData.getInt("adverts_type", DEFAULT_ADVERTS_TYPE);
            } catch (Exception e) {
                returnType = DEFAULT_ADVERTS_TYPE;
            }
        } else {
            returnType = DEFAULT_ADVERTS_TYPE;
        }

        advertsType = returnType;
        return advertsType;

    }

    /**
     * 派发暂停/恢复事件
     * 
     * @param view
     * @param action
     */
    private static final void dispatchPauseResume(View view, int action) {
        if (view == null) {
            return;
        }

        // An AdvertsView is handled itself and its children are not visited. Action 0 pauses, 1
        // resumes, and any other value does nothing.
        if (view instanceof AdvertsView) {
            AdvertsView advertsView = (AdvertsView) view;
            switch (action) {
            case 0:
                advertsView.onPause();
                break;
            case 1:
                advertsView.onResume();
                break;
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) view;
            // Recurses into every child of other view groups; a child that throws is skipped so
            // the rest of the tree is still visited.
            for (int i = 0; i < parentView.getChildCount(); i++) {
                View childAt = null;
                try {
                    childAt = parentView.getChildAt(i);
                    dispatchPauseResume(childAt, action);
                } catch (Exception e) {
                }
            }
        }
    }

    public static AdvertsManager getInstance() {
        /**
         * 先检查实例是否存在，如果不存在才进入下面的同步块
         */
        if (instance == null) {
            /**
             * 同步块，线程安全的创建实例
             */
            synchronized (AdvertsManager.class) {
                /**
                 * 再次检查实例是否存在，如果不存在才真正的创建实例
                 */
                if (instance == null) {
                    instance = new AdvertsManager();
                }
            }
        }
        return instance;
    }

    public static boolean isFocusable() {
        return focusable;
    }

    public static void setFocusable(boolean focusable) {
        AdvertsManager.focusable = focusable;
    }

    /**
     * 设置UserToken
     * 
     * @param userToken
     */
    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    /**
     * 获取UserToken
     * 
     * @return
     */
    public String getUserToken() {
        return userToken;
    }

    /**
     * 设置UserAgent
     * 
     * @param userAgent
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * 获取UserAgent
     * 
     * @return
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Null is ignored, and a listener already present (by equals) is not added again, so each one
     * is notified once per setRootUrl.
     */
    public void addOnRefreshListener(OnRefreshListener refreshListener) {
        if (refreshListener == null) {
            return;
        }

        if (!refreshListeners.isEmpty()) {
            if (refreshListeners.contains(refreshListener)) {
                return;
            }
        }

        refreshListeners.add(refreshListener);
    }

    public void removeOnRefreshListener() {
        refreshListeners.clear();
    }

    public void removeOnRefreshListener(OnRefreshListener refreshListener) {
        if (refreshListener == null) {
            return;
        }

        refreshListeners.remove(refreshListener);
    }

    /**
     * @param batchUrl the batchUrl to set
     */
    public void setBatchUrl(String batchUrl) {
        this.batchUrl = batchUrl;
    }

    /**
     * 设置RootUrl,并通知刷新监听
     */
    public void setRootUrl(String rootUrl) {
        // The batch URL takes the value as given, while the root URL stores UrlUtils.getFullUrl of
        // it with "/app.aspx".
        setBatchUrl(rootUrl);
        setRootUrlWithoutRefresh(rootUrl);

        // Listeners run synchronously on the caller's thread; an exception from one is swallowed
        // so the others still run.
        for (OnRefreshListener l : refreshListeners) {
            try {
                l.onRefreshAdverts();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 仅设置RootUrl,不会异步加载广告
     * 
     * @param rootUrl
     */
    public void setRootUrlWithoutRefresh(String rootUrl) {
        this.rootUrl = UrlUtils.getFullUrl(rootUrl, "/app.aspx");
    }

    /**
     * @return the rootUrl
     */
    public String getRootUrl() {
        return rootUrl;
    }

    /**
     * @return the batchUrl
     */
    public String getBatchUrl() {
        return batchUrl;
    }

    /**
     * 设置附加参数
     * 
     * @param attachParams
     */
    public void setAttachParm(Map<String, String> attachParams) {
        this.attachParams = attachParams;
    }

    public Map<String, String> getAttachParm() {
        return attachParams;
    }

    /**
     * Order of preference: the static advertsUid, then the telephony device id, then an id
     * persisted under "uid" in the "ad_share" preferences. If none of these exists, a random UUID
     * is generated and stored. For example, on a device without an id, the first call stores a new
     * UUID and later calls read the same one back.
     */
    public String getUid(Context context) {
        if (!StringUtils.isEmpty(advertsUid)) {
            return advertsUid;
        }

        try {
            TelephonyManager telMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telMgr != null) {
                // Any exception while reading the device id is ignored and leaves deviceUid as it
                // was before this call.
                deviceUid = telMgr.getDeviceId();
            }
        } catch (Exception e) {
        }

        if (StringUtils.isEmpty(deviceUid)) {
            SharedPreferences sp = context.getSharedPreferences("ad_share", Context.MODE_PRIVATE);
            deviceUid = sp.getString("uid", "");
            // An empty string means nothing has been stored yet.
            if ("".equals(deviceUid)) {// 设备ID获取不到，取UUID
                deviceUid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("uid", deviceUid);
                // commit writes synchronously, so the id is persisted before it is returned.
                editor.commit();
            }
        }

        return deviceUid;
    }

    /**
     * @param context
     * @param slotId
     * @param contentId
     * @param advertsListener
     */
    @Deprecated
    public void load(Context context, String slotId, String contentId,
            AdvertsListener advertsListener) {
        // Context and listener are required. With no root URL set, the method returns without
        // calling the listener.
        if (context == null || advertsListener == null) {
            throw new NullPointerException();
        }

        if (StringUtils.isEmpty(rootUrl)) {
            return;
        }

        if (StringUtils.isEmpty(slotId)) {
            slotId = DEFAULT_SLOT_ID;
        }

        // For example, slot "3" with content "42" gives key "3|42", and slot "3" with no content
        // gives "3".
        String cacheKey = slotId;// slotId|contentId 作为缓存key

        if (!StringUtils.isEmpty(contentId)){
        	cacheKey += "|"+ contentId;
        }
        
        if (!cache.isEmpty() && cache.containsKey(cacheKey)) {
            List<Advert> adverts = cache.get(cacheKey);
            if (adverts != null) {
                if (adverts.size() > 0) {
                    // Freshness is judged by the first advert alone. A hit calls the listener
                    // synchronously on the caller's thread with the cached list.
                    if (!adverts.get(0).isExpired()) {
                        advertsListener.onAdvertsLoad(adverts);
                        return;
                    }
                }
            }
        }

        // On a miss or an expired entry the task is queued on the executor with the defaulted slot
        // id. This method does not write the cache; entries arrive through putCache.
        AdLoadTask task = new AdLoadTask(context, advertsListener, getAdvertsType(context),
                slotId, contentId);

        executor.submit(task);

    }

    /**
     * 将slotId作为key检查是否已加载广告 如果未加载，则去创建AdLoadTask进行加载
     * 
     * @param context
     * @param slotId
     * @param listener
     */
    public void load(Context context, String slotId, AdvertsListener listener) {
        load(context, slotId, null, listener);
    }

    /**
     * @param context
     * @param slotId
     * @param contentId
     * @param listener
     */
    public void batchLoad(Context context, String slotId, String contentId,
            AdvertsListener listener) {
        if (context == null || listener == null) {
            throw new NullPointerException();
        }

        // Both a slot id and a batch URL are required; otherwise the method returns without
        // calling the listener.
        if (StringUtils.isEmpty(slotId) || StringUtils.isEmpty(batchUrl)) {
            return;
        }

        // 没有contentId或未命中缓存时，直接加载
        if (StringUtils.isEmpty(contentId) || batchCache.isEmpty()
                || !batchCache.containsKey(slotId)) {
            // Without a contentId the cache is never read, so every such call starts a new load.
            AdvertsLoader advertsLoader = new AdvertsLoader(context, listener,
                    getAdvertsType(context), slotId);
            executor.submit(advertsLoader);
            return;
        }

        List<Advert> adverts = batchCache.get(slotId);

        // A cached empty list produces a synchronous callback with null instead of a load.
        if (!adverts.isEmpty()) {
            if (adverts.size() > 0) {
                // Scans the adverts in order and delivers a one-element list with the first match.
                // An advert matches when its content ids are exactly one "*" entry, or when they
                // contain contentId. A "*" among other ids is compared only as a literal. For
                // example, with A = ["7","9"] and B = ["*"], contentId "9" gets A and "5" gets B.
                // If nothing matches, the method returns without calling the listener.
                if (!adverts.get(0).isExpired()) {
                    int size = adverts.size();
                    ArrayList<Advert> ads = new ArrayList<Advert>();

                    for (int i = 0; i < size; i++) {
                        String[] strs = adverts.get(i).getContentIds();
                        if (strs != null && strs.length > 0) {
                            int strLength = strs.length;
                            if (strLength == 1 && "*".equalsIgnoreCase(strs[0])) {
                                ads.clear();
                                ads.add(adverts.get(i));
                                listener.onAdvertsLoad(ads);
                                return;
                            }

                            for (int j = 0; j < strLength; j++) {
                                if (contentId.equals(strs[j])) {
                                    ads.clear();
                                    ads.add(adverts.get(i));
                                    listener.onAdvertsLoad(ads);
                                    return;
                                }
                            }
                        }

                    }
                } else {
                    // The expired entry is dropped and reloaded with this caller's listener.
                    batchCache.remove(slotId);
                    AdvertsLoader advertsLoader = new AdvertsLoader(context, listener,
                            getAdvertsType(context), slotId);
                    executor.submit(advertsLoader);
                    return;
                }
            }
        } else {
            listener.onAdvertsLoad(null);
            return;
        }

    }

    /**
     * @param context
     * @param slotId
     * @param listener
     */
    public void batchLoad(Context context, String slotId, AdvertsListener listener) {
        batchLoad(context, slotId, null, listener);
    }

    /**
     * @param context
     * @param slotId
     * @param contentId
     * @param listener
     */
    public void batchLoadYC(Context context, String slotId, String contentId,
            AdvertsListener listener) {
        // Repeats batchLoad step for step; the only difference is the extra true passed to each
        // AdvertsLoader, so changes to cache selection belong in both methods.
        if (context == null || listener == null) {
            throw new NullPointerException();
        }

        if (StringUtils.isEmpty(slotId) || StringUtils.isEmpty(batchUrl)) {
            return;
        }

        // 没有contentId或未命中缓存时，直接加载
        if (StringUtils.isEmpty(contentId) || batchCache.isEmpty()
                || !batchCache.containsKey(slotId)) {
            // Same direct-load path as batchLoad, with the extra true flag.
            AdvertsLoader advertsLoader = new AdvertsLoader(context, listener,
                    getAdvertsType(context), slotId, true);
            executor.submit(advertsLoader);
            return;
        }

        List<Advert> adverts = batchCache.get(slotId);

        if (!adverts.isEmpty()) {
            if (adverts.size() > 0) {
                // Same selection as batchLoad: a lone "*" or an exact contentId match wins, in
                // list order.
                if (!adverts.get(0).isExpired()) {
                    int size = adverts.size();
                    ArrayList<Advert> ads = new ArrayList<Advert>();

                    for (int i = 0; i < size; i++) {
                        String[] strs = adverts.get(i).getContentIds();
                        if (strs != null && strs.length > 0) {
                            int strLength = strs.length;
                            if (strLength == 1 && "*".equalsIgnoreCase(strs[0])) {
                                ads.clear();
                                ads.add(adverts.get(i));
                                listener.onAdvertsLoad(ads);
                                return;
                            }

                            for (int j = 0; j < strLength; j++) {
                                if (contentId.equals(strs[j])) {
                                    ads.clear();
                                    ads.add(adverts.get(i));
                                    listener.onAdvertsLoad(ads);
                                    return;
                                }
                            }
                        }

                    }
                } else {
                    // An expired entry is dropped and reloaded with this caller's listener.
                    batchCache.remove(slotId);
                    AdvertsLoader advertsLoader = new AdvertsLoader(context, listener,
                            getAdvertsType(context), slotId, true);
                    executor.submit(advertsLoader);
                    return;
                }
            }
        } else {
            listener.onAdvertsLoad(null);
            return;
        }

    }

    /**
     * @param context
     * @param slotId
     * @param listener
     */
    public void batchLoadYC(Context context, String slotId, AdvertsListener listener) {
        batchLoadYC(context, slotId, null, listener);
    }

    /**
     * Only the context is checked; advert and action are passed on as given. The report is queued
     * behind any pending loads on the single worker.
     */
    public void log(Context context, Advert advert, LogActionEnum action) {
        if (context == null) {
            throw new NullPointerException();
        }
        AdvertLogReporter advertLogReporter = new AdvertLogReporter(context, advert, action);
        executor.submit(advertLogReporter);
    }

    public void putBatchCache(String slotId, List<Advert> adverts) {
        if (StringUtils.isEmpty(slotId)) {
            return;
        }

        // An empty list is not stored, so an earlier entry for the slot stays in place; a null
        // list throws NullPointerException here.
        if (adverts.isEmpty()) {
            return;
        }

        if (batchCache.containsKey(slotId)) {
            batchCache.remove(slotId);
        }

        batchCache.put(slotId, adverts);
    }

    /**
     * The key must follow load's format (slot id, or "slot|content") to be found later.
     */
    public void putCache(String cacheKey, List<Advert> adverts) {
        if (StringUtils.isEmpty(cacheKey)) {
            return;
        }

        // As with putBatchCache, an empty list keeps any earlier entry and a null list throws.
        if (adverts.isEmpty()) {
            return;
        }

        if (cache.containsKey(cacheKey)) {
            cache.remove(cacheKey);
        }

        cache.put(cacheKey, adverts);
    }

    /**
     * @param context
     * @param advert
     * @param advertsListener
     */
    public void loadImage(Context context, Advert advert, AdvertsListener advertsListener) {
        // checkInfo only logs; the image load below is queued whatever it finds.
        checkInfo(advert);

        AdvertImageLoader advertImageLoader = new AdvertImageLoader(context, advert,
                advertsListener);
        // Created lazily because pause sets the list back to null.
        if (pendingLoads == null) {
            pendingLoads = new ArrayList<AdvertImageLoader>();
        }

        // Tracked so pause can release it; entries are removed only by pause.
        pendingLoads.add(advertImageLoader);
        executor.submit(advertImageLoader);
    }

    /**
     * Checks fields in a fixed order and logs only the first problem under tag "ad". A null advert
     * is accepted silently. Nothing is returned, so callers cannot act on the result.
     */
    public void checkInfo(Advert advert) {
        if (advert == null)
            return;

        if (StringUtils.isEmpty(advert.getUrl())) {
            Log.e("ad", "Url is null");
            return;
        }

        if (StringUtils.isEmpty(advert.getLogUrl())) {
            Log.e("ad", "LogUrl is null");
            return;
        }

        if (advert.getAid() < 0) {
            Log.e("ad", "Aid error");
            return;
        }

        if (advert.getLid() < 0) {
            Log.e("ad", "Lid error");
            return;
        }

        if (StringUtils.isEmpty(advert.getImageUrl()) && StringUtils.isEmpty(advert.getText())) {
            Log.e("ad", "Content is null");
            return;
        }

    }

    /**
     * 屏幕失去焦点调用此方法
     * 
     * @param activity
     */
    public void pause(Activity activity) {
        // Returns quietly when the activity, its window or its decor view is missing.
        if (activity == null) {
            return;
        }

        if (activity.getWindow() == null) {
            return;
        }

        if (activity.getWindow().getDecorView() == null) {
            return;
        }

        View decorView = activity.getWindow().getDecorView();
        dispatchPauseResume(decorView, 0);

        if (pendingLoads != null && pendingLoads.size() > 0) {
            for (AdvertImageLoader advertImageLoader : pendingLoads) {
                // Every loader queued since the last pause is released, whether or not it has
                // finished.
                advertImageLoader.release();
            }

            pendingLoads.clear();
            pendingLoads = null;
        }

        // Refresh listeners are dropped here and resume does not restore them.
        if (refreshListeners != null && refreshListeners.size() > 0) {
            refreshListeners.clear();
        }
    }

    /**
     * 重新获得焦点此方法
     * 
     * @param activity
     */
    public void resume(Activity activity) {
        if (activity == null) {
            return;
        }

        if (activity.getWindow() == null) {
            return;
        }

        if (activity.getWindow().getDecorView() == null) {
            return;
        }

        View decorView = activity.getWindow().getDecorView();
        // Only the views are resumed; image loaders and refresh listeners are not restored.
        dispatchPauseResume(decorView, 1);
    }

    /**
     * Callback invoked by setRootUrl after the URLs change.
     */
    public static interface OnRefreshListener {
        public void onRefreshAdverts();
    }
}
