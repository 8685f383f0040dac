/*
 * Shows playback statistics that refresh once a second. onCreateView binds the text views, fills
 * them once, and starts refreshRunnable one second later. The runnable calls refreshStats and
 * posts itself again through refreshHandler, and only the removeCallbacks call in onDestroy stops
 * the loop. The cancel button asks PlayerActivity to show the controller.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;

import player.PlayerManager;

import handler.SafeHandler;

public class SpeedTestFragment extends Fragment implements android.view.View.OnClickListener {

	private TextView networkSpeedText; // 网速
	private TextView bitrateText;      // 码率
	private TextView ipText;
	private TextView cdnText;
	private TextView startSpeedText;
	private TextView maxSpeedText;
	private TextView minSpeedText;

	/**
	 * handler用于UI刷新，保证更新UI线程的正确性
	 */
	private final SafeHandler refreshHandler = new SafeHandler();

	/**
	 * Reposts itself every 1000 ms after each refresh, so the loop continues for as long as a
	 * callback is queued, including while the fragment is paused.
	 */
	private final Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			Log.d("itvapp","SpeedTestFragment refresh runnable");
			//状态栏，播放状态信息设置
			refreshStats();

			refreshHandler.postDelayed(this, 1000);

		}
	};

	// 刷新播放状态信息，包括网速、码率、IP、CDN、起播速度、最大及最小速度
	private void refreshStats() {
		// With no status available the method returns and the previous values stay on screen.
		PlayStatusInfo playStatusInfo = PlayerManager.getInstance().getPlayStatus();// 当前播放状态
		if(playStatusInfo==null){return;}
		// Speeds are divided by 1024 but the bitrate by 1000 before "kb" is appended.
		networkSpeedText.setText(playStatusInfo.getSpeed()/1024 + "kb");
		bitrateText.setText(playStatusInfo.getBitrate()/1000 + "kb");
		// The IP comes from an ItvContext parameter, not from the play status.
		ipText.setText(ItvContext.getParm("cn.drarito.api.config.parm.CLIENT_IP"));
		cdnText.setText(playStatusInfo.getCdn());
		startSpeedText.setText(playStatusInfo.getStartUpSpeed()/1024 + "kb");
		maxSpeedText.setText(playStatusInfo.getMaxSpeed()/1024 + "kb");
		minSpeedText.setText(playStatusInfo.getMinSpeed()/1024 + "kb");
	}
	
	/**
	 * 控制操作面板是否显示
	 * 
	 * @param isVisiable
	 */
	private void setControllerVisible(final boolean isVisiable) {
		// getActivity is null once the fragment is detached; the cast assumes the host is a
		// PlayerActivity.
		PlayerActivity activity = ((PlayerActivity)getActivity());
		if(activity!=null){
			activity.onController(isVisiable);
		}
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.speed_test_cancel) {
			setControllerVisible(true);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.frag_player_speed_test, null);
		
		View cancelSpeedTest = view.findViewById(R.id.speed_test_cancel); 
		cancelSpeedTest.setOnClickListener(this);
		view.findViewById(R.id.speed_root_view);


		networkSpeedText = view.findViewById(R.id.speed_test_network_speed);
		bitrateText = view.findViewById(R.id.speed_test_content_bitrate);

		ipText = view.findViewById(R.id.speed_test_ip);
		cdnText = view.findViewById(R.id.speed_test_cdn);
		startSpeedText = view.findViewById(R.id.speed_test_start_speed);
		maxSpeedText = view.findViewById(R.id.speed_test_max_speed);
		minSpeedText = view.findViewById(R.id.speed_test_min_speed);
		
		// Fills the panel immediately, so the values are not blank before the loop's first run.
		refreshStats();
		
		refreshHandler.postDelayed(refreshRunnable, 1*1000);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the refresh loop; without it, the loop would keep posting and updating views after
		// the fragment is gone.
		refreshHandler.removeCallbacks(refreshRunnable);
		System.out.println("SpeedTestFragment onDestroy");
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}	
}
