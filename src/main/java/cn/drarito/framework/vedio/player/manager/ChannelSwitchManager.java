/*
 * Turns remote-control digit keys and next/previous requests into channel playback requests. Typed
 * digits build up to four characters, which are shown through the number callback. Two seconds
 * after the last digit, `handler` looks the number up with `VedioMapping.findByNumber`. `next` and
 * `previous` step from the static current item instead. Every path ends in `schedulePlay`, which
 * posts message 10102 to `playHandler`; a one-second marker message 110 spaces out rapid requests.
 * The static `switchHistory` separately keeps the last two live channels for switching back.
 */
package cn.drarito.framework.vedio.player.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.VedioMapping;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport.OpenType;

import java.util.LinkedList;
import java.util.List;

/**
 * 切换频道
 */
public class ChannelSwitchManager {
	
	/**
	 * Implemented by whatever shows the typed number. `showChannelNumber(null)` is sent by
	 * `clearChannelInput` to blank the display. `channelError` is sent when a typed number, `next`
	 * or `previous` finds no channel.
	 */
	public interface ChannelNumberCallback{
		
		/**
		 * 频道号错误
		 */
		public void channelError();
		
		/**
		 * 显示频道号
		 * @param number
		 */
		public void showChannelNumber(String number);
		
	}
	
	/**
	 * Receives each request delivered by `playHandler`, which calls `switchPlayVedio` first and
	 * then `showStation` with the same info.
	 */
	public interface ChannelPlayCallback{
		
		/**
		 * 直播频道播放时播XXX频道
		 * @param info
		 */
		public void showStation(VedioBaseInfo info);
		
		/**
		 * 切换节目播放
		 * @param vedio
		 */
		public void switchPlayVedio(VedioBaseInfo vedio, OpenType openType);
		
	}
	
	/**
	 * 为了切换频道需要记录的媒体信息
	 */
	public static LinkedList<VedioBaseInfo> switchHistory = new LinkedList<VedioBaseInfo>();
	
	/**
	 * 当前播放的媒体对象
	 */
	private static VedioBaseInfo currentVedioBaseInfo = null;
	
	/**
	 * 应用版本
	 */
	private String appVersion = null;
	
	/**
	 * 切换号码回调
	 */
	private ChannelNumberCallback numberCallback = null;
	
	/**
	 * 播放回调
	 */
	private ChannelPlayCallback playCallback = null;
	
	/**
	 * 换台时输入的频道号
	 */
	private List<String> inputDigits = new LinkedList<String>();
	
	/**
	 * 输入频道号后的处理
	 */
	private Handler handler = null;
	
	/**
	 * 播放节目
	 */
	private Handler playHandler = null;
	
	/**
	 * 键盘事件映射表
	 */
	private static final String keyCodeToDigit(final int keyCode) {
		// Any key other than 0 to 9 falls through to null, which `numberInput` treats as
		// cancelling the typed number.
		switch (keyCode) {
		case KeyEvent.KEYCODE_0:
			return "0";
		case KeyEvent.KEYCODE_1:
			return "1";
		case KeyEvent.KEYCODE_2:
			return "2";
		case KeyEvent.KEYCODE_3:
			return "3";
		case KeyEvent.KEYCODE_4:
			return "4";
		case KeyEvent.KEYCODE_5:
			return "5";
		case KeyEvent.KEYCODE_6:
			return "6";
		case KeyEvent.KEYCODE_7:
			return "7";
		case KeyEvent.KEYCODE_8:
			return "8";
		case KeyEvent.KEYCODE_9:
			return "9";
		}
		return null;
	}
	
