/*
 * Keeps live schedule lists in memory, one per channel and day, and walks them to find the next
 * programme or the playback item next to the current one. load is the single entry point: it
 * returns a cached list keyed by channel id and formatted day, or issues a ScheduleRetrofitRequest
 * whose Callback stores the result, notifies registered ScheduleWatcher instances and passes the
 * channel info to VedioDetailDAO. CACHE and REFRESH are shared static state: clear marks cached
 * keys stale, while forceClear drops entries. FindNextSchedule, FindNextDaySchedule, NextPlayBack
 * and PrePlayBack all build on load and report through an ICallback, normally as start, loading,
 * success or failure, then end.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.ScheduleRetrofitRequest;
import cn.drarito.framework.vedio.exception.ItvException;

import time.Clock;

import time.DateFormats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * 节目单（直播）
 */
public class ScheduleDAO {

	/**
     * 节目单<br>
     * KEY：频道ID ^ 日期 <br>
     * VALUE： List<VedioScheduleInfo> <br>
	 */
  private static Map<String, List<VedioScheduleInfo>> CACHE = Collections.synchronizedMap(new HashMap<String, List<VedioScheduleInfo>>());
  /**
   * Keys whose cached list is stale. load still returns the cached list for such a key but also
   * starts a background request, and a successful response removes the key from this set.
   */
  private static Set<String> REFRESH = Collections.synchronizedSet(new HashSet<String>());

    //1.只要注册 才会 收到消息
    //2.注意! 最后必须自行注销,否则后果自负
    private static List<ScheduleWatcher> scheduleWatchers = new ArrayList<ScheduleWatcher>();

    /**
     * Blocks instantiation from outside; every entry point is static.
     */
    private ScheduleDAO() {

    }

    /**
     * A watcher stays registered until removeScheduleWatcher is called with the same object. A
     * watcher added twice is notified twice and must be removed twice, since ArrayList.remove
     * drops only the first match.
     */
    public static void addScheduleWatcher(ScheduleWatcher scheduleWatcher){
        scheduleWatchers.add(scheduleWatcher);
    }

    public static void removeScheduleWatcher(ScheduleWatcher scheduleWatcher){
        scheduleWatchers.remove(scheduleWatcher);
    }

    /**
     * Called from Callback.success only after a fetched list has been put into CACHE. Each watcher
     * receives the list and its key, in registration order.
     */
    public static void notifyScheduleChange(List<VedioScheduleInfo> schedules, String key){
        for(ScheduleWatcher w : scheduleWatchers){
            w.haveNewSchedules(schedules, key);
        }
    }

    /**
     * Soft clear: cached lists stay and are still returned, but every key present now is marked
     * stale, so the next load of it also refetches. Keys cached after this call are not marked.
     */
    public static void clear() {
        REFRESH.clear();
        REFRESH.addAll(CACHE.keySet());
    }

    /**
     * Hard clear: the next load of any key finds nothing cached and waits for the network.
     */
    public static void forceClear() {
        CACHE.clear();
        REFRESH.clear();
    }

    /**
     * Builds the key shared by CACHE and REFRESH. Example: id 42 with day string D gives 42^D, id
     * 42 with an empty day gives 42, and an empty id gives the empty string whatever the day.
     */
    public static String key(String id, String date) {
        if (StringUtils.isEmpty(id)) {
            return "";
        }
        if (StringUtils.isEmpty(date)) {
            return id;
        }
        return id + "^" + date;
    }

    /**
     * 查询指定日期的节目单
     */
    public static void load(VedioBaseInfo info, Date date, ICallback callback) {
        // A null callback becomes a no-op, so the rest of the method can call it without checks.
        if (callback == null) {
            callback = ICallback.EMPTY;
        }
        callback.start();
        if (info != null && !StringUtils.isEmpty(info.getId()) && date != null) {
            // The same day string is used for the key and for the request, so the response in
            // Callback rebuilds the key that load looked up.
            String d = DateFormats.yyyyMMdd_E().format(date);
            String key = key(info.getId(), d);
            List<VedioScheduleInfo> list = CACHE.get(key);
            // An empty cached list counts as a miss and triggers a foreground request.
            if (list != null && !list.isEmpty()) {
                if (REFRESH.contains(key)) {
                    // Stale entry: a refresh is fired with a no-op callback, so its result only
                    // reaches the cache and the watchers, while the caller gets the current cached
                    // list right away.
                    new ScheduleRetrofitRequest(info, info.getId(), d).request(new Callback(ICallback.EMPTY));
                }
                // updatePlaybackTag changes the cached items in place, so its marks stay in CACHE.
                callback.success(updatePlaybackTag(list));
                callback.end();
            } else {
                callback.loading();
                // On a miss the caller waits for the request, and Callback ends the caller's
                // callback.
                new ScheduleRetrofitRequest(info, info.getId(), d).request(new Callback(callback));
            }
        } else {
            // A missing info, id or date gives failure then end, with no request.
            callback.failure(new IllegalAccessError());
            callback.end();
        }
    }

