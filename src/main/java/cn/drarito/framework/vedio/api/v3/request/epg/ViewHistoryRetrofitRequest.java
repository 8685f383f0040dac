/*
 * Builds the EPG view-history request for one UserAction and turns its JSON reply into history
 * objects. The constructor fixes action, type, item and bookmark; setPath and setParm derive the
 * endpoint and query parameters from them, and request sends only when ItvContext reports a login.
 * On success, onSuccess checks ResultCode and, for QUERY only, fills historyList, historyInfo or
 * codHistoryInfo through buildViewHistory and buildCodHistory before calling the callback. The
 * getters are therefore meaningful only once that success callback has run.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.CodHistoryInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.enums.DataType;
import cn.drarito.framework.vedio.enums.UserAction;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import time.DateFormats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * @ClassName: ViewHistoryRetrofitRequest
 * @Description: 播放历史
 */
public class ViewHistoryRetrofitRequest extends AbsEpgRetrofitRequest {
    /**
     * Selects both the endpoint in setPath and the parameter set in setParm.
     */
    private UserAction action = null;
    /**
     * For QUERY, a non-null type asks for a whole list filtered by type.id, while null falls back
     * to querying the single item in info; for CLEAR it becomes the ct parameter.
     */
    private DataType type = null;
    private VedioDetailInfo info = null;
    /**
     * Sent as bm on ADD; setParm rewrites a negative value to 0 in the field itself.
     */
    private int bookmark = 0;
    /**
     * Results of a single-item QUERY: historyInfo comes from Viewhistory or SeriesViewHistory,
     * codHistoryInfo from CODViewHistory, and one reply can fill both.
     */
    private ViewHistoryInfo historyInfo = null;
    private CodHistoryInfo codHistoryInfo = null;
    /**
     * Filled by list queries, or with per-episode entries of a series in a single-item query;
     * stays null when the reply has no matching array.
     */
    private List<ViewHistoryInfo> historyList = null;

    public ViewHistoryRetrofitRequest(UserAction action, DataType type, VedioDetailInfo info, int bookmark) {
        super();
        this.action = action;
        this.type = type;
        this.info = info;
        this.bookmark = bookmark;
    }

    /**
     * Copies the COD fields from codObject into a new CodHistoryInfo and attaches codinfo;
     * codObject must be non-null, which both callers check first. A missing Bookmark becomes 0
     * through getIntValue, and a missing or unparsable ViewTime leaves the view time unset instead
     * of failing.
     */
    public static CodHistoryInfo buildCodHistory(VedioDetailInfo codinfo,
            JSONObject codObject) {
        CodHistoryInfo codHistoryInfo = new CodHistoryInfo();
        codHistoryInfo.setBookmark(codObject.getIntValue("Bookmark"));
        codHistoryInfo.setCatalogId(StringUtils.ignoreNull(codObject.getString("CatalogId")));
        codHistoryInfo.setCatalogName(StringUtils.ignoreNull(codObject.getString("CatalogName")));
        codHistoryInfo.setCodId(StringUtils.ignoreNull(codObject.getString("CODId")));
        codHistoryInfo.setCodName(StringUtils.ignoreNull(codObject.getString("CODName")));
        codHistoryInfo.setContentId(StringUtils.ignoreNull(codObject.getString("ContentId")));
        codHistoryInfo.setContentName(StringUtils.ignoreNull(codObject.getString("ContentName")));
        codHistoryInfo.setPlatform(StringUtils.ignoreNull(codObject.getString("PlatformName")));
        try {
            String viewTime = StringUtils.ignoreNull(codObject.getString("ViewTime"));
            if (!StringUtils.isEmpty(viewTime)) {
                codHistoryInfo.setViewTime(DateFormats.yyyyMMddHHmmss().parse(viewTime));
            }
        } catch (Exception e) {
            /*do nothing*/
        }
        codHistoryInfo.setVideoInfo(codinfo);
        return codHistoryInfo;
    }

    /**
     * Plain overload: reads Bookmark only, without the series bookmark and index.
     */
    public static ViewHistoryInfo buildViewHistory(VedioDetailInfo vodInfo, JSONObject historyObject) {
        return buildViewHistory(vodInfo, historyObject, false);
    }

    public CodHistoryInfo getCodHistoryInfo() {
        return codHistoryInfo;
    }

