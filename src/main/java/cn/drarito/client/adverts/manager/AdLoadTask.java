/*
 * Builds an advert request address from the manager's root URL, the slot, advert type, user id,
 * token and extra parameters, then fetches it over HTTP when run() is called. The reply is parsed
 * as JSON or XML, and each resulting Advert is stamped with a cache time and a creation time.
 * run() then posts a message to this Handler, and handleMessage, on the Handler's looper thread,
 * gives the list to the listener and stores it in the manager's cache under cacheKey. A
 * constructor must reach init() for the task to work: init rejects a missing listener or URL and
 * creates the list. release() recycles the loaded bitmaps and empties the list.
 */
package cn.drarito.client.adverts.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import advert.Advert;
import advert.AdvertsListener;
import advert.AdvertsManager;

import cn.drarito.mobile.tv.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 加载广告的任务
 */
public class AdLoadTask extends Handler implements Runnable {

	/**
	 * Starts as the empty list from init; run replaces it with the parser's result, and
	 * handleMessage delivers it.
	 */
	public List<Advert> ads;

	public AdvertsListener listener;

	public String url;
	public String cacheKey;
	/**
	 * Only the XML CacheTime tag sets this, so ads parsed from JSON are stamped with 0.
	 */
	private int cacheTime = 0;

	/**
	 * Reuses the given advert's stored URL unchanged and leaves cacheKey null.
	 */
	public AdLoadTask(Context context, Advert ad, AdvertsListener listener) {
		this.listener = listener;
		this.url = ad.getUrl();
		init();
	}

	/**
	 * 根据广告位ID，加载广告
	 * 
	 * @param slotId
	 *            广告位ID
	 */
	public AdLoadTask(Context context, AdvertsListener listener, int advertsType, String slotId) {
		// With an empty root URL the constructor returns before init, leaving url, listener and
		// ads null; run then returns without posting a message.
		String rootUrl = AdvertsManager.getInstance().getRootUrl();
		if (StringUtils.isEmpty(rootUrl))
			return;
		// 设置广告请求地址
		String url = StringUtils.construstUrl(rootUrl, "mid", slotId);
		url = StringUtils.construstUrl(url, "dtype", String.valueOf(advertsType));
		url = StringUtils.construstUrl(url, "uid", AdvertsManager.getInstance().getUid(context));
		url = StringUtils.construstUrl(url, "u", AdvertsManager.getInstance().getUserToken());

		Map<String, String> parms = AdvertsManager.getInstance().getAttachParm();
		// The request asks for json unless the attached parameters already name a content type;
		// run checks the same key to pick the parser.
		if (!parms.containsKey("contenttype")) {
			parms.put("contenttype", "json");
		}
		for (String parm : parms.keySet()) {
			String value = parms.get(parm);
			// Entries whose key or value is empty are left out of the URL.
			if (!StringUtils.isEmpty(parm) && !StringUtils.isEmpty(value)) {
				url = StringUtils.construstUrl(url, parm, value);
			}
		}
		this.cacheKey = slotId;
		this.url = url;
		this.listener = listener;
		init();
	}
	
	public AdLoadTask(Context context, AdvertsListener listener, int advertsType, String slotId,
			String contentId) {
		String rootUrl = AdvertsManager.getInstance().getRootUrl();
		if (StringUtils.isEmpty(rootUrl)){
			return;
		}
		// 设置广告请求地址
		String url = StringUtils.construstUrl(rootUrl, "mid", slotId);
		url = StringUtils.construstUrl(url, "dtype", String.valueOf(advertsType));
		url = StringUtils.construstUrl(url, "uid", AdvertsManager.getInstance().getUid(context));
		url = StringUtils.construstUrl(url, "u", AdvertsManager.getInstance().getUserToken());
		// A content id adds the CtId parameter and widens the cache key, so different content in
		// one slot is cached apart.
		if(!StringUtils.isEmpty(contentId)){
			url = StringUtils.construstUrl(url, "CtId", contentId);
			// For example, slot "123" and content "abc" give the key "123|abc".
			this.cacheKey = slotId + "|" + contentId; // 设置缓存的Key
		}else{
			this.cacheKey = slotId; // 设置缓存的Key
		}
		
		Map<String, String> parms = AdvertsManager.getInstance().getAttachParm();
		if (!parms.containsKey("contenttype")) {
			parms.put("contenttype", "json");
		}
		for (String parm : parms.keySet()) {
			String value = parms.get(parm);
			if (!StringUtils.isEmpty(parm) && !StringUtils.isEmpty(value)) {
				url = StringUtils.construstUrl(url, parm, value);
			}
		}
		this.url = url;
		this.listener = listener;
		init();
	}

