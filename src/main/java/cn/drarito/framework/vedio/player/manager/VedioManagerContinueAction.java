/*
 * Decides whether on-demand playback resumes from a saved bookmark or starts over. `startPlayback`
 * goes straight to playing unless the user is logged in, no explicit position was given and a
 * continue callback exists. Otherwise it queries viewing history with this object as the request
 * callback. `success` then finds the item to resume: a series child by bookmark index, a COD item
 * through its catalog and content ids, or the item itself if enough of it remains. It hands the
 * user's choice to the callback through a ContinueActionHandler, whose `yes` resumes at the
 * bookmark and whose `no` restarts.
 */
package cn.drarito.framework.vedio.player.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.CodHistoryInfo;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.dao.CodDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.SeriesDAO;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.framework.vedio.enums.UserAction;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport.OpenType;
import cn.drarito.framework.vedio.player.manager.callback.IContinueCallback;
import cn.drarito.framework.vedio.player.manager.callback.IUserActionHandler;

import cz.msebera.android.httpclient.client.HttpResponseException;

import java.util.Iterator;
import java.util.List;

/**
 * 封装续播逻辑
 */
public class VedioManagerContinueAction implements IRequest.RequestCallback{

	/**
	 * Public state read by the inner ContinueActionHandler and the DAO callbacks after the request
	 * returns.
	 */
	public BaseVedioManager vedioManager = null;
	public Context context = null;
	public Bundle bundle = null;
	public VedioBaseInfo info = null;
	public OpenType openType = null;
	public IContinueCallback continueCallback = null;

	public ViewHistoryInfo viewHistory = null;
	public CodHistoryInfo codHistory = null;

	public VedioManagerContinueAction(Context context, Bundle bundle, VedioBaseInfo info, BaseVedioManager vedioManager,OpenType openType) {
		this.context = context;
		this.bundle = bundle;
		this.info = info;
		this.vedioManager = vedioManager;
		// The bundle must not be null. The callback is taken out so the bundle later passed to
		// `startPlay` no longer carries it.
		continueCallback = (IContinueCallback) bundle.getSerializable("PLAY_CONTINUE_CALLBACK");
		this.openType = openType;
		bundle.remove("PLAY_CONTINUE_CALLBACK");
	}

	/**
	 * 重新开始播放
	 */
	public static void restartPlay(VedioManagerContinueAction action){
		action.playFromStart();
	}

	/**
	 * 从头开始播放
	 */
	private void playFromStart(){
		Log.i("itvapp", "re new Play");
		// Passes -1 as the position, the same value `startPlayback` reads when PLAY_POSITION is
		// absent.
		vedioManager.startPlay(context, bundle, info, -1, openType);
	}

	/**
	 * 开始播放
	 */
	public void startPlayback(){
		// 未登陆，点播的时候直接从头播放
		if(!ItvContext.isLogin()){
			playFromStart();
			return;
		}
		// 播放位置大于0，直接播放，不回调用户逻辑
		int playPostion = bundle.getInt("PLAY_POSITION", -1);
		// Only a positive position skips the history lookup; 0 or a missing key falls through.
		if(playPostion > 0){
			vedioManager.startPlay(context, bundle, info, playPostion, openType);
			return;
		}
		// 用户未设置的逻辑，不管怎么样都要从头开始播放
		if(continueCallback == null){
			playFromStart();
			return;
		}
		// 查询历史记录
		VedioType type = info.getType();
		switch (type) {
		case VOD:
		case LINK_VOD:
		case LINK_VOD_CHILD:
		case COD:
			// Buffering is reported before the asynchronous history query.
			vedioManager.getListenerManager().onBuffer(0);
			// These four types are cast to VedioDetailInfo; the answer comes back to `success` or
			// `failure` below.
			new ViewHistoryRetrofitRequest(UserAction.QUERY, null, (VedioDetailInfo) info, 0).request(this);
			break;
		default:
			playFromStart();
			break;
		}
	}
	
	@Override
	public void failure(IRequest request, Throwable throwable) {
		Log.i("itvapp", "record request failure");
		// Any history request failure falls back to starting from the beginning.
		playFromStart();
	}

