/*
 * Holds the global channel list and the program authorization map, and serves lookup by id or
 * number plus channel up and down over that list. refresh starts an all-channel request and, when
 * multicast is supported, a program-authentication request; each RefreshCallback stores its own
 * result and calls finishRequest, and the last one to finish clears isRefresh and notifies the
 * caller once. Lookups that find CACHE empty start a refresh through checkCache and then carry on
 * with whatever CACHE holds at that moment. forceClearFromId removes a single channel and
 * remembers it as the offline one.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import android.os.Handler;
import android.util.Log;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.aaa.ProgramAuthenticate;
import cn.drarito.framework.vedio.api.v3.request.epg.AllChannelRetrofitRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import cn.drarito.mobile.tv.utils.StringUtils;

public class VedioMapping {

    /**
     * Channel order here is the order of the all-channel response; next and prev step through it
     * by index.
     */
    private static List<VedioDetailInfo> CACHE = new ArrayList<>();

    /**
     * Set while a refresh is in flight. refresh returns at once while it is set, and the last
     * request callback clears it.
     */
    private static volatile boolean isRefresh = false;

    /**
     * Requests still outstanding in the current refresh (1 or 2), with the first failure and its
     * error; all three are only changed under the class lock, which refresh and finishRequest
     * share.
     */
    private static int sPending = 0;
    private static boolean sRefreshFailed = false;
    private static Throwable sRefreshError = null;

    /**
     * Returns true only for the call that brings the count to zero. Example with multicast:
     * sPending is 2, authentication fails first (error kept, returns false), then all-channel
     * succeeds (count 0, returns true), so the caller gets failure with the authentication error.
     */
    private static synchronized boolean finishRequest(boolean failed, Throwable e) {
        if (failed && !sRefreshFailed) {
            sRefreshFailed = true;
            sRefreshError = e;
        }
        return --sPending == 0;
    }

    /**
     * Replaced by reference when an authentication response is non-empty; getAuths hands out the
     * live map.
     */
    private static Map<String, Object> AUTHS = new HashMap<>();

    private static VedioBaseInfo sOfflineVedioBaseInfo = null;

    private static void checkCache() {
        if (CACHE.isEmpty()) {
            refresh(null);
        }
    }

    /**
     * Empties nothing itself; it only starts a refresh, which is skipped while another is in
     * flight.
     */
    public static void clear() {
        refresh(null);
    }

    public static void clearOfflineVedioBaseInfo() {
        sOfflineVedioBaseInfo = null;
    }

    //全局
    public static VedioDetailInfo findById(String id) {

        // Unlike findByNumber and next/prev, this does not trigger a refresh when CACHE is empty.
        if (StringUtils.isEmpty(id)) {
            return null;
        }

        for (VedioDetailInfo info : CACHE) {
            if (id.equals(info.getId())) {
                return info;
            }
        }
        return null;
    }

    public static VedioDetailInfo findByNumber(String number) {

        if (StringUtils.isEmpty(number)) {
            return null;
        }

        // Numbers are compared as integers, so "007" matches "7"; a number that is not a valid
        // integer makes Integer.valueOf throw NumberFormatException.
        checkCache();

        int num;
        for (VedioDetailInfo info : CACHE) {
            if (!StringUtils.isEmpty(info.getNumber())) {
                num = Integer.valueOf(info.getNumber());
                if (Integer.valueOf(number) == num) {
                    return info;
                }
            }

        }
        return null;
    }

    public static void forceClear() {
        Log.i("itvapp", "VedioMapping forceClear");
        // While not online the last list and authorizations are kept rather than cleared.
        if (LocalCache.getOfflineState() != LocalCache.OfflineState.ONLINE) {
            Log.i("itvapp", "VedioMapping do not forceClear : LocalCache isOffline");
            return;
        }
        CACHE.clear();
        AUTHS.clear();
    }

    /**
     * Records the channel as offline and removes the first cached entry with the same id, leaving
     * the rest in place.
     */
    public static void forceClearFromId(VedioBaseInfo offlineVedioBaseInfo) {
        sOfflineVedioBaseInfo = offlineVedioBaseInfo;
        if (!CACHE.isEmpty()) {
            String offlineId = offlineVedioBaseInfo.getId();
            Iterator<VedioDetailInfo> iterator = CACHE.iterator();
            while (iterator.hasNext()) {
                VedioDetailInfo vedioDetailInfo = iterator.next();
                if (StringUtils.equals(offlineId, vedioDetailInfo.getId())) {
                    Log.i("itvapp", "Cache forceClear : " + offlineVedioBaseInfo.getName());
                    iterator.remove();
                    break;
                }
            }
        }
    }

    public static Map<String, Object> getAuths() {
        return AUTHS;
    }

    public static List<VedioDetailInfo> getCACHE() {
        return CACHE;
    }

    public static VedioBaseInfo getOfflineVedioBaseInfo() {
        return sOfflineVedioBaseInfo;
    }

    /**
     * Orders by numeric channel number with empty numbers last: "12" against "3" gives 9, so 3
     * sorts first, and "5" against "" gives -1.
     */
    public static Comparator<VedioBaseInfo> comparator = new Comparator<VedioBaseInfo>() {
        @Override
        public int compare(VedioBaseInfo o1, VedioBaseInfo o2) {
            String num1 = o1.getNumber();
            String num2 = o2.getNumber();
            if (StringUtils.isEmpty(num1) || StringUtils.isEmpty(num2)) {
                return StringUtils.isEmpty(num1) ? (StringUtils.isEmpty(num2) ? 0 : 1) : -1;
            }
            return Integer.parseInt(num1) - Integer.parseInt(num2);
        }
    };

    /**
     * Inserts the given channel into a number-sorted copy of CACHE so its neighbours can be found
     * even though it is not in CACHE; Collections.sort is stable, so channels with equal numbers
     * keep their cached order.
     */
    private static List<VedioBaseInfo> getTempList(VedioBaseInfo vedioBaseInfo) {
        List<VedioBaseInfo> tempList = new ArrayList();
        tempList.addAll(CACHE);
        tempList.add(vedioBaseInfo);
        Collections.sort(tempList, comparator);
        return tempList;
    }

    /****************************************
     *
     * 切换频道
     *
     ****************************************/
    public static VedioDetailInfo next(VedioBaseInfo vod) {

        // A channel found in CACHE steps to the following entry and wraps around: with 3 entries,
        // index 2 becomes 3, which wraps to 0.
        if (vod == null || StringUtils.isEmpty(vod.getId())) {
            return null;
        }

        String id = vod.getId();

        int index = -1;

        checkCache();

        for (int i = 0; i < CACHE.size(); i++) {
            if (id.equals(CACHE.get(i).getId())) {
                index = i;
                break;
            }
        }

        // A channel missing from a non-empty CACHE falls back to number order through nextInfo.
        if (index < 0) {
            if (CACHE.isEmpty()) {
                return null;
            } else {
                return nextInfo(vod);
            }
        }

        index++;

        if (index < 0) // --> out of int range
        {
            index = CACHE.size() - 1;
        }

        if (index == CACHE.size()) {
            index = 0;
        }

        return CACHE.get(index);
    }

    private static VedioDetailInfo nextInfo(VedioBaseInfo vedioBaseInfo) {
        if (vedioBaseInfo == null) {
            return null;
        }
        VedioDetailInfo next = null;
        List<VedioBaseInfo> tempList = getTempList(vedioBaseInfo);
        // indexOf uses equals, so it finds the inserted channel or an equal one earlier in the
        // list. Example: cached numbers 1, 3, 5 and a channel numbered 4 give 1, 3, 4, 5, index 2,
        // next number 5, which is then looked up in CACHE by id.
        int curIndex = tempList.indexOf(vedioBaseInfo);
        int nextIndex = curIndex + 1;
        if (nextIndex >= tempList.size()) {
            nextIndex = 0;
        }
        VedioBaseInfo nextVedioBaseInfo = tempList.get(nextIndex);
        if (nextVedioBaseInfo != null) {
            String id = nextVedioBaseInfo.getId();
            for (VedioDetailInfo info : CACHE) {
                if (StringUtils.equals(id, info.getId())) {
                    next = info;
                    break;
                }
            }

        }
        return next;
    }

    private static VedioDetailInfo preInfo(VedioBaseInfo vedioBaseInfo) {
        if (vedioBaseInfo == null) {
            return null;
        }
        VedioDetailInfo pre = null;
        List<VedioBaseInfo> tempList = getTempList(vedioBaseInfo);
        int curIndex = tempList.indexOf(vedioBaseInfo);
        // Same lookup stepping backwards: numbers 1, 3, 5 with a channel numbered 0 give index 0,
        // which wraps to the last entry, number 5.
        int nextIndex = curIndex - 1;
        if (nextIndex < 0) {
            nextIndex = tempList.size() - 1;
        }
        VedioBaseInfo nextVedioBaseInfo = tempList.get(nextIndex);
        if (nextVedioBaseInfo != null) {
            String id = nextVedioBaseInfo.getId();
            for (VedioDetailInfo info : CACHE) {
                if (StringUtils.equals(id, info.getId())) {
                    pre = info;
                    break;
                }
            }

        }
        return pre;
    }

    public static VedioDetailInfo prev(VedioBaseInfo vod) {

        if (vod == null || StringUtils.isEmpty(vod.getId())) {
            return null;
        }

        String id = vod.getId();

        int index = -1;

        checkCache();

        for (int i = 0; i < CACHE.size(); i++) {
            if (id.equals(CACHE.get(i).getId())) {
                index = i;
                break;
            }
        }

        if (index < 0) {
            if (CACHE.isEmpty()) {
                return null;
            } else {
                return preInfo(vod);
            }
        }

        // Index 0 becomes -1, which the check below turns into the last entry.
        index--;

        if (index < 0) // --> out of int range
        {
            index = CACHE.size() - 1;
        }

        if (index == CACHE.size()) {
            index = 0;
        }

        return CACHE.get(index);
    }

    /****************************************
     *
     * 全局
     *
     ****************************************/
    public static void randomRefreshCache() {
        // Waits a random 0 to max-1 seconds (max defaults to 30) before refreshing. new Handler()
        // binds to the calling thread's Looper, so this must run on a thread that has one.
        Random random = new Random();
        int max = ItvContext.getParmInt("cn.drarito.api.config.parm.LOGIN_RANDOM_MAX_SEED", 30);
        int time = random.nextInt(max);
        Logger.d("itvapp", "VideoMapping after randomTime=" + time + "s randomRefreshCache");
        new Handler().postDelayed(() -> refresh(null), time * 1000);
    }

    public synchronized static void refresh(ICallback callback) {

        if (callback == null) {
            callback = ICallback.EMPTY;
        }

        // Only one refresh runs at a time; a call made during one returns without calling start()
        // or any other callback method.
        if (isRefresh) {
            return;
        }
        isRefresh = true;

        if (DebugSwitch.isDebug()) {
            Log.d(VedioMapping.class.getSimpleName(), "===VedioMappingRefresh===");
        }

        callback.start();
        callback.loading();

        Log.i("itvapp", "AllChannel request start******************");
        boolean multicast = VideoSdk.getSupportMulticast() == 1;
        // Shared state is reset and the count set before any request starts, so a request that
        // completes at once is counted against the right total.
        sRefreshFailed = false;
        sRefreshError = null;
        sPending = multicast ? 2 : 1;
        RefreshCallback refreshCallback = new RefreshCallback(callback, RefreshCallback.TAG_ALLCHANNEL);
        new AllChannelRetrofitRequest().request(refreshCallback);
        // With multicast support, two requests share one callback. It sees success or failure
        // and end() once, after both requests finish, and isRefresh is cleared then.
        if (multicast) {
            ProgramAuthenticate programAuthenticate = new ProgramAuthenticate(ItvContext.getParm("cn.drarito.api.config.auth.USER_TOKEN"));
            RefreshCallback callback1 = new RefreshCallback(callback, RefreshCallback.TAG_PROGRAM_AUTHENTICATE);
            programAuthenticate.request(callback1);
        }

    }

    /**
     * The tag chooses which response type success casts to and where its result is stored.
     */
    public static class RefreshCallback implements IRequest.RequestCallback {
        private ICallback callback = null;
        private static final int TAG_ALLCHANNEL = 1;
        private static final int TAG_PROGRAM_AUTHENTICATE = 2;
        private int tag;

        public RefreshCallback(ICallback callback, int tag) {
            this.callback = callback;
            this.tag = tag;
        }

        @Override
        public void failure(IRequest request, Throwable e) {
            complete(true, e);
        }

        private void complete(boolean failed, Throwable e) {
            if (!finishRequest(failed, e)) {
                return;
            }
            // isRefresh is cleared before notifying, so a caller that starts refresh again from
            // its callback is not turned away.
            boolean anyFailed = sRefreshFailed;
            Throwable error = sRefreshError;
            isRefresh = false;
            if (anyFailed) {
                callback.failure(error);
            } else {
                // The caller receives this RefreshCallback, not the finished request.
                callback.success(this);
            }
            callback.end();
        }

        @Override
        public void success(IRequest request) {
            if (tag == TAG_ALLCHANNEL) {
                AllChannelRetrofitRequest allChannelRequest = (AllChannelRetrofitRequest) request;
                List<VedioDetailInfo> list = allChannelRequest.getList();
                // A null or empty list keeps the previous channels but still counts as a
                // successful request.
                if (list != null && !list.isEmpty()) {
                    Logger.i("itvapp", "AllChannel not empty，update AllChannel");
                    CACHE.clear();
                    CACHE.addAll(list);
                    Logger.i("itvapp", "AllChannel add cache success");
                }
            } else if (tag == TAG_PROGRAM_AUTHENTICATE) {
                ProgramAuthenticate programAuthenticate = (ProgramAuthenticate) request;
                Map<String, Object> authenticateData = programAuthenticate.getAuths();
                if (!authenticateData.isEmpty()) {
                    AUTHS = authenticateData;
                    Logger.i("itvapp", "ProgramAuthenticate request not empty，update AUTHS");
                } else {
                    Log.i("itvapp", "ProgramAuthenticate request empty,not update AUTHS");
                }
            }
            complete(false, null);
        }

    }

}