    /**
     * Adapts request results to an ICallback. Within this class it is the only code that writes
     * schedule lists into CACHE.
     */
    public static class Callback implements IRequest.RequestCallback {

        public ICallback callback = null;

        public Callback(ICallback callback) {
            this.callback = callback;
        }

        @Override
        public void failure(IRequest request, Throwable e) {
            // A failed schedule request is reported to the caller as success, with the partial
            // list the request holds or, when it has none, the list from createFailSchedules.
            // Neither list is cached. Any other request type is passed on as failure.
            if (request instanceof ScheduleRetrofitRequest) {
                // 替换为暂无直播信息
                ScheduleRetrofitRequest scheduleRequest = (ScheduleRetrofitRequest) request;
                List<VedioScheduleInfo> list = scheduleRequest.getScheduleList();

                if (list == null || list.size() <= 0) {
                    list = scheduleRequest.createFailSchedules();
                }
                callback.success(list);
                callback.end();
            } else {
                callback.failure(e);
                callback.end();
            }
        }

        @Override
        public void success(IRequest request) {
            // The request is cast to ScheduleRetrofitRequest without a check. The key is rebuilt
            // from the request's own id and date, so it matches the one load computed.
            ScheduleRetrofitRequest scheduleRequest = (ScheduleRetrofitRequest) request;
            List<VedioScheduleInfo> list = scheduleRequest.getScheduleList();
            if (list != null && !list.isEmpty()) {
                String key = ScheduleDAO.key(scheduleRequest.getId(), scheduleRequest.getDate());
                // The stale mark and the old entry are both removed first. If the condition below
                // is false, the key stays uncached and the next load goes to the network again.
                REFRESH.remove(key);
                CACHE.remove(key);
                //不是离线模式且配置了离线缓存,就加速节目单缓存
                if (CacheManager.PLAY_ON_OFF && LocalCache.getOfflineState() != LocalCache.OfflineState.OFFLINE) {
                    CACHE.put(key, list);
                    notifyScheduleChange(list, key);
                }
                callback.success(updatePlaybackTag(list));

                // Passes the request's channel info to VedioDetailDAO.changeCache, which caches it
                // only when it has a group.
                VedioDetailDAO.changeCache(scheduleRequest.getInfo());

            } else {
                // A null or empty list leaves CACHE and REFRESH untouched and reports success with
                // null, so callers must handle null.
                callback.success(null);
            }
            callback.end();
        }

    }

    /**
     * Marks each item whose end timestamp is at or before Clock.toInt() as playback. Flags are
     * only set to true here, never reset. Example: with the clock at 500, an item ending at 500 is
     * marked and one ending at 501 is not.
     */
    private static List<VedioScheduleInfo> updatePlaybackTag(List<VedioScheduleInfo> list) {
        int time = Clock.toInt();
        for (VedioScheduleInfo i : list) {
            if (i.getEndTimestamp() <= time) {
                i.setPlayback(true);
            }
        }
        return list;
    }

    public static final int indexCurrent(List<VedioScheduleInfo> list) {
        return indexCurrent(list, Clock.toInt());
    }

    /**
     * Same search with a time given by the caller, in the same units as the item timestamps.
     */
    public static final int indexCurrentFromPlayTime(List<VedioScheduleInfo> list, int playTime) {
        return indexCurrent(list, playTime);
    }

