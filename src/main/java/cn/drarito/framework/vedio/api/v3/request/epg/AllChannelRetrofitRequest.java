/*
 * Requests the full live channel list from the EPG service and turns each ChannelList entry into a
 * VedioDetailInfo kept in list. onSuccess rejects a non-zero ResultCode with an ItvException.
 * Otherwise it maps the text fields, the 0/1 flags, an optional decoded multi-play URL and the
 * channel type, then reports success. A missing ChannelList still reports success with nothing
 * added.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.enums.LiveChannelType;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import crypto.TripleDesCodec;

import cn.drarito.mobile.tv.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 获取所有直播频道Request<br>
 *
 */
public class AllChannelRetrofitRequest extends AbsEpgRetrofitRequest {

	private Random random = new Random();
	/**
	 * Each response appends to this list and this class never clears it, so a reused instance
	 * keeps collecting channels.
	 */
	private List<VedioDetailInfo> list = new ArrayList<VedioDetailInfo>();

	public List<VedioDetailInfo> getList() {
		return list;
	}

	@Override
	public void onSuccess(JSONObject object) {
		int resultCode = object.getIntValue("ResultCode");
		if (resultCode != 0) {
			// The error is built from code 651, the base class error header and the server's
			// result code.
			ItvException error = ItvException.createException(
					651, getErrorHeader(),
					resultCode);
			getCallback().failure(this, error);
			return;
		}
		
		if (DebugSwitch.isDebug()) {
			Log.d(AllChannelRetrofitRequest.class.getSimpleName(), "===AllChannelSuccess===" + object);
		}
		
		JSONArray channels = object.getJSONArray("ChannelList");
		if (channels != null) {
			int count = channels.size();
			for (int i = 0; i < count; i++) {
				JSONObject detailsInfo = channels.getJSONObject(i);
				VedioDetailInfo baseInfo = new VedioDetailInfo();
				
				baseInfo.setId(StringUtils.ignoreNull(detailsInfo
						.getString("ContentID")));
				baseInfo.setCodID(StringUtils.ignoreNull(detailsInfo
						.getString("CatalogID")));
				baseInfo.setName(StringUtils.ignoreNull(detailsInfo
						.getString("Name")));
				baseInfo.setNumber(StringUtils.ignoreNull(detailsInfo
						.getString("ChannelNumber")));
				baseInfo.setImageUrl(StringUtils.ignoreNull(detailsInfo
						.getString("LogoURI")));
				baseInfo.setDesc(StringUtils.ignoreNull(detailsInfo
						.getString("Desc")));
				// Each flag is true only for the value 1; a missing key reads as 0 and gives
				// false.
				baseInfo.setPassAuth(detailsInfo.getIntValue("IsParentalControl") == 1);
				baseInfo.setFingerprint(detailsInfo.getIntValue("IsFingerprint") == 1);
				baseInfo.setVolumeOffset(detailsInfo.getIntValue("VolumeOffset"));
				baseInfo.setFree(detailsInfo.getIntValue("IsFree") == 1);
				
				String multiPlayUrl = detailsInfo.getString("MultiPlayUrl");
				// The URL is decoded only when present; other channels leave the multi-play URL
				// unset.
				if (!StringUtils.isEmpty(multiPlayUrl)) {
					baseInfo.setMutiPlayUrl(TripleDesCodec.decodeMultiPlayUrl(multiPlayUrl));
				}
				
				baseInfo.setHlsPlayDrm(detailsInfo.getIntValue("HlsPlayDrm") == 1);
				baseInfo.setMultPlayDrm(detailsInfo.getIntValue("MultPlayDrm") == 1);
				baseInfo.setLiveChannelType(LiveChannelType.int2Type(detailsInfo.getIntValue("LiveChannelType")));
				
				int type = detailsInfo.getIntValue("ChannelType");
				// ChannelType 1, 2 and 3 map to virtual live, live and COD; any other value leaves
				// the type null, and that includes a missing key, which reads as 0.
				switch (type) {
				case 1:
					baseInfo.setType(VedioType.VIRTUAL_LIVE);
					break;
				case 2:
					baseInfo.setType(VedioType.LIVE);
					break;
				case 3:
					baseInfo.setType(VedioType.COD);
					break;
				default:
					baseInfo.setType(null);
					break;
				}
				
				list.add(baseInfo);
			}
		}

		getCallback().success(this);
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> parms = super.setParm();
		// A new random int is added to the base parameters on every call, so repeated requests
		// normally carry different parameters.
		parms.put("random", String.valueOf(random.nextInt()));
		return parms;
	}

	@Override
	public String setPath() {
		return "AllChannelList";
	}

}
