/*
 * Drives the controller drawn over the video player: title and control bars that slide in and hide
 * on their own, volume, bitrate and download popups, favorites, the parental lock, a wandering
 * user-id watermark, and pushing the current item to a set-top box over a local connection, an
 * MQTT message or DLNA. The static build factory picks a live, schedule or VOD subclass from the
 * item VedioManager is playing. onCreateView binds views and listeners for that item, and
 * onActivityCreated then resolves detailInfo and scheduleInfo from the same item. Push state lives
 * in the SmartManager singleton: prepareStbPush releases the local player and sets pushing, and
 * exitPushMode or the disconnect dialog ends with resumePlayback, which clears it and restarts
 * local play. One SafeHandler carries the auto-hide message, the watermark loop and other delayed
 * work, and onStop clears all of it.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cn.drarito.dlna.bean.AbsDlnaInfo;
import cn.drarito.dlna.bean.DlnaVideoInfo;
import cn.drarito.dlna.callback.DlnaPositionCallback;
import cn.drarito.dlna.manager.DLNAManager;
import cn.drarito.dlna.utils.DlnaUtils;
import cn.drarito.framework.base.util.StorageQueryUtil;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.api.v3.dao.VedioDetailDAO;
import cn.drarito.framework.vedio.enums.PlayerStatus;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.framework.vedio.player.manager.PlayQualityReport;
import cn.drarito.framework.vedio.player.manager.VedioManager;
import cn.drarito.mobile.tv.Application;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.DownloadListActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.SelectDeviceActivity;
import cn.drarito.mobile.tv.fragment.BaseFragment;

import cn.drarito.mobile.tv.utils.PushType;
import cn.drarito.mobile.tv.widget.ItvLoadingView;
import cn.drarito.mobile.tv.widget.LiveSeekBar;
import cn.drarito.mobile.tv.widget.ScheduleSeekBar;
import cn.drarito.mobile.tv.widget.VerticalSeekBar;

import com.jaldelio.playProxy.model.ProxyType;
import com.jaldelio.playProxy.M3u8Proxy;

import app.adapter.ScheduleAdapter;

import java.util.Date;
import java.util.Locale;

import org.fourthline.cling.model.meta.Device;

import cn.drarito.mobile.tv.utils.StringUtils;

import app.dialog.AnimationHelper;
import app.dialog.AppPreferences;
import app.dialog.ChannelSwitcher;
import app.dialog.DialogHelper;
import app.dialog.MqttSender;
import app.dialog.OfflineTaskManager;
import app.dialog.SmartManager;

import app.dialog2.CommonDialog;
import app.dialog2.LoginDialog;
import app.dialog2.StbListDialog;

import data.Constants.RemoteKeyCode;

import app.report.DownloadRecord;

import player.PlayerManager;

import favorite.FavoriteManager;

import config.AppConfig;
import config.DeviceUtils;

import time.Clock;
import time.DateFormats;

import handler.SafeHandler;

import com.bumptech.glide.Glide;

import listener.BitrateChangeListener;
import listener.FavoriteStateListener;
import listener.PositionListener;

/**
 * Implements every listener the controller reacts to, so view clicks and touches, STB playback
 * callbacks, player position updates, bitrate events and DLNA position callbacks all arrive in one
 * object and share the push, volume and visibility state held in its fields.
 */
