/*
 * Turns fling gestures into channel switches and volume readings for a player. A singleton is
 * built from an Activity and at once asks ChannelListManager for the channel list, with itself as
 * the callback; success and failure fill or clear the list. play() records the current program and
 * the listener, and onTouchEvent feeds a GestureDetector whose GestureListener sends horizontal
 * flings to switchChannel and vertical ones to a volume calculation. Chosen channels and volume
 * counts only go to the listener; the shown code never changes the stream volume itself.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.enums.VedioType;

import java.util.List;

/**
 * 通过滑动手势切换频道及调节音量
 *
 */
public class ChannelSwitcher implements ChannelListManager.ChannelListCallback {
    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static ChannelSwitcher INSTANCE;

    /**
     * The first Context's application context is kept for the singleton's lifetime, and later ones are ignored. It must
     * be an Activity, or the constructor's cast throws ClassCastException.
     */
    public static ChannelSwitcher getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ChannelSwitcher(context);
        }
        return INSTANCE;
    }

    private final Context context;
    private final GestureDetector gestureDetector;
    /**
     * Display height in pixels, measured once at construction; onFling uses it to ignore flings
     * that start in the bottom part of the screen.
     */
    private final int screenHeight;
    private final AudioManager audioManager;
    /**
     * Set by play(); switchChannel only switches when this is a LIVE or VIRTUAL_LIVE program.
     */
    private VedioBaseInfo currentVideo = null;
    /**
     * Only decides what onFling returns for vertical flings; showVolume is called either way.
     */
    private boolean volumeEnabled = true;

    /**
     * Null until ChannelListManager reports success, and set back to null by failure and
     * retryAllChannel.
     */
    private List<VedioDetailInfo> channels = null;
    /**
     * Set by switchChannel before it starts a reload, so further swipes don't start another one;
     * success and failure clear it.
     */
    private boolean requestingAll = false;
    /**
     * Starts at construction time, so no switch can happen in the first second after the singleton
     * is built.
     */
    private Long lastSwitchTime=System.currentTimeMillis();
    private ChannelListener listener;

    private ChannelSwitcher(Context context) {
        // Only the application context is stored; the Activity itself is used just inside this
        // constructor.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.gestureDetector = new GestureDetector(this.context, new GestureListener());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The original argument is cast, not the application context, so the caller must pass an
        // Activity.
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;

        // The result arrives later through success or failure; until then switchChannel finds no
        // list.
        ChannelListManager.getInstance().load(this);
    }

    @Override
    public void failure(Throwable t) {
        // With the list cleared, the next swipe starts a new load through retryAllChannel.
        requestingAll = false;
        channels = null;
    }

    /**
     * 滑动手势监听
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Callers must forward every touch event here, or no fling is ever recognised.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * 播放
     *
     * @param event 当前播放的节目
     * @param listener 切换频道及音量的回调
     */
    public void play(VedioBaseInfo event, ChannelListener listener) {
        // Only records state; nothing switches until a fling arrives.
        currentVideo = event;
        this.listener = listener;
    }

    /**
     * 重新获取所有频道
     */
    public void retryAllChannel() {
        // Does not set requestingAll itself; only switchChannel marks a load as pending.
        channels=null;
        ChannelListManager.getInstance().clear();
        ChannelListManager.getInstance().load(this);
    }

    public interface ChannelListener {
        void nextChannel(VedioBaseInfo info);

        void preChannel(VedioBaseInfo info);

        void showVolume(int volumeCount);
    }

    /**
     * 切换频道
     */
    private void switchChannel(String direction) {
        //防止切台过快的处理
        if ((System.currentTimeMillis() - lastSwitchTime) < 1000) {
            Logger.d("itvapp", "GestureUtils switch interval not enough one second");
            return;
        }
        // The window restarts before the checks below, so a swipe that only starts a reload still
        // blocks swipes for the next second. Example: a swipe at 0 ms with no list starts a load,
        // and one at 500 ms is dropped here.
        lastSwitchTime = System.currentTimeMillis();
        // Any of these cases, including a program that isn't live, reloads the channel list unless
        // a load is already pending, and no channel is switched.
        if (currentVideo == null || channels == null || channels.size() <= 0
                || !(currentVideo.getType() == VedioType.LIVE || currentVideo.getType() == VedioType.VIRTUAL_LIVE)) {
            if (!requestingAll) {
                Logger.d("GestureUtils", "all channel is empty! retry AllChannel.");
                requestingAll = true;
                retryAllChannel();
            } else {
                Logger.d("GestureUtils", "all channel is empty! AllChannel requesting.");
            }
            return;
        }
        boolean hasLiveChannel = false; //标记当前频道是否在列表中
        VedioBaseInfo nextVideo = null;
        try {
            int currentChannelNum = 0;
            if (currentVideo != null) {
                // A number that isn't a plain integer throws here; the catch below swallows it and
                // no switch happens.
                currentChannelNum = Integer.parseInt(currentVideo.getNumber());
            }
            int currentIndex = 0;
            //查找当前频道在列表中的位置, 并找出前后最近的频道以及编号最小和最大的频道
            VedioBaseInfo minChanelNumChannel = channels.get(0);
            VedioBaseInfo maxChanelNumChannel = channels.get(0);
            // Stops at the first entry whose id matches the current program. Entries before it
            // feed the nearest-number search and the min/max tracking; if no match exists the
            // whole list is scanned.
            for (int i = 0; i < channels.size(); i++) {
                if (currentVideo.getId().equals(channels.get(i).getId())) {
                    hasLiveChannel = true;
                    currentIndex = i;
                    break; //找到数组中的当前频道
                } else {
                    //寻找pre最大编号和next最小编号频道
                    int channelNum = Integer.parseInt(channels.get(i).getNumber());
                    // For "next", keeps the smallest number strictly above the current one.
                    // Example: current 5 with numbers 3, 7, 6 gives 6.
                    if ("next".equals(direction)) {
                        if (channelNum > currentChannelNum) {
                            if (nextVideo == null) {
                                nextVideo = channels.get(i);
                            } else {
                                if (channelNum < Integer.parseInt(nextVideo.getNumber())) {
                                    nextVideo = channels.get(i);
                                }
                            }
                        }
                    } else if ("pre".equals(direction)) {
                        // For "pre", keeps the largest number strictly below the current one.
                        // Example: current 5 with numbers 3, 7, 4 gives 4.
                        if (channelNum < currentChannelNum) {
                            if (nextVideo == null) {
                                nextVideo = channels.get(i);
                            } else {
                                if (channelNum > Integer.parseInt(nextVideo.getNumber())) {
                                    nextVideo = channels.get(i);
                                }
                            }
                        }
                    }
                    //记录编号最小和最大的频道
                    if (minChanelNumChannel != null && maxChanelNumChannel != null) {
                        // Both trackers start at the first entry, so they hold the lowest and
                        // highest numbers seen before the scan stopped.
                        if (channelNum > Integer.parseInt(maxChanelNumChannel.getNumber())) {
                            maxChanelNumChannel = channels.get(i);
                        } else if (channelNum < Integer.parseInt(minChanelNumChannel.getNumber())) {
                            minChanelNumChannel = channels.get(i);
                        }
                    }
                }
            }
            // When the program is in the list, list order wins over channel numbers and the ends
            // wrap. Example: with 4 entries, "next" from index 3 gives index 0 and "pre" from
            // index 0 gives index 3.
            if (hasLiveChannel) {
                if ("next".equals(direction)) {
                    if (currentIndex + 1 >= channels.size()) {
                        nextVideo = channels.get(0);
                    } else {
                        nextVideo = channels.get(currentIndex + 1);
                    }
                } else if ("pre".equals(direction)) {
                    if (currentIndex == 0) {
                        nextVideo = channels.get(channels.size() - 1);
                    } else {
                        nextVideo = channels.get(currentIndex - 1);
                    }
                }
            } else {
                // Program not in the list: past either end, wrap by number. Example: current 9
                // with numbers 3, 5, 7 has no higher candidate, and 9 >= 7 picks 3; for "pre",
                // current 1 picks 7.
                if ("next".equals(direction) && currentChannelNum >= Integer.parseInt(maxChanelNumChannel.getNumber())) {
                    nextVideo = minChanelNumChannel;
                }
                if ("pre".equals(direction) && currentChannelNum <= Integer.parseInt(minChanelNumChannel.getNumber())) {
                    nextVideo = maxChanelNumChannel;
                }
            }
            if (nextVideo == null) { //如果还是没有取到合适的频道，则默认从列表第一个拿来播放
                nextVideo = channels.get(0);
            }
            // The listener is null until play() has been called, and then nothing is reported.
            if (nextVideo != null && listener != null) {
                // Any direction other than "pre" is reported as nextChannel.
                if ("pre".equals(direction)) {
                    listener.preChannel(nextVideo);
                } else {
                    listener.nextChannel(nextVideo);
                }
            }
        } catch (Exception e) {
            // Null ids and bad numbers end here, and the swipe changes nothing.
            e.printStackTrace();
        }
    }

    /**
     * 滑动操作
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        //触发条件 ：坐标位移大于FLING_MIN_DISTANCE,且移动速度大于FLING_MIN_VELOCITY个像素/秒
        final int FLING_MIN_DISTANCE = 100, FLING_MIN_VELOCITY = 200;

        /**
         * A fling counts as horizontal when x travel exceeds 100 px, is larger than y travel, and
         * x speed exceeds 200 px/s; vertical flings use the same limits on y. Left flings mean
         * "next" and right flings "pre". Each recognised fling returns true, even when the switch
         * is suppressed.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int xDistance = (int) Math.abs(e1.getX() - e2.getX());
            int yDistance = (int) Math.abs(e1.getY() - e2.getY());

            // Flings that start in the bottom sixth are ignored. Example: with a height of 1920
            // px, only flings starting above y = 1600 are handled.
            if (screenHeight > 0 && e1.getY() < screenHeight / 1.2) {

                if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE && xDistance > yDistance
                        && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    //向左滑动
                    Logger.debugOnly("mira", "fling left ");
                    // No switch while SmartManager reports pushing, but the fling is still
                    // consumed.
                    if (!SmartManager.getInstance().isPushing()) {
                        switchChannel("next");
                    }
                    return true;
                } else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE && xDistance > yDistance
                        && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    //向右滑动
                    Logger.debugOnly("mira", "fling right ");
                    if (!SmartManager.getInstance().isPushing()) {
                        switchChannel("pre");
                    }
                    return true;
                } else if ((e2.getY() - e1.getY()) > FLING_MIN_DISTANCE && yDistance > xDistance
                        && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    //向下滑动
                    Logger.debugOnly("mira", "fling down ");
                    int maxV = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int CurrentVolumeCount = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Each full 100 px of downward travel lowers the count by one, and the result
                    // is clamped at 0. Example: volume 10 and 250 px gives 10 - 2 = 8.
                    CurrentVolumeCount = CurrentVolumeCount - ((int) (e2.getY() - e1.getY())) / 100;
                    if (CurrentVolumeCount < 0) {
                        CurrentVolumeCount = 0;
                    }
                    if (listener != null) {
                        listener.showVolume(CurrentVolumeCount);
                    }
                    return volumeEnabled;
                } else if ((e1.getY() - e2.getY()) > FLING_MIN_DISTANCE && yDistance > xDistance
                        && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    //向上滑动
                    Logger.debugOnly("mira", "fling up ");
                    int maxV = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int CurrentVolumeCount = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Upward travel raises the count by one per 100 px; maxV then becomes the
                    // smaller of the result and the stream maximum. Example: max 15, volume 14 and
                    // 320 px gives 17, reported as 15; volume 5 gives 8.
                    CurrentVolumeCount = CurrentVolumeCount + ((int) (e1.getY() - e2.getY())) / 100;
                    if (CurrentVolumeCount < maxV) {
                        maxV = CurrentVolumeCount;
                    }
                    if (listener != null) {
                        listener.showVolume(maxV);
                    }
                    return volumeEnabled;
                }
            }
            // Every other fling is also consumed, including those in the bottom area.
            return true;
        }
    }

    /**
     * The list is stored as received, and clearing requestingAll allows a later retry.
     */
    @Override
    public void success(List<VedioDetailInfo> vedioDetailInfos) {
        requestingAll = false;
        channels = vedioDetailInfos;
    }

    /**
     * When false, vertical flings return false from onFling, yet showVolume is still called.
     */
    public void setIsShowVol(boolean enableVolume) {
        volumeEnabled = enableVolume;
    }
}
