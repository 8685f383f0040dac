/*
 * Drives the control overlay for live channel playback, with a seek bar that spans the current
 * programme and lets the user shift back in time. Playback listeners feed onVedioChange and
 * onPosition. onVedioChange fills the title, the start and end times and the bar range from the
 * current schedule entry, and loads today's schedule first when it is given a channel. onPosition
 * moves the bar and sets the pause icon. Drags on the bar go to SeekHandler, which waits one
 * second for the drag to settle, turns the chosen point into a delay behind live and seeks either
 * the local player or the pushing SmartManager.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import player.PlayerManager;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.enums.LiveChannelType;
import cn.drarito.framework.vedio.enums.PlayerStatus;
import cn.drarito.framework.vedio.player.manager.VedioManager;
import cn.drarito.mobile.tv.R;

import time.Clock;
import time.DateFormats;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.dialog.SmartManager;

import listener.VedioChangeListener;

/**
 * ClassName : PCLiveFragment<br/>
 * Description : 播放直播用的<br/>
 *
 */

public class PCLiveFragment extends AbsPControllerFragment implements VedioChangeListener {
    private static final String debugTag = "itvapp." + "ceshi";


    /**
     * 更新播放进度的变量
     */
    private final SeekHandler progressHandler = new SeekHandler();
    /**
     * True from a user drag until the debounced seek runs; while it is set, onPosition leaves the
     * bar alone so player reports don't pull the thumb back.
     */
    private boolean seeking = false;
    /**
     * 直播定时回看开始时间
     */
    private Date startDate = null;
    /**
     * Start time of the current programme as HH:mm:ss, passed as the label of the available
     * progress.
     */
    private String currentTimeText = "00:00:00";
    /**
     * Static, so every instance of this fragment shares it; set from the schedule entry flags in
     * onVedioChange and read by updateSeekBarState.
     */
    private static boolean seekEnabled = true;
    /**
     * Set in onStop once the listeners are removed, so onStart adds them again.
     */
    private boolean listenersRemoved = false;

    /**
     * 直播业务逻辑
     */
    public class SeekHandler extends Handler implements SeekBar.OnSeekBarChangeListener {
        /**
         * Bar value picked by the latest user drag, in seconds from programme start.
         */
        public int pendingProgress = 0;
        /**
         * Millisecond time of the latest drag or executed seek; checkPlayerProgress uses it to
         * hold the bar on pendingProgress for three seconds.
         */
        public long lastSeekTime = 0;

        /**
         * Runs one second after the last drag, as message 51. It clears seeking first, then does
         * nothing until a schedule entry has set startDate.
         */
        @Override
        public void handleMessage(Message msg) {
            seeking = false;
            if (startDate == null) {
                return;
            }
            lastSeekTime = System.currentTimeMillis();

            int secondaryProgress = liveSeekBar.getSecondaryProgress();
            // Example: the programme started at 10:00:00 and it is now 10:30:00, so 1800 seconds
            // have passed; a drag to 1200 gives 1800 - 1200 = 600, so the seek asks for 600
            // seconds behind live, while a drag to 1770 gives 30 and falls in the first branch
            // below.
            int pendingDelay = computeDelay(startDate, pendingProgress);

            Log.d("itvapp.live", "live delay" + pendingDelay);

            int position = 0;
            // When the point is under 60 seconds behind live, position stays 0 and the held value
            // snaps to the bar's secondary progress instead of the dragged point.
            if (pendingDelay < 60) {
                // 延迟不足一分钟时不做时移
                pendingProgress = secondaryProgress;
            } else {
                position = pendingDelay;
            }

            // Sets the inherited time-shift flag; onVedioChange clears it again for each new item.
            liveTimeShiftEnabled = true;

            // When getSmartManager() is pushing, the seek goes there instead of the local player. The
            // pause and resume overrides use the same split.
            if (getSmartManager().isPushing())
                getSmartManager().seek(position);
            else
                playerManager.seek(getActivity(), null, position);

            // 重置一下进度条的焦点
            liveSeekBar.requestFocus();
            // Also resumes the local player when not pushing, because showPlayingIcon is
            // overridden below.
            showPlayingIcon();
        }