public abstract class AbsPControllerFragment extends BaseFragment implements View.OnTouchListener, View.OnClickListener,
        VerticalSeekBar.OnProgressChangeListener, FavoriteStateListener, SmartManager.PlaybackListener, PositionListener,
        BitrateChangeListener, DlnaPositionCallback {

    public static final String LOG_TAG = "itvapp.pc";

    /**
     * The what code of the delayed message that hides the controller. resetHideTimer removes it
     * and posts it again, so each interaction restarts the countdown instead of adding a second
     * message.
     */
    private static final int MSG_HIDE_CONTROLLER = 1001;

    /**
     * Ten seconds without interaction before handleControllerMessage toggles a visible controller
     * away.
     */
    private static final int HIDE_DELAY_MS = 10000;

    /**
     * Posted 800 ms later by syncPushVolume while pushing. handleControllerMessage reports it as
     * handled without touching the controller.
     */
    private static final int MSG_SEND_STB_VOLUME = 1002;

    /**
     * Values of pendingAction: the operation a click asked for before a login was needed.
     * checkAuthentication replays it once login succeeds, and ACTION_NONE matches no case there.
     */
    private final static int ACTION_NONE = 0;

    private final static int ACTION_FAVORITE = 1;

    private final static int ACTION_PARENTAL = 2;

    /**
     * The three download actions map to startDownload modes 0, 1 and 2, the same modes the
     * download popup buttons pass when the user is already logged in.
     */
    private final static int ACTION_DOWNLOAD_LOW = 3;

    private final static int ACTION_DOWNLOAD_MEDIUM = 4;

    private final static int ACTION_DOWNLOAD_HIGH = 5;

    /**
     * title view and controller view layout
     */
    public View titleLayout, controllerLayout, lockGroup;
    /**
     * Shows the channel the current push went over, a local or a global icon. exitPushMode clears
     * the drawable and hides it.
     */
    public ImageView pushTypeIcon;

    /**
     * Bitrate switching button and parameter view
     */
    public ImageView bitrateHighIcon, bitrateLowIcon, bitrateMediumIcon;

    public ImageView bitrateButton;

    public ImageView downloadButton;

    /**
     * Rows of the download popup. They are created with the popup in showDownloadPopup and stay
     * null until it is first opened.
     */
    public View downloadHighView, downloadMediumView, downloadLowView;

    /**
     * Both popups are built on first show and reused after that. The dismiss helpers check for
     * null because a popup may never have been opened.
     */
    private PopupWindow bitratePopup, downloadPopup;

    /**
     * Shows the user id as a fingerprint. watermarkRunnable moves it by changing its gravity and
     * padding, not its layout position.
     */
    public TextView watermarkView;

    /**
     * Loading view shown while pushing
     */
    private ItvLoadingView loadingView;
    /**
     * Share button
     */
    public View shareButton;
    /**
     * Description button
     */
    public View descButton;
    /**
     * Disabled, not hidden, while pushing, and hidden entirely on devices where DeviceUtils.isMpt
     * is true.
     */
    public View speedTestButton;

    /**
     * Stays null when the play_guide preference is already false, so every use checks for null
     * first.
     */
    public View guideView;

    /**
     * Covers the video area while pushing: prepareStbPush shows it and resumePlayback hides it.
     * onCreateView assigns it only for live, virtual live, COD, VOD and LINK_VOD items.
     */
    private View coverView;

    /**
     * Holds whichever detail views match the item type. For channels only the name and image are
     * set, so the VOD text fields stay null.
     */
    private DetailViews detailViews;

    private View parentalLockButton;

    private View parentalUnlockButton;

    /**
     * Set just before checkAuthentication so the login callback knows which action to run.
     */
    private int pendingAction = ACTION_NONE;

    /**
     * True from the start to the end of topInAnim or topOutAnim. toggleControls and onClick return
     * early meanwhile, so a second toggle cannot start before the end callbacks have set the final
     * visibility.
     */
    private boolean animating = false;

    /**
     * Shared player singleton. Its play info is read again in many places and is the source for
     * detailInfo and scheduleInfo.
     */
    public VedioManager playerManager = VedioManager.getInstance();

    /**
     * The item being played, or its parent channel when a schedule entry is playing. Set in
     * onActivityCreated.
     */
    public VedioDetailInfo detailInfo = null;

    /**
     * Non-null only when the played item is a VedioScheduleInfo. sendPlayToStb, playOnStb and
     * resumePlayback then use its id, start date or the entry itself.
     */
    public VedioScheduleInfo scheduleInfo = null;

    public View midLayout;

    /**
     * Set by each progress change of the volume bar and cleared by the next touch-up in
     * seekTouchListener, which writes the stream volume once per drag.
     */
    private boolean progressChanged = false;

    /**
     * Distance from the live edge reported by the set-top box, |available - pos|. resumePlayback
     * passes it as PLAY_POSITION so local playback picks up near where the box was.
     */
    public int lastPlayPosition = 0;

    /**
     * Push button and volume plus and minus button
     */
    public View pushButton, pushBackButton;
    /**
     * Plus and minus buttons shown in place of the volume bar while pushing. Their clicks go to
     * pushVolumeUp and pushVolumeDown.
     */
    private LinearLayout pushVolumeLayout;

    public View lockButton;

    /**
     * Local volume bar. Its max is the stream maximum times ten (see initVolumeBar), and it also
     * reports progress to this fragment through onProgressChange.
     */
    private VerticalSeekBar volumeSeekBar;
    /**
     * Mid layout
     */
    public View midMenuLayout;

    /**
     * Loaded in initAnimations. Only the two top animations have listeners, so they alone drive
     * the animating flag and the final visibility of both bars.
     */
    private Animation bottomInAnim, topInAnim, bottomOutAnim, topOutAnim;
    /**
     * Play button and title
     */
    public ImageView pauseButton, rewindButton, forwardButton;

    public TextView titleText, descText, midTitleText;

    private TextView stateText;
    /**
     * Linked VOD button
     */
    public View linkVodButton;

    public View descLayout;

    public GridView linkVodGrid;

    public TextView startTimeText, endTimeText;

    public SeekBar vodSeekBar;

    public LiveSeekBar liveSeekBar;

    public ScheduleSeekBar scheduleSeekBar;

    public View scheduleListView;

    public TextView subtitleButton, subtitleText;

    public ListView subtitleList;

    /**
     * When true, a live push sends the current time-shift offset instead of 0 (see sendPlayToStb
     * and playOnStb).
     */
    public boolean liveTimeShiftEnabled = false;

    /**
     * Its tag holds the last known favorite state as a Boolean. onFavoriteStateChange sets it, and
     * toggleFavorite reads it.
     */
    public ImageView favoriteButton;
    public ProgressBar favoriteLoading;

    /**
     * The last dialog opened here (push disconnect or parental lock). onError cancels it if it is
     * still showing.
     */
    private AlertDialog dialog = null;

    /**
     * Goes false while an MQTT push is pending or running. showVol then keeps the local volume bar
     * hidden and disabled and tells ChannelSwitcher not to show volume.
     */
    private boolean volumeEnabled = true;

    public Activity activity = null;

    /**
     * Obtained in initVolumeBar. Every volume conversion in this class scales between its music
     * stream range and the bar range.
     */
    private AudioManager audioManager;

    /**
     * Time the watermark last became visible. watermarkRunnable compares it with
     * fingerprintDuration to decide when to hide it.
     */
    private long lastShowTime;

    /**
     * Seconds the watermark stays hidden between appearances. 0 means it stays visible the whole
     * time.
     */
    private int fingerprintInterval;

    /**
     * Seconds each watermark appearance lasts. 0 stops startWatermark from starting the loop.
     */
    private int fingerprintDuration;
    /** Screen height */
    private int screenHeight;

    /**
     * Display size read in onCreateView. It bounds the random watermark padding and is the fling
     * distance of the channel-change animations.
     */
    private int screenWidth;

    /**
     * Last position from onPosition, exposed through getScreenOffPosition.
     */
    private int screenOffPosition = 0;

    /**
     * Set only by build before the fragment is attached. onCreateView reads it to decide whether
     * the bars start visible.
     */
    private boolean showControlsOnStart = false;

    /**
     * Upper time bound handed to ScheduleDAO.load: now for a channel, the end time of the entry
     * for a schedule item.
     */
    private Date scheduleEndDate;

    /**
     * Guards startDownload against a second request. Each callback outcome resets it.
     */
    private boolean downloading = false;

    /**
     * Routes messages to handleControllerMessage. It also runs watermarkRunnable and the delayed
     * removeHideCallbacks, so onStop clearing it stops all three.
     */
    public SafeHandler handler = new SafeHandler(message -> handleControllerMessage(message));

    /**
     * Moves and blinks the watermark. Each run either places the hidden label at a random edge or
     * checks whether its display time is over, then posts itself again. The loop continues until
     * onStop or startWatermark removes it.
     */
    private final Runnable watermarkRunnable = new Runnable() {

        @Override
        public void run() {
            // With no interval the label is shown once and the loop ends here, because nothing is
            // posted again.
            if (fingerprintInterval == 0) {
                watermarkView.setVisibility(View.VISIBLE);
                return;
            }
            // A new random place is chosen only when the label becomes visible, so it stays still
            // for the whole time it is shown.
            if (watermarkView.getVisibility() != View.VISIBLE) {
                lastShowTime = System.currentTimeMillis();
                watermarkView.setVisibility(View.VISIBLE);
                // Math.random() is in [0, 1), so 1 + [0, 3) truncates to 1, 2 or 3. Each value
                // matches one case.
                int type = (int) (1 + Math.random() * 3);
                switch (type) {
                    case 1: // Top left
                        watermarkView.setGravity(Gravity.TOP | Gravity.LEFT);
                        int lx = (int) (Math.random() * 200);
                        int ly = (int) (Math.random() * screenHeight);
                        watermarkView.setPadding(lx, ly, 0, 0);
                        break;
                    case 2: // Bottom
                        watermarkView.setGravity(Gravity.BOTTOM);
                        // Keeps the label away from both bottom corners. For a 1080-pixel-wide
                        // screen, cx is in [0, 680) and the left padding cx + 200 is in [200,
                        // 880).
                        int cx = (int) (Math.random() * (screenWidth - 400));
                        int cy = (int) (Math.random() * 200);
                        watermarkView.setPadding(cx + 200, 0, 0, cy);
                        break;
                    case 3: // Top right
                        watermarkView.setGravity(Gravity.RIGHT | Gravity.TOP);
                        int rx = (int) (Math.random() * 200);
                        int ry = (int) (Math.random() * screenHeight);
                        watermarkView.setPadding(0, ry, rx, 0);
                        break;
                }
            }

            // With a duration of 2 and an interval of 30, the label is checked every second while
            // shown. The first check more than 2000 ms after it appeared hides it and waits 30 s
            // before the next placement.
            if (System.currentTimeMillis() - lastShowTime > fingerprintDuration * 1000L) {
                watermarkView.setVisibility(View.INVISIBLE);
                handler.postDelayed(this, fingerprintInterval * 1000L);
            } else {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Attached to all seek bars and the volume bar. It keeps the controller alive while they are
     * dragged and applies the volume once when a drag ends.
     */
    private final View.OnTouchListener seekTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Any touch on these bars restarts the auto-hide countdown, so the controller does not
            // vanish in the middle of a drag.
            resetHideTimer();
            if (MotionEvent.ACTION_UP == event.getAction()) {
                // Only the volume bar's listener sets progressChanged, so a touch-up on the other
                // bars writes the volume only after the volume bar changed.
                if (progressChanged) {
                    progressChanged = false;
                    setStreamVolume(null);
                }
            }
            // Returning false leaves the event to the seek bar itself, so its normal dragging
            // still works.
            return false;
        }
    };

    /**
     * Field initializers run before this body, so handler exists when the hide timer is armed. No
     * timer is armed if SmartManager is already pushing.
     */
    public AbsPControllerFragment() {
        resetHideTimer();
    }

    /**
     * Sets up the fingerprint watermark for the current item from config values, or leaves it
     * hidden.
     */
    private void startWatermark() {
        // Removes any running loop first, so calls from both onActivityCreated and onResume never
        // start two loops.
        handler.removeCallbacks(watermarkRunnable);
        watermarkView.setVisibility(View.GONE);
        String userId = ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");
        fingerprintDuration = ItvContext.getParmInt("cn.drarito.api.config.parm.FINGERPRINT_DURATION", 2);
        fingerprintInterval = ItvContext.getParmInt("cn.drarito.api.config.parm.FINGERPRINT_INTERVAL", 0);
        VedioBaseInfo info = VedioManager.getInstance().getPlayInfo();
        // A schedule entry takes the fingerprint flag of its parent channel.
        if (null != info && VedioType.SCHEDULE == info.getType()) {
            info = info.getParent();
        }
        // The watermark is needed when the item asks for it or the global FINGERPRINT parameter is
        // 1.
        if (info != null && (info.isFingerprint() || ItvContext.getParmInt("cn.drarito.api.config.parm.FINGERPRINT", 0) == 1)) {
            // It is shown only for a real user id other than ANONYMOUS, and only when each
            // appearance has a non-zero duration.
            if (!StringUtils.isEmpty(userId) && !"ANONYMOUS".equals(userId) && fingerprintDuration != 0) {
                watermarkView.setText(userId);
                lastShowTime = System.currentTimeMillis();
                handler.post(watermarkRunnable);
            }
        }
    }

    /**
     * Maps bar progress (or the current progress when null) to a music stream index, then reads
     * the real index back. Example: stream max 15 and bar max 150, so progress 75 gives index 75 *
     * 15 / 150 = 7, and the bar snaps to 7 * 150 / 15 = 70.
     */
    private void setStreamVolume(Integer progress) {
        int targetProgress = progress != null ? progress : volumeSeekBar.getProgress();
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetProgress
                    * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / volumeSeekBar.getMax(),
                    0);
        }
        // Reading the index back keeps the bar on the step the system really applied, including
        // when the request was clamped.
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeSeekBar.getMax()
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Releases the DLNA position looper through onBackPressed before closing the hosting activity.
     */
    private void exitPlayer() {
        onBackPressed();
        if (null != activity) {
            activity.finish();
        }
    }

    /**
     * Shown when the set-top box stops or the push ends. Pushing is cleared before anything else.
     * The right button closes the player, and the left one restarts local playback through
     * resumePlayback.
     */
    private void showPushDisconnectDialog() {
        getSmartManager().setPushing(false);
        dialog = DialogHelper.createAlertDialog(activity, activity.getString(R.string.push_disconnect_ok),
                activity.getString(R.string.push_disconnect_cancel), new CommonDialog.ButtonListener() {
            @Override
            public void rightBtnClick(DialogInterface dialogInterface) {
                dialogInterface.cancel();
                if (null != activity) {
                    activity.finish();
                }
            }

            @Override
            public void leftBtnClick(DialogInterface dialogInterface) {
                dialogInterface.cancel();
                resumePlayback();
            }
        });
        dialog.setTitle(activity.getString(R.string.push_disconnect_title));
        dialog.setMessage(activity.getString(R.string.push_disconnect_content));
        dialog.show();
    }

    /**
     * Lets the user pick a set-top box. After a reported connection it checks SmartManager again
     * and only then pushes, otherwise it shows the same error toast as a failure.
     */
    private void showStbListDialog() {
        DialogHelper.showSTBListDialog(activity, new StbListDialog.ConnectCallback() {
            @Override
            public void failure(Throwable throwable) {
                Toast.makeText(activity, activity.getString(R.string.stb_connect_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onConnected() {
                if (getSmartManager().isConnect()) {
                    playOnStb();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.stb_connect_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Stops playback on the given DLNA renderer if the application holds a DLNA manager.
     */
    private void stopDlna(Device device) {
        DLNAManager manager = ((Application) getActivity().getApplication()).getDlnaManager();
        if (manager != null) {
            manager.stop(device);
        }
    }

    /**
     * Leaves push mode. It restores the buttons and bars that showPushingLayout or applyVideoType
     * hid, stops the remote side and resumes local playback.
     */
    private void exitPushMode() {
        linkVodButton.setVisibility(View.VISIBLE);
        pushBackButton.setVisibility(View.GONE);
        pushButton.setVisibility(View.VISIBLE);
        lockButton.setVisibility(View.VISIBLE);
        pushTypeIcon.setImageDrawable(null);
        pushTypeIcon.setVisibility(View.GONE);
        descButton.setVisibility(View.VISIBLE);
        speedTestButton.setEnabled(true);
        dismissBitratePopup();
        dismissDownloadPopup();

        controllerLayout.setVisibility(View.VISIBLE);
        volumeSeekBar.setVisibility(View.VISIBLE);
        pushVolumeLayout.setVisibility(View.GONE);
        // A DLNA session is stopped on its device. Otherwise, with no local connection and no
        // known servers, the push went over MQTT, so a stop message is sent and the local volume
        // is enabled again.
        if (isDlnaConnected()) {
            stopDlna(((Application) (getActivity().getApplication())).getConnectedDevice().getDevice());
        } else {
            if (!getSmartManager().isConnect() && getSmartManager().getServerList().size() <= 0) {
                MqttSender.getInstance().sendMsgGuider(getSmartManager().getStopData(), null);
                volumeEnabled = true;
            } else {
                getSmartManager().stop();
            }
        }
        // Runs after the remote side is stopped, so the local player starts again at
        // lastPlayPosition.
        resumePlayback();
    }

    /**
     * Needs a PlayerActivity host. The cast fails for any other activity.
     */
    private void lockScreen() {
        PlayerActivity lActivity = (PlayerActivity) activity;
        if (lActivity != null) {
            lActivity.onLock();
            lActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            fullScreenChange(false);
        }
    }

    /**
     * Locking requires a logged-in user. Without one, the action is queued and replayed after
     * login.
     */
    private void onParentalButtonClick() {
        if (!ItvContext.isLogin()) {
            pendingAction = ACTION_PARENTAL;
            checkAuthentication();
        } else {
            showParentalLockDialog();
        }
    }

    /**
     * Asks for the account password and flips the parental lock of the current item or of its
     * parent channel.
     */
    private void showParentalLockDialog() {
        VedioDetailInfo tempDetail;
        // Per-item locking is refused unless the public parental setting is on.
        if (!AppPreferences.getInstance(activity).isPublicParentalOn()) {
            Toast.makeText(activity, activity.getString(R.string.use_parental_tip), Toast.LENGTH_LONG).show();
            return;
        } else if (detailInfo.getType() == VedioType.LINK_VOD_CHILD || detailInfo.getType() == VedioType.SCHEDULE) {
            tempDetail = detailInfo.getParent();
        } else {
            tempDetail = detailInfo;
        }
        // The password dialog is shown both to lock and to unlock an item.
        {
            View parentalView = LayoutInflater.from(activity).inflate(R.layout.edit_view, null);
            final EditText inputEdit = parentalView.findViewById(R.id.edit_input);
            inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            inputEdit.setBackgroundResource(R.drawable.bg_edittext_selector);
            // The positive button gets a null listener here and its real listener after show. That
            // keeps the dialog open on an empty or wrong password, since AlertDialog dismisses on
            // its own only through builder listeners.
            dialog = new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.parental_lock_tips))
                    .setView(parentalView).setCancelable(false).setPositiveButton(getString(R.string.yes), null)
                    .setNegativeButton(R.string.no, (di, which) -> {}).create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String inputValue = inputEdit.getText().toString();
                String password = ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD");
                if (StringUtils.isEmpty(inputValue)) {
                    Toast.makeText(activity, activity.getString(R.string.password_not_null), Toast.LENGTH_LONG).show();
                } else if (password.equals(inputValue)) {
                    dialog.cancel();
                    AppPreferences parentalPrefs = AppPreferences.getInstance(activity);
                    VedioDetailInfo parentalInfo = detailInfo;
                    // Locks are kept per channel or parent item, so schedule entries and link-VOD
                    // children resolve to their parent id.
                    if (parentalInfo.getType() == VedioType.LINK_VOD_CHILD || parentalInfo.getType() == VedioType.SCHEDULE) {
                        parentalInfo = parentalInfo.getParent();
                    }
                    String parentalId = parentalInfo.getId();
                    // Flips the stored state: a locked item is unlocked and any other item is
                    // locked. The buttons are then redrawn from the new state.
                    if (parentalPrefs.isParentalChannel(parentalInfo)) {
                        parentalPrefs.setParentalProgramFalse(parentalId);
                        Toast.makeText(activity, activity.getString(R.string.parental_unlocked_toast), Toast.LENGTH_LONG).show();
                    } else {
                        parentalPrefs.setParentalProgramTrue(parentalId);
                        Toast.makeText(activity, activity.getString(R.string.parental_locked_toast), Toast.LENGTH_LONG).show();
                    }
                    updateParentalButtons(parentalInfo);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.password_check_error), Toast.LENGTH_LONG).show();
                }
            });
            dialog.show();
        }
    }

    /**
     * Closes every other panel first so that only the subtitle list is visible.
     */
    private void showSubtitleList() {
        hideAllPopups();
        subtitleList.setVisibility(View.VISIBLE);
    }

    /**
     * The retry button carries the current ScheduleAdapter in its tag (set in loadScheduleList),
     * so a retry reloads the same list with the stored end date.
     */
    private void loadScheduleItem(View v) {
        ScheduleAdapter adapter = (ScheduleAdapter) v.getTag();
        ScheduleDAO.load(detailInfo, scheduleEndDate, adapter);
    }

    /**
     * Closes the volume bar if it is showing. Otherwise it closes all other panels and shows it.
     */
    private void toggleVolumeBar() {
        if (volumeSeekBar.getVisibility() == View.VISIBLE) {
            hideAllPopups();
        } else {
            hideAllPopups();
            if (getSmartManager().isPushing()) {
                volumeSeekBar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A locked item shows the lock button and an unlocked one the unlock button. Exactly one of
     * the two is visible after this call.
     */
    private void updateParentalButtons(VedioDetailInfo info) {
        if (AppPreferences.getInstance(activity).isParentalChannel(info)) {
            parentalLockButton.setVisibility(View.VISIBLE);
            parentalUnlockButton.setVisibility(View.GONE);
        } else {
            parentalLockButton.setVisibility(View.GONE);
            parentalUnlockButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any pending hide and posts a new one 10 s later. While pushing, no hide is posted,
     * so the controller stays on screen.
     */
    private void resetHideTimer() {
        handler.removeMessages(MSG_HIDE_CONTROLLER);
        if (!getSmartManager().isPushing()) {
            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLLER, HIDE_DELAY_MS);
        }
    }

    /**
     * Only MSG_HIDE_CONTROLLER changes the UI. Any other what code is reported as handled only if
     * it is MSG_SEND_STB_VOLUME.
     */
    private boolean handleControllerMessage(Message message) {
        int what = message.what;
        if (what != MSG_HIDE_CONTROLLER) {
            return what == MSG_SEND_STB_VOLUME;
        }
        // Hides through toggleControls only when the bars are visible and no push is running, so a
        // late message never brings the bars back.
        if (isControlDisplay() && !getSmartManager().isPushing()) {
            toggleControls();
        }
        return true;
    }

    /**
     * Glide is called only while the activity is alive, because Glide refuses to start a load for
     * a destroyed activity.
     */
    private void bindChannelInfo(VedioDetailInfo channelInfo) {
        detailViews.nameText.setText(channelInfo.getName());
        if (!StringUtils.isEmpty(channelInfo.getImageUrl())) {
            if (activity != null && !activity.isDestroyed()) {
                Glide.with(activity).load(channelInfo.getImageUrl()).into(detailViews.image);
            }
        }
    }

    /**
     * Rebuilds the schedule list for the channel. It releases the old adapter, attaches a new one
     * for epgTime and loads entries up to scheduleEndDate.
     */
    private void loadScheduleList(int epgTime) {
        VedioBaseInfo playInfo = playerManager.getPlayInfo();
        if (playInfo instanceof VedioDetailInfo) {
            scheduleEndDate = Clock.toDate();
        } else if (playInfo instanceof VedioScheduleInfo) {
            scheduleEndDate = ((VedioScheduleInfo) playInfo).getEndTime();
        }
        ItvLoadingView loading = scheduleListView.findViewById(R.id.loading);
        View retryBtn = scheduleListView.findViewById(R.id.retry);
        View noDataText = scheduleListView.findViewById(R.id.no_data);
        ListView schedule = scheduleListView.findViewById(R.id.list_view);
        // The old adapter is released before it is replaced, so its pending work does not keep
        // updating the list.
        if (schedule.getAdapter() != null) {
            ((ScheduleAdapter) schedule.getAdapter()).destory();
        }
        ScheduleAdapter adapter = new ScheduleAdapter(activity, loading, schedule, retryBtn, noDataText, epgTime);
        schedule.setAdapter(adapter);
        schedule.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scrolling the schedule counts as activity and keeps the controller from hiding.
                resetHideTimer();
            }
        });
        ScheduleDAO.load(detailInfo, scheduleEndDate, adapter);
        // The adapter is stored on the retry button, where loadScheduleItem finds it.
        retryBtn.setTag(adapter);
        retryBtn.setOnClickListener(v -> loadScheduleItem(v));
    }

    /**
     * Loads full VOD details and fills detailViews. The loading, start, end and failure callbacks
     * leave the views as they are.
     */
    private void loadVodDetail(VedioDetailInfo vod) {
        VedioDetailDAO.load(vod, new ICallback() {
            @Override
            public void loading() {
            }

            @Override
            public void success(Object obj) {
                VedioDetailInfo vedio = (VedioDetailInfo) obj;
                detailViews.nameText.setText(vedio.getName());
                // A field is overwritten when it is still empty or the new value is non-empty, so
                // a blank answer never replaces text that is already there. Null values are shown
                // as an empty string.
                if (detailViews.directorText.getText().equals("") || !StringUtils.isEmpty(vedio.getDirector())) {
                    detailViews.directorText.setText(String.format(activity.getString(R.string.vod_director), vedio.getDirector() == null ? "" : vedio.getDirector()));
                }
                if (detailViews.actorText.getText().equals("") || !StringUtils.isEmpty(vedio.getActor())) {
                    detailViews.actorText.setText(String.format(activity.getString(R.string.vod_actor), vedio.getActor() == null ? "" : vedio.getActor()));
                }
                if (detailViews.languageText.getText().equals("") || !StringUtils.isEmpty(vedio.getLanguage())) {
                    detailViews.languageText.setText(String.format(activity.getString(R.string.vod_language), vedio.getLanguage() == null ? "" : vedio.getLanguage()));
                }
                // The length is shown through formatDuration. A zero or negative length shows the
                // label with an empty value.
                detailViews.durationText.setText(String.format(activity.getString(R.string.vod_duration), vedio.getLength() > 0 ? formatDuration(vedio.getLength()) : ""));
                if (!StringUtils.isEmpty(vedio.getImageUrl()) && !activity.isDestroyed()) {
                    Glide.with(activity).load(vedio.getImageUrl()).into(detailViews.image);
                }
            }

            @Override
            public void start() {
            }

            @Override
            public void end() {
            }

            @Override
            public void failure(Throwable e) {
            }

        });
    }

    /**
     * Opens the login dialog. On success it runs the queued pendingAction, and on failure it
     * offers a network-error dialog whose retry calls this method again.
     */
    private void checkAuthentication() {
        requireLogin(new LoginDialog.LoginCallback() {
            @Override
            public void success() {
                switch (pendingAction) {
                    case ACTION_FAVORITE:
                        toggleFavorite();
                        break;
                    case ACTION_PARENTAL:
                        AbsPControllerFragment.this.showParentalLockDialog();
                        break;
                    case ACTION_DOWNLOAD_LOW:
                        startDownload(0);
                        break;
                    case ACTION_DOWNLOAD_MEDIUM:
                        startDownload(1);
                        break;
                    case ACTION_DOWNLOAD_HIGH:
                        startDownload(2);
                        break;
                }
            }

            @Override
            public void failure(Throwable e) {
                DialogHelper.showNetErrorDialog(activity, e.getMessage(), new DialogHelper.DialogCallback() {
                    @Override
                    public void retry(String str) {
                        checkAuthentication();
                    }

                    @Override
                    public void cancel(String str) {
                    }
                });
            }
        }, false);
    }

    /**
     * Sends a play command to the set-top box over MQTT with the item, schedule and position
     * offset, and switches the controls to push mode once the box confirms.
     */
    private void sendPlayToStb() {
        String offset = "0";
        // Live content starts at the live edge (offset 0) unless it is a schedule playback or time
        // shift is on. Any other type always sends the offset. Example: available 3600 and
        // position 3000 give offset "600".
        if (detailInfo.getType().TYPE == VedioType.LIVE.TYPE) {
            if (scheduleInfo != null && scheduleInfo.isPlayback()) {
                offset = String.valueOf(Math.abs(playerManager.getAvailable() - playerManager.getPosition()));
            } else if (liveTimeShiftEnabled) {
                offset = String.valueOf(Math.abs(playerManager.getAvailable() - playerManager.getPosition()));
            }
        } else {
            offset = String.valueOf(Math.abs(playerManager.getAvailable() - playerManager.getPosition()));
        }
        String vedioId = detailInfo.getId();
        String date = null;
        String scheduleId = "";
        if (scheduleInfo != null) {
            scheduleId = scheduleInfo.getId();
            // The schedule date is the start time of the entry as year, month and day. Without a
            // schedule entry the date stays null and the schedule id stays empty.
            date = DateFormats.yyyy__MM__dd().format(scheduleInfo.getStartTime());
        }
        // For a linked VOD the id of the child that is actually playing is sent, not the parent
        // id.
        if (detailInfo.getType() == VedioType.LINK_VOD) {
            vedioId = playerManager.getPlayInfo().getId();
        }
        // The local volume bar stays disabled for the whole MQTT push. A failed send, stopStbPush
        // and exitPushMode turn it back on.
        volumeEnabled = false;
        // The push layout is applied only after the box replies, so a box that does not answer
        // leaves local playback untouched.
        MqttSender.getInstance().sendMsgGuider(getSmartManager().getPlayData(vedioId, scheduleId, date, offset), new MqttSender.ResultCallback() {
            @Override
            public void onStbReceipt() {
                controllerLayout.setVisibility(View.GONE);
                getSmartManager().setPushType(PushType.MQTT);
                volumeSeekBar.setVisibility(View.GONE);
                pushVolumeLayout.setVisibility(View.VISIBLE);
                pushTypeIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_push_global));
                showPushingLayout();
            }

            @Override
            public void onFail() {
                volumeEnabled = true;
                if (getActivity() != null)
                    Toast.makeText(activity, activity.getString(R.string.no_stb), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Pushes to the set-top box. Offset, id and date are derived as in sendPlayToStb, and the
     * route is chosen from the SmartManager connection state.
     */
    private void playOnStb() {
        String offset = "0";
        if (detailInfo.getType().TYPE == VedioType.LIVE.TYPE) {
            if (scheduleInfo != null && scheduleInfo.isPlayback()) {
                offset = String.valueOf(Math.abs(playerManager.getAvailable() - playerManager.getPosition()));
            } else if (liveTimeShiftEnabled) {
                offset = String.valueOf(Math.abs(playerManager.getAvailable() - playerManager.getPosition()));
            }
        } else {
            offset = String.valueOf(Math.abs(playerManager.getAvailable() - playerManager.getPosition()));
        }
        String vedioId = detailInfo.getId();
        String date = null;
        String scheduleId = "";
        if (scheduleInfo != null) {
            scheduleId = scheduleInfo.getId();
            date = DateFormats.yyyy__MM__dd().format(scheduleInfo.getStartTime());
        }
        if (detailInfo.getType() == VedioType.LINK_VOD) {
            vedioId = playerManager.getPlayInfo().getId();
        }
        // A playing link-VOD child refreshes the detail views with its own details before the
        // push.
        if (playerManager.getPlayInfo().getType() == VedioType.LINK_VOD_CHILD) {
            loadVodDetail((VedioDetailInfo) playerManager.getPlayInfo());
        }
        // With no local connection and no servers found, MQTT is the only route. Otherwise
        // SmartManager plays directly and the layout switches at once, without waiting for a
        // reply.
        if (!getSmartManager().isConnect() && getSmartManager().getServerList().size() <= 0) {
            volumeEnabled = false;
            MqttSender.getInstance().sendMsgGuider(getSmartManager().getPlayData(vedioId, scheduleId, date, offset), new MqttSender.ResultCallback() {
                @Override
                public void onStbReceipt() {
                    controllerLayout.setVisibility(View.GONE);
                    getSmartManager().setPushType(PushType.MQTT);
                    volumeSeekBar.setVisibility(View.GONE);
                    pushVolumeLayout.setVisibility(View.VISIBLE);
                    pushTypeIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_push_global));
                    showPushingLayout();
                }

                @Override
                public void onFail() {
                    volumeEnabled = true;
                    if (getActivity() != null)
                        Toast.makeText(activity, activity.getString(R.string.no_stb), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            getSmartManager().play(vedioId, scheduleId, date, offset);
            pushVolumeLayout.setVisibility(View.VISIBLE);
            getSmartManager().setPushType(PushType.LOCAL);
            pushTypeIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_push_local));
            showPushingLayout();
        }
    }

    /**
     * Asks for a play URL, wraps domain plus path through M3u8Proxy and sends the result to the
     * connected DLNA renderer. Push mode starts only after a valid URL has been sent.
     */
    private void requestDlnaPush() {
        new PlayUrl(detailInfo, false).request(getActivity(), new PlayUrl.PlayCallback() {
            @Override
            public void playUrlFailure(ItvException itvException) {
                if (activity != null) {
                    Toast.makeText(activity, "dlna push fail", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void playUrlSuccess(PlayUrl.UrlInfo info) {
                // The main domain and path must both be present, because they are joined into one
                // URL before proxying.
                if (info != null && info.getMainDomain() != null && info.getUrl() != null) {
                    AbsDlnaInfo dlnaInfo = new DlnaVideoInfo();
                    dlnaInfo.setPushUrl(M3u8Proxy
                            .getPushUrl(info.getMainDomain() + info.getUrl(), 0, 0));
                    playDlnaInfo(dlnaInfo);
                    applyVideoType(detailInfo.getType());
                } else {
                    Toast.makeText(getActivity(), "dlna push fail,url error", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stops a push the same way exitPushMode does for non-DLNA sessions, without restoring the
     * layout or resuming playback.
     */
    private void stopStbPush() {
        if (!getSmartManager().isConnect() && getSmartManager().getServerList().size() <= 0) {
            MqttSender.getInstance().sendMsgGuider(getSmartManager().getStopData(), null);
            volumeEnabled = true;
        } else {
            getSmartManager().stop();
        }
    }

    /**
     * Every push-state check goes through this singleton, so state set by one screen is seen by
     * the others.
     */
    public SmartManager getSmartManager() {
        return SmartManager.getInstance();
    }

    public void dismissBitratePopup() {
        if (bitratePopup != null) {
            bitratePopup.dismiss();
        }
    }

    public void dismissDownloadPopup() {
        if (downloadPopup != null) {
            downloadPopup.dismiss();
        }
    }

    /**
     * Only the three known bitrates change the icon. Null or any other value leaves the current
     * icon.
     */
    private void updateBitrateIcon(ProxyType bt) {
        if (ProxyType.Bitrate0 == bt) {
            bitrateButton.setImageResource(R.drawable.eco_normal_bg);
        } else if (ProxyType.Bitrate1 == bt) {
            bitrateButton.setImageResource(R.drawable.sd_normal_bg);
        } else if (ProxyType.Bitrate2 == bt) {
            bitrateButton.setImageResource(R.drawable.hd_normal_bg);
        }
    }

    /**
     * Toggles the middle menu
     */
    private void toggleMidMenu() {
        if (midMenuLayout.getVisibility() == View.VISIBLE) {
            hideAllPopups();
        } else {
            hideAllPopups();
            midMenuLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the schedule list for live content, the description panel otherwise
     */
    public void toggleDescPanel() {
        // Live, virtual live and schedule items use the schedule list instead of the description
        // panel. Both are hidden first by hideAllPopups.
        hideAllPopups();
        switch (detailInfo.getType()) {
            case LIVE:
            case VIRTUAL_LIVE:
            case SCHEDULE:
                descLayout.setVisibility(View.GONE);
                if (scheduleListView.getVisibility() == View.VISIBLE) {
                    scheduleListView.setVisibility(View.GONE);
                } else {
                    scheduleListView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                if (descLayout.getVisibility() == View.VISIBLE) {
                    descLayout.setVisibility(View.GONE);
                } else {
                    descLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Shows or hides the title and controller bars
     */
    public void toggleControls() {
        // Shows or hides both bars with slide animations. Hiding happens in the topOutAnim end
        // callback, so the layouts stay visible until that animation finishes.
        if (animating) {
            // Animation running, ignore
            return;
        }
        hideAllPopups();
        // Hiding also drops fullscreen chrome and sets low-profile system UI while the host
        // activity is known.
        if (isControlDisplay()) {
            if (activity != null) {
                fullScreenChange(false);
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            titleLayout.startAnimation(topOutAnim);
            controllerLayout.startAnimation(bottomOutAnim);
        } else {
            // Showing restarts the hide timer and makes the layouts visible before animating,
            // since an animation on a GONE view would not be seen.
            resetHideTimer();
            titleLayout.setVisibility(View.VISIBLE);
            controllerLayout.setVisibility(View.VISIBLE);
            titleLayout.startAnimation(topInAnim);
            controllerLayout.startAnimation(bottomInAnim);
            if (activity != null) {
                fullScreenChange(true);
            }
        }
    }

    /**
     * Fills the middle panel: live-type items load the schedule list around the current entry (0
     * when no entry is known), and other items show the HTML description and name.
     */
    public void bindHeaderInfo() {
        if (detailInfo == null)
            return;
        switch (detailInfo.getType()) {
            case LIVE:
            case VIRTUAL_LIVE:
            case SCHEDULE:
                if (scheduleInfo != null) {
                    loadScheduleList(scheduleInfo.getStartTimestamp());
                } else {
                    loadScheduleList(0);
                }
                break;
            default:
                descText.setText(Html.fromHtml(detailInfo.getDesc()));
                midTitleText.setText(detailInfo.getName());
                break;
        }
    }

    /**
     * Adds or removes the favorite for the item or, for schedule entries and link-VOD children,
     * for its parent.
     */
    public void toggleFavorite() {
        if (!AppConfig.favoriteEnabled) {
            return;
        }
        VedioDetailInfo favoriteInfo;
        VedioType type = detailInfo.getType();
        if (type == VedioType.SCHEDULE || type == VedioType.LINK_VOD_CHILD) {
            favoriteInfo = detailInfo.getParent();
        } else {
            favoriteInfo = detailInfo;
        }
        // Does nothing until onFavoriteStateChange has stored a Boolean tag. The button is hidden
        // until the next state callback arrives.
        Boolean isFavorite = (Boolean) favoriteButton.getTag();
        // Returns early until onFavoriteStateChange has stored a state, so a click during the
        // first query does nothing.
        if (isFavorite == null) {
            return;
        }
        favoriteButton.setVisibility(View.GONE);
        favoriteLoading.setVisibility(View.VISIBLE);
        if (isFavorite) {
            FavoriteManager.getInstance().cancleFavorite(favoriteInfo);
        } else {
            FavoriteManager.getInstance().doFavorite(favoriteInfo);
        }
    }

    /**
     * Stops DLNA position polling when a DLNA device is connected and the fragment is still
     * attached.
     */
    public void onBackPressed() {
        if ((isDlnaConnected() && getActivity() != null)) {
            DLNAManager manager = ((Application) getActivity().getApplication()).getDlnaManager();
            if (manager != null) {
                manager.releasePositionLooper();
            }
        }
    }

    /**
     * Creates the controller matching the item VedioManager is playing: live and virtual live get
     * PCLiveFragment, schedules PCScheduleFragment, and everything else PCVodFragment. It returns
     * null when there is no item or no type.
     */
    public static AbsPControllerFragment build(boolean showControlsOnStart) {
        VedioBaseInfo detailInfo = VedioManager.getInstance().getPlayInfo();
        AbsPControllerFragment controller = null;
        if (detailInfo != null && detailInfo.getType() != null) {
            switch (detailInfo.getType()) {
                case LIVE:
                case VIRTUAL_LIVE:
                    controller = new PCLiveFragment();
                    break;
                case SCHEDULE:
                    controller = new PCScheduleFragment();
                    break;
                default:
                    controller = new PCVodFragment();
                    break;
            }
        }
        if (controller != null) {
            controller.showControlsOnStart = showControlsOnStart;
        }

        return controller;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity is cached here and in onCreateView, and callbacks use this field
        // instead of getActivity().
        activity = getActivity();
        VedioBaseInfo playInfo = playerManager.getPlayInfo();
        // A channel or VOD becomes detailInfo directly. A schedule entry becomes scheduleInfo, and
        // its parent becomes detailInfo. Any other play info leaves both fields unset.
        if (playInfo instanceof VedioDetailInfo) {
            scheduleEndDate = Clock.toDate();
            detailInfo = (VedioDetailInfo) playInfo;
            VedioBaseInfo parent = playInfo.getParent();
            // The number shown in the title comes from the parent when there is one. Example:
            // number 5 and name News give the title [5]News.
            String number = parent != null ? parent.getNumber() : playInfo.getNumber();
            if (number != null) {
                titleText.setText("[" + number + "]" + playInfo.getName());
            } else {
                titleText.setText(playInfo.getName());
            }
        } else if (playInfo instanceof VedioScheduleInfo) {
            scheduleInfo = (VedioScheduleInfo) playInfo;
            detailInfo = playInfo.getParent();
            scheduleEndDate = scheduleInfo.getEndTime();
            VedioBaseInfo parent = playInfo.getParent();
            String number = parent != null ? parent.getNumber() : playInfo.getNumber();
            if (number != null) {
                titleText.setText("[" + number + "]" + playInfo.getName());
            } else {
                titleText.setText(playInfo.getName());
            }
        }
        bindHeaderInfo();
        // onCreateView decides whether the favorite button is visible, and the state is only
        // queried when it is, using the parent item when one exists.
        if (favoriteButton.getVisibility() == View.VISIBLE) {
            FavoriteManager.getInstance().setOnFavoriteStateListener(this);
            VedioDetailInfo parent = playInfo.getParent();
            if (parent != null) {
                FavoriteManager.getInstance().queryFavoriteState(parent);
            } else {
                FavoriteManager.getInstance().queryFavoriteState(detailInfo);
            }
        }
        // Registers for set-top box playback callbacks, which drive the push icons, the buffering
        // view and the disconnect dialog.
        getSmartManager().registerPlayListener(this);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen, so the overlay can sit
        // under the system bars.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Starts after detailInfo is resolved, because the watermark check reads the current play
        // info.
        startWatermark();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) {
            activity = getActivity();
        }
        // Inflated without a parent, so the layout root gets default layout parameters.
        View v = inflater.inflate(R.layout.frag_player_controller, null);

        // Size of the default display in pixels, read once per view creation.
        screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        titleLayout = v.findViewById(R.id.pc_title_layout);
        controllerLayout = v.findViewById(R.id.pc_controller_layout);
        lockGroup = v.findViewById(R.id.player_controller_lock_group);
        shareButton = v.findViewById(R.id.player_share);
        watermarkView = v.findViewById(R.id.mWatermarkUser);
        // The guide overlay is bound only while it has never been shown. Otherwise guideView stays
        // null.
        if (AppPreferences.getInstance(getActivity()).getBooleanSP("play_guide", true))
            guideView = v.findViewById(R.id.player_controller_guide);
        pushVolumeLayout = v.findViewById(R.id.push_vol_ll);
        ImageView addVol = v.findViewById(R.id.add_vol_push);
        ImageView subVol = v.findViewById(R.id.sub_vol_push);
        pushTypeIcon = v.findViewById(R.id.image_push_type_player_abs);

        midMenuLayout = v.findViewById(R.id.pc_mid_menu_layout);
        titleText = v.findViewById(R.id.pc_title_txt);
        descText = v.findViewById(R.id.pc_mid_des_txt);
        midTitleText = v.findViewById(R.id.pc_mid_title_txt);
        stateText = v.findViewById(R.id.state_txt);
        descLayout = v.findViewById(R.id.pc_mid_des_layout);
        linkVodGrid = v.findViewById(R.id.pc_mid_linkvod_grid);

        volumeSeekBar = v.findViewById(R.id.pc_mid_vol_seek);
        pauseButton = v.findViewById(R.id.pc_pause_resume_btn);
        rewindButton = v.findViewById(R.id.last_10_seconds_btn);
        forwardButton = v.findViewById(R.id.next_10_seconds_btn);
        vodSeekBar = v.findViewById(R.id.pc_vod_seek);
        liveSeekBar = v.findViewById(R.id.pc_live_seek);
        scheduleSeekBar = v.findViewById(R.id.pc_schedule_seek);
        startTimeText = v.findViewById(R.id.pc_start_time_txt);
        endTimeText = v.findViewById(R.id.pc_end_time_txt);

        linkVodButton = v.findViewById(R.id.pc_mid_menu_linkvod_btn);
        pushButton = v.findViewById(R.id.pc_mid_menu_push_btn);
        pushBackButton = v.findViewById(R.id.pc_push_back_btn);
        lockButton = v.findViewById(R.id.pc_mid_menu_lock_btn);
        favoriteButton = v.findViewById(R.id.pc_title_favorite_btn);
        favoriteLoading = v.findViewById(R.id.favorite_loading);

        subtitleButton = v.findViewById(R.id.play_subtitle_btn);
        subtitleText = v.findViewById(R.id.subTitleTV);
        subtitleList = v.findViewById(R.id.subtitle_listview);

        scheduleListView = v.findViewById(R.id.schedule_listview);
        loadingView = v.findViewById(R.id.loading_view);
        parentalLockButton = v.findViewById(R.id.pc_mid_menu_parent_lock_btn);
        parentalUnlockButton = v.findViewById(R.id.pc_mid_menu_parent_unlock_btn);
        RelativeLayout layoutmain = v.findViewById(R.id.layoutMain);
        bitrateButton = v.findViewById(R.id.bt_bitrate_abs);
        downloadButton = v.findViewById(R.id.bt_download);
        descButton = v.findViewById(R.id.pc_mid_menu_des_btn);
        speedTestButton = v.findViewById(R.id.pc_speed_test_btn);
        // Touches on the root and on the middle layout both go to onTouch, which lets
        // ChannelSwitcher see gestures and toggles the bars on a tap.
        layoutmain.setOnTouchListener(this);
        detailViews = new DetailViews();
        // Details are taken from the parent when there is one, otherwise the play info itself is
        // assumed to be a VedioDetailInfo.
        VedioDetailInfo vodInfo = playerManager.getPlayInfo().getParent() != null ? playerManager.getPlayInfo().getParent() : (VedioDetailInfo) playerManager.getPlayInfo();
        updateParentalButtons(vodInfo);
        // Chooses the cover and detail views for the content type. Channel-like types bind name
        // and image at once, VOD types fetch details. Other types leave coverView and detailViews
        // empty.
        switch (vodInfo.getType()) {
            case LIVE:
            case VIRTUAL_LIVE:
            case COD:
                coverView = v.findViewById(R.id.channel_cover_view);
                detailViews.nameText = v.findViewById(R.id.channel_name);
                detailViews.image = v.findViewById(R.id.channel_detail_img);
                bindChannelInfo(vodInfo);
                break;
            case VOD:
            case LINK_VOD:
                coverView = v.findViewById(R.id.vod_cover_view);
                detailViews.nameText = v.findViewById(R.id.vod_name);
                detailViews.directorText = v.findViewById(R.id.director);
                detailViews.actorText = v.findViewById(R.id.actor);
                detailViews.languageText = v.findViewById(R.id.language);
                detailViews.durationText = v.findViewById(R.id.duration);
                detailViews.image = v.findViewById(R.id.vod_detail_img);
                loadVodDetail(vodInfo);
                break;
            default:
                break;
        }
        addVol.setOnClickListener(this);
        subVol.setOnClickListener(this);
        linkVodButton.setOnClickListener(this);
        // Fingerprinted items cannot be pushed, so their push button is hidden and gets no
        // listener.
        if (vodInfo.isFingerprint()) {
            pushButton.setVisibility(View.GONE);
        } else {
            pushButton.setOnClickListener(this);
        }
        pushBackButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        parentalUnlockButton.setOnClickListener(this);
        parentalLockButton.setOnClickListener(this);
        bitrateButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        v.findViewById(R.id.toast_to_downloads).setOnClickListener(this);
        v.findViewById(R.id.pc_title_back_btn).setOnClickListener(this);
        v.findViewById(R.id.pc_title_favorite_btn).setOnClickListener(this);
        v.findViewById(R.id.pc_vol_btn).setOnClickListener(this);
        shareButton.setOnClickListener(this);
        speedTestButton.setOnClickListener(this);
        descButton.setOnClickListener(this);
        midLayout = v.findViewById(R.id.pc_mid_layout);
        midLayout.setOnTouchListener(this);
        // All three seek bars and the link-VOD button start hidden.
        vodSeekBar.setVisibility(View.GONE);
        liveSeekBar.setVisibility(View.GONE);
        scheduleSeekBar.setVisibility(View.GONE);
        linkVodButton.setVisibility(View.GONE);
        // The same touch listener on every bar keeps the controller alive while any bar is
        // dragged.
        vodSeekBar.setOnTouchListener(seekTouchListener);
        liveSeekBar.setOnTouchListener(seekTouchListener);
        scheduleSeekBar.setOnTouchListener(seekTouchListener);
        volumeSeekBar.setOnTouchListener(seekTouchListener);
        if (guideView != null) {
            guideView.setOnClickListener(this);
        }

        if (!AppConfig.smartplayOnoff) {
            pushButton.setVisibility(View.GONE);
        }
        if (!AppConfig.parentalOnoff) {
            parentalUnlockButton.setVisibility(View.GONE);
            parentalLockButton.setVisibility(View.GONE);
        }

        // Schedule entries have no favorite control. Other items show the button together with a
        // spinner that stays until the first state callback.
        if (playerManager.getPlayInfo() != null
                && playerManager.getPlayInfo().getType() == VedioType.SCHEDULE) {
            favoriteButton.setVisibility(View.GONE);
            favoriteLoading.setVisibility(View.GONE);
        } else {
            favoriteButton.setVisibility(View.VISIBLE);
            favoriteLoading.setVisibility(View.VISIBLE);
        }

        // The global switch overrides the choice above.
        if (!AppConfig.favoriteEnabled) {
            favoriteButton.setVisibility(View.GONE);
            favoriteLoading.setVisibility(View.GONE);
        }

        if (DeviceUtils.isMpt(activity)) {
            speedTestButton.setVisibility(View.GONE);
        }
        // The bitrate button appears only when DeviceUtils.isMpt is true and the RATYPE parameter
        // is "4". Its icon comes from the stored preference.
        if (DeviceUtils.isMpt(activity) && StringUtils.equals((String) ItvContext.getAllData().get("cn.drarito.api.config.parm.RATYPE"), "4")) {
            // An unknown stored value falls back to Bitrate0.
            int bt = AppPreferences.getInstance(getActivity()).getIntSP("bitrate_sp", ProxyType.Bitrate0.getValue());
            ProxyType bitrate = ProxyType.Bitrate0;
            if (bt == ProxyType.Bitrate1.getValue()) {
                bitrate = ProxyType.Bitrate1;
            } else if (bt == ProxyType.Bitrate2.getValue()) {
                bitrate = ProxyType.Bitrate2;
            }
            updateBitrateIcon(bitrate);
            bitrateButton.setVisibility(View.VISIBLE);
        } else {
            bitrateButton.setVisibility(View.GONE);
        }
        initAnimations();
        hideAllPopups();
        // The bars start visible only when build asked for it. Otherwise all controller layers
        // start hidden and appear on the first tap.
        if (showControlsOnStart) {
            titleLayout.setVisibility(View.VISIBLE);
            controllerLayout.setVisibility(View.VISIBLE);
            lockGroup.setVisibility(View.VISIBLE);
            if (AppConfig.shareEnabled) {
                shareButton.setVisibility(View.VISIBLE);
            }
            fullScreenChange(true);
        } else {
            titleLayout.setVisibility(View.GONE);
            controllerLayout.setVisibility(View.GONE);
            lockGroup.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }
        // Runs after activity is set, because it needs the audio service.
        initVolumeBar();

        if (activity != null) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        return v;
    }

    /**
     * Switches the layout to DLNA push mode. Live items lose the controller bar, the local player
     * is released through prepareStbPush, and the volume bar stays visible because DLNA volume
     * follows it.
     */
    private void applyVideoType(VedioType vedioType) {
        if (vedioType == VedioType.LIVE) {
            controllerLayout.setVisibility(View.GONE);
        }
        prepareStbPush();
        linkVodButton.setVisibility(View.GONE);
        pushBackButton.setVisibility(View.VISIBLE);
        pushButton.setVisibility(View.GONE);
        lockButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        descButton.setVisibility(View.GONE);
        speedTestButton.setEnabled(false);
        pushTypeIcon.setVisibility(View.GONE);
        volumeSeekBar.setVisibility(View.VISIBLE);
        rewindButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.GONE);
    }

    /**
     * Builds DLNA metadata for the item and plays the URL on the connected device. This fragment
     * receives the renderer's position updates.
     */
    private void playDlnaInfo(AbsDlnaInfo dlnaInfo) {
        String metaData = DlnaUtils.getInstance().createMetaData(dlnaInfo);
        Application application = (Application) (getActivity().getApplication());
        DLNAManager dlnaManager = application.getDlnaManager();
        if (dlnaManager != null) {
            dlnaManager.playRemoteUrl(application.getConnectedDevice().getDevice(), dlnaInfo.getPushUrl(), metaData, AbsPControllerFragment.this);
        }
    }

    /**
     * Order matters: pushing is marked first, then the position listener is removed so no local
     * updates arrive, then the local player is released and the cover shown.
     */
    public void prepareStbPush() {
        getSmartManager().setPushing(true);
        playerManager.getListenerManager().removeOnPositionListener(this);
        playerManager.release(activity, null, true);
        coverView.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the raw bar progress to the connected DLNA device when a DLNA manager exists.
     */
    private void changeDlnaVolume(int progress) {
        Application application = (Application) (getActivity().getApplication());
        DLNAManager dlnaManager = application.getDlnaManager();
        if (dlnaManager != null) {
            dlnaManager.changeVolume(progress, application.getConnectedDevice().getDevice());
        }
    }

    /**
     * True only when the activity is attached and the application reports a connected device of
     * type 0.
     */
    public boolean isDlnaConnected() {
        boolean isDlnaConnected = false;
        if (getActivity() != null) {
            Application application = (Application) getActivity().getApplication();
            boolean isLocalDevice = application != null && application.getConnectedDevice() != null && application.getConnectedDevice().getType() == 0;
            isDlnaConnected = isLocalDevice;
        }
        return isDlnaConnected;
    }

    /**
     * Any successful result, in practice from the device picker started by onPushButtonClick,
     * starts a push: DLNA when such a device is connected, otherwise through playOnStb.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (Activity.RESULT_OK == resultCode) {
            if (isDlnaConnected()) {
                requestDlnaPush();
            } else {
                playOnStb();
            }
        }
    }

    /**
     * Remote volume down while pushing. Locally it lowers the volume by one stream step. Example:
     * bar max 150 and stream max 15 give a step of 150 / 15 = 10 progress units.
     */
    public void sub_vol() {
        if (getSmartManager().isPushing()) {
            pushVolumeDown();
        } else {
            showVol();
            setStreamVolume(volumeSeekBar.getProgress() - volumeSeekBar.getMax() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * The title layout stands for the whole controller. Both bars are shown and hidden together.
     */
    public boolean isControlDisplay() {
        return titleLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Last playback position seen by onPosition.
     */
    public int getScreenOffPosition() {
        return screenOffPosition;
    }

    /**
     * Initialize animation
     */
    private void initAnimations() {
        // Loaded from the activity, so this runs after activity is set in onCreateView.
        bottomInAnim = AnimationUtils.loadAnimation(activity, R.anim.bottom_in);
        bottomOutAnim = AnimationUtils.loadAnimation(activity, R.anim.bottom_out);
        topInAnim = AnimationUtils.loadAnimation(activity, R.anim.top_in);
        topOutAnim = AnimationUtils.loadAnimation(activity, R.anim.top_out);
        // At the end of the show animation all bars are made visible, the share button appears
        // when sharing is enabled, and the one-time play guide may be shown.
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
                lockGroup.setVisibility(View.VISIBLE);
                if (AppConfig.shareEnabled) {
                    shareButton.setVisibility(View.VISIBLE);
                }
                if (guideView != null && AppPreferences.getInstance(getActivity()).getBooleanSP("play_guide", true)) {
                    // The channel hint in the guide is shown for live channels, but not while a
                    // schedule entry plays back.
                    if (detailInfo != null && (detailInfo.getType() == VedioType.LIVE || detailInfo.getType() == VedioType.VIRTUAL_LIVE)) {
                        guideView.findViewById(R.id.play_guide_channel_txt).setVisibility(View.VISIBLE);
                        if (playerManager.getPlayInfo() instanceof VedioScheduleInfo
                                && ((VedioScheduleInfo) playerManager.getPlayInfo()).isPlayback()) {
                            guideView.findViewById(R.id.play_guide_channel_txt).setVisibility(View.GONE);
                        }
                    }
                    guideView.setVisibility(View.VISIBLE);
                    // Saving false makes the guide appear only once on this device.
                    AppPreferences.getInstance(getActivity()).saveBooleanSP("play_guide", false);
                }

                animating = false;
            }
        });

        // The hide animation sets the final GONE state only when it ends, so the bars stay visible
        // while sliding out.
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
                titleLayout.setVisibility(View.GONE);
                controllerLayout.setVisibility(View.GONE);
                lockGroup.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                if (guideView != null) {
                    guideView.setVisibility(View.GONE);
                }
                animating = false;
            }
        });
    }

    /**
     * Does nothing in this class. Callers pass true when the controls appear and false when they
     * hide.
     */
    public void fullScreenChange(boolean needFullScreen) {
    }

    /**
     * Shows the controller if needed and then the volume bar. volumeEnabled and the push state
     * decide whether the bar is shown and whether it can be used.
     */
    public void showVol() {
        if (null != activity) {
            fullScreenChange(true);
        }
        // The bars slide in only when they are hidden. Otherwise only the volume bar changes.
        if (titleLayout.getVisibility() != View.VISIBLE) {
            titleLayout.setVisibility(View.VISIBLE);
            controllerLayout.setVisibility(View.VISIBLE);

            titleLayout.startAnimation(topInAnim);
            controllerLayout.startAnimation(bottomInAnim);
        }
        // The volume bar is hidden while pushing, since the push volume buttons replace it. It is
        // also hidden and disabled while volumeEnabled is false.
        if (volumeSeekBar.getVisibility() != View.VISIBLE) {
            hideAllPopups();
            if (volumeEnabled) {
                if (getSmartManager().isPushing()) {
                    volumeSeekBar.setVisibility(View.GONE);
                } else {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                }
            } else {
                volumeSeekBar.setVisibility(View.GONE);
            }
            ChannelSwitcher.getInstance(activity).setIsShowVol(volumeEnabled);
            volumeSeekBar.setEnabled(volumeEnabled);
            volumeSeekBar.setFocusable(volumeEnabled);
            volumeSeekBar.setFocusableInTouchMode(volumeEnabled);
        }
    }

    /**
     * Six seconds later the pending hide message is cancelled, so the controller stays on until
     * the next interaction restarts the countdown.
     */
    public void removeHideController() {
        handler.postDelayed(() -> removeHideCallbacks(), 6000L);
    }

    private void removeHideCallbacks() {
        handler.removeMessages(MSG_HIDE_CONTROLLER);
    }

    /**
     * Sets up the volume bar with ten progress units for each stream step. Example: stream max 15
     * gives bar max 150, and stream volume 7 shows as progress 70.
     */
    private void initVolumeBar() {
        volumeSeekBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vol_progress_bg));//进度条
        volumeSeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.vol_thumb_selector));//滑块
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 10);
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeSeekBar.getMax()
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnProgressListener(this);
    }

    /**
     * ChannelSwitcher gets each event first. When it consumes one while pushing, a remote volume
     * sync is scheduled. Otherwise a tap that ends without a push toggles the bars.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (ChannelSwitcher.getInstance(activity).onTouchEvent(event)) {
            if (getSmartManager().isPushing()) {
                syncPushVolume(null);
            }
        } else {
            if (!getSmartManager().isPushing()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    toggleControls();
                }
            }
        }
        // Always returns true so the rest of the gesture, including ACTION_UP, keeps arriving
        // here.
        return true;
    }

    @Override
    public void onClick(View clickedView) {
        int viewId = clickedView.getId();
        // The hide timer restarts before the animating check, so even an ignored click keeps the
        // controller alive.
        resetHideTimer();
        if (animating) {
            // Animation running, ignore
            return;
        }
        // Clicks are ignored while the local player is buffering, or while pushing with the
        // loading view shown.
        if (viewId == R.id.pc_pause_resume_btn) {
            if (!getSmartManager().isPushing() && PlayerManager.getInstance().isOnBuffer()) {
                return;
            } else if (getSmartManager().isPushing() && loadingView.getVisibility() == View.VISIBLE) {
                return;
            }
            if (getSmartManager().isPushing()) {
                // Pause push playback
                if ("playing".equalsIgnoreCase(clickedView.getTag().toString())) {
                    getSmartManager().pause();
                } else {
                    // Resume push playback
                    getSmartManager().resume();
                }
            } else {
                // Locally the icon follows VedioManager's status: playing shows the paused icon,
                // any other status the playing icon.
                PlayerStatus status = VedioManager.getInstance().getStatus();
                if (PlayerStatus.PLAYING == status) {
                    showPausedIcon();
                } else {
                    showPlayingIcon();
                }
            }
        } else if (viewId == R.id.pc_title_back_btn) {
            exitPlayer();
        } else if (viewId == R.id.pc_title_favorite_btn) {
            // Favorites need a login. Without one the action is queued and replayed by
            // checkAuthentication.
            if (ItvContext.isLogin()) {
                toggleFavorite();
            } else {
                pendingAction = ACTION_FAVORITE;
                checkAuthentication();
            }
        } else if (viewId == R.id.pc_push_back_btn) {
            exitPushMode();
        } else if (viewId == R.id.pc_mid_menu_des_btn) {
            toggleDescPanel();
        } else if (viewId == R.id.pc_mid_menu_linkvod_btn) {
            toggleLinkVodGrid();
        } else if (viewId == R.id.pc_mid_menu_lock_btn) {
            lockScreen();
        } else if (viewId == R.id.pc_mid_menu_parent_lock_btn || viewId == R.id.pc_mid_menu_parent_unlock_btn) {
            onParentalButtonClick();
        } else if (viewId == R.id.pc_mid_menu_push_btn) {
            onPushButtonClick();
        } else if (viewId == R.id.pc_vol_btn) {
            toggleVolumeBar();
        } else if (viewId == R.id.play_subtitle_btn) {
            showSubtitleList();
        } else if (viewId == R.id.player_controller_guide) {
            guideView.setVisibility(View.GONE);
        } else if (clickedView.getId() == R.id.player_share) {
            ((PlayerActivity) activity).share();
        } else if (clickedView.getId() == R.id.pc_speed_test_btn) {
            ((PlayerActivity) activity).speedTest();
        } else if (clickedView.getId() == R.id.add_vol_push) {
            if (getSmartManager().isPushing()) {
                pushVolumeUp();
            }
        } else if (clickedView.getId() == R.id.sub_vol_push) {
            if (getSmartManager().isPushing()) {
                pushVolumeDown();
            }

        } else if (clickedView.getId() == R.id.bt_bitrate_abs) {
            // Only one of the bitrate and download popups is open at a time.
            dismissDownloadPopup();
            showBitratePopup();
        } else if (viewId == R.id.toast_to_downloads) {
            Intent intent = new Intent(getActivity(), DownloadListActivity.class);
            getActivity().startActivity(intent);
        } else if (viewId == R.id.bt_download_bitrate_low) {

            // Each download size closes the popup and starts at once if logged in, otherwise it
            // queues the matching download action for after login.
            dismissDownloadPopup();
            if (ItvContext.isLogin()) {
                startDownload(0);
            } else {
                pendingAction = ACTION_DOWNLOAD_LOW;
                checkAuthentication();
            }
        } else if (viewId == R.id.bt_bitrate_low) {
            // Switches the stream to the chosen bitrate at the current position, remembers it for
            // the next session and updates the button icon.
            playerManager.transBitrate(ProxyType.Bitrate0, PlayerManager.getInstance().getPosition());
            AppPreferences.getInstance(getActivity()).saveIntSP("bitrate_sp", ProxyType.Bitrate0.getValue());
            updateBitrateIcon(ProxyType.Bitrate0);
            dismissBitratePopup();
        } else if (viewId == R.id.bt_download_bitrate_medium) {
            dismissDownloadPopup();
            if (ItvContext.isLogin()) {
                startDownload(1);
            } else {
                pendingAction = ACTION_DOWNLOAD_MEDIUM;
                checkAuthentication();
            }
        } else if (viewId == R.id.bt_bitrate_medium) {
            playerManager.transBitrate(ProxyType.Bitrate1, PlayerManager.getInstance().getPosition());
            AppPreferences.getInstance(getActivity()).saveIntSP("bitrate_sp", ProxyType.Bitrate1.getValue());
            updateBitrateIcon(ProxyType.Bitrate1);
            dismissBitratePopup();
        } else if (viewId == R.id.bt_download_bitrate_high) {
            dismissDownloadPopup();
            if (ItvContext.isLogin()) {
                startDownload(2);
            } else {
                pendingAction = ACTION_DOWNLOAD_HIGH;
                checkAuthentication();
            }
        } else if (viewId == R.id.bt_bitrate_high) {
            playerManager.transBitrate(ProxyType.Bitrate2, PlayerManager.getInstance().getPosition());
            AppPreferences.getInstance(getActivity()).saveIntSP("bitrate_sp", ProxyType.Bitrate2.getValue());
            updateBitrateIcon(ProxyType.Bitrate2);
            dismissBitratePopup();
        } else if (viewId == R.id.bt_download) {
            dismissBitratePopup();
            showDownloadPopup();
        }
    }

    /**
     * Pc previous channel animation
     *
     * @param listener listener change channel listener
     */
    public void preChannelAnim(Animator.AnimatorListener listener) {
        // Slides both bars to the left across the screen width. The caller's listener performs the
        // channel change.
        AnimationHelper.getInstance().flingLeft(titleLayout, controllerLayout, listener, screenWidth);
    }

    /**
     * Pc next channel animation
     *
     * @param listener listener change channel listener
     */
    public void nextChannelAnim(Animator.AnimatorListener listener) {
        // Mirror of preChannelAnim for the next channel.
        AnimationHelper.getInstance().flingRight(titleLayout, controllerLayout, listener, screenWidth);
    }

    /**
     * Resume video playback
     */
    public void resumePlayback() {
        // Ends push mode locally: it removes the cover and spinner, tells the activity to resume,
        // clears the push flag and plays again from lastPlayPosition.
        coverView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);

        if (getActivity() instanceof PlayerActivity) {
            PlayerActivity playerActivity = (PlayerActivity) (getActivity());
            playerActivity.resumePlay();
        }

        getSmartManager().setPushing(false);
        // Sets the bar range to the raw stream maximum, a different scale from the one
        // initVolumeBar sets.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        // Adds back the position listener that prepareStbPush removed, so local position updates
        // reach onPosition again.
        playerManager.getListenerManager().addOnPositionListener(this);

        Bundle bundle = new Bundle();
        bundle.putInt("PLAY_POSITION", lastPlayPosition);
        // A schedule entry is replayed as itself, otherwise the channel or VOD in detailInfo is
        // played.
        if (null != scheduleInfo) {
            playerManager.play(activity, bundle, scheduleInfo, PlayQualityReport.OpenType.SMARTPLAY);
        } else {
            playerManager.play(activity, bundle, detailInfo, PlayQualityReport.OpenType.SMARTPLAY);
        }
    }

    public void onError() {
        // Cancels the disconnect or parental dialog on a player error so it does not stay over the
        // error state.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    @Override
    public void onFavoriteStateChange(boolean isFavorite) {
        // The spinner is replaced by the button, and the state is stored in its tag for the next
        // toggleFavorite.
        favoriteLoading.setVisibility(View.GONE);
        if (!favoriteButton.isShown()) {
            favoriteButton.setVisibility(View.VISIBLE);
        }
        favoriteButton.setTag(Boolean.valueOf(isFavorite));
        if (isFavorite) {
            favoriteButton.setImageResource(R.drawable.home_favorite_selected);
        } else {
            favoriteButton.setImageResource(R.drawable.home_favorite_normal);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Open popups are dismissed when the fragment pauses.
        if (bitratePopup != null && bitratePopup.isShowing()) {
            bitratePopup.dismiss();
        }
        if (downloadPopup != null && downloadPopup.isShowing()) {
            downloadPopup.dismiss();
        }
    }

    @Override
    public void onProgressChange(int progress, boolean fromUser) {
        // Each volume change keeps the controller visible. User changes are also forwarded to the
        // set-top box while pushing and to a connected DLNA device.
        resetHideTimer();
        if (fromUser && getSmartManager().isPushing()) {
            syncPushVolume(progress);
        }
        if (fromUser && isDlnaConnected()) {
            changeDlnaVolume(progress);
        }
        // Marks a pending local write that seekTouchListener applies on touch-up.
        progressChanged = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the watermark that onStop cleared, and syncs the pause button icon. Statuses
        // other than playing and paused keep the current icon.
        startWatermark();
        PlayerStatus status = VedioManager.getInstance().getStatus();
        if (PlayerStatus.PLAYING == status) {
            pauseButton.setImageResource(R.drawable.player_pause_btn_normal);
        } else if (PlayerStatus.PAUSE == status) {
            pauseButton.setImageResource(R.drawable.player_resume_btn_normal);
        }
    }

    @Override
    public void onSTBBuffering() {
        // Every STB callback checks isPushing, so events from a box arriving after push mode ended
        // are ignored.
        if (getSmartManager().isPushing()) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSTBError() {
        Log.e("itvapp", "STB disconnect");
    }

    @Override
    public void onSTBPlaying() {
        // Playing also clears the loading view shown by onSTBBuffering.
        if (getSmartManager().isPushing()) {
            showPlayingIcon();
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSTBPlay() {
        if (getSmartManager().isPushing()) {
            showPlayingIcon();
        }
    }

    @Override
    public void onSTBPause() {
        if (getSmartManager().isPushing()) {
            showPausedIcon();
        }
    }

    @Override
    public void onSTBStop() {
        // A stop from the box while pushing resets the push type and asks whether to close the
        // player or resume locally.
        if (getSmartManager().isPushing()) {
            getSmartManager().setPushType(PushType.NONE);
            showPushDisconnectDialog();
        }
    }

    @Override
    public void onSTBPosition(int pos, int available, int total) {
        if (getSmartManager().isPushing()) {
            // Stores the live-edge distance for resumePlayback and reuses onPosition to update the
            // state label.
            lastPlayPosition = Math.abs(available - pos);
            onPosition(total, pos, available);
        }
    }

    @Override
    public void onSTBVolume(int volume) {
    }

    public void onStartChangeBitate() {
    }

    public void onEndChangeBitrate() {
    }

    @Override
    public void pushStart() {
    }

    @Override
    public void pushEnd() {
        // Handled like onSTBStop when the push session ends.
        if (getSmartManager().isPushing()) {
            getSmartManager().setPushType(PushType.NONE);
            showPushDisconnectDialog();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes every pending message and runnable, including the hide timer and the watermark
        // loop. Animations are cleared so no end callback changes visibility after the stop.
        handler.removeCallbacksAndMessages(null);
        titleLayout.clearAnimation();
        controllerLayout.clearAnimation();
    }

    /**
     * Shows the paused state on the play button
     */
    public void showPausedIcon() {
        // The tag value pause is what onClick reads to send resume to the set-top box.
        hideAllPopups();
        pauseButton.setImageResource(R.drawable.player_resume_btn_normal);
        pauseButton.setTag("pause");
    }

    /**
     * Shows the playing state on the play button
     */
    public void showPlayingIcon() {
        // The tag value playing makes the next pause-button click send pause to the set-top box.
        hideAllPopups();
        pauseButton.setImageResource(R.drawable.player_pause_btn_normal);
        pauseButton.setTag("playing");
    }

    /**
     * Switches the controls to push mode
     */
    private void showPushingLayout() {
        // Releases the local player, then hides every control that only makes sense for local
        // playback and shows the push type icon.
        prepareStbPush();
        linkVodButton.setVisibility(View.GONE);
        pushBackButton.setVisibility(View.VISIBLE);
        pushButton.setVisibility(View.GONE);
        lockButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        descButton.setVisibility(View.GONE);
        speedTestButton.setEnabled(false);
        pushTypeIcon.setVisibility(View.VISIBLE);
        bitrateButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        rewindButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.GONE);
    }

    private void onPushButtonClick() {
        // Closes the description and schedule panels before pushing.
        if (descLayout.getVisibility() == View.VISIBLE) {
            descLayout.setVisibility(View.GONE);
        }
        if (scheduleListView.getVisibility() == View.VISIBLE) {
            scheduleListView.setVisibility(View.GONE);
        }
        // With no connection and no known servers the push goes over MQTT. With a connection,
        // SmartManager plays directly. Otherwise the device picker opens and onActivityResult
        // continues the push.
        if (!getSmartManager().isConnect() && getSmartManager().getServerList().size() <= 0) {
            sendPlayToStb();
        } else if (getSmartManager().isConnect()) {
            playOnStb();
        } else {
            startActivityForResult(new Intent(getContext(), SelectDeviceActivity.class), 1001);
        }
    }

    /**
     * Hides all drop-down panels and popups
     */
    public void hideAllPopups() {
        // Closes every panel and popup. Most open actions call this first, so only one panel is
        // shown at a time.
        descLayout.setVisibility(View.GONE);
        linkVodGrid.setVisibility(View.GONE);
        midMenuLayout.setVisibility(View.GONE);
        volumeSeekBar.setVisibility(View.GONE);
        subtitleList.setVisibility(View.GONE);
        scheduleListView.setVisibility(View.GONE);
        dismissBitratePopup();
        dismissDownloadPopup();
    }

    /**
     * While pushing, it schedules MSG_SEND_STB_VOLUME 800 ms later. Outside a push it has no
     * effect.
     */
    private void syncPushVolume(Integer progress) {
        int targetProgress = progress != null ? progress : volumeSeekBar.getProgress();
        if (getSmartManager().isPushing()) {
            handler.sendEmptyMessageDelayed(MSG_SEND_STB_VOLUME, 800L);
        }
    }

    /**
     * Takes a stream index, not bar progress, and scales it to the bar. Example: index 5 with
     * stream max 15 and bar max 150 gives progress 50.
     */
    public void changeVolume(int targetProgress) {
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetProgress, 0);
        }
        volumeSeekBar.setProgress(targetProgress * volumeSeekBar.getMax()
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Remote volume up while pushing. Locally it raises the volume by one stream step of bar max /
     * stream max progress units.
     */
    public void add_vol() {
        if (getSmartManager().isPushing()) {
            pushVolumeUp();
        } else {
            showVol();
            setStreamVolume(volumeSeekBar.getProgress() + volumeSeekBar.getMax() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * The command route follows the push type: a remote key over the local connection, or a
     * remote-data message over MQTT. With any other type only an error is logged.
     */
    public void pushVolumeUp() {
        if (getSmartManager().getPushType() == PushType.LOCAL) {
            getSmartManager().remote(RemoteKeyCode.VOLUME_UP);
        } else if (getSmartManager().getPushType() == PushType.MQTT) {
            MqttSender.getInstance().sendMsgGuider(getSmartManager().getRemoteData(RemoteKeyCode.VOLUME_UP), new MqttSender.ResultCallback() {
                @Override
                public void onStbReceipt() {
                    Log.d("itvapp.push", "push vol success");
                }

                @Override
                public void onFail() {
                    Log.e("itvapp.push", "push vol fail");
                }
            });
        } else {
            Log.e("itvapp.push", "push type error");
        }
    }

    /**
     * Same routing as pushVolumeUp, with the volume-down key.
     */
    public void pushVolumeDown() {
        if (getSmartManager().getPushType() == PushType.LOCAL) {
            getSmartManager().remote(RemoteKeyCode.VOLUME_DOWN);
        } else if (getSmartManager().getPushType() == PushType.MQTT) {
            MqttSender.getInstance().sendMsgGuider(getSmartManager().getRemoteData(RemoteKeyCode.VOLUME_DOWN), new MqttSender.ResultCallback() {
                @Override
                public void onStbReceipt() {
                    Log.d("itvapp.push", "push vol success");
                }

                @Override
                public void onFail() {
                    Log.e("itvapp.push", "push vol fail");
                }
            });
        } else {
            Log.e("itvapp.push", "error push type null");
        }
    }

    /**
     * Formats seconds as HH:MM:SS from one hour up and MM:SS below it. Examples: 3725 gives
     * 01:02:05, and 125 gives 02:05.
     */
    private String formatDuration(int len) {
        String result = "";
        if (len >= 3600) {
            int s = len % 60;
            len = len / 60;
            int min = len % 60;
            len = len / 60;
            result = String.format(Locale.ENGLISH, "%02d:%02d:%02d", len, min, s);
        } else {
            int s = len % 60;
            len = len / 60;
            int min = len % 60;
            result = String.format(Locale.ENGLISH, "%02d:%02d", min, s);
        }
        return result;
    }

    /**
     * Entry point for DLNA position updates once they are on the UI thread. It only passes them on
     * to onPosition.
     */
    private void notifyPosition(int duration, int position, int available) {
        onPosition(duration, position, available);
    }

    /**
     * Plain holder for the detail views bound in onCreateView. Fields that do not apply to the
     * item type stay null.
     */
    public static class DetailViews {
        public TextView nameText, directorText, actorText, languageText, durationText;
        public ImageView image;
    }

    @Override
    public void onPosition(int duration, int position, int available) {
        // Only the position is kept. Duration and available are not used here.
        screenOffPosition = position;
        String message = playerManager.getPlayMessage();
        String msg = "";
        // Maps the player's message to a localized state label. Any other message, including null,
        // clears the label.
        if ("Playback".equals(message)) {
            msg = activity.getString(R.string.frag_play_back);
        } else if ("TimeShift".equals(message)) {
            msg = activity.getString(R.string.frag_time_shift);
        } else if ("Pause".equals(message)) {
            msg = activity.getString(R.string.frag_pause);
        } else {
            msg = "";
        }
        stateText.setText(msg);

    }

    /**
     * Opens or closes the bitrate popup under its button, building it on first use and marking the
     * stored bitrate as selected.
     */
    public void showBitratePopup() {
        descLayout.setVisibility(View.GONE);
        volumeSeekBar.setVisibility(View.GONE);
        if (bitratePopup == null) {
            bitratePopup = new PopupWindow();
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_select_bitrate_pop, (ViewGroup) midLayout, false);
            bitrateHighIcon = view.findViewById(R.id.bt_bitrate_high);
            bitrateLowIcon = view.findViewById(R.id.bt_bitrate_low);
            bitrateMediumIcon = view.findViewById(R.id.bt_bitrate_medium);
            bitrateLowIcon.setOnClickListener(this);
            bitrateMediumIcon.setOnClickListener(this);
            bitrateHighIcon.setOnClickListener(this);
            bitratePopup.setContentView(view);
            bitratePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            bitratePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (bitratePopup.isShowing()) {
            bitratePopup.dismiss();
        } else {
            // The selected icon follows the stored preference. A value matching none of the three
            // leaves the icons as they were.
            int bitMode = AppPreferences.getInstance(getActivity()).getIntSP("bitrate_sp", ProxyType.Bitrate0.getValue());
            if (bitMode == ProxyType.Bitrate0.getValue()) {
                bitrateLowIcon.setImageResource(R.drawable.eco_selected_bg);
                bitrateMediumIcon.setImageResource(R.drawable.sd_normal_bg);
                bitrateHighIcon.setImageResource(R.drawable.hd_normal_bg);
            } else if (bitMode == ProxyType.Bitrate1.getValue()) {
                bitrateMediumIcon.setImageResource(R.drawable.sd_selected_bg);
                bitrateLowIcon.setImageResource(R.drawable.eco_normal_bg);
                bitrateHighIcon.setImageResource(R.drawable.hd_normal_bg);
            } else if (bitMode == ProxyType.Bitrate2.getValue()) {
                bitrateHighIcon.setImageResource(R.drawable.hd_selected_bg);
                bitrateMediumIcon.setImageResource(R.drawable.sd_normal_bg);
                bitrateLowIcon.setImageResource(R.drawable.eco_normal_bg);
            }
            bitratePopup.showAsDropDown(bitrateButton);
        }
    }

    public void toggleLinkVodGrid() {
        // The other panels are closed only when the grid is about to open, so a second click just
        // closes the grid.
        if (linkVodGrid.getVisibility() != View.VISIBLE) {
            hideAllPopups();
        }
        if (linkVodGrid.getVisibility() == View.VISIBLE) {
            linkVodGrid.setVisibility(View.GONE);
        } else {
            linkVodGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens or closes the download popup, building it on first use. The size labels are filled
     * from an existing download record.
     */
    public void showDownloadPopup() {
        descLayout.setVisibility(View.GONE);
        volumeSeekBar.setVisibility(View.GONE);
        if (downloadPopup == null) {
            downloadPopup = new PopupWindow();
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_download_bitrate_pop, (ViewGroup) midLayout, false);
            downloadHighView = view.findViewById(R.id.bt_download_bitrate_high);
            downloadLowView = view.findViewById(R.id.bt_download_bitrate_low);
            downloadMediumView = view.findViewById(R.id.bt_download_bitrate_medium);
            downloadLowView.setOnClickListener(this);
            downloadMediumView.setOnClickListener(this);
            downloadHighView.setOnClickListener(this);
            downloadPopup.setContentView(view);
            downloadPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            downloadPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            try {
                // Sizes are read once, when the popup is built, with a divisor of 1000 for units.
                // Later changes to the record are not shown.
                DownloadRecord downloadRecord = OfflineTaskManager.getManager(getContext()).getTaskData(playerManager.getPlayInfo().getId());
                if (downloadRecord != null) {
                    ((TextView) (view.findViewById(R.id.eco_size))).setText(StorageQueryUtil.getUnit(downloadRecord.getEcoSize(), 1000.0F));
                    ((TextView) (view.findViewById(R.id.sd_size))).setText(StorageQueryUtil.getUnit(downloadRecord.getSdSize(), 1000.0F));
                    ((TextView) (view.findViewById(R.id.hd_size))).setText(StorageQueryUtil.getUnit(downloadRecord.getHdSize(), 1000.0F));
                }
            } catch (NullPointerException e) {
                // size labels stay empty when the play info or task data is missing
            }

        }
        if (downloadPopup.isShowing()) {
            downloadPopup.dismiss();
        } else {
            // Anchored under the download button, shifted 50 px left and 2 px up.
            downloadPopup.showAsDropDown(downloadButton, -50, -2);
        }
    }

    /**
     * Releases the schedule adapter and clears the push flag, so other screens do not see this
     * fragment as still pushing.
     */
    public void destory() {
        if (scheduleListView != null) {
            ListView schedule = scheduleListView.findViewById(R.id.list_view);
            ScheduleAdapter adapter = (ScheduleAdapter) schedule.getAdapter();
            if (adapter != null) {
                adapter.destory();
            }
        }
        getSmartManager().setPushing(false);
    }

    @Override
    public void onPositionFromDlna(int position, int available, int duration) {
        // Position callbacks can arrive off the main thread, so they are posted to the UI thread
        // and dropped once the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> notifyPosition(duration, position, available));
    }

    private void startDownload(int bitrateMode) {
        // Only one request at a time. A second click shows a toast until a callback clears the
        // flag.
        if (downloading) {
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.downloading, Toast.LENGTH_LONG).show();
            }
            return;
        }

        downloading = true;

        // All three outcomes clear the guard. A failure is sent to the player's error listeners
        // instead of a toast.
        OfflineTaskManager.OfflineTaskCallback callback = new OfflineTaskManager.OfflineTaskCallback() {
            @Override
            public void success(DownloadRecord task) {
                downloading = false;
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.add_download_success, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void exists(DownloadRecord task) {
                downloading = false;
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.download_exists, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void fail(ItvException e) {
                downloading = false;
                VedioManager.getInstance().getListenerManager().onError(e);
            }
        };

        // Asks for a download-kind play URL first. The offline task is queued only when that
        // request succeeds, with the bitrate mode chosen by the user.
        PlayUrl playUrl = new PlayUrl((VedioDetailInfo) playerManager.getPlayInfo(), false);
        playUrl.setPk(PlayUrl.PlayKindType.DOWNLOAD.value);
        playUrl.request(getActivity(), new PlayUrl.PlayCallback() {
            @Override
            public void playUrlFailure(ItvException itvException) {
                callback.fail(itvException);
            }

            @Override
            public void playUrlSuccess(PlayUrl.UrlInfo info) {
                OfflineTaskManager.getManager(getContext()).addTaskAsync(playerManager.getPlayInfo(), bitrateMode, callback);
            }
        });
    }

    /**
     * Does nothing in this class.
     */
    public void updateBitrate(ProxyType type) {
    }

    /**
     * Does nothing in this class.
     */
    public void onBitrateApplied(ProxyType type) {
    }
}
