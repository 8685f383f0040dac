/*
 * Shows the opening advert before the splash screen for a limited time, then hands over to
 * SplashActivity. onCreate picks the mode from the advert type. A cached image (type 12) or the
 * default splash image runs a fixed five-second countdown. A video (type 20) waits for the surface
 * so that surfaceCreated can prepare the player, and onPrepared then restarts the countdown from
 * the clip length. All timing and navigation go through timerHandler messages 11 (tick), 22 (leave
 * now) and 33 (video ready), and each path that finishes the activity releases the player first.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import advert.Advert;

import app.dialog.AdvertManager;
import app.dialog.ImageCache;

import cn.drarito.mobile.tv.R;

import java.io.File;

public class AdvertsActivity extends PerMissionActivity implements SurfaceHolder.Callback {

    private final String tag = "itvappad";

    private TextView timeTextView;
    private ImageView adImageView;
    private SurfaceView adSurfaceView;
    private LinearLayout adLayout;
    private File adFile;
    private SurfaceHolder surfaceHolder;
    /**
     * Next value to display. A tick shows it, then decrements it, and the screen is left once it
     * reaches -1. Starting at 5, ticks show 5, 4, 3, 2, 1, 0 one second apart, so an image advert
     * stays about five seconds.
     */
    private int countdown = 5;
    private MediaPlayer mediaPlayer;
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11: //倒计时逻辑处理
                    // Clears pending ticks so that only one countdown chain runs, even if several
                    // messages were queued.
                    removeCallbacksAndMessages(null);
                    timeTextView.setText(String.valueOf(countdown--));
                    if (countdown == -1) {
                        releasePlayer();
                        Intent splash = new Intent(AdvertsActivity.this, SplashActivity.class);
                        startActivity(splash);
                        AdvertsActivity.this.finish();
                    } else {
                        timerHandler.sendEmptyMessageDelayed(11, 1000);
                    }
                    break;
                case 22: { //页面跳转
                    releasePlayer();
                    removeCallbacksAndMessages(null);
                    Intent intent = new Intent(AdvertsActivity.this, SplashActivity.class);
                    startActivity(intent);
                    AdvertsActivity.this.finish();
                    break;
                }
                case 33: { //视频准备完成，按视频时长倒计时
                    // The video length in whole seconds drives the countdown. For a 15-second clip
                    // it shows 15 now and sets countdown to 14; the ticks then show 14 down to 0
                    // and leave after about 15 seconds.
                    countdown = msg.arg1 - 1;
                    removeCallbacksAndMessages(null);
                    timeTextView.setText(String.valueOf(msg.arg1));
                    timerHandler.sendEmptyMessageDelayed(11, 1000);
                    break;
                }
                default:
                    break;
            }
        }

    };

    /**
     * Pauses a playing clip, then stops and releases it and clears the field. Once the field is
     * null, further calls do nothing, so every exit path can call this.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adverts);
        timeTextView = findViewById(R.id.tv_time);
        adImageView = findViewById(R.id.adverts_image);
        adSurfaceView = this.findViewById(R.id.surfaceView_ad);
        adLayout = this.findViewById(R.id.ll_adverts);
        adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                // A tap anywhere on the advert skips straight to the splash screen.
                timerHandler.sendEmptyMessage(22);

            }
        });
        surfaceHolder = adSurfaceView.getHolder();
        surfaceHolder.addCallback(this);
        Advert advert = AdvertManager.getInstance().getOpenAdvertInfo();
        if (advert != null) {
            // Image advert: if the cached file is not on disk, the advert is skipped at once
            // instead of showing an empty view.
            if (advert.getType() == 12) {
                File imgFile = ImageCache.getInstance().loadLoaclCache(this, advert.getImageUrl(), null);
                if (imgFile == null) {
                    timerHandler.sendEmptyMessage(22);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getPath());
                    adImageView.setImageBitmap(bitmap);
                    adSurfaceView.setVisibility(View.GONE);
                    timerHandler.sendEmptyMessage(11);
                }
            }// 视频广告
            else if (advert.getType() == 20) {
                adImageView.setVisibility(View.GONE);
                // Only the file is looked up here; playback waits for surfaceCreated, which reads
                // adFile. No countdown starts until the player is prepared.
                adFile = ImageCache.getInstance().loadLoaclCache(this, advert.getImageUrl(), null);
            } else { //	广告类型不支持时仍然显示默认图片
                adSurfaceView.setVisibility(View.GONE);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
                adImageView.setImageBitmap(bitmap);
                timerHandler.sendEmptyMessage(11);
            }
        } else { //广告信息无效时显示默认图片
            adSurfaceView.setVisibility(View.GONE);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
            adImageView.setImageBitmap(bitmap);
            timerHandler.sendEmptyMessage(11);
        }
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Keeps the requested enter animation but passes 0 for the exit animation, so the closing
        // screen gets no exit animation.
        super.overridePendingTransition(enterAnim, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping queued messages first stops a pending tick or skip from starting SplashActivity
        // after this activity is gone.
        timerHandler.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // reset returns a reused player to its idle state, so setDataSource can be called again
        // when the surface is recreated.
        mediaPlayer.reset();
        mediaPlayer.setDisplay(holder);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int videoWidth = mp.getVideoWidth(); // 获取视频宽度
                int videoHeight = mp.getVideoHeight(); // 获取视频高度
                float maxWidth = adSurfaceView.getWidth(); // 默认视频区域宽度
                float maxHeight = adSurfaceView.getHeight(); // 默认视频区域高度
                // 求出合适的缩放值
                float max = Math.max(videoWidth / maxWidth, videoHeight / maxHeight);

                double width = Math.ceil(videoWidth / max);
                double height = Math.ceil(videoHeight / max);

                adImageView.setVisibility(View.GONE);
                // 开始播放视频
                mp.start();
                Message message = new Message();
                message.what = 33;
                // getDuration is in milliseconds; integer division rounds down, so a 15.8-second
                // clip gives 15.
                message.arg1 = mp.getDuration() / 1000;
                timerHandler.sendMessage(message);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                mp.release();
                // The field is cleared right after release, so the releasePlayer call triggered by
                // message 22 does not touch the released player.
                mediaPlayer = null;
                timerHandler.sendEmptyMessage(22);

            }
        });
        try {
            // If adFile is null or cannot be opened, the exception lands here and the advert is
            // skipped, so prepareAsync is never reached.
            mediaPlayer.setDataSource(adFile.getPath());
        } catch (Exception e) {
            timerHandler.sendEmptyMessage(22);
            e.printStackTrace();
            return;
        }
        mediaPlayer.prepareAsync();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
