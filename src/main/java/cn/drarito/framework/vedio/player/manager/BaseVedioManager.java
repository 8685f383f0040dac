/*
 * Runs one video at a time through a single PlayerBase, and most queries and controls are passed
 * on to it, with a default when there is no player. play checks its input, releases the previous
 * player, tells listeners about the new video and starts a VedioManagerContinueAction. If the
 * bundle holds a confirmation callback, the action starts only after the user confirms. startPlay
 * settles the video type: COD items and LINK_VOD items without children are loaded first through a
 * DAO, and the callbacks pass the loaded result back into startPlay. Other items get a player
 * right away. Load failures reach listeners as an ItvException with code 651, the manager's error
 * header and a body taken from the failure.
 */
package cn.drarito.framework.vedio.player.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.CodDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.SeriesDAO;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.framework.vedio.player.manager.callback.IPlayConfirmCallback;
import cn.drarito.framework.vedio.player.manager.callback.IUserActionHandler;

import com.jaldelio.playProxy.model.ProxyType;

import cz.msebera.android.httpclient.client.HttpResponseException;

import java.util.List;
import java.util.Objects;

import app.player2.CodPlayer;
import app.player2.LivePlayer;
import app.player2.PlayStatusChecker;
import app.player2.PlayerBase;
import player.PlayerManager;
import cn.drarito.mobile.tv.utils.StringUtils;

public class BaseVedioManager extends VedioManager {

	/**
	 * The player for the current video; startPlay replaces it and play sets it to null after
	 * releasing it. Every delegating method below checks it first.
	 */
	private PlayerBase player = null;
	private PlayQualityReport.OpenType openType;

	/**
	 * Callback for a DAO load. On success it gives the loaded info back to startPlay with the
	 * stored context, bundle, position and open type, so the result is dispatched again by its own
	 * type. A null result is reported with body Code2.
	 */
	public class PlayCallback extends ICallback.AbsCallback {
		public Context context = null;
		public Bundle bundle = null;
		public int startPosition = -1;
		public PlayQualityReport.OpenType openType;

		private PlayCallback(Context context, Bundle bundle, int position,
				PlayQualityReport.OpenType openType) {
			this.context = context;
			this.bundle = bundle;
			this.startPosition = position;
			this.openType = openType;
		}

		@Override
		public void success(Object t) {
			if (t != null) {
				startPlay(context, bundle, (VedioBaseInfo) t, startPosition,
						openType);
			} else {
				ItvException itvException = ItvException.createException(
						651,
						getErrorHeader(),
						ItvException.ErrorCode.Code2);
				getListenerManager().onError(itvException);
			}
		}

		@Override
		public void failure(Throwable e) {
			if (DebugSwitch.isDebug()) {
				Log.e(BaseVedioManager.class.getSimpleName(), e.getMessage(), e);
			}
			ItvException itvException = null;
			if (e instanceof HttpResponseException) {
				HttpResponseException hre = (HttpResponseException) e;
				itvException = ItvException.createException(
						651,
						getErrorHeader(),
						hre.getStatusCode());
				getListenerManager().onError(itvException);
			} else {
				itvException = ItvException.createException(
						651,
						getErrorHeader(),
						ItvException.ErrorCode.Code1);
				getListenerManager().onError(itvException);
			}
		}
	}

	/**
	 * Info passed to the last play call. getPlayInfo falls back to it when there is no player or
	 * the player has no info. The release methods clear it only when no player exists.
	 */
	private VedioBaseInfo playInfo;

	/**
	 * Loads in two steps: the group info from CodDAO.load goes to CodDAO.loadNextVod, and the
	 * detail info that comes back is started. Only success is overridden, so a failure in the
	 * first load is handled by PlayCallback.failure.
	 */
	public class CodCallback extends PlayCallback {

		private CodCallback(Context context, Bundle bundle, int nextPosition,
				PlayQualityReport.OpenType openType) {
			super(context, bundle, nextPosition, openType);
		}

		public void success(Object t) {
			CodDAO.loadNextVod((GroupInfo) t, new ICallback.AbsCallback() {

				@Override
				public void success(Object obj) {
					VedioDetailInfo vedioDetail = (VedioDetailInfo) obj;
					startPlay(context, bundle, vedioDetail, startPosition,
							openType);
				}

				@Override
				public void failure(Throwable e) {
					if (DebugSwitch.isDebug()) {
						Log.e(BaseVedioManager.class.getSimpleName(), e
								.getMessage(), e);
					}
					// Non-HTTP failures use body Code1, as in PlayCallback.
					int errorBody = ItvException.ErrorCode.Code1;
					if (e instanceof HttpResponseException) {
						HttpResponseException hre = (HttpResponseException) e;
						errorBody = hre.getStatusCode();
					}
					ItvException itvException = ItvException.createException(
							651,
							getErrorHeader(),
							errorBody);
					getListenerManager().onError(itvException);
				}

			});
		}

	}