        /**
         * Returns the dragged value instead of the player's position for three seconds after a
         * drag or seek, so the bar doesn't jump back while the player catches up; a report 2000 ms
         * after the seek still shows pendingProgress, one at 3500 ms shows the real position.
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
            // Only user drags count; programmatic setProgress calls also reach this callback with
            // fromUser false.
            if (fromUser) {
                seeking = true;
                lastSeekTime = System.currentTimeMillis();
                pendingProgress = progress;
                // Dropping any queued message 51 and posting it again debounces the drag, so only
                // the value held one second after the last change is seeked to.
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

    /**
     * 计算和直播的差
     */
    private int computeDelay(Date date, int progress) {
        // Seconds from the given start to now, minus the bar progress, which gives how far behind
        // live the chosen point is. The int cast applies to the millisecond difference before the
        // division by 1000.
        return (int) (System.currentTimeMillis() - date.getTime()) / 1000 - progress;
    }

    @Override
    public void onVedioChange(VedioBaseInfo detailInfo) {

        if (detailInfo == null) {
            return;
        }

        // A new item starts at the live edge, so the time-shift flag is cleared before either
        // branch runs.
        liveTimeShiftEnabled = false;

        if (detailInfo instanceof VedioScheduleInfo) {
            VedioScheduleInfo scheduleInfo = (VedioScheduleInfo) detailInfo;

            // 判断是否禁止拖动
            seekEnabled = scheduleInfo.isDisp() && !scheduleInfo.isOwnCreate() && scheduleInfo.isUse();
            // Applied at once so the bar's enabled state and drawable match the new entry.
            updateSeekBarState();

            startDate = scheduleInfo.getStartTime();
            currentTimeText = DateFormats.HH_mm_ss().format(startDate);
            startTimeText.setText(currentTimeText);

            // The timestamps are in seconds, as the Calendar.SECOND add below shows; the
            // difference becomes the bar maximum, so bar units are seconds from programme start.
            int duration = scheduleInfo.getEndTimestamp() - scheduleInfo.getStartTimestamp();

            // 重新计算和设置结束时间
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.add(Calendar.SECOND, duration);
            endTimeText.setText(DateFormats.HH_mm_ss().format(calendar.getTime()));

            // The bar restarts at 0 for each entry; onPosition fills it in from the next report.
            liveSeekBar.setProgress(0);
            liveSeekBar.setAvailableProgress(0, currentTimeText);
            liveSeekBar.setMax(duration);

            // The title is set only for entries flagged disp and not own-created; otherwise the
            // previous title stays.
            if (scheduleInfo.isDisp() && !scheduleInfo.isOwnCreate()) {
                VedioBaseInfo channel = scheduleInfo.getParent();
                if (channel != null) {
                    StringBuilder text = new StringBuilder();

                    text.append("[")
                            .append(channel.getNumber())
                            .append("]")
                            .append(channel.getName())
                            .append("-")
                            .append(scheduleInfo.getName());
                    titleText.setText(text.toString());
                } else {
                    titleText.setText(scheduleInfo.getName());
                }
            }

        } else {

            // Anything that is not a schedule entry is treated as a channel: today's schedule is
            // loaded and the entry running now is looked up.
            ScheduleDAO.load(detailInfo, Clock.toDate(), new ICallback.AbsCallback() {

                @SuppressWarnings("unchecked")
                @Override
                public void success(Object result) {
                    List<VedioScheduleInfo> todayList = (List<VedioScheduleInfo>) result;
                    int index = ScheduleDAO.indexCurrent(todayList);

                    // A negative index means there is no current entry, and the view is left
                    // unchanged.
                    if (index >= 0) {
                        VedioScheduleInfo info = todayList.get(index);

                        if (!info.isOwnCreate()) {
                            // When the current entry is not disp, the title takes the channel of
                            // the nearest earlier disp entry but the current entry's name; if
                            // there is none, the title is not changed.
                            if (!info.isDisp()) {
                                for (int i = index - 1; i >= 0; i--) {
                                    VedioScheduleInfo scheduleInfo = todayList.get(i);
                                    if (scheduleInfo.isDisp()) {
                                        VedioBaseInfo channel = scheduleInfo.getParent();
                                        if (channel != null) {
                                            StringBuilder text = new StringBuilder();

                                            text.append("[")
                                                    .append(channel.getNumber())
                                                    .append("]")
                                                    .append(channel.getName())
                                                    .append("-")
                                                    .append(info.getName());
                                            titleText.setText(text.toString());
                                        } else {
                                            titleText.setText(info.getName());
                                        }
                                        break;
                                    }
                                }
                            } else {
                                VedioBaseInfo channel = info.getParent();
                                if (channel != null) {
                                    StringBuilder text = new StringBuilder();

                                    text.append("[")
                                            .append(channel.getNumber())
                                            .append("]")
                                            .append(channel.getName())
                                            .append("-")
                                            .append(info.getName());
                                    titleText.setText(text.toString());
                                } else {
                                    titleText.setText(info.getName());
                                }
                            }
                        }

                        // Re-enters with the schedule entry, which takes the first branch and sets
                        // the times, the range and the seek state without loading again.
                        onVedioChange(info);
                    }
                }
            });
        }
    }