    public ViewHistoryInfo getHistoryInfo() {
        return historyInfo;
    }

    public List<ViewHistoryInfo> getHistoryList() {
        return historyList;
    }

    public String getTypeId() {
        return type.id;
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        // getIntValue yields 0 for a missing ResultCode, so a reply without it counts as success.
        // Any other value reports error 651 with that code to the callback and stops before
        // parsing.
        int resultCode = jsonObject.getIntValue("ResultCode");
        if (resultCode != 0) {
            ItvException ex = ItvException.createException(651,
                    getErrorHeader(), resultCode);
            getCallback().failure(this, ex);
            return;
        }

        // Only QUERY replies are parsed; ADD, DELETE and CLEAR go straight to success once
        // ResultCode is 0.
        if (action == UserAction.QUERY) {
            if (type != null) {
                JSONArray videoArray = jsonObject.getJSONArray("ContentList");
                if (videoArray != null) {
                    historyList = new ArrayList<>();
                    for (int i = 0; i < videoArray.size(); i++) {
                        JSONObject obj = videoArray.getJSONObject(i);
                        // Items this helper cannot turn into a video are skipped entirely, history
                        // included.
                        VedioDetailInfo vodInfo = FavoriteRetrofitRequest.buildVedioDetailInfo(obj);
                        if (vodInfo != null) {
                            // Per item, CODViewhistory wins, then SeriesViewhistory, then
                            // Viewhistory; these keys are spelled with a lowercase h, unlike the
                            // keys in the single-item branch below.
                            JSONObject codObject = obj.getJSONObject("CODViewhistory");
                            if (codObject == null) {
                                codObject = obj.getJSONObject("SeriesViewhistory");
                                // This local shadows the historyInfo field, so list entries never
                                // overwrite the single-item result.
                                ViewHistoryInfo historyInfo = null;
                                if (codObject == null) {
                                    historyInfo = buildViewHistory(vodInfo, obj.getJSONObject("Viewhistory"));
                                } else {
                                    historyInfo = buildViewHistory(vodInfo, codObject, true);
                                }
                                if (historyInfo != null) {
                                    historyList.add(historyInfo);
                                }
                            } else {
                                CodHistoryInfo codHistoryInfo = buildCodHistory(vodInfo, codObject);
                                if (codHistoryInfo != null) {
                                    // A CodHistoryInfo goes into the same list, which compiles
                                    // only because it is a ViewHistoryInfo.
                                    historyList.add(codHistoryInfo);
                                }
                            }
                        }
                    }
                }
            } else if (info != null) {
                // Single-item query: the COD record is read independently of the view record, so a
                // reply can set both fields.
                JSONObject codObject = jsonObject.getJSONObject("CODViewHistory");
                if (codObject != null) {
                    codHistoryInfo = buildCodHistory(info, codObject);
                }
                JSONObject viewObject = jsonObject.getJSONObject("Viewhistory");
                if (viewObject != null) {
                    historyInfo = buildViewHistory(info, viewObject);
                } else {
                    // Used only when Viewhistory is absent: the series record gives the overall
                    // position and its ViewHistoryList gives one entry per watched episode.
                    codObject = jsonObject.getJSONObject("SeriesViewHistory");//集合单剧
                    if (codObject != null) {
                        historyInfo = buildViewHistory(info, codObject, true);
                        JSONArray array = codObject.getJSONArray("ViewHistoryList");
                        if (array != null) {
                            historyList = new ArrayList<>();
                            for (int i = 0; i < array.size(); i++) {
                                // A malformed entry throws JSONException and is skipped so the
                                // rest of the list still loads.
                                try {
                                    JSONObject tmpObject = array.getJSONObject(i);
                                    // Entries with an empty ContentID are dropped; each kept one
                                    // gets a stub LINK_VOD_CHILD video whose parent is info.
                                    String id = StringUtils.ignoreNull(tmpObject.getString("ContentID"));
                                    if (!StringUtils.isEmpty(id)) {
                                        VedioDetailInfo tmpInfo = new VedioDetailInfo();
                                        tmpInfo.setType(VedioType.LINK_VOD_CHILD);
                                        tmpInfo.setParent(info);
                                        tmpInfo.setId(id);
                                        ViewHistoryInfo historyInfo = buildViewHistory(tmpInfo, tmpObject);
                                        if (historyInfo != null) {
                                            historyList.add(historyInfo);
                                        }
                                    }

                                } catch (JSONException e) {
                                    /*do nothing*/
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached for every zero ResultCode, even when nothing was parsed.
        getCallback().success(this);
    }

    /*
     * 登录后才能获取播放记录
     */
    @Override
    public void request(IRequest.RequestCallback callback) {
        // When not logged in the call returns without sending and without calling the callback, so
        // the caller gets neither success nor failure.
        if (!ItvContext.isLogin()) {
            return;
        }
        super.request(callback);
    }

    @Override
    public Map<String, String> setParm() {
        // Starts from the parent's common parameters and adds the action-specific ones.
        Map<String, String> map = super.setParm();
        switch (action) {
            case ADD:
                if (info == null) {
                    // ADD without an item yields null instead of a parameter map.
                    return null;
                }
                Map<String, String> tmp = new HashMap<>();
                tmp.put("id", info.getId());
                // Negative positions are clamped, e.g. -5 is sent as bm=0, and the field keeps the
                // clamped value.
                if (bookmark < 0) {
                    bookmark = 0;
                }
                tmp.put("bm", String.valueOf(bookmark));
                // Channel-on-demand items also send their group id as cid and their parent id as
                // codid.
                if (info.isChannelOnDemand()) {
                    tmp.put("cid", info.getGroup().getId());
                    tmp.put("codid", info.getParent().getId());
                }
                if (DebugSwitch.isDebug()) {
                    Log.d(ViewHistoryRetrofitRequest.class.getSimpleName(), "view history add " + tmp);
                }
                map.putAll(tmp);
                break;
            // CLEAR has no break, so it continues into QUERY: with a type both ct and vt carry
            // type.id, otherwise id is sent when info is set.
            case CLEAR:
                if (type != null) {
                    map.put("ct", type.id);
                }
            case QUERY:
                if (type != null) {
                    map.put("vt", type.id);
                } else if (info != null) {
                    map.put("id", info.getId());
                }
                break;
            // DELETE sends only the item id and shares the ClearViewHistory endpoint with CLEAR.
            case DELETE:
                map.put("id", info.getId());
                break;
        }
        return map;
    }

    @Override
    public String setPath() {
        // DELETE and CLEAR reach the same path; setParm tells them apart by sending id or ct.
        switch (action) {
            case ADD:
                return "ViewHistory";
            case DELETE:
            case CLEAR:/*清空*/
                return "ClearViewHistory";
            case QUERY:
                return "GetViewHistory";
            default:
                throw new IllegalAccessError("UserAction Error");
        }
    }

    /**
     * Returns null when either argument is null, which callers use to skip the entry. ViewTime
     * parse failures are swallowed, leaving the time unset.
     */
    public static ViewHistoryInfo buildViewHistory(VedioDetailInfo info, JSONObject historyObject, boolean series) {
        if (info == null || historyObject == null) {
            return null;
        }
        ViewHistoryInfo historyInfo = new ViewHistoryInfo();
        historyInfo.setPlatform(StringUtils.ignoreNull(historyObject.getString("PlatformName")));
        try {
            String viewTime = StringUtils.ignoreNull(historyObject.getString("ViewTime"));
            if (!StringUtils.isEmpty(viewTime)) {
                historyInfo.setViewTime(DateFormats.yyyyMMddHHmmss().parse(viewTime));
            }
        } catch (Exception e) {
            /*do nothing*/
        }
        historyInfo.setBookmark(historyObject.getIntValue("Bookmark"));
        // Series records overwrite Bookmark with SeriesBookmark and add SeriesIndex, e.g. Bookmark
        // 120, SeriesBookmark 45, SeriesIndex 3 gives bookmark 45 at index 3; without series it
        // stays 120. Missing keys read as 0.
        if (series) {
            historyInfo.setBookmark(historyObject.getIntValue("SeriesBookmark"));
            historyInfo.setBookmarkIndex(historyObject.getIntValue("SeriesIndex"));
        }
        historyInfo.setVideoInfo(info);
        return historyInfo;
    }

    /**
     * Empty, so this class itself passes nothing to the callback on a transport failure.
     */
    @Override
    public void onFailure(Throwable t, String doRequest) {
    }

}
