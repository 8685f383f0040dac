/*
 * Caches each group's channel list by group id and hands it to an ICallback, requesting it from
 * the network when the group has nothing stored. load always calls start(), then answers from
 * LOVE_CHANNEL, from CACHE, or by issuing a VedioListRetrofitRequest whose Callback filters the
 * result, updates CACHE and REFRESH and reports back. clear keeps the stored lists but marks every
 * cached group stale, so the next load answers at once and also refetches in the background.
 * forceClear drops all stored state.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.VedioListRetrofitRequest;
import cn.drarito.framework.vedio.enums.VedioType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.drarito.mobile.tv.utils.StringUtils;

public class VedioListDAO {

    /**
     * Lists keyed by group id; this class only puts non-empty lists here, so an empty entry can
     * only come from outside.
     */
    public static Map<String, List<VedioBaseInfo>> CACHE = new HashMap<>();

    private static Map<VedioBaseInfo, Integer> LOVE_CHANNEL = new HashMap<>();

    /**
     * Group ids whose stored list is stale; load still serves the old list but starts a background
     * request, and the id is removed only when that request returns a non-empty list.
     */
    private static Set<String> REFRESH = new HashSet<>();

    private VedioListDAO(){}

    /**
     * Mark all cached groups as needing refresh
     */
    public static void clear() {
        // Built from the current keys so that only groups that already have a list are flagged;
        // the lists themselves stay in CACHE.
        REFRESH.clear();
        REFRESH.addAll(CACHE.keySet());
        LOVE_CHANNEL.clear();
    }

    public static void forceClear() {
        CACHE.clear();
        REFRESH.clear();
        LOVE_CHANNEL.clear();
    }

    /**
     * 加载分组下频道列表
     *
     * 我喜欢的频道: success回调为Map<VedioBaseInfo, Integer>, 其他分组: success回调为List<VedioBaseInfo>
     */
    public static void load(GroupInfo group, ICallback callback) {

        // Replacing null with ICallback.EMPTY lets every later step call the callback without null
        // checks.
        if (callback == null) {
            callback = ICallback.EMPTY;
        }

        callback.start();

        if (group == null || StringUtils.isEmpty(group.getId())) {
            callback.failure(new NullPointerException("group is null"));
            callback.end();
            return;
        }

        // The favourite-channel group answers with the LOVE_CHANNEL map instead of a list, and
        // only when that map is non-empty; otherwise it goes down the normal list path.
        if (group.getId().equals(ItvContext.getParm("cn.drarito.api.config.parm.LOVE_CHANNEL_ID"))) {
            if (LOVE_CHANNEL != null && LOVE_CHANNEL.size() > 0) {
                callback.success(LOVE_CHANNEL);
                callback.end();
                return;
            }
        }

        List<VedioBaseInfo> list = CACHE.get(group.getId());

        // Nothing stored: the Callback reports success or failure and end() when the request
        // finishes, so load returns here without calling end() itself.
        if (list == null || list.isEmpty()) {
            callback.loading();
            new VedioListRetrofitRequest(group)
                    .request(new Callback(group, callback));
            return;
        }

        // Stale but present: the refetch uses ICallback.EMPTY so this caller is not notified
        // twice; the caller gets the old list now and the next load sees the new one.
        if (REFRESH.contains(group.getId())) {
            new VedioListRetrofitRequest(group)
                    .request(new Callback(group, ICallback.EMPTY));
        }

        callback.success(list);
        callback.end();

    }

    /**
     * Adapts a list request to the caller's ICallback for one group, always finishing with end()
     * after success or failure.
     */
    public static class Callback implements IRequest.RequestCallback {

        public ICallback callback = null;

        public GroupInfo group = null;

        public Callback(GroupInfo group, ICallback callback) {
            this.group = group;
            this.callback = callback;
        }

        @Override
        public void failure(IRequest request, Throwable e) {
            callback.failure(e);
            callback.end();
        }

        @Override
        public void success(IRequest request) {

            // The cast relies on this callback only being passed to a VedioListRetrofitRequest, as
            // load does.
            VedioListRetrofitRequest listRequest = (VedioListRetrofitRequest) request;

            String groupId = listRequest.getGroup().getId();
            List<VedioBaseInfo> list = listRequest.getList();

            // An empty result reaches the caller as an empty list but leaves CACHE and REFRESH
            // untouched, so a stale group stays flagged and keeps its old list.
            if (list == null || list.isEmpty()) {
                callback.success(Collections.emptyList());
                callback.end();
                return;
            }

            //更新点播信息
            if (group.isChannelOnDemand()) {
                // The iterator's remove is used because the list is changed while it is walked;
                // LINK_VOD entries are dropped and the group's on-demand info is set as the
                // entries' parent.
                for (Iterator<VedioBaseInfo> it = list.iterator(); it.hasNext(); ) {
                    VedioBaseInfo info = it.next();
                    //过滤掉连续剧连接
                    if (VedioType.LINK_VOD == info.getType()) {
                        it.remove();
                    }
                    //统一剧集信息
                    info.setParent(group.getChannelOnDemandInfo());
                }
            }


            REFRESH.remove(groupId);

            // Results are stored only when EPG caching is on and the device is online; otherwise
            // only this caller receives them, and an older stored list is dropped.
            if (CacheManager.EPG_ON_OFF &&
                    LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE) {
                CACHE.put(groupId, list);
            } else {
                CACHE.remove(groupId);
            }

            callback.success(list);
            callback.end();

        }

    }

}