    @Override
    public void onPosition(int duration, int position, int available) {
        super.onPosition(duration, position, available);

        // Skipped while a drag is pending so the user's thumb is not overwritten.
        if (!seeking) {
            liveSeekBar.setAvailableProgress(available, currentTimeText);
            liveSeekBar.setCurrentProgress(progressHandler.checkPlayerProgress(position));
            liveSeekBar.postInvalidate();
        }
        PlayerStatus playerStatus = VedioManager.getInstance().getStatus();
        if (PlayerStatus.PLAYING == playerStatus) {
            pauseButton.setImageResource(R.drawable.player_pause_btn_normal);
        } else if (PlayerStatus.PAUSE == playerStatus) {
            pauseButton.setImageResource(R.drawable.player_resume_btn_normal);
        }
        // While pushing, reaching the last second of the item re-runs onVedioChange with the
        // inherited detailInfo, refreshing the title, the times and the range.
        if (SmartManager.getInstance().isPushing() && position >= duration - 1)
            onVedioChange(detailInfo);

    }

    /**
     * 切换直播控制界面
     */
    @Override
    public void toggleControls() {

        // Refreshed on each toggle so the bar follows the current channel type and seekEnabled.
        updateSeekBarState();

        super.toggleControls();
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
     * Shows the live bar wired to SeekHandler, sets backgrounds for both progress labels and hides
     * the rewind and forward buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        liveSeekBar.setVisibility(View.VISIBLE);
        liveSeekBar.setOnSeekBarChangeListener(progressHandler);

        Drawable firstTimeText = ContextCompat.getDrawable(activity, R.drawable.live_seekbar_first_time);
        Drawable secondTimeText = ContextCompat.getDrawable(activity, R.drawable.live_seekbar_second_time);
        liveSeekBar.setProgressLabelBackground(firstTimeText);
        liveSeekBar.setSecondaryProgressLabelBackground(secondTimeText);

        rewindButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.GONE);

        updateSeekBarState();

        return view;
    }

    /**
     * 更新可拖动的进度条状态
     */
    private void updateSeekBarState() {
        // 多窗模式或者禁止拖动的时候
        Rect bounds = liveSeekBar.getProgressDrawable().getBounds();
        if ((PlayerManager.getInstance().getLiveChannelType() == LiveChannelType.TYPE_MULTI) || !seekEnabled) {
            liveSeekBar.setEnabled(false);
            liveSeekBar.setFocusable(false);
            liveSeekBar.setFocusableInTouchMode(false);
            liveSeekBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.live_seekbar_unfocus_progress));
            // The new drawable gets back the bounds captured before the swap, so it draws at the
            // bar's existing size.
            liveSeekBar.getProgressDrawable().setBounds(bounds);
        } else {
            liveSeekBar.setEnabled(true);
            liveSeekBar.setFocusable(true);
            liveSeekBar.setFocusableInTouchMode(true);
            liveSeekBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.live_seekbar_progress));
            liveSeekBar.getProgressDrawable().setBounds(bounds);
        }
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
     * When pushing, only the icon changes; otherwise the local player resumes too, which also
     * happens after each debounced seek.
     */
    @Override
    public void showPlayingIcon() {
        super.showPlayingIcon();

        if (!getSmartManager().isPushing())
            playerManager.resume(getActivity(), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here, removed in onStop and added again in onStart.
        registerListeners();

        // Fills the view from the player's current item and position before the first listener
        // callback arrives.
        onVedioChange(playerManager.getPlayInfo());
        onPosition(playerManager.getDuration(), playerManager.getPosition(), playerManager.getAvailable());
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterListeners();
        listenersRemoved = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The flag stops a second registration on the first start, which comes right after
        // onActivityCreated has already registered.
        if (listenersRemoved) {
            registerListeners();
            listenersRemoved = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
