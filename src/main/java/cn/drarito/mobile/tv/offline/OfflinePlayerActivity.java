/*
 * Full-screen player for a downloaded task. onCreate looks up the DownloadRecord by the GUID
 * extra. surfaceCreated then builds a MediaPlayerPlus, points it at the record's offline URL and
 * prepares it asynchronously, and onPrepared starts playback. A SafeHandler drives three messages:
 * a one-second position refresh that runs only while the controls are shown, a ten-second
 * auto-hide of the controls, and a delayed pause posted from onPause and cancelled by onResume.
 * SeekHandler turns seek bar drags into a single seek and keeps the bar from jumping back while
 * the player catches up. Start, pause, resume, seek and stop go through ReportSubmitter, and the
 * record's position and start timestamp are updated along the way.
 */
package cn.drarito.mobile.tv.offline;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.BaseActivity;

import com.jaldelio.playProxy.MediaPlayerPlus;
import com.jaldelio.playProxy.PlayerFactory;
import com.jaldelio.playProxy.model.PlayerType;

import app.report.DownloadRecord;
import app.report.ReportSubmitter;

import java.util.Locale;

import app.dialog.DoubleClickGuard;
import app.dialog.OfflineTaskManager;

import handler.SafeHandler;

import listener.PositionListener;

/**
 * @Description: 本地播放器Activity
 */
