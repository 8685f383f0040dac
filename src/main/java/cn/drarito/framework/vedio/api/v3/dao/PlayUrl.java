/*
 * Resolves a playable address for a channel or a schedule item and reports it through
 * PlayCallback. request checks, in order, authorization data from VedioMapping, multicast or
 * free-channel addresses, and a process-wide static cache keyed by play kind plus id or sid. Only
 * when none of these answers does it start a PlayRetrofitRequest. The newest network request is
 * held in CURRENT_REQUEST, and starting another destroys the previous one, whose pending callbacks
 * then drop their results through isDestroy. Certain EPG error codes divert into an ordering flow
 * (forward URL, package order, or OrderInfoRequest then OrderBuyRequest then a second play
 * request). Successful non-trailer results are cached, and clear() marks cached keys so the next
 * read refreshes them in the background.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import android.content.Context;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OrderInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.OrderBuyRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.OrderInfoRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.PlayRetrofitRequest;
import cn.drarito.framework.vedio.enums.LiveChannelType;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.framework.vedio.player.manager.callback.IOrderCallback;
import cn.drarito.framework.vedio.player.manager.callback.IUserActionHandler;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * Each instance serves one lookup; after destroy() its fields are null and request returns at
 * once, so callers need a new instance for the next lookup.
 */
public class PlayUrl {
    public static final String TAG = "itvapp.PlayUrl";
    public static final boolean CACHE_ON_OFF = true;
    public static final String PARM_ASPECT = "ASPECT";
    public static final String PARM_MAIN_DOMAIN = "MAIN_DOMAIN";
    public static final String PARM_SECOND_DOMAIN = "SECOND_DOMAIN";
    public static final String PARM_URL = "URL";
    /**
     * Shared by all instances; keys are pk + "|" + id or sid, e.g. pk 2 and sid "S1" give "2|S1",
     * so one id under two play kinds gets two entries.
     */
    private static Map<String, UrlInfo> CACHE = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keys whose cached entries are still served but trigger refreshCache when read; clear() fills
     * it and setCache removes a key whenever that key is rewritten.
     */
    private static Set<String> REFRESH = new HashSet<>();
    /**
     * Remembers which EPG code (2034, 2035, 2036 or 2053) started the ordering flow, so a failed
     * order query reports that code instead of the default 2036.
     */
    private int epgErrorCode = 0;
    private Context ctx = null;
    private String id = null;
    private String sid = null;
    private String codid = null;
    private PlayCallback playCallback = null;
    private VedioDetailInfo vedioInfo = null;
    private IOrderCallback orderCallback = null;
    /**
     * Volatile because asynchronous request callbacks read it; once true, every callback returns
     * without touching playCallback.
     */
    private volatile boolean isDestroy = false;
    private boolean isTrailer = false;
    /**
     * Play kind that prefixes every cache key and is sent with every request; request uses
     * multicast and free addresses only for 1, and for 2 it caches and looks up by sid.
     */
    private int pk = 1;

    private long requestStartTime = 0; // 请求开始时间

    /**
     * Marks every cached key stale without removing it, so entries are still returned immediately
     * but each read starts a background refresh.
     */
    public static void clear() {
        REFRESH.clear();
        REFRESH.addAll(CACHE.keySet());
    }

    /**
     * Drops every entry and mark, so the next request for any item goes to the network.
     */
    public static void forceClear() {
        CACHE.clear();
        REFRESH.clear();
    }

    /**
     * The latest instance that started a network request; a new network request destroys it so
     * only the newest result reaches a callback.
     */
    private static volatile PlayUrl CURRENT_REQUEST = null;

    /**
     * For a channel-on-demand item, codid is the parent's id and is passed with every
     * PlayRetrofitRequest. An empty id ends in `throw null`, which raises a NullPointerException.
     */
    public PlayUrl(VedioDetailInfo vedioInfo, boolean isTrailer) {
        this.vedioInfo = vedioInfo;
        this.id = vedioInfo.getId();
        this.isTrailer = isTrailer;
        if (vedioInfo.isChannelOnDemand()) {
            this.codid = vedioInfo.getParent().getId();
        }
        if (this.vedioInfo != null && !StringUtils.isEmpty(this.id)) {

        } else {
            throw null;
        }
    }

