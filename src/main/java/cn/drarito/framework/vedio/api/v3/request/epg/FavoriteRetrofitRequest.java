/*
 * Adds, deletes, clears or queries the user's favorites, depending on the action given to the
 * constructor. setPath picks the endpoint and setParm picks the parameters from the same action.
 * onSuccess rejects any non-zero ResultCode and, for a query only, fills the list that getFavList
 * and isFaved read once the success callback has run. buildVedioDetailInfo is public and static,
 * so it can turn any favorite-style JSON entry into a VedioDetailInfo.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.enums.DataType;
import cn.drarito.framework.vedio.enums.UserAction;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

public class FavoriteRetrofitRequest extends AbsEpgRetrofitRequest {
    /**
     * Chooses both the endpoint and the parameter set; setParm and setPath switch on it, so it
     * must not be null.
     */
    private UserAction action = null;
    /**
     * When not null on a query, the favorites of this content type are listed instead of checking
     * a single item.
     */
    private DataType type = null;
    private VedioDetailInfo info = null;
    /**
     * Stays null until a QUERY succeeds; other actions never set it.
     */
    private List<VedioDetailInfo> vedioList = null;

    public FavoriteRetrofitRequest(UserAction action, DataType type, VedioDetailInfo info) {
        this.action = action;
        this.type = type;
        this.info = info;
    }

    /**
     * Missing string fields become whatever StringUtils.ignoreNull returns for null, and missing
     * numeric fields read as 0 through fastjson's getIntValue, so a sparse entry still yields a
     * complete object.
     */
    public static VedioDetailInfo buildVedioDetailInfo(JSONObject vedio) {
        VedioDetailInfo ret = new VedioDetailInfo();
        ret.setId(StringUtils.ignoreNull(vedio.getString("ContentID")));
        ret.setCodID(StringUtils.ignoreNull(vedio.getString("CatalogID")));
        ret.setNumber(StringUtils.ignoreNull(vedio.getString("ChannelNumber")));
        ret.setName(StringUtils.ignoreNull(vedio.getString("Name")));
        ret.setDesc(StringUtils.ignoreNull(vedio.getString("Desc")));
        ret.setLength(vedio.getIntValue("Length"));
        ret.setPassAuth(vedio.getIntValue("IsParentalControl") == 1);
        ret.setImageUrl(StringUtils.ignoreNull(vedio.getString("ImageURI")));
        ret.setFingerprint(vedio.getIntValue("IsFingerprint") == 1);

        // ImageURI takes precedence; LogoURI is used only when ImageURI is empty.
        if (StringUtils.isEmpty(ret.getImageUrl())) {
            ret.setImageUrl(StringUtils.ignoreNull(vedio.getString("LogoURI")));
        }

        // ContentType 1 is resolved by VideoType and ContentType 2 by ChannelType; any other
        // ContentType, or an unlisted subtype, leaves the type unset. For example, ContentType 1
        // with VideoType absent reads as 0 and gives VOD, while ContentType 2 with ChannelType 3
        // gives COD.
        int type = vedio.getIntValue("ContentType");
        switch (type) {
            case 1: {
                int vtype = vedio.getIntValue("VideoType");
                switch (vtype) {
                    case 0: {
                        ret.setType(VedioType.VOD);
                    }
                    break;
                    case 1: {
                        ret.setType(VedioType.LINK_VOD);
                    }
                    break;
                    case 2: {
                        ret.setType(VedioType.LINK_VOD_CHILD);
                    }
                    break;
                }
            }
            break;
            case 2: {
                int vtype = vedio.getIntValue("ChannelType");
                switch (vtype) {
                    case 1: {
                        ret.setType(VedioType.VIRTUAL_LIVE);
                    }
                    break;
                    case 2: {
                        ret.setType(VedioType.LIVE);
                    }
                    break;
                    case 3: {
                        ret.setType(VedioType.COD);
                    }
                    break;
                }
            }
            break;
        }

        return ret;
    }

    public List<VedioDetailInfo> getFavList() {
        return vedioList;
    }

    /**
     * True when the list holds a non-null first entry, which happens after a type query that
     * returned at least one item or an item query whose FavoriteFlg was 1; before any successful
     * query it is false.
     */
    public boolean isFaved() {
        if (null == vedioList || vedioList.isEmpty()) {
            return false;
        }

        return null != vedioList.get(0);
    }

    @Override
    public void onSuccess(JSONObject o) {
        int ret = o.getIntValue("ResultCode");
        // Error code 651 is wrapped together with the server's ResultCode, and no result state is
        // changed.
        if (ret != 0) {
            ItvException ae = ItvException.createException(651, getErrorHeader(), ret);
            getCallback().failure(this, ae);
            return;
        }

        if (action == UserAction.QUERY) {
            // A new list is made on every successful query, so results from an earlier call on the
            // same request are dropped.
            vedioList = new ArrayList<>();
            //有具体的ContentType传入,按ContentType来解析
            if (null != type) {
                JSONArray contentFavList = o.getJSONArray("ContentFavList");
                if (null != contentFavList) {
                    VedioDetailInfo vedioDetailInfo;
                    for (int i = 0; i < contentFavList.size(); i++) {
                        vedioDetailInfo = buildVedioDetailInfo(contentFavList.getJSONObject(i));
                        vedioList.add(vedioDetailInfo);
                    }
                }
            }
            //没有ContentType 且传入具体的影片解析
            else if (null != info) {
                //FavoriteFlg判断
                if (o.getIntValue("FavoriteFlg") == 1) {
                    vedioList.add(info);
                }
            }

        }

        getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {
        // ADD and DELETE need a non-null info because they read its id, and CLEAR needs a non-null
        // type because it reads type.id.
        Map<String, String> parms = super.setParm();

        switch (action) {
            case ADD:
                parms.put("action", "ADD");
                parms.put("id", info.getId());
                break;
            case DELETE:
                parms.put("action", "DELETE");
                parms.put("id", info.getId());
                break;
            case CLEAR:
                parms.put("action", "CLEAR");
                parms.put("ct", type.id);
            case QUERY: {
                // A type takes precedence over an item, so a query carrying both asks for the
                // whole content type via ft and ignores the item id.
                if (null != type) {
                    parms.put("ft", type.id);
                } else if (null != info) {
                    parms.put("id", info.getId());
                }
            }
            break;
        }
        return parms;
    }

    @Override
    public String setPath() {
        // Mutating actions share one endpoint and tell themselves apart by the action parameter;
        // only a query uses a separate path.
        switch (action) {
            case ADD:
            case DELETE:
            case CLEAR:
                return "Favorite";
            case QUERY:
                return "GetFav";
        }
        // Reached only for an action that none of the listed cases cover.
        throw new IllegalAccessError("UserAction Error");
    }
}