	/**
	 * COD items, and LINK_VOD items without children, only start an asynchronous load and return
	 * with no player created. A LINK_VOD item with children plays its first child. Every other
	 * type creates and starts a player directly.
	 */
	public void startPlay(Context context, Bundle bundle, VedioBaseInfo t,
			int position, PlayQualityReport.OpenType openType) {
		VedioType type = t.getType();

		switch (type) {

		case COD:
			VedioDetailInfo vedioDetailInfo = (VedioDetailInfo) t;
			// Listeners see buffering at 0 while the load runs, before any player exists.
			getListenerManager().onBuffer(0);
			CodDAO.load(
					vedioDetailInfo,
					new CodCallback(context, bundle, position, openType));
			return;
		case LINK_VOD:
			VedioDetailInfo detailInfo = (VedioDetailInfo) t;
			List<VedioDetailInfo> child = detailInfo.getChild();
			if (child == null || child.isEmpty()) {
				getListenerManager().onBuffer(0);
				SeriesDAO.load(
						detailInfo,
						new PlayCallback(context, bundle, position, openType));
				return;
			} else {
				// Only the first child is played; the switch then falls through to player creation
				// with that child.
				t = child.get(0);
			}
			break;

		default:
			break;
		}
		VedioBaseInfo vedioBaseInfo = t;
		player = PlayerBase.create(vedioBaseInfo);
		player.play(context, bundle, vedioBaseInfo, position, openType);
	}

	@Override
	public void play(Context context, Bundle bundle, VedioBaseInfo vedioInfo,
			PlayQualityReport.OpenType openType) {
		// Preconditions: the context must be non-null, and the info must have a type and a
		// non-empty id; otherwise a NullPointerException is thrown before any state changes.
		Objects.requireNonNull(context, "context  is null");
		if (vedioInfo == null || vedioInfo.getType() == null
				|| StringUtils.isEmpty(vedioInfo.getId())) {
			throw new NullPointerException("vedio info is error");
		}
		// An empty bundle lets the callback lookup below proceed when the caller passes null.
		if (bundle == null) {
			bundle = new Bundle();
		}
		// The previous player is released and set to null before listeners hear about the new
		// video, so delegating calls made in between return defaults.
		if (player != null) {
			player.release(false);
			player = null;
		}
		PlayStatusChecker.bindController(null);
		playInfo = vedioInfo;
		this.openType = openType;
		// Schedule items are marked as playback before listeners see the change.
		if (vedioInfo instanceof VedioScheduleInfo) {
			((VedioScheduleInfo) vedioInfo).setPlayback(true);
		}
		getListenerManager().onBuffer(0);
		getListenerManager().onVedioChange(vedioInfo);
		final VedioManagerContinueAction continueAction = new VedioManagerContinueAction(
				context, bundle, vedioInfo, this, openType);
		// An optional callback stored under PLAY_CONFIRM_CALLBACK gates the start. Playback begins
		// only from yes(); no() does nothing, which leaves the old player released and the new
		// video not started.
		IPlayConfirmCallback callback = (IPlayConfirmCallback) bundle
				.getSerializable("PLAY_CONFIRM_CALLBACK");
		if (callback != null) {
			callback.playConfirm(vedioInfo, new IUserActionHandler() {
				private static final long serialVersionUID = 1L;

				@Override
				public void yes() {
					continueAction.startPlayback();
				}

				@Override
				public void no() {

				}
			});
		} else {
			continueAction.startPlayback();
		}

	}

	@Override
	public void pause(Context context, Bundle bundle) {
		if (player != null) {
			player.pause();
		}
	}

	@Override
	public void resume(Context pContext, Bundle pBundle) {
		if (player != null) {
			player.resume();
		}
	}

	@Override
	public void release(Context pContext, Bundle pBundle, boolean releaseHandler) {
		// Uses switchProgram false.
		release(pContext, pBundle, releaseHandler, false);
	}
	
