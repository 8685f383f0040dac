/*
 * Drives the control overlay for replaying a past programme, where the seek bar counts seconds
 * from the programme start. onVedioChange sets the title, the start and end times and the bar
 * range from a schedule entry; for anything else it loads today's schedule and uses its current
 * entry. onPosition sets the pause icon and moves the bar. Drags go to SeekHandler, which waits
 * one second after the last change, then seeks to the dragged second on the pushing SmartManager
 * or else on the local player. Listeners are held only between onStart and onStop.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.enums.PlayerStatus;
import cn.drarito.framework.vedio.player.manager.VedioManager;
import cn.drarito.mobile.tv.R;

import time.Clock;
import time.DateFormats;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import listener.VedioChangeListener;

/**
 * ClassName : PCScheduleFragment<br/>
 * Description : 回看节目播放控制fragment<br/>
 *
 */

public class PCScheduleFragment extends AbsPControllerFragment implements VedioChangeListener {

    /**
     * 更新播放进度的变量
     */
    private final SeekHandler progressHandler = new SeekHandler();

    /**
     * Programme start as HH:mm:ss, passed as the label of the current progress.
     */
    private String currentTimeText = "00:00:00";


    /**
     * 回看点播拖动句柄
     */
    public class SeekHandler extends Handler implements SeekBar.OnSeekBarChangeListener {
        /**
         * Second chosen by the latest drag, which handleMessage seeks to.
         */
        public int pendingProgress = 0;
        /**
         * Millisecond time of the latest drag or seek; it holds the bar on pendingProgress for
         * three seconds.
         */
        public long lastSeekTime = 0;

        /**
         * Runs one second after the last drag and seeks straight to the dragged second, with no
         * delay-from-live step.
         */
        @Override
        public void handleMessage(Message msg) {
            lastSeekTime = System.currentTimeMillis();

            liveTimeShiftEnabled = true;

            if (getSmartManager().isPushing())
                getSmartManager().seek(pendingProgress);
            else
                playerManager.seek(getActivity(), null, pendingProgress);

            // 重置一下进度条的焦点
            scheduleSeekBar.requestFocus();

            // Also resumes the local player when not pushing, through the override below.
            showPlayingIcon();
        }