    /**
     * The schedule's parent becomes vedioInfo and the schedule id becomes sid, while id stays
     * null, so the id-based lookups below return null. A missing parent or empty sid goes to
     * onError; since playCallback is not yet set, nothing is reported, but the instance is
     * destroyed and later request calls return at once.
     */
    public PlayUrl(VedioScheduleInfo vedioInfo, boolean isTrailer) {
        this.vedioInfo = vedioInfo.getParent();
        this.sid = vedioInfo.getId();
        this.isTrailer = isTrailer;
        Logger.i(TAG, "PlayUrl construct vedioInfo=" + this.vedioInfo + ",sid=" + this.sid);
        if (this.vedioInfo != null && !StringUtils.isEmpty(this.sid)) {

        } else {
            onError(new ItvException(651, 200003));
        }
    }

    /**
     * Linear, case-insensitive search of VedioMapping's channel list; returns null for schedule
     * instances (id null) or when nothing matches.
     */
    private VedioBaseInfo getVedioInfoFromId() {
        if (id == null) {
            return null;

        }
        List<VedioDetailInfo> allVedios = VedioMapping.getCACHE();
        if (allVedios != null) {
            for (VedioBaseInfo vedioBaseInfo :
                    allVedios) {

                if (vedioBaseInfo.getId().equalsIgnoreCase(id)) {
                    return vedioBaseInfo;
                }
            }

        }
        return null;
    }

    /**
     * Same search, but a match counts only if the channel is free and has a non-empty multicast
     * URL.
     */
    private VedioBaseInfo getFreeVedioInfoFromAllChannel() {
        if (id == null) {
            return null;

        }
        List<VedioDetailInfo> allVedios = VedioMapping.getCACHE();
        if (allVedios != null) {
            for (VedioDetailInfo vedioBaseInfo :
                    allVedios) {

                if (vedioBaseInfo.getId().equalsIgnoreCase(id) && vedioBaseInfo.isFree()) {
                    if(!StringUtils.isEmpty(vedioBaseInfo.getMutiPlayUrl())){
                        return vedioBaseInfo;
                    }
                }
            }

        }
        return null;
    }

    /**
     * Routes each entry through the single-entry setCache so the pk prefix and validity rule
     * apply; a null or empty map does nothing.
     */
    public void setCache(Map<String, UrlInfo> data) {
        if (data != null && !data.isEmpty()) {
            Set<String> set = data.keySet();
            for (String key : set) {
                setCache(key, data.get(key));
            }
        }
    }

    /**
     * Builds the key from pk, e.g. pk 1 and k "C1" give "1|C1", clears its refresh mark and then
     * stores or removes the value.
     */
    public synchronized void setCache(String k, UrlInfo v) {
        String key = pk + "|" + k;
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // 清理刷新标记
        REFRESH.remove(key);
        // 设置缓存
        if (v != null && (!StringUtils.isEmpty(v.getUrl()) && !StringUtils.isEmpty(v.getMainDomain())
                || v.getOutsiteURI() != null)) {
            // Kept only when it has both url and main domain, or a non-null outsite URI.
            CACHE.put(key, v);
        } else {
            // An unusable or null value removes the entry, so setCache(k, null) acts as a delete.
            CACHE.remove(key);
        }
    }

    /**
     * Call before request, since pk is read into cache keys and request parameters at that point.
     */
    public void setPk(int pk) {
        this.pk = pk;
    }

    public void request(Context ctx, PlayCallback playCallback) {
        request(ctx, playCallback, false);
    }

    public void setOrderCallback(IOrderCallback orderCallback) {
        this.orderCallback = orderCallback;
    }

