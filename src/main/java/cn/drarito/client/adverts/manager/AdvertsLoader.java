/*
 * Fetches a batch of adverts as XML over HTTP on a worker thread and delivers them to a listener
 * through this Handler. A constructor builds the request URL; run() clears the list, parses the
 * response into Advert objects, stamps them with cache and creation times, then posts WHAT_LOAD.
 * handleMessage passes the list to the listener and stores it in the batch cache under mid. If the
 * batch URL is empty, the constructors return early and leave url and adverts null, so a later
 * run() delivers a null list.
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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class AdvertsLoader extends Handler implements Runnable {

	/**
	 * Message code that run() posts and handleMessage checks, moving the result onto the handler's
	 * thread.
	 */
	private static final int WHAT_LOAD = 0;

	private String mid;
	private String url;
	public List<Advert> adverts;
	/**
	 * Set from the CacheTime element and copied to every advert by stampAdverts; stays 0 if the
	 * response has no CacheTime.
	 */
	private int cacheTime = 0;
	private AdvertsListener listener;

	/**
	 * Sends the batch URL as returned, with no query parameters added.
	 */
	public AdvertsLoader(Context context, AdvertsListener listener, int type,
			String mid, boolean isLog) {

		String url = AdvertsManager.getInstance().getBatchUrl();
		if (StringUtils.isEmpty(url)) {
			return;
		}

		this.mid = mid;
		this.url = url;
		this.listener = listener;

		this.initAdverts();
	}
	
	public AdvertsLoader(Context context, AdvertsListener listener, int type,
							  String mid) {

		String url = AdvertsManager.getInstance().getBatchUrl();
		if (StringUtils.isEmpty(url)) {
			return;
		}

		url = StringUtils.construstUrl(url, "mid", mid);
		url = StringUtils.construstUrl(url, "dtype", String.valueOf(type));
		url = StringUtils.construstUrl(url, "uid", AdvertsManager.getInstance().getUid(context));
		url = StringUtils.construstUrl(url, "u", AdvertsManager.getInstance().getUserToken());
		Map<String, String> attach = AdvertsManager.getInstance().getAttachParm();
		if (attach != null) {
			Iterator<String> iter = attach.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String val = attach.get(key);
				// Extra parameters with an empty key or value are skipped, not sent as blank
				// pairs.
				if (StringUtils.isEmpty(key) || StringUtils.isEmpty(val)) {
					continue;
				}
				// A contenttype entry is always sent as xml, whatever its value, because
				// parseAdverts only reads XML.
				if (key.equalsIgnoreCase("contenttype")) {
					url = StringUtils.construstUrl(url, key, "xml");
					continue;
				}
				url = StringUtils.construstUrl(url, key, val);
			}
		}

		this.mid = mid;
		this.url = url;
		this.listener = listener;

		this.initAdverts();
	}

	private void initAdverts() {
		if (StringUtils.isEmpty(this.url)) {
			// The constructors have already returned when the URL is empty, so this throw only
			// fires if a constructor changes.
			throw new NullPointerException();
		}

		adverts = new ArrayList<Advert>();
	}

	//获取InputStream
	private InputStream openStream() throws Exception {

		InputStream istream = null;
		HttpURLConnection conn = null;
		try {

			URL url = new URL(this.url);
			conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			// Timeouts are 5 seconds to connect and 10 seconds to read.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("user-agent",AdvertsManager.getInstance().getUserAgent());
			conn.connect();
			istream = conn.getInputStream();

			// The status is checked after getInputStream, so a non-200 response is rejected here
			// as well.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException(String.valueOf(code));
			}

		} catch (Exception ex) {
			// Every failure is logged and turned into a null return instead of an exception.
			if (istream != null) {
				try {
					istream.close();
				} catch (Exception exc) {
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception exc) {
				}
			}

			Log.d("itvapp", ex.toString());
		}

		return istream;
	}

	private void parseAdverts() throws Exception {

		if (StringUtils.isEmpty(this.url)) {
			return;
		}

		InputStream istream = null;

		try {

			XmlPullParser parser = Xml.newPullParser();
			Advert advert = null;
			String startTag = "MediaPlayerData"; //文档EL开始地位/结束标记

			istream = openStream();
			parser.setInput(istream, "UTF-8");
			int eventType = parser.getEventType();
			// Lid, LogUrl, AdTagWidth and AdTagHeight are kept in locals and copied into each
			// advert when its MediaPlayerData tag opens. They must therefore come before it, and
			// they carry over to later adverts. For example, Lid 5 followed by two MediaPlayerData
			// elements gives both adverts lid 5.
			int lid = 0;
			int picWidth = 0;
			int picHeight = 0;
			String logUrl = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {

				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					if (startTag.equals(parser.getName())) {
						advert = new Advert();
						advert.setUrl(this.url);
						advert.setLid(lid);
						advert.setLogUrl(logUrl);
						advert.setPicWidth(picWidth);
						advert.setPicHeight(picHeight);
					} else if ("AdType".equals(parser.getName())) {
						// If AdType, Aid or similar tags come before any MediaPlayerData, advert
						// is null and the call throws. The catch below ends parsing, but adverts
						// already added are kept.
						advert.setType(Integer.parseInt(parser.nextText().toString()));
					} else if ("Lid".equals(parser.getName())) {
						lid = Integer.parseInt(parser.nextText().toString());
					} else if ("Aid".equals(parser.getName())) {
						advert.setAid(Integer.parseInt(parser.nextText().toString()));
					} else if ("LogUrl".equals(parser.getName())) {
						logUrl = parser.nextText().toString();
					} else if ("LinkUrl".equals(parser.getName())) {
						advert.setLinkUrl(parser.nextText().toString());
					} else if ("Content".equals(parser.getName())) {
						advert.setText(parser.nextText().toString());
					} else if ("MaterialPath".equals(parser.getName())) {
						String imgUrl = parser.nextText().toString();
						advert.setImageUrl(imgUrl);
					} else if ("AdTagWidth".equals(parser.getName())) {
						picWidth = Integer.valueOf(parser.nextText().toString());
					} else if ("AdTagHeight".equals(parser.getName())) {
						picHeight = Integer.valueOf(parser.nextText().toString());
					} else if ("MaterialTime".equals(parser.getName())) {
						advert.setAnimTime(Integer.valueOf(parser.nextText().toString()));
					} else if ("ContentIds".equals(parser.getName())) {
						String contentIds = parser.nextText().toString();
						if (!StringUtils.isEmpty(contentIds)) {
							advert.setContentIds(contentIds.split(","));
						}
					} else if ("CacheTime".equals(parser.getName())) {
						cacheTime = Integer.valueOf(parser.nextText().toString());
					}
					break;

				case XmlPullParser.END_TAG:
					// An advert is only added when its MediaPlayerData element closes, so an
					// element cut off by an error is dropped.
					if (startTag.equals(parser.getName()) && advert != null) {
						adverts.add(advert);
					}
					break;

				default:
					break;
				}

				eventType = parser.next();
			}
		} catch (Exception ex) {
			// Errors are logged and not rethrown, so run() still delivers the adverts parsed
			// before the failure.
			Log.d("itvapp", ex.toString());
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	private void stampAdverts() {
		if (this.adverts != null && adverts.size() > 0) {

			for (Advert a : this.adverts) {
				a.setCacheTime(this.cacheTime);
				// Each advert is stamped with the current time in milliseconds, taken separately
				// inside the loop.
				a.setCreateTime(System.currentTimeMillis());
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		
		if (msg.what == WHAT_LOAD) {
			if (this.listener != null) {
				// The listener may receive null, either when run() caught an exception or when the
				// constructor returned early.
				this.listener.onAdvertsLoad(this.adverts);
			}
			
			//缓存已加载的广告
			AdvertsManager.getInstance().putBatchCache(this.mid, this.adverts);
		}
	}

	@Override
	public void run() {
		//清空旧数据
		if (this.adverts != null) {
			// Clearing keeps a repeated run() from appending new adverts after the previous
			// results.
			this.adverts.clear();
		}
		
		//从url读取广告
		try {
			this.parseAdverts();
			this.stampAdverts();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Null tells the listener and the cache that loading failed.
			this.adverts = null;
		}
		
		this.sendEmptyMessage(WHAT_LOAD);
	}
}
