/*
 * Provides the single player facade for the app. `init` creates the underlying player through
 * `PlayerManager` and installs a `BaseVedioManager` as the shared instance. Status and display
 * calls go straight to the `PlayerManager` singleton, and the remaining playback operations are
 * left to the subclass. Each instance owns its own ListenerManager for callbacks.
 */
package cn.drarito.framework.vedio.player.manager;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceView;

import player.PlayerFactory;
import player.PlayerManager;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.enums.PlayerStatus;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport.OpenType;

import com.jaldelio.playProxy.model.ProxyType;

import listener.ListenerManager;

/**
 * 全局唯一的VedioManager对象，所有的播放操作都通过VedioManager对象。通过init方法初始化
 */
public abstract class VedioManager {

	/**
	 * 单例对象
	 */
	private static VedioManager instance = null;

	/**
	 * 回调监听类
	 */
	private ListenerManager listenerManager = new ListenerManager();
	
	/**
	 * 获得VedioManager实例化对象
	 */
	public static final VedioManager getInstance(){
		// Returns null until `init` has run; a later `init` replaces the instance.
		return instance;
	}
	
	/**
	 * 初始化方法
	 */
	public static final void init(Context context, PlayerFactory factory){
		// Must run before `getStatus` or `setDisplay`, because both go through
		// `PlayerManager.getInstance()`.
		PlayerManager.createPlayer(context, factory);
		// The new instance gets a fresh ListenerManager, so listeners added to an earlier instance
		// are not carried over.
		instance = new BaseVedioManager();
	}
	
	/**
	 * 获得回调监听类
	 */
	public final ListenerManager getListenerManager() {
		return listenerManager;
	}
	
	/**
	 * 获得播放器的当前状态
	 */
	public final PlayerStatus getStatus(){
		return PlayerManager.getInstance().getStatus();
	}
	
	/**
	 * 设置显示视频表面
	 */
	public final void setDisplay(Context context, Bundle data, final SurfaceView surfaceView){
		PlayerManager.getInstance().setDisplay(context, data, surfaceView);
	}
	
	
	/**
	 * 得到当前播放时移视频最大播放位置，即播放视频最大时间点
	 */
	public abstract int getAvailable();
	
	/**
	 * 得到bilog上报的播放位置
	 */
	public abstract int getBilogReportPosition();

	/**
	 * 获得播放的视频的详情信息
	 */
	public abstract VedioDetailInfo getCodCurrentInfo();
	
	/**
	 * 得到当前播放时所在播放视频的位置，即播放位置时间点
	 */
	public abstract int getCurrentPlayTime();
	
	/**
	 * 得到视频总长度，即视频总时间点
	 */
	public abstract int getDuration();
	
	/**
	 * 得到当前播放时所在播放视频的位置，即播放位置时间点
	 */
	public abstract int getPosition();

	/**
	 * 获得当前播放的播放对象的基本信息
	 */
	public abstract VedioBaseInfo getPlayInfo();
	
	/**
	 * 得到播放器里的消息
	 */
	public abstract String getPlayMessage();
	
	/**
	 * 得到当前的节目单信息
	 */
	public abstract VedioScheduleInfo getScheduleInfo();
	
	/**
	 * 暂停播放
	 */
	public abstract void pause(Context context, Bundle data);
	
	/**
	 * 开始播放视频
	 */
	public abstract void play(Context context, Bundle data, VedioBaseInfo info, OpenType openType);
	
	/**
	 * 释放播放
	 */
	public abstract void release(Context context, Bundle data, boolean release);
	
	/**
	 * 释放播放
	 */
	public abstract void release(Context context, Bundle data, boolean release, boolean switchProgram);
	
	/**
	 * 非正常释放播放
	 */
	public abstract void unNormorlRelease(Context context, Bundle data,  boolean release, int errorCode);
	
	/**
	 * 恢复播放
	 */
	public abstract void resume(Context context, Bundle data);
	
	/**
	 * 同步时间后刷新节目单
	 */
	public abstract void refreshScheduleAfterMulSyncTime();
	
	/**
	 * 跳转到指定播放位置
	 */
	public abstract void seek(Context context, Bundle data, int position);
	
	/**
	 * 获得播放跳转的类型
	 */
	public abstract OpenType getOpenType();

	/**
	 * 切换码率
	 */
	public abstract void transBitrate(ProxyType type, int rate);
	
}