	/**
	 * 直接使用根地址加载广告，以广告位ID作为缓存的key
	 */
	public AdLoadTask(Context context, AdvertsListener listener, int advertsType, String slotId, boolean isCacheUrl) {
		// Requests the root URL exactly as configured, with no query parameters, and caches the
		// result under the slot id.
		String url = AdvertsManager.getInstance().getRootUrl();
		if (StringUtils.isEmpty(url))
			return;

		this.cacheKey = slotId;
		this.url = url;
		this.listener = listener;

		init();
	}
	
	/**
	 * 直接使用根地址加载广告，不设置缓存的key
	 */
	public AdLoadTask(Context context, AdvertsListener listener, int advertsType, String slotId, String contentId,
			String extra) {
		// Also uses the bare root URL, but cacheKey stays null, so handleMessage passes a null key
		// to putCache.
		String url = AdvertsManager.getInstance().getRootUrl();
		if (StringUtils.isEmpty(url))
			return;

		this.url = url;
		this.listener = listener;

		init();
	}

	private void init() {
		// Fails fast with a NullPointerException instead of building a task that could never
		// deliver.
		if (listener == null || StringUtils.isEmpty(url))
			throw new NullPointerException();
		ads = new ArrayList<Advert>();
	}

	/**
	 * 将网络返回的流读取为字符串
	 */
	private String readStream(InputStream is, String encoding) {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			int b;
			// Copies the stream one byte at a time and decodes the whole buffer at once, so
			// multi-byte characters are not split; an IOException makes the method return null.
			while ((b = is.read()) != -1) {
				baos.write(b);
			}
			return baos.toString(encoding);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * 给每个广告实例标记缓存时间等信息
	 */
	private void stampAds() {
		if (ads != null && ads.size() > 0) {
			for (Advert ad : ads) {
				ad.setCacheTime(this.cacheTime);
				// The clock is read once per ad, so the creation times of one batch may differ
				// slightly.
				ad.setCreateTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * 把返回的广告的xml格式数据进行解析
	 * adUrl
	 * @throws Exception
	 */
	public List<Advert> parseXml(String adUrl) throws Exception {
		if (StringUtils.isEmpty(adUrl))
			return null;

		InputStream is = null;
		// Lid, LogUrl, AdTagWidth and AdTagHeight are kept in locals and copied into each Advert
		// when its MediaPlayerData tag opens. A value counts only for blocks that start after it:
		// with Lid 5 ahead of two blocks, both ads get lid 5.
		XmlPullParser parser = Xml.newPullParser();
		List<Advert> list = new ArrayList<Advert>();
		Advert ad = null;		
		
		try {
			int playSpace = 0;
			int width = 0;
			int height = 0;
			String logUrl = null;
			
			is = openStream(adUrl);
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();
			
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					if ("MediaPlayerData".equals(parser.getName())) {
						ad = new Advert();
						ad.setUrl(adUrl);
						ad.setLid(playSpace);
						ad.setLogUrl(logUrl);
						ad.setPicWidth(width);
						ad.setPicHeight(height);
					} else if ("AdType".equals(parser.getName())) {
						// Per-ad tags found before the first MediaPlayerData block have no advert
						// to fill and are skipped.
						if (ad != null) ad.setType(Integer.parseInt(parser.nextText()));
					} else if ("Lid".equals(parser.getName())) {
							playSpace = Integer.parseInt(parser.nextText());
					} else if ("Aid".equals(parser.getName())) {
						if (ad != null) ad.setAid(Integer.parseInt(parser.nextText()));
					} else if ("LogUrl".equals(parser.getName())) {
							logUrl = parser.nextText();
					} else if ("LinkUrl".equals(parser.getName())) {
						if (ad != null) ad.setLinkUrl(parser.nextText());
					} else if ("Content".equals(parser.getName())) {
						if (ad != null) ad.setText(parser.nextText());
					} else if ("MaterialPath".equals(parser.getName())) {
						if (ad != null) ad.setImageUrl(parser.nextText());
					} else if ("AdTagWidth".equals(parser.getName())) {
							width = Integer.valueOf(parser.nextText());
					} else if ("AdTagHeight".equals(parser.getName())) {
							height = Integer.valueOf(parser.nextText());
					} else if ("MaterialTime".equals(parser.getName())) {
						if (ad != null) ad.setAnimTime(Integer.valueOf(parser.nextText()));
					} else if ("CacheTime".equals(parser.getName())) {
						// One cache time covers the whole task; if the tag appears more than once,
						// the last value wins.
						this.cacheTime = Integer.valueOf(parser.nextText());
					}
					break;

				case XmlPullParser.END_TAG:
					// An advert joins the list only when its block closes, so a block cut off by a
					// parse error is never added.
					if ("MediaPlayerData".equals(parser.getName()) && ad != null) {
						list.add(ad);
					}
					break;
				}
				event = parser.next();
			}
		} catch (Exception ex) {
			Log.w("itvapp", "AdLoadTask exception");
			// The exception is logged and rethrown so run's catch handles it; the finally block
			// still closes the stream.
			throw ex;
		} finally {
			try {
				if (is != null) is.close();
				is = null;
			} catch (Exception e) {}
		}
		return list;
	}

	public List<Advert> parseJson(String adUrl) throws Exception {
		if (StringUtils.isEmpty(adUrl))
			return null;

		// Lid, LogUrl, Width and Height at the top level are shared by every entry of the Ads
		// array. Missing keys read as 0 or an empty string through the opt getters.
		List<Advert> list = new ArrayList<Advert>();
		int playSpace = 0;
		String logUrl = null;
		int width = 0;
		int height = 0;
		JSONObject jsonObject = null;
		try {
			jsonObject = fetchJson(adUrl, "UTF-8");

			playSpace = jsonObject.optInt("Lid");
			logUrl = jsonObject.optString("LogUrl");
			width = jsonObject.optInt("Width");
			height = jsonObject.optInt("Height");
			JSONArray adsArray = jsonObject.optJSONArray("Ads");

			for (int i = 0; i < adsArray.length(); i++) {
				JSONObject itemObject = adsArray.getJSONObject(i);
				Advert ad = new Advert();
				ad.setUrl(adUrl);
				ad.setLid(playSpace);
				ad.setLogUrl(logUrl);
				ad.setPicWidth(width);
				ad.setPicHeight(height);
				ad.setType(itemObject.optInt("AdType"));
				ad.setAid(itemObject.optInt("Aid"));
				ad.setLinkUrl(itemObject.optString("LinkUrl"));
				ad.setText(itemObject.optString("Content"));
				ad.setImageUrl(itemObject.optString("MaterialPath"));
				ad.setAnimTime(itemObject.optInt("MaterialTime"));
				list.add(ad);
			}
		} catch (Exception e) {
			Log.w("itvapp", "AdLoadTask exception");
			throw e;
		}
		return list;
	}

	/**
	 * 获取网络获取数据的流
	 */
	public InputStream openStream(String adUrl) throws Exception {
		InputStream is = null;
		HttpURLConnection conn = null;

		try {
			// Uses a 5 second connect timeout and a 10 second read timeout, a GET request and the
			// manager's user agent, and the connection is instrumented by Firebase Performance.
			URL url = new URL(adUrl);
			conn = (HttpURLConnection) (FirebasePerfUrlConnection.instrument(url.openConnection()));
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("user-agent", AdvertsManager.getInstance().getUserAgent());
			conn.connect();
			is = conn.getInputStream();
			int code = conn.getResponseCode();
			// A status other than 200 raises an exception that the catch below handles: it closes
			// the stream, disconnects and logs the error instead of rethrowing.
			if (code != HttpURLConnection.HTTP_OK)
				throw new RuntimeException(String.valueOf(code));

		} catch (Exception ex) {
			if (is!=null)
			try {
				is.close();
			} catch (Exception e) {}
			if (conn!=null)
			try {
				conn.disconnect();
			} catch (Exception e) {}
			
			Log.d("itvapp", ex.toString());
		}

		return is;
	}

	/**
	 * 解析流为JSONObject
	 */
	public JSONObject fetchJson(String jsonUrl, String encoding) {
		// 1.获取流
		InputStream is = null;
		// Returns null on any failure, including no stream or malformed JSON, and closes the
		// stream in every case.
		JSONObject object = null;
		try {
			is = openStream(jsonUrl);
			String json = readStream(is, encoding);
			object = new JSONObject(json);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {}
		}
		return object;
	}

	/**
	 * 广告加载完成
	 */
	@Override
	public void handleMessage(Message msg) {
		if (listener != null) {
			// The listener receives the list first, and the manager then caches that same list
			// reference.
			listener.onAdvertsLoad(ads);
			// 缓存数据到管理器
			AdvertsManager.getInstance().putCache(this.cacheKey, this.ads);
		}
	}

	/**
	 * 释放图片资源
	 */
	public void release() {
		if (ads != null && ads.size() > 0) {
			for (Advert ad : ads) {
				// Bitmaps already recycled are skipped, so calling release twice is harmless.
				if (ad.getImage() != null && !ad.getImage().isRecycled()) {
					ad.getImage().recycle();
				}
			}
			ads.clear();
		}
	}

	@Override
	public void run() {
		try {
			if (StringUtils.isEmpty(url))
				return;

			// If parsing throws, ads keeps this emptied list, so the listener still receives an
			// empty list and not stale ads.
			ads.clear();
			// Only the value json selects the JSON parser; any other value, or none, selects XML.
			if ("json".equals(AdvertsManager.getInstance().getAttachParm().get("contenttype"))) {
				ads = this.parseJson(url);
			} else {
				ads = this.parseXml(url);
			}
			
			// 给每个广告做一个标记
			stampAds();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Posted after failures too, so the listener is notified on every load that gets past the
		// URL check.
		this.sendEmptyMessage(0);
	}
}