    /**
     * Trailers skip every shortcut and always go to the network. Otherwise the authorization
     * branch is taken when auths allows all channels or has an entry for id; if not, the cache is
     * checked and then free channels. onlyCache skips the authorization and free-channel
     * shortcuts, but a cache miss still falls through to the network request.
     */
    public void request(Context ctx, PlayCallback playCallback, boolean onlyCache) {
        if (isDestroy) {
            return;
        }
        if (!isTrailer) {
            // 从缓存读取
            Map<String, Object> auths = VedioMapping.getAuths();
            if (auths != null && auths.size() > 0) {
                Logger.i(TAG, "auths=" + auths.toString());
            } else {
                Logger.i(TAG, "auths=null=");
            }
            // Authorization data wins over the plain cache branch, so an authorized item never
            // reaches the free-channel fallback.
            if (!onlyCache && auths != null && !auths.isEmpty() && ((boolean) (auths.get("AllChannelAuthResult")) || auths.containsKey(id))) {
                //是否有权限
                boolean hasAuth = false;
                int errCode = 0;//错误码
                if ((boolean) auths.get("AllChannelAuthResult")) {
                    hasAuth = true;
                    errCode = 0;
                } else {
                    // Entry format is "result|errorCode|productid", e.g. "true|0|P1" gives hasAuth
                    // true and errCode 0.
                    String resultAndPs = (String) auths.get(id);//{result，errorCode，porductid}
                    Logger.i(TAG, "auths=" + "resultAndPs=" + resultAndPs);
                    if (!StringUtils.isEmpty(resultAndPs)) {
                        String[] array = resultAndPs.split("\\|");
                        hasAuth = Boolean.valueOf(array[0]);
                        errCode = Integer.valueOf(array[1]);
                        String productid = array[2];
                    }
                    // Code 2033 is reported at once as 655 with header 3, with no network request.
                    if (errCode == 2033) {
                        onError(ItvException.createException(655, 3, errCode));
                        return;
                    }
                }

                // When not authorized (false result or non-zero code), the cache is skipped and
                // control falls through to the network request.
                if (errCode == 0 && hasAuth) {
                    //鉴权成功，有组播地址则直接使用组播地址
                    VedioBaseInfo vedioBaseInfo = getVedioInfoFromId();
                    // The multicast address is used only for pk 1 with a non-empty URL, and only
                    // if the SDK supports multicast DRM or the channel is not DRM-protected.
                    if(vedioBaseInfo != null && (VideoSdk.isSupportMulticastDrm() || !vedioBaseInfo.isMultPlayDrm()) &&
                            !StringUtils.isEmpty(vedioBaseInfo.getMutiPlayUrl()) && pk==1){
                        UrlInfo urlInfo = new UrlInfo();
                            urlInfo.setMultDrm(vedioBaseInfo.isMultPlayDrm());
                            urlInfo.setOutsiteURI(vedioBaseInfo.getMutiPlayUrl());
                            Logger.i(TAG,"auths=hasAuths="+vedioBaseInfo.getMutiPlayUrl());
                        urlInfo.setChannelType(vedioBaseInfo.getLiveChannelType());
                        // 直接回调
                        playCallback.playUrlSuccess(urlInfo);
                        return;
                    }else {
                        Logger.i(TAG,"auths=no multi url");
                    }

                    // Tries the id key first and falls back to the sid key.
                    String key = pk + "|" + id;
                    String sidKey = pk + "|" + sid;
                    UrlInfo urlInfo = CACHE.get(key);
                    if (urlInfo == null) {
                        urlInfo = CACHE.get(sidKey);
                    }
                    if (urlInfo != null) {
                        // 需要做刷新
                        if (REFRESH.contains(key) || REFRESH.contains(sidKey)) {
                            // The refresh runs in the background while the stale entry is still
                            // returned right away; it must run before destroy() because it reads
                            // id and sid.
                            refreshCache();
                        }

                        // 直接回调
                        if (playCallback != null) {
                            Logger.d(TAG, "cached, read cache");
                            playCallback.playUrlSuccess(urlInfo);
                        }
                        // Destroyed after a cache hit, so further request calls on this instance
                        // return immediately.
                        destroy();
                        return;
                    }
                }
            } else {
                String key = pk + "|" + id;
                String sidKey = pk + "|" + sid;
                UrlInfo urlInfo;
                // Play kind 2 looks up only the sid key; every other kind looks up only the id
                // key.
                if(pk == 2){
                    urlInfo = CACHE.get(sidKey);
                }else {
                    urlInfo = CACHE.get(key);
                }

                if (urlInfo != null) {
                    // 需要做刷新
                    if (REFRESH.contains(key) || REFRESH.contains(sidKey)) {
                        refreshCache();
                    }

                    // 直接回调
                    if (playCallback != null) {
                        Logger.d(TAG, "cached, read cache");
                        Logger.i(TAG, "auths=" + "cached, read cache,info=" + urlInfo.toString());
                        playCallback.playUrlSuccess(urlInfo);
                    }
                    destroy();
                    return;
                } else {
                    //查询所有频道是否免费
                    if (!onlyCache) {
                        Logger.i(TAG, "auths=free channle");
                        VedioBaseInfo vedioBaseInfo = getFreeVedioInfoFromAllChannel();
                        // The free-channel fallback applies only to pk 1 and answers without
                        // destroy(); unlike the multicast path above, it leaves multDrm false.
                        if (playCallback != null && vedioBaseInfo != null && pk == 1) {
                            UrlInfo urlInfo1 = new UrlInfo();
                            Logger.i(TAG, "auths=free channle getMutiPlayUrl=" + String.valueOf(vedioBaseInfo.getMutiPlayUrl()));
                            urlInfo1.setOutsiteURI(vedioBaseInfo.getMutiPlayUrl());
                            urlInfo1.setChannelType(vedioBaseInfo.getLiveChannelType());
                            playCallback.playUrlSuccess(urlInfo1);
                            return;
                        }
                    }

                }
            }

        }

        // 没有缓存或者会重新请求不需要的缓存数据，重新取url
        if (CURRENT_REQUEST != null) {
            // Destroying the previous request makes its pending callbacks return without
            // reporting.
            CURRENT_REQUEST.destroy();
        }
        this.ctx = ctx;
        this.playCallback = playCallback;

        // These checks run after the previous request was destroyed, so a null argument still
        // cancels it.
        Objects.requireNonNull(ctx, "Context is null");
        Objects.requireNonNull(playCallback, "PlayCallback is null");

        CURRENT_REQUEST = this;

        Logger.d(TAG, "no cache,request play url");
        // 用于打印耗时信息
        requestStartTime = System.currentTimeMillis();

        new PlayRetrofitRequest(id, sid, isTrailer, codid, pk).request(new IRequest.AbsCallback() {

            @Override
            public void failure(IRequest request, Throwable e) {
                // 用于打印耗时信息
                Logger.d(TAG, "request play url fail!!!! cost time =" + (System.currentTimeMillis() - requestStartTime) + "ms");

                // Checked after the timing log so superseded requests are still timed.
                if (isDestroy)
                    return;
                if (DebugSwitch.isDebug())
                    Logger.d(PlayUrl.class.getSimpleName(), e.getMessage(), e);
                PlayRetrofitRequest playUrlRequest = (PlayRetrofitRequest) request;
                int code = playUrlRequest.getCode();
                // These codes lead to ordering rather than a plain failure.
                if (code == 2036 || code == 2034 || code == 2035 || code == 2053) {
                    epgErrorCode = code;
                    // With a forward address and an order callback, the user is sent there and
                    // playCallback gets neither success nor failure; the instance is not
                    // destroyed.
                    String forward_address = ItvContext.getParm("cn.drarito.api.config.domain.ORDER");
                    if (!StringUtils.isEmpty(forward_address)) {
                        //epg鉴权跳转
                        if (orderCallback != null) {
                            orderCallback.forward2Url(forward_address);
                        } else {
                            ItvException itvException = ItvException.createException(655,
                                    getErrorHeader(), code);
                            onError(itvException);
                        }
                    } else {
                        if (orderCallback != null) {
                            if (vedioInfo != null) {
                                // Items whose type TYPE is 1 with a package order URL get an
                                // OrderInfo of URL order type 3 and no action handler; other
                                // items, or a null vedioInfo, go through queryOrder.
                                if (vedioInfo.getType().TYPE == 1) {
                                    String packageOrder = ItvContext.getParm("cn.drarito.api.config.parm.PACKAGE_ORDER_URL");
                                    // epg放url
                                    if (!StringUtils.isEmpty(packageOrder)) {
                                        OrderInfo orderInfo = new OrderInfo();
                                        orderInfo.setUrlOrderType(3);
                                        orderCallback.order(vedioInfo, orderInfo, null, pk);
                                    } else {
                                        ItvException itvException = ItvException.createException(655,
                                                getErrorHeader(), code);
                                        onError(itvException);
                                    }
                                } else queryOrder();
                            } else queryOrder();
                        } else {
                            ItvException itvException = ItvException.createException(655,
                                    getErrorHeader(), code);
                            // The client IP from the original exception is carried over into the
                            // reported error.
                            if (e instanceof ItvException) {
                                itvException.setClientIp(((ItvException) e).getClientIp());
                            }
                            onError(itvException);
                        }
                    }
                } else {
                    ItvException itvException;
                    // A non-zero code is reported as 651 with this request's error header; a code
                    // of 0 uses header 2.
                    if (code != 0) {
                        itvException = ItvException.createException(651
                                , getErrorHeader(), code);
                        if (e instanceof ItvException) {
                            itvException.setClientIp(((ItvException) e).getClientIp());
                        }
                    } else {
                        itvException = ItvException.createException(651
                                , 2, code);

                    }
                    onError(itvException);
                }
            }

            @Override
            public void success(IRequest request) {
                super.success(request);
                // 用于打印耗时信息
                Logger.d(TAG, "request play url success cost time =" + (System.currentTimeMillis() - requestStartTime) + "ms");
                if (isDestroy)
                    return;
                onSuccess((PlayRetrofitRequest) request);


            }
        });

    }