    /**
     * 查找当前节目 -1为找不到，有效值大于等于0
     */
    public static final int indexCurrent(List<VedioScheduleInfo> list, int time) {
        // The start is inclusive, the end is exclusive, and the first match in list order wins.
        // Example: for items 100 to 200 and 200 to 300, time 200 gives index 1 and time 300 gives
        // -1.
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                VedioScheduleInfo item = list.get(i);
                if (time >= item.getStartTimestamp() && time < item.getEndTimestamp()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 获取下一个节目
     * @param current
     * @param callback
     */
    public static void nextSchedule(VedioScheduleInfo current, ICallback callback) {
        nextSchedule(current, callback, null);
    }

    /**
     * 获取下一个节目,并可以附带一个列表
     *
     * @param current 当前
     * @param callback 回调
     * @param serverList 附带列表
     */
    public static void nextSchedule(VedioScheduleInfo current, ICallback callback,List<VedioScheduleInfo> serverList) {
        // Each call makes a new FindNextSchedule, but its static fields are overwritten by every
        // call.
        new FindNextSchedule().find(current,callback,serverList);
    }

    /**
     * 上个点播
     * @param current
     * @param callback
     */
    public static void prePlayback(VedioScheduleInfo current, ICallback callback) {
        new PrePlayBack(current,callback).pre();
    }

    /**
     * 下个点播
     * @param current
     * @param callback
     */
    public static void nextPlayback(VedioScheduleInfo current, ICallback callback) {
        new NextPlayBack(current,callback).next();
    }

    /**
     * 获取下一个节目
     */
    public static class FindNextSchedule {
        /**
         * Static: every find overwrites them; the load callback below uses its own copies.
         */
        public static ICallback callback;
        public static VedioScheduleInfo current;

        /**
         * Finds the item after current. With a non-empty serverList it searches that list at once;
         * otherwise it loads current's day through load and searches the result. current is
         * located with indexOf, so matching depends on VedioScheduleInfo equality. When current is
         * last, or is absent and nothing airs just after its end, FindNextDaySchedule takes over.
         */
        public void find(VedioScheduleInfo current, ICallback callback,List<VedioScheduleInfo> serverList) {
            if (callback == null) {
                callback = ICallback.EMPTY;
            }
            // A null current fails before start and loading are called.
            if (current == null) {
                callback.failure(new NullPointerException("Current schedule is null"));
                callback.end();
                return;
            }
            FindNextSchedule.current = current;
            FindNextSchedule.callback = callback;

            // start and loading reach the caller only here. The start that load makes goes to the
            // anonymous callback below, not to cb.
            callback.start();
            callback.loading();

            if (serverList!=null && serverList.size()>0){
                // Example: with current at index 2 of 5 items, index 3 is returned; at index 4 the
                // next day is searched.
                int index = serverList.indexOf(current);
                if (index >= 0) {
                    index ++;
                    if (index < serverList.size()) {
                        callback.success(serverList.get(index));
                        callback.end();
                    }else{
                        new FindNextDaySchedule().find(FindNextSchedule.current,FindNextSchedule.callback);
                    }
                }else{
                    //失效数据
                    //清理缓存
                    forceClear(current);
                    // current is not in the list, so the cache for it and its parent is dropped.
                    // The item airing one time unit after current's end is returned, or the next
                    // day is searched when none airs then.
                    int next = ScheduleDAO.indexCurrent(serverList,FindNextSchedule.current.getEndTimestamp() +  1);
                    if (next >= 0) {
                        callback.success(serverList.get(next));
                        callback.end();
                    } else {
                        new FindNextDaySchedule().find(current, callback);
                    }
                }
                return;
            }

            final ICallback cb = callback;
            final VedioScheduleInfo cur = current;
            //当前天的下一节目
            ScheduleDAO.load(current.getParent(),current.getStartTime(), new ICallback.AbsCallback(){
                @Override
                public void failure(Throwable t) {
                    // Failures from load, including a bad parent or date, reach cb as failure.
                    cb.failure(t);
                    cb.end();
                }

                @SuppressWarnings("unchecked")
                @Override
                public void success(Object t) {
                    List<VedioScheduleInfo> list = (List<VedioScheduleInfo>) t;
                    if (list != null && !list.isEmpty()) {
                        int index = list.indexOf(cur);
                        if (index >= 0) {
                            index ++;
                            if (index < list.size()) {
                                cb.success(list.get(index));
                                cb.end();
                            }else{
                                new FindNextDaySchedule().find(cur,cb);
                            }
                        }else{
                            //失效数据
                            //清理缓存
                            ScheduleDAO.forceClear(cur);
                            int next = ScheduleDAO.indexCurrent(list,cur.getEndTimestamp() +  1);
                            if (next >= 0) {
                                cb.success(list.get(next));
                                cb.end();
                            } else {
                                new FindNextDaySchedule().find(cur,cb);
                            }
                        }
                    }else {
                        //服务器没有数据，直接返回失败
                        cb.failure(new NullPointerException("schedule list is null"));
                        cb.end();
                    }
                }

            });
        }

    }

    /**
     * 获取下一天第一个节目
     */
    public static class FindNextDaySchedule {
        public ICallback callback;
        public VedioScheduleInfo current;

        /**
         * Loads the day after current's start and returns that day's first item. If current also
         * appears in that list, the item after it is returned instead, and it is a failure when
         * current is the last item there.
         */
        public void find(VedioScheduleInfo current, ICallback callback) {
            if (callback == null) {
                callback = ICallback.EMPTY;
            }
            if (current == null) {
                callback.failure(new NullPointerException("Current schedule is null"));
                callback.end();
                return;
            }
            this.current = current;
            this.callback = callback;

            // Calendar rolls over month and year, so the last day of a month moves to the first of
            // the next.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(current.getStartTime());
            calendar.add(Calendar.DATE, 1);

            //下一天的所有节目信息
            ScheduleDAO.load(this.current.getParent(), calendar.getTime(), new ICallback.AbsCallback() {

                @SuppressWarnings("unchecked")
                @Override
                public void success(Object t) {
                    List<VedioScheduleInfo> list = (List<VedioScheduleInfo>) t;
                    if (list != null && !list.isEmpty()) {
                        // These instance fields hold this call's arguments, because each
                        // FindNextDaySchedule is created for a single find.
                        int index = list.indexOf(FindNextDaySchedule.this.current);
                        if (index >= 0) {
                            index ++;
                            if (index < list.size()) {
                                FindNextDaySchedule.this.callback.success(list.get(index));
                                FindNextDaySchedule.this.callback.end();
                            }else{
                                FindNextDaySchedule.this.callback.failure(new NullPointerException("Next day schedule is error"));
                                FindNextDaySchedule.this.callback.end();
                            }
                        }else{
                            FindNextDaySchedule.this.callback.success(list.get(0));
                            FindNextDaySchedule.this.callback.end();
                        }
                    }else {
                        // A null list, which Callback.success reports for an empty response, also
                        // ends here as failure.
                        FindNextDaySchedule.this.callback.failure(new NullPointerException("Next day schedule is empty"));
                        FindNextDaySchedule.this.callback.end();
                    }
                }

                @Override
                public void failure(Throwable t) {
                    FindNextDaySchedule.this.callback.failure(t);
                    FindNextDaySchedule.this.callback.end();
                }
            });
        }

    }

    /**
     * 获取当前节目的下一个点播信息
     */
    public static class NextPlayBack {

        private VedioScheduleInfo nowSchedule;
        private ICallback callback;

        public NextPlayBack(VedioScheduleInfo nowSchedule, ICallback callback) {
            this.nowSchedule = nowSchedule;
            this.callback = callback;
        }

        /**
         * Loads the day containing nowSchedule's end time and walks forward from nowSchedule,
         * skipping items that are not displayed or not usable. An own-created item, the end of the
         * list, or not finding nowSchedule gives null.
         */
        public void next() {
            callback.start();
            callback.loading();
            ScheduleDAO.load(nowSchedule.getParent(), nowSchedule.getEndTime(), new ICallback.AbsCallback() {

                @SuppressWarnings("unchecked")
                @Override
                public void success(Object t) {
                    List<VedioScheduleInfo> list = (List<VedioScheduleInfo>) t;
                    VedioScheduleInfo info = null;
                    if (list != null && list.size() > 0) {
                        int index = list.indexOf(nowSchedule);
                        if (index >= 0) {
                            // Example: if nowSchedule is followed by B (hidden) and then C
                            // (usable), B is skipped and C is chosen. If B is own-created instead,
                            // the result is null even though C follows.
                            while (true) {
                                index++;
                                if (index < list.size()) {
                                    info = list.get(index);
                                    if (info.isOwnCreate()) {
                                        info = null;
                                        break;
                                    }
                                    if (!info.isDisp() || !info.isUse()) {
                                        continue;
                                    }
                                } else{
                                    info = null;//到了数组边界，返回空节目
                                }
                                break;
                            }
                        }
                        if (info != null) {
                            int time = Clock.toInt();
                            // A result that is airing now is dropped. This check takes the start
                            // as exclusive and the end as inclusive, the reverse of indexCurrent.
                            if (info.getStartTimestamp() < time && time <= info.getEndTimestamp()) {
								//如果这个节目现在正在播放，那么下一个是空节目
                                info = null;
                            }
                        }
                    }
                    // Nothing found is still reported as success with null; only a load failure
                    // reaches failure.
                    callback.success(info);
                    callback.end();
                }

                @Override
                public void failure(Throwable t) {
                    callback.failure(t);
                    callback.end();
                }

            });

        }

    }

    /**
     * 获得当前节目的上一个点播信息
     */
    public static class PrePlayBack {

        private VedioScheduleInfo nowSchedule;
        private ICallback callback;

        public PrePlayBack(VedioScheduleInfo nowSchedule, ICallback callback) {
            this.nowSchedule = nowSchedule;
            this.callback = callback;
        }

        /**
         * Returns only the item directly before nowSchedule, with no skipping: if that item is
         * hidden, unusable or own-created, the result is null. When nowSchedule is first or not
         * found, indexOf gives 0 or -1, and the result is also null.
         */
        public void pre() {
            callback.start();
            callback.loading();
            ScheduleDAO.load(nowSchedule.getParent(), nowSchedule.getEndTime(), new ICallback.AbsCallback() { // 当天所有节目信息

                @SuppressWarnings("unchecked")
                @Override
                public void success(Object t) {
                    List<VedioScheduleInfo> list = (List<VedioScheduleInfo>) t;
                    VedioScheduleInfo info = null;
                    if (list != null && list.size() > 0) {
                        int index = list.indexOf(nowSchedule);
                        if (index - 1 >= 0) {
                            index--;
                            info = list.get(index);
                            if (!info.isDisp() || !info.isUse() || info.isOwnCreate()) {
                                info = null;
                            }
                        }
                    }
                    callback.success(info);
                    callback.end();
                }

                @Override
                public void failure(Throwable t) {
                    // A load failure becomes success with null after the base handling, so callers
                    // of prePlayback get failure only if the base class reports one.
                    super.failure(t);
                    callback.success(null);
                    callback.end();
                }

            });
        }

    }

    /**
     * Takes its error and display codes from an exception built by ItvException.createException,
     * not from constructor arguments.
     */
    public static class CacheErrorException extends ItvException {
        private static final long serialVersionUID = 1L;
        public CacheErrorException() {
            ItvException e = ItvException.createException(656, 2, 5);
            this.errorCode = e.getErrorCode();
            this.displayCode = e.getDisplayCode();
        }
    }

    /**
     * 清缓存
     */
    public static void forceClear(VedioBaseInfo info) {
        // Drops cached and stale entries for the parent's id first, then for the item's own id. A
        // null parent only skips the first step.
        if(info == null){
            return;
        }

        VedioBaseInfo parent = info.getParent();

        if(parent != null){
            forceClear(parent.getId());
        }

        forceClear(info.getId());
    }

    /**
     * Keys are matched by substring, not by whole id, so id 4 also removes 42^D and 14^D.
     */
    private static void forceClear(String id) {
        if(StringUtils.isEmpty(id)){
            return;
        }

        // Loops over a copy of the keys, so entries can be removed from the map during the loop.
        Set<String> set = new HashSet<String>(CACHE.keySet());

        for(String key : set){
            if(key.contains(id)){
                CACHE.remove(key);
            }
        }

        set = new HashSet<String>(REFRESH);

        for(String key : set){
            if(key.contains(id)){
                REFRESH.remove(key);
            }
        }
    }

    /**
     * Receives each list that Callback.success puts into CACHE, together with its key.
     */
    public static interface ScheduleWatcher{

        void haveNewSchedules(List<VedioScheduleInfo> schedules, String key);

    }

}