	/**
	 * 切换频道回调
	 * @param callback 切换频道回调
	 */
	public ChannelSwitchManager(ChannelPlayCallback callback){
		// Handles message 10101, which `numberInput` posts two seconds after the last digit;
		// `msg.obj` is the joined digit string, for example "015".
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Input is cleared before the lookup so the display resets and the next key starts
				// a new number, whether or not the lookup succeeds.
				clearChannelInput();
				String str = (String) msg.obj;
				VedioDetailInfo info = VedioMapping.findByNumber(str);
				if (info != null) {
					if(DebugSwitch.isDebug()){
						Log.d(ChannelSwitchManager.class.getSimpleName(), "===输入频道号播放===");
					}
					// A typed number opens as ACTIVE, while `next`, `previous` and
					// `switchLastChannel` use PREVIEW.
					schedulePlay(info, OpenType.ACTIVE);
				} else {
					if(numberCallback != null){
						numberCallback.channelError();
					}
				}
			}
		};
		// Message 10102 carries the info in `obj` and the OpenType in its data bundle. Message 110
		// only marks a recent send and is ignored here.
		playHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 10102){
					VedioDetailInfo info = (VedioDetailInfo) msg.obj;
					if(playCallback != null){
						OpenType openType = (OpenType) msg.getData().getSerializable("openType");
						playCallback.switchPlayVedio(info, openType);
						playCallback.showStation(info);
					}
				}
			}
		};
		// This callback is replaced whenever `next` or `previous` is called with another one.
		playCallback = callback;
		appVersion = VideoSdk.getVersionName();
	}
	
	/**
	 * 清除输入的频道号
	 */
	private void clearChannelInput(){
		// Removing the pending 10101 stops a half-typed number from being looked up later.
		inputDigits.clear();
		handler.removeMessages(10101);
		if (numberCallback != null) {
			numberCallback.showChannelNumber(null);
		}
	}
	
	/**
	 * 请求播放，可以取消上一次的播放请求
	 * @param info
	 */
	private void schedulePlay(VedioDetailInfo info, OpenType openType){
		// For example, a first call at 0 s is sent at once and leaves marker 110 until 1 s. A
		// second call at 0.4 s sees the marker and is queued for 1.4 s. A third call at 0.6 s
		// removes that queued one and is queued for 1.6 s itself.
		Log.d("itvapp", "CHANNEL 1 " + (info != null ? info.getName() : null) + "(application version : " + appVersion + ")");
		if(playCallback == null){
			return;
		}
		if (info == null || playHandler == null) {
			return;
		}
		// Only the most recent queued request survives, so quick channel flipping plays just the
		// last choice.
		playHandler.removeMessages(10102);
        Message message = playHandler.obtainMessage(10102, info);
        Bundle bundle = new Bundle();
        bundle.putSerializable("openType", openType);
        message.setData(bundle);
		// True while the marker posted by an immediate send less than a second ago is still
		// pending.
		if(playHandler.hasMessages(110)){
			playHandler.sendMessageDelayed(message, 1 * 1000);// 1秒内已有播放时延迟发送
		}else{
			playHandler.sendMessage(message);
			playHandler.sendEmptyMessageDelayed(110, 1 * 1000);
		}
	}
	
	/**
	 * 播放直播频道时，把要播放的节目放进播放的历史记录
	 * @param info 要播放的节目
	 */
	public static void setElement2SwitchChannels(VedioBaseInfo info){
		// Only LIVE and VIRTUAL_LIVE items are recorded. The list holds at most two entries,
		// oldest first, and the same id (compared ignoring case) is never added twice in a row.
		// For example, [A,B] plus C becomes [B,C], and adding C again leaves it unchanged.
		if(info == null
			|| !(info.getType() == VedioType.VIRTUAL_LIVE || info.getType() == VedioType.LIVE)){
			return;
		}
		VedioBaseInfo currenVedioBaseInfo = null;
		if(switchHistory.size() != 0){
			// 得到最后一条记录
			currenVedioBaseInfo = switchHistory.getLast();
		}
		// The oldest entry is dropped only when a new id will be added, so re-recording the
		// current channel keeps the previous one.
		if(switchHistory.size() >= 2 && !info.getId().equalsIgnoreCase(currenVedioBaseInfo.getId())){
			// 如果已经有记录了，并且播放记录大于或等于2条时，并且要存入栈的不是最后那一条时（为了防止重复record同一节目）
			// 移除记录里的第一条
			switchHistory.removeFirst();
		}
		if(currenVedioBaseInfo == null || !info.getId().equalsIgnoreCase(currenVedioBaseInfo.getId())){
			// 之前记录里没节目记录 或 之前的记录与要播放的节目ID不一样时
			// 在把要播放的节目添加上
			switchHistory.add(info);
		}
		
	}
	
	/**
	 * 下一个节目播放
	 * @param callback
	 */
	public void next(ChannelPlayCallback callback){
		// Does nothing beyond clearing input until `setCurrentVedioBaseInfo` has given a current
		// item; the neighbour comes from `VedioMapping.next`.
		if(DebugSwitch.isDebug()){
			Log.d(ChannelSwitchManager.class.getSimpleName(), "===next===");
		}
		playCallback = callback;
		clearChannelInput();
		if(currentVedioBaseInfo == null){
			return;
		}
		VedioDetailInfo info = VedioMapping.next(currentVedioBaseInfo);
		if(info != null){
			schedulePlay(info, OpenType.PREVIEW);
		}else{
			if(numberCallback != null){
				numberCallback.channelError();
			}
		}
	}
	
	
	/**
	 * 数字键值输入
	 */
	public boolean numberInput(KeyEvent event, boolean create) {
		// Returns false for a non-digit key after clearing input, so the caller can handle that
		// key elsewhere.
		String digit = keyCodeToDigit(event.getKeyCode());
		if (digit == null) {
			clearChannelInput();
			return false;
		}
		// Keeps the last four digits: typing 1,2,3,4,5 leaves "2345".
		if (inputDigits.size() == 4) {// 频道最多四位
			inputDigits.remove(0);
		}
		inputDigits.add(digit);
		StringBuffer buff = new StringBuffer();
		for (String _digit : inputDigits) {
			buff.append(_digit);
		}
		String str = buff.toString();
		if(numberCallback != null){
			numberCallback.showChannelNumber(str);
		}
		// Each digit removes the pending lookup and restarts the two-second wait with the longer
		// number.
		Message msg = handler.obtainMessage(10101, str);
		handler.removeMessages(10101);
		handler.sendMessageDelayed(msg, 2 * 1000);
		return true;
	}
	
	/**
	 * 上一个节目播放
	 * @param callback
	 */
	public void previous(ChannelPlayCallback callback){
		// Same flow as `next`, using `VedioMapping.prev` for the neighbour.
		if(DebugSwitch.isDebug()){
			Log.d(ChannelSwitchManager.class.getSimpleName(), "===previous===");
		}
		
		playCallback = callback;
		clearChannelInput();
		if(currentVedioBaseInfo == null){
			return;
		}
		VedioDetailInfo info = VedioMapping.prev(currentVedioBaseInfo);
		if(info != null){
			schedulePlay(info, OpenType.PREVIEW);
		}else{
			if(numberCallback != null){
				numberCallback.channelError();
			}
		}
	}
	
	/**
	 * 设置切换频道回调
	 * @param callback 切换频道回调
	 */
	public void setChannelNumberCallback(ChannelNumberCallback callback){
		numberCallback = callback;
	}

	/**
	 * 设置当前播放的媒体信息
	 * @param current 当前播放的媒体信息
	 */
	public void setCurrentVedioBaseInfo(VedioBaseInfo current){
		// The field is static, so the value is shared by every instance.
		currentVedioBaseInfo = current;
	}

	/**
	 * 切换到最后一个频道
	 * @param infos
	 */
	public void switchLastChannel(List<VedioBaseInfo> infos){
		// The list is read oldest first, the order `switchHistory` keeps. The first entry is
		// played only when exactly two entries exist and it is a VedioDetailInfo.
		if(infos == null || infos.size() <= 0){
			return;
		}
		// 第一条为前一个播放的节目信息，第二条是当前播放的节目信息
		VedioBaseInfo lastChannel = infos.get(0);
		if(lastChannel instanceof VedioDetailInfo){
			// 只有两条记录时才跳转
			if(infos.size() == 2){
				schedulePlay((VedioDetailInfo)lastChannel, OpenType.PREVIEW);
			}
		}
	}
	
}
