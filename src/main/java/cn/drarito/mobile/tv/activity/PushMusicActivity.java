/*
 * Lists the device's audio files and pushes a tapped track to the connected device through a local
 * M3u8Proxy address. onCreate loads the list on a worker thread and sends message 999, whose
 * handler builds the PushMusicAdapter on the main thread. A tap checks the SmartManager
 * connection, builds a proxy URL from the file path, asks the push manager to play it and opens
 * PushPlayerActivity, handing it the whole list and the tapped index.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.PushFragment;

import com.jaldelio.playProxy.M3u8Proxy;
import com.jaldelio.playProxy.model.ArchType;

import app.adapter.PushMusicAdapter;

import java.util.ArrayList;

import app.data.PhotoModel;

import app.dialog.DeviceMode;
import app.dialog.MediaQueryHelper;
import app.dialog.SmartManager;

public class PushMusicActivity extends BaseActivity {
    private Context context;
    private ListView listView;
    /**
     * Assigned on the worker thread before message 999 is sent; the adapter and the tap handler
     * both index into this same list, so list positions map one to one.
     */
    private ArrayList<PhotoModel> musicList;

    public void onBackClick(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_push_music);
        context = this;
        listView = findViewById(R.id.listVewPushMusic);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Without a connection, MediaQueryHelper.isConnect is called with the context and
                // nothing is pushed.
                if (!SmartManager.getInstance().isConnect()) {
                    MediaQueryHelper.isConnect(context);
                    return;
                }
                final PhotoModel model = musicList.get(position);
                String file = model.getData();
                String url = PushFragment.FILE_PREFIX + file;

                try {
                    M3u8Proxy.getInstance().init(context, ArchType.automatic, true);
                    // The type path comes from the text after the last dot, e.g. /sdcard/a.mp3
                    // gives audio/mp3; a name with no dot gives index -1, so the whole path
                    // follows "audio/".
                    int index = file.lastIndexOf(".");
                    String path = "audio/" + file.substring(index + 1);
                    url = M3u8Proxy.getInstance().getProxyUrl(url, DeviceMode.getIp(), path);

                    PushFragment.getSmartManager().pushFileMusic(url);
                    PushFragment.getSmartManager().setPushing(true);
                    // Playlist state is handed over through static fields of PushPlayerActivity,
                    // set before the intent starts it.
                    PushPlayerActivity.playlist = musicList;
                    PushPlayerActivity.playIndex = position;
                    PushPlayerActivity.isMusic = true; //音乐
                    Intent intent = new Intent(context, PushPlayerActivity.class);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Push failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                musicList = MediaQueryHelper.getMusicModels(context);
                handler.sendEmptyMessage(999);
            }
        }).start();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 999 is the only handled message, sent once the music query has finished.
                case 999:
                    final PushMusicAdapter adapter = new PushMusicAdapter(context, musicList);
                    listView.setAdapter(adapter);
                    break;
            }
        }
    };
}
