/*
 * Lists the device's videos in a grid and pushes a tapped one to the connected device. A
 * background thread loads the video models through MediaQueryHelper, then sends message 999 to
 * messageHandler. The handler binds an adapter on the main thread and binds a fresh one again 200
 * ms later. A tap builds an M3u8Proxy URL, pushes it, marks SmartManager as pushing, stores the
 * whole list and position in PushPlayerActivity's static fields and opens that screen.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import app.adapter.PushVideoAdapter;
import app.data.PhotoModel;
import app.dialog.DeviceMode;
import app.dialog.MediaQueryHelper;
import app.dialog.SmartManager;
import handler.SafeHandler;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.PushFragment;

import com.jaldelio.playProxy.M3u8Proxy;
import com.jaldelio.playProxy.model.ArchType;

import java.util.ArrayList;

/**
 * 投屏播放视频列表界面.
 */
public class PushVideoActivity extends BaseActivity {
    private GridView gridView;
    private Context context;
    /**
     * Null until the background query finishes. It is written on the worker thread and read on the
     * main thread once message 999 arrives.
     */
    private ArrayList<PhotoModel> videoItems = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_push_video);
        context = this;
        gridView = findViewById(R.id.gridViewVideoGrid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (!SmartManager.getInstance().isConnect()) {
                    MediaQueryHelper.isConnect(context);
                } else {
                    String url = videoItems.get(position).getData();
                    String url2 = PushFragment.FILE_PREFIX + url;
                    Logger.d("moon", url);
                    try {
                        //直接播放或者投屏的代码
                        M3u8Proxy.getInstance().init(context, ArchType.automatic, true);
                        String playlink = M3u8Proxy.getInstance().getProxyUrl(url2, DeviceMode.getIp(), "video/" + url.substring(url.lastIndexOf(".") + 1));
                        Logger.d("moon", playlink);
                        PushFragment.getSmartManager().pushFileVideo(playlink);
                        PushFragment.getSmartManager().setPushing(true);

                        // Set before starting the player because its onCreate and pushUrl read
                        // these fields. isMusic false selects the video title, background and MIME
                        // prefix.
                        PushPlayerActivity.playlist = videoItems;
                        PushPlayerActivity.playIndex = position;
                        PushPlayerActivity.isMusic = false;
                        Intent intent = new Intent(context, PushPlayerActivity.class);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Push failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });

        //普通拿
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The media query runs off the main thread; message 999 signals that videoItems is
                // ready.
                videoItems = MediaQueryHelper.getVideoModels(context);
                messageHandler.sendEmptyMessage(999);
            }
        }).start();
    }

    /**
     * 绑定handler.
     */
    private SafeHandler messageHandler = new SafeHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 999 is the only message acted on; every message is reported as handled.
            if (msg.what == 999) {
                PushVideoAdapter pushVideoAdapter = new PushVideoAdapter(context, videoItems);
                gridView.setAdapter(pushVideoAdapter);
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bindAdapter();
                    }
                }, 200);
            }
            return true;
        }

        // Replaces the grid's adapter with a new one over the same list.
        private void bindAdapter() {
            PushVideoAdapter pushVideoAdapter = new PushVideoAdapter(context, videoItems);
            gridView.setAdapter(pushVideoAdapter);
        }
    });

    public void onBackClick(View view) {
        finish();
    }
}
