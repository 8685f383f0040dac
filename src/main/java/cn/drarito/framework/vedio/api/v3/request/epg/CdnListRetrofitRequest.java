/*
 * Deprecated CDN list request. On a zero ResultCode it stores MainCDN as given, reduces each
 * non-empty CDNList entry to its domain with UrlUtils.getDomain, then reports success; a non-zero
 * code fails with the code as the exception message.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.drarito.mobile.tv.utils.StringUtils;
import app.util2.UrlUtils;

/**
 * 获取cdn列表Request(已弃用)<br>
 *
 */
@Deprecated
public class CdnListRetrofitRequest extends AbsEpgRetrofitRequest {

	private List<String> cdnList = new ArrayList<String>();
	private String mainCdn = null;

	public List<String> getCdnList() {
		return cdnList;
	}

	public String getMainCdn() {
		return mainCdn;
	}

	@Override
	public void onSuccess(JSONObject object) {
		int resultCode = object.getIntValue("ResultCode");
		if (resultCode != 0) {
			getCallback().failure(this,
					new IllegalAccessException(String.valueOf(resultCode)));
			return;
		}
		mainCdn = object.getString("MainCDN");
		// The list is cleared before refilling, so it reflects only the latest response.
		cdnList.clear();
		JSONArray array = object.getJSONArray("CDNList");
		try {
			for (int i = 0; i < array.size(); i++) {
				String cdn = array.getString(i);
				// Empty entries are dropped, so cdnList can be shorter than CDNList.
				if (!StringUtils.isEmpty(cdn))
					cdnList.add(UrlUtils.getDomain(cdn));
			}
		} catch (Exception e) {
			getCallback().failure(this, e);
		}
		getCallback().success(this);
	}

	@Override
	public String setPath() {
		return "CDNList";
	}

}