    /**
     * Display codes 210102 and 210301 clear every cache for this item through CacheManager, and
     * 210202 clears its schedule data. The error is then reported with pk attached unless already
     * destroyed, and the instance is destroyed in every case.
     */
    private void onError(ItvException e) {
        switch (e.getDisplayCode()) {
            case 210102:
            case 210301:
                Logger.i(TAG, "PlayUrl request onFail errorCode=" + e.getDisplayCode());
                if (vedioInfo != null) {
                    CacheManager.forceClearAll(vedioInfo);
                }
                break;
            case 210202:
                ScheduleDAO.forceClear(vedioInfo);
                break;
            default:
                break;
        }
        if (!isDestroy) {
            if (playCallback != null) {
                e.setPk(pk);
                playCallback.playUrlFailure(e);
            }
        }
        destroy();
    }

    /**
     * Fetches order details and hands them to orderCallback with a handler: yes buys through
     * orderBuy, no reports 655/2/2036. It does nothing without an order callback or after destroy.
     */
    private void queryOrder() {
        if (isDestroy) {
            return;
        }
        if (orderCallback == null) {
            return;
        }
        new OrderInfoRequest(ctx, vedioInfo, pk).request(new IRequest.AbsCallback() {
            // Holds the fetched details so the yes handler can pass them to orderBuy later.
            OrderInfo orderInfo = null;

            @Override
            public void success(IRequest request) {
                if (isDestroy) {
                    return;
                }
                orderInfo = ((OrderInfoRequest) request).getInfo();
                if (isDestroy) {
                    return;
                }
                orderCallback.order(vedioInfo, orderInfo, new IUserActionHandler() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void yes() {
                        orderBuy(orderInfo);
                    }

                    @Override
                    public void no() {
                        ItvException itvException = ItvException.createException(655, 2, 2036);
                        onError(itvException);
                    }
                }, pk);
            }

            @Override
            public void failure(IRequest request, Throwable e) {
                if (isDestroy)
                    return;
                if (DebugSwitch.isDebug())
                    Logger.e(PlayUrl.class.getSimpleName(), e.getMessage(), e);
                ItvException itvException;
                // Reports the EPG code that triggered ordering, or 2036 when none was recorded.
                if (epgErrorCode != 0) {
                    itvException = ItvException.createException(655, 2, epgErrorCode);
                } else {
                    itvException = ItvException.createException(655, 2, 2036);
                }
                onError(itvException);
            }

            @Override
            public int getErrorHeader() {
                return 3;
            }
        });
    }

    /**
     * After a purchase with code 0, orderCallback.play is asked to confirm. yes re-requests the
     * play address and routes the result through onSuccess, while no does nothing, so playCallback
     * receives no answer.
     */
    private void orderBuy(OrderInfo orderInfo) {

        if (isDestroy) return;

        new OrderBuyRequest(ctx, orderInfo, pk).request(new IRequest.AbsCallback() {

            @Override
            public void success(IRequest request) {
                if (isDestroy) {
                    return;
                }
                OrderBuyRequest orderBuyRequest = (OrderBuyRequest) request;

                if (orderBuyRequest.getCode() == 0) {
                    if (isDestroy)
                        return;
                    orderCallback.play(vedioInfo, new IUserActionHandler() {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public void yes() {
                            // 订购成功后再次请求播放地址
                            new PlayRetrofitRequest(id, sid, isTrailer, codid, pk).request(new IRequest.AbsCallback() {
                                @Override
                                public void success(IRequest request) {
                                    if (isDestroy)
                                        return;
                                    onSuccess((PlayRetrofitRequest) request);
                                }

                                @Override
                                public void failure(IRequest request, Throwable e) {
                                    if (isDestroy)
                                        return;
                                    if (DebugSwitch.isDebug())
                                        Logger.e(PlayUrl.class.getSimpleName(), e.getMessage(), e);
                                    PlayRetrofitRequest playUrlRequest = (PlayRetrofitRequest) request;
                                    // getErrorHeader here resolves to the inner callback, which
                                    // does not override it, so the outer callback's header of 3 is
                                    // not used.
                                    ItvException itvException = ItvException.createException(651,
                                            getErrorHeader(), playUrlRequest.getCode());
                                    onError(itvException);
                                }
                            });
                        }

                        @Override
                        public void no() {
                        }
                    });
                }
            }

            @Override
            public void failure(IRequest request, Throwable e) {
                if (isDestroy)
                    return;
                if (DebugSwitch.isDebug())
                    Logger.e(PlayUrl.class.getSimpleName(), e.getMessage(), e);
                // Errors that are already ItvException pass through unchanged; any other error
                // becomes 655 with header 3 and the purchase response code.
                if (e instanceof ItvException) {
                    onError((ItvException) e);
                } else {
                    OrderBuyRequest orderBuyRequest = (OrderBuyRequest) request;
                    ItvException itvException = ItvException.createException(655,
                            getErrorHeader(), orderBuyRequest.getCode());
                    onError(itvException);
                }
            }

            @Override
            public int getErrorHeader() {
                return 3;
            }
        });
    }

    /**
     * A result counts as valid when it has url and main domain, or an outsite URI. Trailer results
     * go straight to the callback and are never cached. Others are cached, when
     * CacheManager.PLAY_ON_OFF allows, under sid for pk 2 with a sid, otherwise under id. Invalid
     * results are reported as 651/2/3.
     */
    private void onSuccess(PlayRetrofitRequest request) {
        if (isDestroy) {
            return;
        }
        if (!StringUtils.isEmpty(request.getUrl()) && !StringUtils.isEmpty(request.getMainDomain())
                || !StringUtils.isEmpty(request.getOutsiteURI())) {
            // 如果有试看则不进行缓存
            if (isTrailer) {
                // 直接回调
                if (!isDestroy) {
                    if (playCallback != null) {
                        playCallback.playUrlSuccess(new UrlInfo(request));
                    }
                }
            } else {
                UrlInfo urlInfo = new UrlInfo(request);
                // 设置内存缓存
                if (CacheManager.PLAY_ON_OFF) {
                    // The same result is keyed by sid or id in this order, matching the lookup in
                    // request, where pk 2 reads the sid key.
                    if (!StringUtils.isEmpty(request.getSid()) && pk == 2) {
                        setCache(request.getSid(), urlInfo);
                    } else if (!StringUtils.isEmpty(request.getId())) {
                        setCache(request.getId(), urlInfo);
                    }
                }
                // 直接回调
                if (!isDestroy) {
                    if (playCallback != null) {
                        playCallback.playUrlSuccess(urlInfo);
                    }
                }
            }
        } else {
            if (DebugSwitch.isDebug())
                Logger.e(PlayUrl.class.getSimpleName(), "play url is null");
            onError(ItvException.createException(651, 2, 3));
        }
        // 销毁重用数据
        destroy();
    }

    /**
     * Only this instance's references are released; the static cache, refresh marks and
     * CURRENT_REQUEST are left as they are.
     */
    public void destroy() {
        orderCallback = null;
        ctx = null;
        id = null;
        sid = null;
        playCallback = null;
        vedioInfo = null;
        isDestroy = true;
    }

    /**
     * 刷新缓存，当缓存取到的时候如果有刷新标记则做刷新处理
     */
    private void refreshCache() {
        // The refresh only writes the cache and never checks isDestroy or calls playCallback; its
        // result serves the next read.
        new PlayRetrofitRequest(id, sid, isTrailer, codid, pk).request(new IRequest.RequestCallback() {

            @Override
            public void failure(IRequest request, Throwable e) {
                PlayRetrofitRequest playUrlRequest = (PlayRetrofitRequest) request;
                // Any failure code other than 651 deletes both the id and sid entries under the
                // current pk.
                if (playUrlRequest.getCode() != 651) {
                    setCache(playUrlRequest.getId(), null);
                    setCache(playUrlRequest.getSid(), null);
                }
            }

            @Override
            public void success(IRequest request) {
                PlayRetrofitRequest playUrlRequest = (PlayRetrofitRequest) request;
                // A single-bitrate result, with an outsite URI, is keyed by sid for pk 2 and
                // otherwise by id.
                if (!StringUtils.isEmpty(playUrlRequest.getOutsiteURI())) {
                    //单码率
                    UrlInfo urlInfo = new UrlInfo(playUrlRequest);
                    // 设置内存缓存
                    if (!StringUtils.isEmpty(playUrlRequest.getSid()) && pk == 2) {
                        setCache(playUrlRequest.getSid(), urlInfo);
                    } else if (!StringUtils.isEmpty(playUrlRequest.getId())) {
                        setCache(playUrlRequest.getId(), urlInfo);
                    }
                } else if (!StringUtils.isEmpty(playUrlRequest.getUrl())) {
                    //自适应码率
                    UrlInfo urlInfo = new UrlInfo(playUrlRequest);
                    // Adaptive-bitrate results need both url and main domain, and are keyed by id
                    // first, the reverse of the order used for outsite URIs.
                    if (StringUtils.isEmpty(urlInfo.getUrl()) || StringUtils.isEmpty(urlInfo.getMainDomain())) {
                        return;
                    }
                    if (!StringUtils.isEmpty(playUrlRequest.getId())) {
                        setCache(playUrlRequest.getId(), urlInfo);
                    } else if (!StringUtils.isEmpty(playUrlRequest.getSid())) {
                        setCache(playUrlRequest.getSid(), urlInfo);
                    }
                }
            }
        });
    }

    /**
     * Success may arrive synchronously inside request, from a cache, multicast or free-channel
     * hit, or later from a network callback; failures carry the pk set in onError.
     */
    public interface PlayCallback {
        /**
         * 获取URL成功
         *
         * @param url 包括主地址和辅助地址
         */
        void playUrlSuccess(UrlInfo url);

        /**
         * 获取URL失败
         *
         * @param t 错误详情
         */
        void playUrlFailure(ItvException t);
    }

    public static class UrlInfo implements Serializable {

        public String getMainDomain() {
            return mainDomain;
        }

        public String getSecondDomain() {
            return secondDomain;
        }

        public String getUrl() {
            return url;
        }

        public String getAspect() {
            return aspect;
        }

        private String mainDomain = null;
        private String secondDomain = null;
        private String url = null;
        private String aspect = null;
        private String outsiteURI = null;
        private boolean hlsDrm = false;
        private boolean multDrm = false;
        private long playTimeOut = 0L;
        private long copyrightEnd = 0L;
        private LiveChannelType channelType;
        private static final long serialVersionUID = 1L;

        @Override
        public String toString() {
            return "UrlInfo{" +
                    "mainDomain='" + mainDomain + '\'' +
                    ", secondDomain='" + secondDomain + '\'' +
                    ", url='" + url + '\'' +
                    ", aspect='" + aspect + '\'' +
                    ", outsiteURI='" + outsiteURI + '\'' +
                    ", hlsDrm=" + hlsDrm +
                    ", multDrm=" + multDrm +
                    ", playTimeOut=" + playTimeOut +
                    ", copyrightEnd=" + copyrightEnd +
                    ", channelType=" + channelType +
                    '}';
        }

        public long getCopyrightEnd() {
            return copyrightEnd;
        }

        public long getPlayTimeOut() {
            return playTimeOut;
        }

        public UrlInfo() {

        }

        /**
         * Copies every address and DRM field from the response but not channelType, which stays
         * null; a null request leaves all defaults.
         */
        public UrlInfo(PlayRetrofitRequest request) {
            if (request != null) {
                mainDomain = request.getMainDomain();
                secondDomain = request.getSencondDomain();
                url = request.getUrl();
                aspect = request.getAspect();
                outsiteURI = request.getOutsiteURI();
                hlsDrm = request.isHlsDrm();
                multDrm = request.isMultDrm();
                playTimeOut = request.getPlayTimeOut();
                copyrightEnd = request.getCopyrightEnd();
            }
        }

        public void setMainDomain(String mainDomain) {
            this.mainDomain = mainDomain;
        }

        public void setSecondDomain(String secondDomain) {
            this.secondDomain = secondDomain;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setAspect(String aspect) {
            this.aspect = aspect;
        }

        public String getOutsiteURI() {
            return outsiteURI;
        }

        public boolean isHlsDrm() {
            return hlsDrm;
        }

        public boolean isMultDrm() {
            return multDrm;
        }

        public void setMultDrm(boolean multDrm) {
            this.multDrm = multDrm;
        }

        public void setOutsiteURI(String outsiteURI) {
            this.outsiteURI = outsiteURI;
        }

        public LiveChannelType getChannelType() {
            return channelType;
        }

        public void setChannelType(LiveChannelType channelType) {
            this.channelType = channelType;
        }
    }

    /**
     * Pairs each play kind with a display name and a numeric value from 1 to 4.
     */
    public enum PlayKindType {
        // 默认
        DEFAULT("Default", 1),
        // 回看
        PLAYBACK("PlayBack", 2),
        // 时移
        TIMESHIFT("TimeShift", 3),
        // 下载点播
        DOWNLOAD("DownLoad", 4);

        public final String name;
        public final int value;

        PlayKindType(String name, int value) {
            this.name = name;
            this.value = value;
        }
    }

}
