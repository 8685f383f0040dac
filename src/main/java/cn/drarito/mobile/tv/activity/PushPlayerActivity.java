/*
 * Shows and controls media pushed to a connected playback device. The list screen fills the static
 * playlist, playIndex and isMusic fields before it starts this one. onCreate binds the views,
 * registers a SmartManager playback listener whose callbacks update the progress bar, time text
 * and volume bar, and wires the two seek bars and the previous, play and next buttons. pushUrl
 * turns the current playlist entry into an M3u8Proxy URL and pushes it as video or music. The
 * seeking, volumeAdjusting and volumeChanging flags stop device reports from fighting the user's
 * own drags, and onDestroy calls pushStop.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.data.PhotoModel;
import app.dialog.DeviceMode;
import app.dialog.MediaQueryHelper;
import app.dialog.SmartManager;
import app.smart.Connection;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.PushFragment;

import com.jaldelio.playProxy.M3u8Proxy;

import java.util.ArrayList;
import java.util.Set;

/**
 * 投屏播放控制界面.
 */
public class PushPlayerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Maximum of the volume slider, set by initVolume to ten times the music stream's maximum. It
     * converts between slider units and the 0–100 device volume: with a stream maximum of 15 the
     * scale is 150, and device volume 40 shows as 40 * 150 / 100 = 60.
     */
    private int volumeScale = 100;
    /**
     * When true, programmatic changes to the volume slider are still sent to the device.
     * onSTBVolume clears it before moving the slider so a device report is not echoed back, and
     * the volume keys set it again.
     */
    private boolean volumeChanging = true;
    /**
     * True while the user drags the progress bar, so onSTBPosition stops overwriting the dragged
     * position. onSTBPlay clears it.
     */
    private boolean seeking = false;
    /**
     * True from each volume change sent to the device until resetVolumeRunnable runs one second
     * later; device volume reports are ignored meanwhile.
     */
    private boolean volumeAdjusting = false;
    private SeekBar progressSeekBar, volumeSeekBar;
    private TextView timeText;
    private TextView titleText;
    private TextView headerTitle;
    private ImageView playButton;
    private ImageView bigIcon;
    private ImageView netTypeIcon;
    /**
     * Static, so play/pause state is shared by every instance; onCreate sets it to playing, as
     * each launch of this screen follows a new push.
     */
    private static boolean playing = true;
    private AudioManager audioManager;
    private Context context;

    private Handler handler = new Handler();

    /**
     * 当前播放的列表文件.
     */
    public static ArrayList<PhotoModel> playlist;

    /**
     * 全局播放的文件索引.
     */
    public static int playIndex;

    /**
     * 是否为音乐.
     */
    public static boolean isMusic;

    /**
     * 转换视频时间.
     * @param time int 当前投屏视频的时间长度
     * @return str 字符串 = 01:11:11
     */
    public static String calculatTime(int time) {
        // Splits a millisecond count by integer division into hours, minutes and seconds, each
        // padded to two digits. For example 3,671,000 ms gives 1 h, 1 min, 11 s, so "01:01:11";
        // hours above 99 print with more digits.
        int hours = time / (60 * 60 * 1000);
        int minutes = (time - hours * 60 * 60 * 1000) / (60 * 1000);
        int second = (time - hours * 60 * 60 * 1000 - minutes * 60 * 1000) / 1000;
        if (second >= 60) {
            int leftSecond = second % 60;
            minutes = minutes + second / 60;
            second = leftSecond;
        }
        if (minutes >= 60) {
            int leftMinute = minutes % 60;
            hours = hours + minutes / 60;
            minutes = leftMinute;
        }
        String h, M, S;
        h = hours < 10 ? "0" + String.valueOf(hours) : String.valueOf(hours);
        M = minutes < 10 ? "0" + String.valueOf(minutes) : String.valueOf(minutes);
        S = second < 10 ? "0" + String.valueOf(second) : String.valueOf(second);
        String strTime = h + ":" + M + ":" + S;
        return strTime;
    }

    private boolean stopped = false;

    /**
     * 得到一个连接的信息.
     */
    private Connection getFirstConnectInfo() {
        Connection connection = null;
        // Returns null when no connection is known; otherwise the first element the set's iterator
        // yields.
        Set<Connection> connections = SmartManager.getInstance().getConnectInfo();
        if(connections.size() > 0){
            connection = connections.iterator().next();
        }
        return connection;
    }

    /**
     * 初始化音量.
     */
    private void initVolume() {
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Scaling by ten gives the slider finer steps than the stream's own volume levels.
        volumeScale = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 10);
        volumeSeekBar.setMax(volumeScale);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_push_player);
        // Keeps the screen on while this controller is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        netTypeIcon = findViewById(R.id.net_type_pushPlayer);
        progressSeekBar = findViewById(R.id.progress);
        volumeSeekBar = findViewById(R.id.push_player_vol_seek);
        timeText = findViewById(R.id.textTime);
        titleText = findViewById(R.id.textTitle);
        headerTitle = findViewById(R.id.title);
        playButton = findViewById(R.id.btnPlay);
        bigIcon = findViewById(R.id.imageViewBigIcon);
        playButton.setOnClickListener(this);
        findViewById(R.id.btnPre).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        playButton.setImageResource(R.drawable.push_pause);
        // A new launch always follows a fresh push, so the shared flag and the button icon start
        // as playing.
        playing = true;

        context = this;
        initVolume();
        SmartManager.getInstance().registerPushVideoPlayListener(new SmartManager.PlaybackListener() {
            @Override
            public void onSTBPlay() {
                // Playback has begun: position reports may update the bar again, and the play
                // button that pushUrl disabled is re-enabled.
                seeking = false;
                playButton.setClickable(true);

            }

            @Override
            public void onSTBPause() {

            }

            @Override
            public void onSTBPlaying() {

            }

            @Override
            public void onSTBPosition(int position, int nCurrentPos, int nMaxPos) {
                Log.d("moon", "position=" + position);
                Log.d("moon", "duration=" + nMaxPos);

                // While the user is dragging, reports are dropped so the chosen position and time
                // text stay visible. For position 65,000 and max 3,600,000 the text becomes
                // "00:01:05/01:00:00".
                if (!seeking) {
                    progressSeekBar.setMax(nMaxPos);
                    progressSeekBar.setProgress(position);
                    StringBuilder strTime = new StringBuilder();
                    strTime.append(calculatTime(position));
                    strTime.append("/");
                    strTime.append(calculatTime(nMaxPos));
                    timeText.setText(strTime.toString());
                }
            }

            @Override
            public void onSTBStop() {
                // Resets the bar and time to zero and marks stopped, so the next press of play
                // pushes the current entry again through pushUrl instead of resuming.
                progressSeekBar.setProgress(0);
                StringBuilder strTime = new StringBuilder();
                strTime.append(calculatTime(0));
                strTime.append("/");
                strTime.append(calculatTime(0));
                timeText.setText(strTime.toString());
                Log.d("moon", "onSTBStop");
                stopped = true;
                playButton.setClickable(true);
                playButton.setImageResource(R.drawable.push_play);
            }

            @Override
            public void onSTBVolume(int nVolume) {
                // Skipped for one second after a user or key change, so stale device values do not
                // jump the slider back.
                if (!volumeAdjusting) {
                    // Clearing the flag first makes the non-user onProgressChanged call raised by
                    // setProgress skip sending the volume back to the device.
                    volumeChanging = false;
                    int volprogress = nVolume * volumeScale / 100;
                    volumeSeekBar.setProgress(volprogress);
                }
            }

            @Override
            public void onSTBBuffering() {

            }

            @Override
            public void onSTBError() {
                playButton.setClickable(true);
            }

            @Override
            public void pushStart() {

            }

            @Override
            public void pushEnd() {

            }
        });

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (SmartManager.getInstance().isConnect() && fromUser) {
                    Log.d("xu", "onProgressChanged");
                    seeking = true;
                    // Replaces only the part before '/' with the dragged time and keeps
                    // "/duration" from the last report.
                    String textTime = timeText.getText().toString();
                    String text = calculatTime(progress) +
                            textTime.substring(textTime.indexOf('/'));
                    timeText.setText(text);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("xu", "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("xu", "onStopTrackingTouch");
                if (SmartManager.getInstance().isConnect()) {
                    // The seek is sent once, on release, with the final progress. Progress uses
                    // the same units as the positions onSTBPosition reports.
                    SmartManager.getInstance().seek(seekBar.getProgress());
                } else {
                    MediaQueryHelper.isConnect(context);
                }
            }
        });

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!SmartManager.getInstance().isConnect()) {
                    MediaQueryHelper.isConnect(context);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (SmartManager.getInstance().isConnect())
                    if ((volumeChanging && !fromUser) || fromUser) {
                        volumeAdjusting = true;
                        handler.removeCallbacks(resetVolumeRunnable);
                        handler.postDelayed(resetVolumeRunnable, 1000);
                        int volprogress = progress * 100 / volumeScale;
                        SmartManager.getInstance().setVolume(volprogress);
                    }
            }
        });

        if (isMusic) {
            headerTitle.setText(R.string.remote_control_push_music_title_txt);
            bigIcon.setBackgroundResource(R.drawable.push_bg_music);
        } else {
            headerTitle.setText(R.string.remote_control_push_video_title_txt);
            bigIcon.setBackgroundResource(R.drawable.push_bg_video);
        }

        updateTitle();
        // The icon shows local when any connection is known, and global otherwise.
        Connection connection = getFirstConnectInfo();
        if (connection != null) {
            netTypeIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_push_local));
        } else {
            netTypeIcon.setBackgroundResource(R.drawable.ic_push_global);
        }
    }

    /**
     * These static accessors read or write a given instance's private state. Inside this class
     * only setVolumeAdjusting is called, by resetVolumeRunnable.
     */
    public static boolean getVolumeAdjusting(PushPlayerActivity pushPlayerActivity) {
        return pushPlayerActivity.volumeAdjusting;
    }

    public static boolean setVolumeAdjusting(PushPlayerActivity pushPlayerActivity, boolean volumeAdjusting) {
        return pushPlayerActivity.volumeAdjusting = volumeAdjusting;
    }

    public static boolean getVolumeChanging(PushPlayerActivity pushPlayerActivity) {
        return pushPlayerActivity.volumeChanging;
    }

    public static Handler getHandler(PushPlayerActivity pushPlayerActivity) {
        return pushPlayerActivity.handler;
    }

    public static boolean setVolumeChanging(PushPlayerActivity pushPlayerActivity, boolean volumeChanging) {
        return pushPlayerActivity.volumeChanging = volumeChanging;
    }

    public static int getVolumeScale(PushPlayerActivity pushPlayerActivity) {
        return pushPlayerActivity.volumeScale;
    }

    public static SeekBar getVolumeSeekBar(PushPlayerActivity pushPlayerActivity) {
        return pushPlayerActivity.volumeSeekBar;
    }

    public static SeekBar getProgressSeekBar(PushPlayerActivity pushPlayerActivity) {
        return pushPlayerActivity.progressSeekBar;
    }

    public static TextView getTimeText(PushPlayerActivity pushPlayerActivity) {
        return pushPlayerActivity.timeText;
    }

    public static boolean setStopped(PushPlayerActivity pushPlayerActivity, boolean stopped) {
        return pushPlayerActivity.stopped = stopped;
    }

    public static ImageView getPlayButton(PushPlayerActivity pushPlayerActivity) {
        return pushPlayerActivity.playButton;
    }

    public static boolean getSeeking(PushPlayerActivity pushPlayerActivity) {
        return pushPlayerActivity.seeking;
    }

    public static boolean setSeeking(PushPlayerActivity pushPlayerActivity, boolean seeking) {
        return pushPlayerActivity.seeking = seeking;
    }

    public static Context getContext(PushPlayerActivity pushPlayerActivity) {
        return pushPlayerActivity.context;
    }

    /**
     * Removed and re-posted on every sent volume change, so volumeAdjusting clears one second
     * after the last change, not the first.
     */
    public Runnable resetVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            setVolumeAdjusting(PushPlayerActivity.this, false);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving this screen stops the push on the device.
        PushFragment.getSmartManager().pushStop();
    }

    private void updateTitle() {
        // Sets the title only when the playlist is loaded and playIndex is not past its end.
        if (titleText != null && playlist != null && playlist.size() - 1 >= playIndex) {
            titleText.setText(playlist.get(playIndex).getTitle());
        }
    }

    /**
     * 音量键调节投屏设备音量.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Consumes the non-down events of the volume keys, so each press steps once and the
        // phone's own volume is left alone.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // The slider maximum equals volumeScale, so the step is five slider units. With scale
            // 150 that is 5 * 100 / 150 = 3 device volume points. SeekBar keeps the progress
            // within 0..max, and setting volumeChanging makes onProgressChanged send the new
            // value.
            int volprogress = volumeSeekBar.getProgress() + volumeSeekBar.getMax() / volumeScale * 5;
            volumeChanging = true;
            volumeSeekBar.setProgress(volprogress);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            int volprogress = volumeSeekBar.getProgress() - volumeSeekBar.getMax() / volumeScale * 5;
            volumeChanging = true;
            volumeSeekBar.setProgress(volprogress);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void onBackClick(View view) {
        finish();
    }

    /**
     * Time of the last previous/next press; presses within two seconds of it are ignored.
     */
    private long lastSwitchTime = 0;

    @Override
    public void onClick(View view) {
        // Every button needs a connected device.
        if (!SmartManager.getInstance().isConnect()) {
            MediaQueryHelper.isConnect(context);
            return;
        }

        int id = view.getId();
        if (id == R.id.btnPlay) {
            Log.d("moon", "btnPlay");

            // After a stop, play re-pushes the current item; otherwise it toggles pause and resume
            // and swaps the icon.
            if (stopped) {
                pushUrl();
            } else {
                if (playing) {
                    playing = false;
                    PushFragment.getSmartManager().pause();
                    playButton.setImageResource(R.drawable.push_play);
                } else {
                    PushFragment.getSmartManager().resume();
                    playing = true;
                    playButton.setImageResource(R.drawable.push_pause);
                }
            }
        } else if (id == R.id.btnNext) {
            // The index moves first, and pushUrl clamps it back with a toast if it falls outside
            // the list. lastSwitchTime is updated in either case.
            if ((System.currentTimeMillis() - lastSwitchTime) > 2000) {
                playIndex++;
                pushUrl();
                lastSwitchTime = System.currentTimeMillis();
                Log.d("moon", "btnNext");
            }
        } else if (id == R.id.btnPre) {
            if ((System.currentTimeMillis() - lastSwitchTime) > 2000) {
                playIndex--;
                pushUrl();
                lastSwitchTime = System.currentTimeMillis();
                Log.d("moon", "btnPre");
            }
        }
    }

    public void pushUrl() {
        // Out-of-range indexes are clamped and nothing is pushed. With three items, index 3
        // becomes 2 and shows the last-media toast, and index -1 becomes 0 and shows the
        // first-media toast.
        if (playIndex >= playlist.size()) {
            Toast.makeText(context, R.string.remote_control_push_last_media, Toast.LENGTH_SHORT).show();
            playIndex = playlist.size() - 1;
            return;
        }

        if (playIndex < 0) {
            Toast.makeText(context, R.string.remote_control_push_first_media, Toast.LENGTH_SHORT).show();
            playIndex = 0;
            return;
        }

        if (!SmartManager.getInstance().isConnect()) {
            MediaQueryHelper.isConnect(context);
            return;
        }

        // A new push clears stopped and shows the pause icon, because playback is expected to
        // start.
        stopped = false;
        playing = true;
        playButton.setImageResource(R.drawable.push_pause);
        // Stays disabled until the device reports play, stop or an error, so play cannot be
        // pressed again while the push is starting.
        playButton.setClickable(false);
        PhotoModel photoModel = playlist.get(playIndex);
        String url = photoModel.getData();
        // The local path is prefixed with PushFragment.FILE_PREFIX before it is handed to the
        // proxy.
        String url2 = PushFragment.FILE_PREFIX + url;

        String playlink = null;
        if (isMusic) {
            // The MIME type comes from the file extension: "clip.mp3" gives "audio/mp3", and
            // "movie.mp4" gives "video/mp4" in the branch below.
            playlink =  M3u8Proxy.getInstance().getProxyUrl(url2, DeviceMode.getIp(), "audio/" + url.substring(url.lastIndexOf(".") + 1));
        } else {
            playlink =  M3u8Proxy.getInstance().getProxyUrl(url2, DeviceMode.getIp(), "video/" + url.substring(url.lastIndexOf(".") + 1));
        }
        Log.d("moon", "url=" + playlink);
        if (!isMusic) {
            PushFragment.getSmartManager().pushFileVideo(playlink);
        } else {
            PushFragment.getSmartManager().pushFileMusic(playlink);
        }
        // Shows the title of the entry just pushed, which may have changed through previous or
        // next.
        updateTitle();
    }
}
