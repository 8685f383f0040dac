/*
 * Holds one snapshot of playback statistics, mostly filled by setParms from a JSON string whose
 * keys such as Bitrate, DownloadSpeed and ErrorNo map onto the fields through the ordinary
 * setters. setSpeed also keeps running start-up, maximum and minimum speed figures, which init and
 * releaseSpeed clear and reInitMaxAndMinSpeed reseeds from the current speed. Several getters
 * normalize on read: the lost-rate getters and getPlayDuration answer "0" for empty values, and
 * getMulticastDelay clamps negatives to 0. The cdn, connect, DNS, first-byte, download-byte and
 * buffering-timestamp fields change only through their own setters, never through setParms or
 * init.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import cn.drarito.mobile.tv.utils.StringUtils;

public class PlayStatusInfo {

	private int bitrate = 0;
	/**
	 * 视频文件的下载速度
	 */
	private int speed = 0;
	/**
	 * 视频缓冲的百分比
	 */
	private String bufferingPercent;
	/**
	 * 视频文件缓冲的大小
	 */
	private String bufferingSize;
	/**
	 * 已播放的时长
	 */
	private String playDuration;

	/**
	 * HTTP下载状态码
	 */
	private int httpStatusCode = 0;

	/**
	 * 错误码，0代表正常，其它代表异常
	 */
	private int errorNomber = 0;

	/**
	 * Set from JSON "PlayMode"; init resets it to an empty string, while a freshly built object
	 * holds null until then.
	 */
	private String playMode;

	/**
	 * 错误类型，值为0代表无错误
	 */
	private int errorType = 0;

	/**
	 * 丢包率3个类型的值，具体内容如下: 1、当前丢包率 2、最大丢包率 3、平均丢包率
	 */
	private String lostRateLastSec;// 当前丢包率
	private String lostRateAvg;// 平均丢包率
	private String lostRateMax;// 最大丢包率

	/**
	 * 组播延迟, 0或者正数有效，负数时按0返回
	 */
	private int multicastDelay = 0;

	/**
	 * 服务器时间
	 */
	private long liveServerTime;

	private String cdn = "";

	private long connectTime; // 直播的连接时间
	private long firstByteTime; // 直播的首包时间
	private long dnsTime; //直播dns服务器解析时间
	private long downloadBytes; //直播下载数据流量，单位字节
	//buffer发生和buffer结束的时间
	private long bufferingStatusStartTime = -1;
	private long bufferingStatusEndTime = -1;

	/**
	 * Zero means no positive speed has been recorded yet; setSpeed checks this to decide when to
	 * seed maxSpeed and minSpeed.
	 */
	private int startUpSpeed = 0; //首次显示speed，作为起播速度
	private int maxSpeed = 0;
	private int minSpeed = 0;

	public PlayStatusInfo() {

	}

	public int getBitrate() {
		return bitrate;
	}

	public String getBufferingPercent() {
		return bufferingPercent;
	}

	public String getBufferingSize() {
		return bufferingSize;
	}

	public long getBufferingStatusEndTime() {
		return bufferingStatusEndTime;
	}

	public long getBufferingStatusStartTime() {
		return bufferingStatusStartTime;
	}

	public String getCdn() {
		return cdn;
	}

	public long getConnectTime() {
		return connectTime;
	}

	public long getDnsTime() {
		return dnsTime;
	}

	public long getDownloadBytes() {
		return downloadBytes;
	}

	/**
	 * 错误码
	 * 
	 * @return errorNomber
	 */
	public int getErrorNomber() {
		return errorNomber;
	}

	/**
	 * 错误类型，值为0代表无错误
	 * 
	 * @return errorType
	 */
	public int getErrorType() {
		return errorType;
	}

	public long getFirstByteTime() {
		return firstByteTime;
	}

	/**
	 * 得到HTTP的状态码
	 * 
	 * @return
	 */
	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public long getLiveServerTime() {
		return liveServerTime;
	}

	/**
	 * 平均丢包率，为空时返回"0"
	 * 
	 * @return lostRateAvg
	 */
	public String getLostRateAvg() {
		if (StringUtils.isEmpty(lostRateAvg)) {
			return "0";
		}
		return lostRateAvg;
	}

	/**
	 * 当前丢包率，为空时返回"0"
	 * 
	 * @return lostRateLastSec
	 */
	public String getLostRateLastSec() {
		if (StringUtils.isEmpty(lostRateLastSec)) {
			return "0";
		}
		return lostRateLastSec;
	}

	/**
	 * 最大丢包率，为空时返回"0"
	 * 
	 * @return lostRateMax
	 */
	public String getLostRateMax() {
		if (StringUtils.isEmpty(lostRateMax)) {
			return "0";
		}
		return lostRateMax;
	}

	public int getMaxSpeed() {
		return maxSpeed;
	}

	public int getMinSpeed() {
		return minSpeed;
	}

	public int getMulticastDelay() {
		return multicastDelay < 0 ? 0 : multicastDelay;
	}

	/**
	 * 正在播放的时间
	 * 
	 * @return playDuration
	 */
	public String getPlayDuration() {
		if ("".equals(playDuration) || StringUtils.isEmpty(playDuration)) {
			return "0";
		}
		// Non-numeric text and any number above 1400000000 both come back as "0"; e.g. "125"
		// returns "125" and "abc" returns "0", while a negative number such as "-3" passes through
		// unchanged.
		try {
			if (Long.parseLong(playDuration) > 1400000000) {
				return "0";
			}
		} catch (NumberFormatException e) {
			return "0";
		}
		return playDuration;
	}

	public String getPlayMode() {
		return playMode;
	}

	public int getSpeed() {
		return speed;
	}

	public int getStartUpSpeed() {
		return startUpSpeed;
	}

	/**
	 * Resets the per-session counters to 0 and the buffering and duration strings to "0"; lost
	 * rates, multicast delay, server time, cdn, the timing fields and the buffering timestamps
	 * keep their values.
	 */
	public void init() {
		bitrate = 0;
		speed = 0;
		bufferingPercent = "0";
		bufferingSize = "0";
		playDuration = "0";
		playMode = "";
		httpStatusCode = 0;
		errorNomber = 0;
		errorType = 0;
		startUpSpeed = 0;
		maxSpeed = 0;
		minSpeed = 0;
	}

	/**
	 * 以当前速度重置最大、最小速度
	 */
	public void reInitMaxAndMinSpeed() {
		// If speed is 0 here, minSpeed becomes 0 and setSpeed never lowers it further, since it
		// only accepts a new minimum that is positive and smaller.
		maxSpeed = minSpeed = speed;
	}

	/**
	 * 清空起播、最大、最小速度
	 */
	public void releaseSpeed() {
		// With startUpSpeed back at 0, the next positive setSpeed call seeds all three figures
		// again from that speed.
		startUpSpeed = 0;
		maxSpeed = 0;
		minSpeed = 0;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public void setBufferingPercent(String bufferingPercent) {
		this.bufferingPercent = bufferingPercent;
	}

	public void setBufferingSize(String bufferingSize) {
		this.bufferingSize = bufferingSize;
	}

	public void setBufferingStatusEndTime(long bufferingStatusEndTime) {
		this.bufferingStatusEndTime = bufferingStatusEndTime;
	}

	public void setBufferingStatusStartTime(long bufferingStatusStartTime) {
		this.bufferingStatusStartTime = bufferingStatusStartTime;
	}

	public void setCdn(String cdn) {
		this.cdn = cdn;
	}

	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

	public void setDnsTime(long dnsTime) {
		this.dnsTime = dnsTime;
	}

	public void setDownloadBytes(long downloadBytes) {
		this.downloadBytes = downloadBytes;
	}

	/**
	 * 错误码
	 * 
	 * @param errorNomber
	 */
	public void setErrorNomber(int errorNomber) {
		this.errorNomber = errorNomber;
	}

	/**
	 * 错误类型
	 * 
	 * @param errorType
	 */
	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}

	public void setFirstByteTime(long firstByteTime) {
		this.firstByteTime = firstByteTime;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public void setLiveServerTime(long liveServerTime) {
		this.liveServerTime = liveServerTime;
	}

	/**
	 * 平均丢包率
	 * 
	 * @param lostRateAvg
	 */
	public void setLostRateAvg(String lostRateAvg) {
		this.lostRateAvg = lostRateAvg;
	}

	/**
	 * 当前丢包率
	 * 
	 * @param lostRateLastSec
	 */
	public void setLostRateLastSec(String lostRateLastSec) {
		this.lostRateLastSec = lostRateLastSec;
	}

	/**
	 * 最大丢包率
	 * 
	 * @param lostRateMax
	 */
	public void setLostRateMax(String lostRateMax) {
		this.lostRateMax = lostRateMax;
	}

	public void setMulticastDelay(int multicastDelay) {
		this.multicastDelay = multicastDelay;
	}

	/**
	 * 设置各个播放状态参数
	 * 
	 * @param parms
	 *            JSON
	 */
	public void setParms(String parms) {

		// A key missing from the JSON falls back to 0 for optInt, an empty string for optString
		// and the given default 0 for the lost rates; text that is not valid JSON fails in the
		// constructor, so no field is changed.
		JSONObject mPlayStatusJson = null;

		try {

			mPlayStatusJson = new JSONObject(parms);
			setBitrate(mPlayStatusJson.optInt("Bitrate"));
			setSpeed(mPlayStatusJson.optInt("DownloadSpeed"));
			setBufferingPercent(mPlayStatusJson.optString("BufferingPercent"));
			setBufferingSize(mPlayStatusJson.optString("BufferingSize"));
			setPlayDuration(mPlayStatusJson.optString("PlayDuration"));
			setPlayMode(mPlayStatusJson.optString("PlayMode"));
			setHttpStatusCode(mPlayStatusJson.optInt("HttpStatusCode"));
			setErrorNomber(mPlayStatusJson.optInt("ErrorNo"));
			// Formats each lost rate with exactly five decimals, e.g. 0.0123456 becomes "0.01235"
			// and a missing rate becomes "0.00000", so after this call the lost-rate getters never
			// hit their empty-string fallback.
			DecimalFormat df = new DecimalFormat("0.00000");
			double tempLast = mPlayStatusJson.optDouble("CurrentLostRate", 0); // 当前丢包率
			double tempMax = mPlayStatusJson.optDouble("MaxLostRate", 0); // 最大丢包率
			double tempAvg = mPlayStatusJson.optDouble("AvgLostRate", 0); // 平均丢包率
			// 截取小数点
			setLostRateMax(df.format(tempMax));
			setLostRateAvg(df.format(tempAvg));
			setLostRateLastSec(df.format(tempLast));
			setMulticastDelay(mPlayStatusJson.optInt("MCDelayTime"));
			setErrorType(mPlayStatusJson.optInt("ErrorType"));
			setLiveServerTime(mPlayStatusJson.optLong("LiveServerTime"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setPlayDuration(String playDuration) {
		this.playDuration = playDuration;
	}

	public void setPlayMode(String playMode) {
		this.playMode = playMode;
	}

	/**
	 * Example sequence 0, 300, 500, 200, 0: the 0 changes nothing in the tracking, 300 seeds
	 * start-up, max and min at 300, 500 raises max, 200 lowers min, and the last 0 is stored as
	 * speed but cannot become the minimum.
	 */
	public void setSpeed(int speed) {
		if (speed > 0 && startUpSpeed == 0) {
			startUpSpeed = speed;
			maxSpeed = speed;
			minSpeed = speed;
		}
		if (startUpSpeed > 0) {
			if (speed > maxSpeed) {
				maxSpeed = speed;
			}
			if (speed < minSpeed && speed > 0) {
				minSpeed = speed;
			}
		}
		this.speed = speed;
	}

	@Override
	public String toString() {
		// Prints only the speed-tracking fields and playMode, not the error, buffering or timing
		// data.
		return "PlayStatusInfo [speed=" + speed + ",playMode=" + playMode + ",startUpSpeed=" + startUpSpeed
				+ ",maxSpeed=" + maxSpeed + ",minSpeed=" + minSpeed + "]";
	}

}