        /**
         * Within three seconds of a drag or seek it returns the dragged value, otherwise the
         * player's position; each drag change refreshes lastSeekTime, so the bar stays on the
         * thumb during a drag.
         */
        public int checkPlayerProgress(int position) {
            if (System.currentTimeMillis() - progressHandler.lastSeekTime <= 3000) {
                return progressHandler.pendingProgress;
            } else {
                return position;
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                lastSeekTime = System.currentTimeMillis();
                pendingProgress = progress;
                // Removing and posting message 51 again debounces the drag, so only the value held
                // one second after the last change is seeked to.
                removeMessages(51);
                sendEmptyMessageDelayed(51, 1000);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }


    @Override
    public void onVedioChange(VedioBaseInfo detailInfo) {

        if (detailInfo == null) {
            return;
        }

        if (detailInfo instanceof VedioScheduleInfo) {
            VedioScheduleInfo scheduleInfo = (VedioScheduleInfo) detailInfo;

            // Only disp entries enable dragging and set the title; other entries disable the bar
            // and keep the old title.
            if (scheduleInfo.isDisp()) {
                scheduleSeekBar.setEnabled(true);
                titleText.setText(detailInfo.getName());
            } else {
                scheduleSeekBar.setEnabled(false);
            }

            Date startDate = scheduleInfo.getStartTime();
            currentTimeText = DateFormats.HH_mm_ss().format(startDate);
            startTimeText.setText(currentTimeText);

            // In seconds, as the Calendar.SECOND add below shows; this becomes the bar maximum.
            int duration = scheduleInfo.getEndTimestamp() - scheduleInfo.getStartTimestamp();

            // 重新计算和设置结束时间
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.add(Calendar.SECOND, duration);
            endTimeText.setText(DateFormats.HH_mm_ss().format(calendar.getTime()));

            scheduleSeekBar.setProgress(0);
            scheduleSeekBar.setMax(duration);
        } else {
            // The current entry of today's schedule re-enters the first branch; a negative index
            // leaves the view unchanged.
            ScheduleDAO.load(detailInfo, Clock.toDate(), new ICallback.AbsCallback() {

                @SuppressWarnings("unchecked")
                @Override
                public void success(Object result) {
                    List<VedioScheduleInfo> todayList = (List<VedioScheduleInfo>) result;
                    int index = ScheduleDAO.indexCurrent(todayList);

                    if (index >= 0) {
                        onVedioChange(todayList.get(index));
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // The base class handles its own buttons first.
        super.onClick(view);
        int id = view.getId();

        // Jumps 10 seconds, clamped to 0..max. These jumps always go to playerManager, even when
        // getSmartManager() is pushing.
        if (id == R.id.last_10_seconds_btn) {
            if (this.scheduleSeekBar != null) {
                int progress = this.scheduleSeekBar.getProgress();
                // Example: progress 6 seeks to 0, not -4.
                playerManager.seek(getActivity(), null, Math.max(progress - 10, 0));
            }

        } else if (id == R.id.next_10_seconds_btn) {
            if (this.scheduleSeekBar != null) {
                int progress = this.scheduleSeekBar.getProgress();
                int max = this.scheduleSeekBar.getMax();
                // Example: with max 3600, progress 3595 seeks to 3600, not 3605.
                playerManager.seek(getActivity(), null, Math.min(progress + 10, max));
            }
        }
    }

    @Override
    public void onPosition(int duration, int position, int available) {
        super.onPosition(duration, position, available);

        PlayerStatus playerStatus = VedioManager.getInstance().getStatus();
        if (PlayerStatus.PLAYING == playerStatus) {
            pauseButton.setImageResource(R.drawable.player_pause_btn_normal);
        } else if (PlayerStatus.PAUSE == playerStatus) {
            pauseButton.setImageResource(R.drawable.player_resume_btn_normal);
        }

        // There is no seeking flag here, so the bar is set on every report; checkPlayerProgress
        // keeps it on the dragged value during and just after a drag.
        scheduleSeekBar.setCurrentProgress(progressHandler.checkPlayerProgress(position), currentTimeText);
        scheduleSeekBar.postInvalidate();
    }

    private void unregisterListeners() {
        playerManager.getListenerManager().removeOnPositionListener(this);
        playerManager.getListenerManager().removeOnVedioChangeListener(this);
    }

    private void registerListeners() {
        playerManager.getListenerManager().addOnPositionListener(this);
        playerManager.getListenerManager().addOnVedioChangeListener(this);
    }

    @Override
    public void toggleDescPanel() {
        hideAllPopups();

        if (scheduleListView.getVisibility() == View.VISIBLE) {
            scheduleListView.setVisibility(View.GONE);
        } else {
            scheduleListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the replay bar, wires it to SeekHandler and sets the label background.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        scheduleSeekBar.setVisibility(View.VISIBLE);
        scheduleSeekBar.setOnSeekBarChangeListener(progressHandler);

        Drawable scheduleFirstTimeText = ContextCompat.getDrawable(getContext(), R.drawable.live_seekbar_first_time);
        scheduleSeekBar.setProgressLabelBackground(scheduleFirstTimeText);

        return view;
    }

    /**
     * When pushing, only the icon changes; the local player is paused only when not pushing.
     */
    @Override
    public void showPausedIcon() {
        super.showPausedIcon();

        if (!getSmartManager().isPushing())
            playerManager.pause(getActivity(), null);
    }

    /**
     * When pushing, only the icon changes; otherwise the local player resumes, which also happens
     * after each debounced seek.
     */
    @Override
    public void showPlayingIcon() {
        super.showPlayingIcon();

        if (!getSmartManager().isPushing())
            playerManager.resume(getActivity(), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Fills the view from the player's current item and position; this runs before onStart
        // registers the listeners.
        super.onActivityCreated(savedInstanceState);
        // Listeners are registered in onStart and removed in onStop.

        onVedioChange(playerManager.getPlayInfo());
        onPosition(playerManager.getDuration(), playerManager.getPosition(), playerManager.getAvailable());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Added on every start and removed on every stop, so each registration pairs with a
        // removal.
        registerListeners();
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterListeners();
    }
}