	@Override
	public void unNormorlRelease(Context pContext, Bundle pBundle, boolean releaseHandler, int playStatus) {
		
		// With a player, the status goes to its abnormal release, and releaseHandler also stops
		// the shared PlayerManager. With no player, only the stored info is cleared.
		if (player != null) {
			player.unNormalRelease(playStatus);
			if (releaseHandler) {
				Log.i("itvapp", "BaseVedioManager:unNormorlRelease()");
				PlayerManager.getInstance().stop();
			}
		} else {
			this.playInfo = null;
		}
	}
	

	@Override
	public void release(Context pContext, Bundle pBundle, boolean releaseHandler, boolean switchProgram) {
		if (player != null) {
			player.release(switchProgram);
			// With releaseHandler, the shared play status has its buffering start and end times
			// reset to -1 before PlayerManager is stopped.
			if (releaseHandler) {
				PlayStatusInfo playStatus = PlayerManager.getInstance()
						.getPlayStatus();
				if (playStatus != null) {
					playStatus.setBufferingStatusStartTime(-1L);
					playStatus.setBufferingStatusEndTime(-1L);
				}
				PlayerManager.getInstance().stop();
			}
			// Only when the bundle sets isReleasePlay are the shared PlayerManager and the
			// player's quality data released as well. The player field is kept, so getPlayInfo
			// still asks it for its info.
			if (pBundle != null) {
				boolean releasePlay = pBundle
						.getBoolean("isReleasePlay");
				if (releasePlay) {
					Log.i("itvapp", "BaseVedioManager isReleasePlay true");
					PlayerManager.getInstance().release();
					player.getQuality().releaseData();
				}
			}
		} else {
			this.playInfo = null;
		}
	}

	@Override
	public int getAvailable() {
		return player != null ? player.getAvailable() : 0;
	}

	@Override
	public int getBilogReportPosition() {
		int currentPosition = 0;
		VedioBaseInfo playInfo = getPlayInfo();
		if (playInfo != null) {
			VedioType type = playInfo.getType();
			if (type == null) {
				return 0;
			}
			VedioType controllerType = type.getControllerType();
			switch (controllerType) {
			case LIVE:
				if (getPosition() > 0 && getAvailable() > 0
						&& getAvailable() > getPosition()) {
					// A positive position means a player exists, and the LIVE controller type
					// implies it is a LivePlayer.
					int bilogPos = ((LivePlayer) player).getBilogPos();
					currentPosition = bilogPos > 0 ? bilogPos
							: currentPosition;
				}
				break;
			case VOD:
				currentPosition = getPosition();
				break;
			default:
				currentPosition = getPosition();
			}
		}
		return currentPosition;
	}

	@Override
	public VedioDetailInfo getCodCurrentInfo() {
		if (player != null && player instanceof CodPlayer) {
			return player.getCodCurrentInfo();
		}
		return null;

	}

	@Override
	public int getCurrentPlayTime() {
		// Only a live player has a play time; every other case returns 0.
		if (player instanceof LivePlayer) {
			LivePlayer livePlayer = (LivePlayer) player;
			return livePlayer.getCurrentPlayTime();
		}
		return 0;
	}

	@Override
	public int getDuration() {
		return player != null ? player.getDuration() : 0;
	}

	@Override
	public PlayQualityReport.OpenType getOpenType() {
		return openType;
	}

	@Override
	public VedioBaseInfo getPlayInfo() {
		// The player's own info, such as the first child or a loaded detail, is preferred over the
		// info given to play.
		if (player != null) {
			VedioBaseInfo p = player.getPlayInfo();
			if (p != null) {
				return p;
			}
		}
		return this.playInfo;
	}

	@Override
	public int getPosition() {
		return player != null ? player.getPosition() : 0;
	}

	@Override
	public void refreshScheduleAfterMulSyncTime() {
		if (player instanceof LivePlayer) {
			((LivePlayer) player).refreshScheduleAfterMulSyncTime();
		}
	}

	@Override
	public void transBitrate(ProxyType streamType, int streamIndex) {
		if (player != null) {
			this.player.transBitrate(streamType, streamIndex);
		}
	}

	@Override
	public void seek(Context pContext, Bundle pBundle, int position) {
		if (player != null) {
			player.seek(position);
		}
	}

	@Override
	public VedioScheduleInfo getScheduleInfo() {
		// Schedule info comes only from a live player; otherwise the result is null.
		if (player != null && player instanceof LivePlayer) {
			return player.getScheduleInfo();
		}
		return null;
	}

	@Override
	public String getPlayMessage() {
		return player != null ? player.getPlayMessage() : null;
	}
}