	@Override
	public void success(IRequest request) {
		Log.i("itvapp", "viewhistory request success");
		// COD items read the COD history and all others read the view history; no record means
		// playing from the start.
		if (VedioType.COD == info.getType()) {
			codHistory = ((ViewHistoryRetrofitRequest)request).getCodHistoryInfo();
			if(codHistory == null){
				playFromStart();
				return;
			}
		}else{
			viewHistory = ((ViewHistoryRetrofitRequest)request).getHistoryInfo();
			if(viewHistory == null){
				playFromStart();
				return;
			}
		}

		final VedioDetailInfo detail = (VedioDetailInfo) info;
		if(VedioType.LINK_VOD == info.getType()){
			SeriesDAO.load(detail, new ICallback.AbsCallback() {
				@Override
				public void failure(Throwable throwable) {
					// The error code is the HTTP status for an HttpResponseException and 1
					// otherwise; a null series result reports 2, both under error 651.
					int code = throwable instanceof HttpResponseException ? ((HttpResponseException) throwable).getStatusCode() : 1;
					ItvException exception = ItvException.createException(651, getErrorHeader(), code);
					vedioManager.getListenerManager().onError(exception);
				}

				@SuppressWarnings("unchecked")
				@Override
				public void success(Object object) {
					Log.i("itvapp", "series request success");
					int viewIndex = viewHistory.getBookmarkIndex();
					if(object == null){
						ItvException exception = ItvException.createException(651, getErrorHeader(), 2);
						vedioManager.getListenerManager().onError(exception);
						return;
					}
					List<VedioDetailInfo> children = ((VedioDetailInfo) object).getChild();
					if(children != null && !children.isEmpty()){
						int startPosition = 0;
						// A `viewIndex` of -1 means no bookmarked episode, so the first child is
						// used.
						if (viewIndex != -1) {
				            Iterator<VedioDetailInfo> iterator = children.iterator();
				            startPosition = 0;
				            // Counts the children before the one whose index equals `viewIndex`.
				            // With indexes [1,2,3] and viewIndex 2 the result is 1. With no match
				            // the count reaches 3, resets to 0, and the loop ends when the
				            // iterator does, so the first child is used.
				            while(true)
				            {
				                if (!iterator.hasNext() || ((VedioDetailInfo) iterator.next()).getIndex() == viewIndex) {
				                    break;
				                }
				                ++startPosition;
				                if (startPosition == children.size()) {
				                    startPosition = 0;
				                }
				            }
				        }
						VedioDetailInfo startInfo = children.get(startPosition);
						// The handler's `yes` plays this child at the history bookmark.
						continueCallback.isVedioContinue(viewHistory, new ContinueActionHandler(startInfo, viewHistory));
					}else{
						playFromStart();
					}
				}
			});
		}else if(VedioType.COD == info.getType()){
			CodDAO.load(detail, new ICallback.AbsCallback() {
				@Override
				public void success(Object object) {
					GroupInfo codFolder = (GroupInfo) object;
					// An empty folder has nothing to match, so playback starts from the beginning.
					if (codFolder == null || codFolder.getChildList().size() == 0) {
						playFromStart();
						return;
					}
					List<GroupInfo> childList = codFolder.getChildList();
					for(GroupInfo child : childList){
						// Only the first group whose id matches the catalog id is searched. The
						// `return` after it means the `playFromStart` below runs only when no
						// group matches.
						if(codHistory.getCatalogId().equals(child.getId())){
							VedioListDAO.load(child, new ICallback.AbsCallback() {
								@SuppressWarnings("unchecked")
								@Override
								public void success(Object object) {
									List<VedioDetailInfo> childList = (List<VedioDetailInfo>) object;
									for(VedioDetailInfo child : childList){
										// The matching item is offered for resuming; if none
										// matches, playback starts from the beginning.
										if(codHistory.getContentId().equals(child.getId())){
											continueCallback.isCodVedioContinue(codHistory, new ContinueActionHandler(child, codHistory));
											return;
										}
									}
									playFromStart();
								}

								@Override
								public void failure(Throwable e) {
									playFromStart();
								}
							});
							return;
						}
					}
					playFromStart();
				}

				@Override
				public void failure(Throwable e) {
					playFromStart();
				}
			});
		}else{
			// Covers VOD and LINK_VOD_CHILD, which are checked against the bookmark threshold
			// before asking the user.
			if(!shouldContinue(detail.getLength(), viewHistory.getBookmark())){  // 判断是否从头开始播放
				playFromStart();
				return;
			}
			continueCallback.isVedioContinue(viewHistory, new ContinueActionHandler(detail, viewHistory));
		}
	}

	private boolean shouldContinue(int time, int bookmark) {
		// 设置2%的阈值，最少为10
		int space = (int) (time * 0.02);
		if(space < 10){
			space = 10;
		}
		if (bookmark < 10) {
			return false;
		}
		int remain = time - bookmark;
		return remain >= space;
	}
	
	/**
	 * Passed to the continue callback. `yes` plays `detail` at the stored bookmark, while `no`
	 * restarts the outer action with its original info.
	 */
	public class ContinueActionHandler implements IUserActionHandler{
		
		private static final long serialVersionUID = 1L;
		
		private VedioDetailInfo detail = null;
		private ViewHistoryInfo history = null;
		private CodHistoryInfo codHistory = null;
		
		/**
		 * Selects which history record's bookmark `yes` uses.
		 */
		private boolean isCod = false;
		
		private ContinueActionHandler(VedioDetailInfo detail, ViewHistoryInfo history){
			this.detail = detail;
			this.history = history;
		}
		
		private ContinueActionHandler(VedioDetailInfo detail, CodHistoryInfo codHistory){
			isCod = true;
			this.detail = detail;
			this.codHistory = codHistory;
		}
		
		@Override
		public void no() {
			restartPlay(VedioManagerContinueAction.this);
		}

		@Override
		public void yes() {
			if(isCod){
				vedioManager.startPlay(context, bundle, detail, codHistory.getBookmark(),openType);
			}else{
				vedioManager.startPlay(context, bundle, detail, history.getBookmark(), openType);
			}
		}
		
	}
	
}