public class OfflinePlayerActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener, SurfaceHolder.Callback,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnSeekCompleteListener, PositionListener,
		MediaPlayer.OnVideoSizeChangedListener {
	/**
	 * Message codes for the SafeHandler below. SeekHandler's own code 51 goes to a separate
	 * Handler, so the two do not collide.
	 */
	private static final int MSG_UPDATE_POSITION = 1000;
	private static final int MSG_HIDE_CONTROLS = 1001;
	private static final int MSG_PAUSE = 1002;
	/**
	 * Milliseconds the controls stay up after the last touch or click. Every scheduleHide call
	 * restarts this countdown.
	 */
	private static final int HIDE_DELAY = 10000;
	public static final String LOG_TAG = "itvapp.OfflinePlay";
	public TextView startTimeText, endTimeText, titleText;
	public View titleLayout, controllerLayout;
	public ImageView pauseButton, rewindButton, forwardButton;
	public SeekBar seekBar;
	private SurfaceHolder surfaceHolder;
	private MediaPlayerPlus mediaPlayer;
	private final SeekHandler seekHandler = new SeekHandler();
	private Animation bottomInAnim, topInAnim, bottomOutAnim, topOutAnim;
	/**
	 * True while a top slide animation runs. toggleControls and onClick ignore input during that
	 * time, so a second toggle cannot start mid-animation.
	 */
	private boolean animating = false;
	/**
	 * Loaded in onCreate and dereferenced without null checks afterwards. It supplies the URL and
	 * title and receives the position and start timestamp.
	 */
	private DownloadRecord taskData;

	/**
	 * Removing any pending hide first keeps only one queued, so the controls hide ten seconds
	 * after the latest call rather than the first.
	 */
	private void scheduleHide() {
		handler.removeMessages(MSG_HIDE_CONTROLS);
		handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, HIDE_DELAY);
	}

	/** 初始化动画 */
	private void initAnimations() {
		bottomInAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
		bottomOutAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
		topInAnim = AnimationUtils.loadAnimation(this, R.anim.top_in);
		topOutAnim = AnimationUtils.loadAnimation(this, R.anim.top_out);

		// Only the top animations have listeners. The bottom ones run alongside them, so the top
		// animation's end sets visibility for both layouts and clears animating.
		topInAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				animating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				titleLayout.setVisibility(View.VISIBLE);
				controllerLayout.setVisibility(View.VISIBLE);
				animating = false;
			}
		});

		topOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				animating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The layouts become GONE only when the slide-out ends, so isControlDisplay still
				// reports true while it plays.
				titleLayout.setVisibility(View.GONE);
				controllerLayout.setVisibility(View.GONE);
				animating = false;
			}
		});
	}

	/**
	 * Seek bar touches only restart the hide timer and return false, so the seek bar still handles
	 * the drag itself.
	 */
	private final View.OnTouchListener touchListener = (v, event) -> onLayoutTouch(
			v, event);

	private boolean onLayoutTouch(View v, MotionEvent event) {
		scheduleHide();
		return false;
	}

	/**
	 * Splits whole seconds into hours, minutes and seconds. For example, 3725 gives min 62, which
	 * becomes hour 1 and min 2, with second 5, formatted as "01:02:05". Locale.ENGLISH keeps the
	 * digits ASCII.
	 */
	private static String formatTime(int sec) {
		int second, min = sec / 60;
		int hour = min / 60;
		min = min % 60;
		second = sec % 60;
		return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, min,
				second);
	}

	@Override
	public void finish() {
		// The player is nulled after release, so a later finish call skips the release and the
		// stop report.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			ReportSubmitter.report(this, taskData,
					PlayQualityReport.ActionType.stop);
			taskData.setStartTimeStamp(0);
		}
		// Drops queued refresh and hide messages so they do not run against a finished screen.
		handler.removeMessages(MSG_UPDATE_POSITION);
		handler.removeMessages(MSG_HIDE_CONTROLS);
		super.finish();
	}

	/**
	 * Only the title layout is checked, because every visibility change in this class sets both
	 * layouts together.
	 */
	public boolean isControlDisplay() {
		return titleLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hiding only starts the out-animations, and the views go GONE in topOutAnim's end callback.
	 * Showing makes the views visible first so the in-animation is drawn, then restarts the
	 * refresh loop and the hide timer.
	 */
	public void toggleControls() {
		if (animating) {
			return;
		}
		if (isControlDisplay()) {
			titleLayout.startAnimation(topOutAnim);
			controllerLayout.startAnimation(bottomOutAnim);
		} else {
			// Restarts the one-second refresh loop, which stops itself whenever the controls are
			// hidden.
			handler.sendEmptyMessage(MSG_UPDATE_POSITION);
			scheduleHide();
			titleLayout.setVisibility(View.VISIBLE);
			controllerLayout.setVisibility(View.VISIBLE);
			titleLayout.startAnimation(topInAnim);
			controllerLayout.startAnimation(bottomInAnim);
		}
	}

	/**
	 * There is no isPlaying check, so the pause report is sent on every call while a player
	 * exists, including when the delayed MSG_PAUSE fires.
	 */
	public void pausePlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			pauseButton.setImageResource(R.drawable.player_resume_btn_normal);
			ReportSubmitter.report(this, taskData,
					PlayQualityReport.ActionType.pause);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cancels a delayed pause queued by onPause before tearing down.
		handler.removeMessages(MSG_PAUSE);
		finish();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		scheduleHide();
		// Clicks during an animation still restart the hide timer above but are otherwise ignored.
		if (animating) {
			return;
		}
		if (id == R.id.pc_pause_resume_btn) {
			// 暂停||播放事件
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					pausePlayback();
				} else if (!mediaPlayer.isPlaying()
						&& mediaPlayer.getCurrentPosition() > 0) {
					// Resume only happens when the player reports a nonzero position, so a tap
					// before any playback has advanced does nothing.
					resumePlayback();
				}
			}
		} else if (id == R.id.pc_title_back_btn) {
			// 返回按键事件
			onBackPressed();
		} else if (id == R.id.last_10_seconds_btn) {
			// 快退按键事件
			if (DoubleClickGuard.isFastDoubleClick()) {
				// A tap that DoubleClickGuard flags as a fast double click does nothing.
				return;
			}
			if (seekBar != null) {
				int progress = seekBar.getProgress();
				// Progress is in seconds and seekTo takes milliseconds. Progress 7 gives max(-3,
				// 0) * 1000 = 0 ms, and progress 45 gives 35000 ms. Playback resumes after the
				// seek even if it was paused.
				int targetProgress = Math.max(progress - 10, 0) * 1000;
				Logger.i(LOG_TAG, "progress=" + progress + ",targetProgress="
						+ targetProgress);
				mediaPlayer.seekTo(targetProgress);
				resumePlayback();
			}
		} else if (id == R.id.next_10_seconds_btn) {
			// 快进按键事件
			if (DoubleClickGuard.isFastDoubleClick()) {
				return;
			}
			if (seekBar != null) {
				int progress = seekBar.getProgress();
				// Clamped to the bar's max, which onPosition sets to the duration in seconds.
				// Progress 95 with max 100 gives 100 * 1000 = 100000 ms.
				int targetProgress = Math.min(progress + 10, seekBar.getMax())
						* 1000;
				Logger.i(LOG_TAG, "progress=" + progress + ",targetProgress="
						+ targetProgress);
				mediaPlayer.seekTo(targetProgress);
				resumePlayback();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// End of stream closes the screen, and finish releases the player and sends the stop
		// report.
		finish();
		Logger.d(LOG_TAG, "onCompletion");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(LOG_TAG, "onCreate");
		setContentView(R.layout.player_offline);
		// Keeps the screen on and hides the status bar. FLAG_SECURE blocks screenshots and display
		// on non-secure screens.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		Bundle bundle = getIntent().getExtras();
		// The intent must carry a GUID extra, and the manager must return a record for it. Both
		// are used without null checks.
		String guid = bundle.getString("GUID");
		taskData = OfflineTaskManager.getManager(this).getTaskData(guid);
		SurfaceView surfaceView = findViewById(R.id.surface);
		surfaceHolder = surfaceView.getHolder();
		// Player creation waits for surfaceCreated, so this callback must be registered before the
		// surface appears.
		surfaceHolder.addCallback(this);
		titleLayout = findViewById(R.id.pc_title_layout);
		pauseButton = findViewById(R.id.pc_pause_resume_btn);
		rewindButton = findViewById(R.id.last_10_seconds_btn);
		forwardButton = findViewById(R.id.next_10_seconds_btn);
		seekBar = findViewById(R.id.pc_vod_seek);
		seekBar.setOnSeekBarChangeListener(seekHandler);
		startTimeText = findViewById(R.id.pc_start_time_txt);
		endTimeText = findViewById(R.id.pc_end_time_txt);
		// The seek bar gets its own listener so touching it does not reach the main view's toggle.
		seekBar.setOnTouchListener(touchListener);
		RelativeLayout mainView = findViewById(R.id.layoutMain);
		// The main view consumes all touches and toggles the controls on finger lift.
		mainView.setOnTouchListener(this);
		controllerLayout = findViewById(R.id.pc_controller_layout);
		initAnimations();
		pauseButton.setOnClickListener(this);
		rewindButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		findViewById(R.id.pc_title_back_btn).setOnClickListener(this);
		// Controls start visible and hide after HIDE_DELAY unless touched.
		scheduleHide();
		titleText = findViewById(R.id.pc_title_txt);
		titleText.setText(taskData.getName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d(LOG_TAG, "onDestroy");
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.d(LOG_TAG, String.format("onError, what:%d, extra:%d", what,
				extra));
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Logger.d(LOG_TAG, String.format("onInfo, what:%d, extra:%d", what,
				extra));
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.d(LOG_TAG, "onPause");
		// The pause is delayed by one second, and onResume cancels it, so a brief pause and resume
		// keeps playing.
		handler.sendEmptyMessageDelayed(MSG_PAUSE, 1000);
	}

	@Override
	public void onPosition(int duration, int position, int offset) {
		// The icon follows the player's real state on every tick, so it stays correct after any
		// pause or start.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			pauseButton.setImageResource(R.drawable.player_pause_btn_normal);
		} else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			pauseButton.setImageResource(R.drawable.player_resume_btn_normal);
		}

		// During and just after a drag, the bar and start time show the dragged value instead of
		// the player's position.
		position = seekHandler.checkPlayerProgress(position);

		startTimeText.setText(formatTime(position));
		endTimeText.setText(formatTime(duration));
		seekBar.setMax(duration);
		seekBar.setProgress(position);
		// Only positive positions are stored, so a 0 read before playback starts does not
		// overwrite the record's saved position.
		if (position > 0) {
			taskData.setPosition(position);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts the refresh loop, which only keeps going while the controls are shown. The start
		// timestamp is set before the start report reads the record.
		handler.sendEmptyMessage(MSG_UPDATE_POSITION);
		taskData.setStartTimeStamp(System.currentTimeMillis());
		// The player reports milliseconds, but the record stores seconds.
		if (mp.getCurrentPosition() > 0) {
			taskData.setPosition(mp.getCurrentPosition() / 1000);
		}
		mp.start();
		ReportSubmitter.report(this, taskData,
				PlayQualityReport.ActionType.start);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.d(LOG_TAG, "onResume");
		// Cancels a pause posted by onPause less than a second ago.
		handler.removeMessages(MSG_PAUSE);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Logger.d(LOG_TAG, "onSeekComplete");
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.d(LOG_TAG, "onStop");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			toggleControls();
		}
		// Returning true for ACTION_DOWN is what lets this view receive the matching ACTION_UP.
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Logger.d(LOG_TAG, String.format("onVideoSizeChanged, width:%d, height:%d", width, height));
	}

	public void resumePlayback() {
		// The isPlaying guard means seek buttons pressed during playback send no duplicate resume
		// report.
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			pauseButton.setImageResource(R.drawable.player_pause_btn_normal);
			ReportSubmitter.report(this, taskData,
					PlayQualityReport.ActionType.resume);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Logger.d(LOG_TAG, String.format("surfaceChanged, width:%d, height:%d",
				width, height));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// When the surface is recreated, the existing player is kept and given the new
			// display, so its position is kept.
			if (mediaPlayer != null) {
				mediaPlayer.setDisplay(surfaceHolder);
				return;
			}
			// Otherwise a new player is built. The stream is loaded
			// asynchronously and started in onPrepared.
			mediaPlayer = PlayerFactory.createMediaPlayer(this, true,
					PlayerType.MediaPlayer);

			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			// 重置播放器
			mediaPlayer.reset();
			// A failure in creation, setup or setDataSource is only logged by the catch below, and
			// the screen then stays without playback.
			mediaPlayer.setDataSource(taskData.getOfflinePlayUrl());
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Logger.e(LOG_TAG, "mediaPlayer " + e.toString());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.d(LOG_TAG, "surfaceDestroyed");
	}

	private void onPlaybackIdle(int position) {

	}

	/**
	 * Handles the seek bar's user changes and owns the state that onPosition reads. progress holds
	 * the target in seconds. tracking is true from the first user change until the delayed message
	 * fires.
	 */
	public class SeekHandler extends Handler implements SeekBar.OnSeekBarChangeListener {
		public boolean tracking = false;
		public int progress = 0;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				tracking = true;
				this.progress = progress;
				// seek is applied in handleMessage once the user stops dragging for 1s
				removeMessages(51);
				sendEmptyMessageDelayed(51, 1000);
			}
		}

		/**
		 * While tracking, this returns the dragged value. After the seek fires, it keeps returning
		 * that value until the player reports a later position, then clears it. For example, after
		 * a drag to 120, a report of 118 returns 120, and a report of 121 returns 121 and resets
		 * progress to 0. A drag to 0 leaves progress at 0, so player positions pass straight
		 * through.
		 */
		public int checkPlayerProgress(int progress) {
			if (tracking) {
				return this.progress;
			} else if (this.progress != 0) {
				if (progress > this.progress) {
					this.progress = 0;
					return progress;
				}
				return this.progress;
			} else {
				return progress;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void handleMessage(Message msg) {
			// Clearing tracking switches checkPlayerProgress to waiting for the player to pass the
			// target. Progress in seconds times 1000 gives the seekTo milliseconds.
			tracking = false;
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(progress * 1000);
				ReportSubmitter.report(OfflinePlayerActivity.this, taskData,
						PlayQualityReport.ActionType.seek);
			}
			// Playback resumes after a drag even if it was paused.
			seekBar.requestFocus();
			resumePlayback();
		}
	}

	/**
	 * Runs the three activity messages. Each handled case returns true, and unknown codes return
	 * false.
	 */
	public SafeHandler handler = new SafeHandler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// 隐藏上下菜单
			case MSG_HIDE_CONTROLS:
				if (isControlDisplay()) {
					toggleControls();
				}
				return true;
			case MSG_UPDATE_POSITION:
				// Positions are passed in whole seconds, with the duration given twice. The loop
				// ends when the controls hide or the player is gone, and toggleControls restarts
				// it.
				if (isControlDisplay() && mediaPlayer != null) {
					onPosition(mediaPlayer.getDuration() / 1000,
							mediaPlayer.getCurrentPosition() / 1000,
							mediaPlayer.getDuration() / 1000);
					// Each tick schedules the next, so at most one refresh is pending while the
					// controls stay up.
					handler.sendEmptyMessageDelayed(MSG_UPDATE_POSITION, 1000);
				}
				return true;
			case MSG_PAUSE:
				pausePlayback();
				return true;
			default:
				return false;
			}
		}
	});
}
