/*
 * Overlay shown while the player is locked. A tap on the overlay shows the unlock icon for three
 * seconds. Tapping that icon, or a LockBar drop callback, asks PlayerActivity to show the
 * controller again. hideHandler holds the single hide timer: it is rescheduled on every show and
 * cancelled when a drag starts.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.widget.LockBar;

import handler.SafeHandler;

public class PLockFragment extends Fragment implements View.OnClickListener ,LockBar.DragCallback {
	
	private ImageView lockIcon;

	/**
	 * Message 0 hides the unlock icon; it is sent only with a three-second delay.
	 */
	private final SafeHandler hideHandler = new SafeHandler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			lockIcon.setVisibility(View.GONE);
			
			return false;
		}
	});
	
	/**
	 * 显示操作按钮
	 */
	private void showController(){
		PlayerActivity activity = ((PlayerActivity)getActivity());
		if(activity!=null){
			activity.onController(true);
		}
	}

	@Override
	public void dragDroped() {
		showController();
	}

	@Override
	public void dragEnd() {
		
	}

	@Override
	public void dragStarted() {
		// Cancels the pending hide so the icon stays visible during the drag.
		if(hideHandler!=null){
			hideHandler.removeMessages(0);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.showLockBtn){
			showController();

		}else if(v.getId() == R.id.frag_play_lock){
			showUnLock();
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_player_lock, null);
		
		lockIcon = view.findViewById(R.id.showLockBtn);
		
		view.setOnClickListener(this);
		lockIcon.setOnClickListener(this);
		
		// Schedules the first hide three seconds after the view is created.
		hideHandler.sendEmptyMessageDelayed(0, 3000);
		
		return view;
	}
	
		

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("PLock onDestroy");
	}

	@Override
	public void onPause() {
		super.onPause();
		if(getActivity()==null){return ;}
		// Tells PlayerActivity whether this overlay is showing when the fragment pauses.
		if(getActivity() instanceof PlayerActivity){
			((PlayerActivity)getActivity()).isShowLock(!isHidden());//记录一些锁屏的状态值
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/***
	 * 显示解锁按钮
	 */
	public void showUnLock() {
		// Removing before re-sending keeps one pending hide, so each tap restarts the three-second
		// window.
		lockIcon.setVisibility(View.VISIBLE);
		
		//显示后，自动隐藏- 使用Handler 跟踪
		hideHandler.removeMessages(0);
		hideHandler.sendEmptyMessageDelayed(0, 3000);//继续显示3秒钟
	}
}
