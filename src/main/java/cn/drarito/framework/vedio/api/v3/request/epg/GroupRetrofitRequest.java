/*
 * Loads a catalog tree for one catalog id and rebuilds it as linked GroupInfo nodes. onSuccess
 * checks ResultCode, then buildGroupList walks the nested CatalogList arrays recursively. Each
 * node points to its parent and holds its own children. The synthetic root is exposed through
 * getInfo only when the response held at least one top-level entry.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

public class GroupRetrofitRequest extends AbsEpgRetrofitRequest {
    private String id = null;
    private GroupInfo info = null;

    /**
     * Rejects a null or empty id at construction, so setParm always has an id to send.
     */
    public GroupRetrofitRequest(String id) {
        if (StringUtils.isEmpty(id)) {
            throw new NullPointerException();
        }

        this.id = id;
    }

    /**
     * Depth-first: each entry's CatalogList is built before the entry is added, with the entry
     * itself as the parent of its children. A null array gives an empty list rather than null, so
     * leaves still get an empty child list.
     */
    private List<GroupInfo> buildGroupList(GroupInfo parent, JSONArray arr) {
        List<GroupInfo> ret = new ArrayList<>();
        if (null == arr) {
            return ret;
        }

        for (int i = 0; i < arr.size(); i++) {
            JSONObject obj = arr.getJSONObject(i);

            GroupInfo info = new GroupInfo();
            info.setParent(parent);
            info.setId(StringUtils.ignoreNull(obj.getString("CatalogID")));
            info.setName(StringUtils.ignoreNull(obj.getString("Name")));
            info.setDesc(StringUtils.ignoreNull(obj.getString("Desc")));
            info.setImageUrl(StringUtils.ignoreNull(obj.getString("ImageURI")));
            info.setLinkUri(StringUtils.ignoreNull(obj.getString("LinkURI")));
            // Any non-zero LeafFlag marks a leaf; CatalogType 2 both sets the on-demand flag and
            // is kept raw in ctype.
            info.setLeaf(obj.getIntValue("LeafFlag") != 0);
            info.setChannelOnDemand(obj.getIntValue("CatalogType") == 2);
            info.setCtype(obj.getIntValue("CatalogType"));
            JSONArray children = obj.getJSONArray("CatalogList");
            info.setChildList(buildGroupList(info, children));
            ret.add(info);
        }

        return ret;
    }

    public GroupInfo getInfo() {
        return info;
    }

    @Override
    public void onSuccess(JSONObject o) {
        int ret = o.getIntValue("ResultCode");
        if (ret != 0) {
            ItvException ae = ItvException.createException(651, getErrorHeader(), ret);
            getCallback().failure(this, ae);
            return;
        }

        JSONArray arr = o.getJSONArray("CatalogList");
        // Top-level entries get the new root as their parent.
        GroupInfo root = new GroupInfo();
        List<GroupInfo> catalogList = buildGroupList(root, arr);

        // An empty or absent CatalogList leaves info null, yet success is still reported, so
        // callers must handle a null getInfo.
        if (null != catalogList && !catalogList.isEmpty()) {
            info = root;

            // The requested id doubles as the root's name because the response carries no name for
            // the root itself.
            info.setId(id);
            info.setName(id);
            info.setChildList(catalogList);
        }

        getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> parms = super.setParm();
        parms.put("id", id);
        return parms;
    }

    @Override
    public String setPath() {
        return "Catalog";
    }
}
