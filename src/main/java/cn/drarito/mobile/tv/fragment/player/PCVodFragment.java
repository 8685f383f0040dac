/*
 * Adds the VOD controls to the shared player controller: a seek bar, 10-step back and forward
 * buttons, an episode grid and a subtitle list. Player position callbacks arrive in onPosition,
 * which updates the play/pause icon, the seek bar, the time and title texts and the current
 * subtitle line. SeekHandler sits between a drag on the seek bar and the real seek. It waits one
 * second after the last drag, then sends the seek to a DLNA device, to the smart manager while it
 * is pushing, or to the local player. Listeners are added in onActivityCreated and onStart and
 * removed in onStop, and onVedioChange clears any pending seek state when the video changes.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;

import app.adapter.LinkVodAdapter;
import app.adapter.SubtitleListAdapter;
import app.dialog.DoubleClickGuard;
import app.dialog.SubtitleLoader;

import cn.drarito.dlna.manager.DLNAManager;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.SeriesDAO;
import cn.drarito.framework.vedio.enums.PlayerStatus;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport;
import cn.drarito.framework.vedio.player.manager.VedioManager;
import cn.drarito.mobile.tv.Application;
import cn.drarito.mobile.tv.R;

import config.DeviceUtils;

import listener.VedioChangeListener;

import java.util.List;
import java.util.Locale;

public class PCVodFragment extends AbsPControllerFragment implements VedioChangeListener , AdapterView.OnItemClickListener{

	/**
	 * Acts as both the seek bar listener and the Handler that runs the delayed seek; onPosition
	 * reads its seeking and seekPosition fields through checkPlayerProgress.
	 */
	private final SeekHandler seekHandler  = new SeekHandler();

	/**
	 * Stays null when detailInfo is null or DeviceUtils.isMpt is true; the subtitle item click
	 * listener is set only in the branch that creates it.
	 */
	private SubtitleLoader subtitleManager = null;
	
	/**
	 * The subtitle list takes the place of the middle menu, so hiding one shows the other again.
	 */
	private void hideSubtitleList(){
		subtitleList.setVisibility(View.GONE);
		midMenuLayout.setVisibility(View.VISIBLE);
	}
	
	private void registerListeners() {
		playerManager.getListenerManager().addOnPositionListener(this);
		playerManager.getListenerManager().addOnVedioChangeListener(this);
	}

	private void unregisterListeners() {
		playerManager.getListenerManager().removeOnPositionListener(this);
		playerManager.getListenerManager().removeOnVedioChangeListener(this);
	}
	

	/**
	 * 格式化时间
	 * 
	 * @param position 秒
	 */
	private static String formatTime(int position) {
		// Position is in seconds; 3725 gives totalMinutes 62, hour 1, minute 2, second 5, which
		// formats as "01:02:05". Hours are not wrapped at 24.
		int totalMinutes = position / 60;
		int hour = totalMinutes / 60;
		int minute = totalMinutes % 60;
		int second = position % 60;

		return String.format(Locale.ENGLISH, "%02d:%02d:%02d",
				hour, minute, second);

	}

	@Override
	public void toggleLinkVodGrid() {
		super.toggleLinkVodGrid();
		// The superclass toggles the grid first; with no detailInfo there is nothing to load.
		if (detailInfo==null) {return;}
		
		VedioDetailInfo curr = null;
		// For a child episode the series is loaded from its parent, so the grid lists the whole
		// series.
		if (detailInfo.getType() == VedioType.LINK_VOD_CHILD) {
			curr = detailInfo.getParent();
		} else {
			curr = detailInfo;
		}

		// Clears the previous episodes before the asynchronous load; if the result is null or has
		// no children, the grid stays empty.
		linkVodGrid.setAdapter(null);
		// 获取剧集列表
		SeriesDAO.load(curr, new ICallback.AbsCallback() {

			@Override
			public void success(final Object result) {
				if(result==null){return;}
				VedioDetailInfo seriesRes = ((VedioDetailInfo) result);

				List<VedioDetailInfo> list = seriesRes.getChild();

				if (list != null && list.size() > 0) {
					LinkVodAdapter adapter = new LinkVodAdapter(getActivity(), list);
					linkVodGrid.setAdapter(adapter);
					// The item click listener is attached only once an adapter exists.
					linkVodGrid.setOnItemClickListener(PCVodFragment.this);
				}
			}

			@Override
			public void loading() {
				super.loading();
			}

			@Override
			public void end() {
				super.end();
			}
		});

	}

	@Override
	public void showPausedIcon() {
		super.showPausedIcon();
		// Showing the paused icon also pauses the player, so every caller of this method stops
		// playback too.
		playerManager.pause(getActivity(), null);
	}

	@Override
	public void showPlayingIcon() {
		super.showPlayingIcon();
		playerManager.resume(getActivity(), null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		if(detailInfo!=null){
			if(detailInfo.getType() == VedioType.LINK_VOD || detailInfo.getType() == VedioType.LINK_VOD_CHILD){
				linkVodButton.setVisibility(View.VISIBLE);
			}
			
			// Subtitles are loaded only on non-MPT devices; the subtitle button becomes visible
			// only after the loader reports success.
			if(!DeviceUtils.isMpt(activity)){
				subtitleManager = new SubtitleLoader(getActivity(), detailInfo, new ICallback.AbsCallback() {
					@Override
					public void success(Object result) {
						List subtitleList = (List) result;
						subtitleButton.setVisibility(View.VISIBLE);
						SubtitleListAdapter adapter = new SubtitleListAdapter(getActivity(), subtitleList);
						PCVodFragment.this.subtitleList.setAdapter(adapter);
					}
					
				});
				this.subtitleList.setOnItemClickListener(this);
			}
		}

		// onStart unregisters before it registers, so this registration is not doubled when
		// onStart runs afterwards.
		registerListeners();

		// Resets the seek state and title for the current video; it does nothing when detailInfo
		// is null.
		onVedioChange(detailInfo);

		// Fills the controls straight away instead of waiting for the first callback; a failure
		// from the player is ignored so the fragment still appears.
		try {
			onPosition(playerManager.getDuration(), playerManager.getPosition(), playerManager.getAvailable());
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.last_10_seconds_btn:

			// Rapid repeated taps are ignored.
			if (!DoubleClickGuard.isFastDoubleClick()) {
				final SeekBar seekBar = vodSeekBar;
				if (seekBar != null) {
					int progress = seekBar.getProgress();
					// Progress uses the player's position units, because onPosition sets progress
					// to position and max to duration. From 5 this clamps to 0.
					progress = Math.max(progress - 10, 0);
					playerManager.seek(getActivity(), null, progress);
				}
			}
			break;
		case R.id.next_10_seconds_btn:

			if (!DoubleClickGuard.isFastDoubleClick()) {
				final SeekBar seekBar = vodSeekBar;
				if (seekBar != null) {
					int progress = seekBar.getProgress();
					int max = seekBar.getMax();
					// With progress 95 and max 100 the target is clamped to 100.
					progress = Math.min(progress + 10, max);
					playerManager.seek(getActivity(), null, progress);
				}
			}

			break;
		}// end switch

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

	
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		//VOD显示SeekBar
		vodSeekBar.setVisibility(View.VISIBLE);
		// SeekHandler receives every progress change, but it only acts on changes made by the
		// user.
		vodSeekBar.setOnSeekBarChangeListener(seekHandler);
		
		//MPT才显示下载按钮
		if(DeviceUtils.isMpt(getActivity())) {
			downloadButton.setVisibility(View.VISIBLE);
		}
		
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int viewId = parent.getId();
		// Both the subtitle list and the episode grid report clicks here, and the parent's id
		// tells them apart.
		switch (viewId) {
		case R.id.subtitle_listview:
			SubtitleListAdapter adapter = (SubtitleListAdapter)parent.getAdapter();
			// Marks the chosen row, passes the chosen subtitle to the loader, then returns to the
			// middle menu.
			adapter.setCurrentSelection(position);
			adapter.notifyDataSetChanged();
			subtitleManager.selectSubtitle(adapter.getItem(position));
			hideSubtitleList();
			break;
			
		case R.id.pc_mid_linkvod_grid:
			VedioDetailInfo vedio = (VedioDetailInfo) linkVodGrid.getAdapter().getItem(position);
			// Playing a new episode leads to onVedioChange, which clears any pending seek.
			VedioManager.getInstance().play(getActivity(), null, vedio,PlayQualityReport.OpenType.NOT_EXPLICITLY);

			break;


		}
	}

	@Override
	public void onPosition(int duration, int position, int available) {

		super.onPosition(duration, position, available);
		
		// Only PLAYING and PAUSE change the icon; any other status keeps the previous image.
		PlayerStatus playerStatus = VedioManager.getInstance().getStatus();
		//根据播放状态修改按钮状态
		if(PlayerStatus.PLAYING ==  playerStatus){
			pauseButton.setImageResource(R.drawable.player_pause_btn_normal);
		}else if( PlayerStatus.PAUSE == playerStatus){
			pauseButton.setImageResource(R.drawable.player_resume_btn_normal);
		}
		
		// While dragging, or after a seek that the player has not reached yet, the user's target
		// replaces the reported position so the bar does not jump back.
		position = seekHandler.checkPlayerProgress(position);
		
		//刷新seek
		startTimeText.setText(formatTime(position)); //播放已播时间
		vodSeekBar.setMax(duration);
		vodSeekBar.setProgress( position);
		
		// The controller texts below need detailInfo as a fallback, so they are skipped without
		// it.
		if(this.detailInfo==null){return;}

		// 刷新界面
		if (isControlDisplay()) {
			
			// The player's current item is preferred, so names stay correct after switching
			// episodes; the fragment's own detailInfo is used if there is none.
			VedioBaseInfo detailInfo = playerManager.getPlayInfo();
			if(detailInfo==null){
				detailInfo = this.detailInfo;
			}
			
			startTimeText.setText(formatTime(position)); //播放已播时间
			endTimeText.setText(formatTime(duration)); // 节目总时间
			titleText.setText(detailInfo.getName()); // 节目名称
			if( detailInfo instanceof VedioDetailInfo ){
				descText.setText(Html.fromHtml(((VedioDetailInfo) detailInfo)
						.getDesc())); // 描述
			}
			midTitleText.setText(detailInfo.getName());
		}
		
		// The subtitle is looked up by the adjusted position, so it follows the seek target.
		if(subtitleManager != null) {
			String subText = subtitleManager.findSubtitle(position);
			subtitleText.setText(subText);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Removing first keeps a single registration, because onActivityCreated has already added
		// the listeners.
		unregisterListeners();
		registerListeners();
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterListeners();
	}

	@Override
	public void onVedioChange(VedioBaseInfo info) {
		if(info!=null){
			// Message 51 is the pending delayed seek; dropping it keeps a drag on the previous
			// video from seeking the new one.
			seekHandler.removeMessages(51);
			seekHandler.seeking = false;
			seekHandler.seekPosition = 0;
			vodSeekBar.setProgress(0);
			titleText.setText(info.getName()); 
		}
	}
	
	/**
	 * Debounces seek bar drags: each user change stores the target and restarts a one-second
	 * timer, and the seek happens only when that timer fires.
	 */
	public class SeekHandler extends Handler implements SeekBar.OnSeekBarChangeListener{

		public int seekPosition = 0;
		
		public boolean seeking = false;

		/**
		 * A seekPosition of 0 means no pending target. With target 300, a reported 120 returns 300
		 * and a reported 301 clears the target and returns 301. While pushing, the reported
		 * position is used once dragging has ended.
		 */
		public int checkPlayerProgress(int position){
			if(seeking){
				return seekHandler.seekPosition;
			}else{
				if(seekHandler.seekPosition != 0 && !getSmartManager().isPushing()){//点击过 progressbar，在没数据传出时，确定最新位置
					if(position > seekHandler.seekPosition){
						seekHandler.seekPosition = 0;
						return position;
					}else{
						return seekHandler.seekPosition;
					}
				}
			}
				
			return position;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Clearing seeking lets checkPlayerProgress hold the bar at seekPosition until the
			// player catches up, because seekPosition is left set here.
			seeking = false;
			if(isDlnaConnected()){
				Application app = (Application) activity.getApplication();
				DLNAManager manager = app.getDlnaManager();
				if(manager!=null){
					manager.seek(seekPosition,app.getConnectedDevice().getDevice());
				}
			}else{
				if(getSmartManager().isPushing()) {
					getSmartManager().seek(seekPosition);
				}else {
					playerManager.seek(getActivity(), null, seekPosition);
				}
			}
			vodSeekBar.requestFocus();
			// Also resumes the local player, whichever route the seek took.
			showPlayingIcon();
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
	
		}
	
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
	
		}
	
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
	
			// The setProgress calls in onPosition and onVedioChange pass fromUser as false, so
			// they never start a seek.
			if(fromUser){
				seeking = true;
				seekPosition = progress;
				//每次拖动，前面的信息就丢弃
				this.removeMessages(51);
				//用handler 监听是否拖动结束了
				this.sendEmptyMessageDelayed(51, 1000);
			}
		}
		
	}
}
