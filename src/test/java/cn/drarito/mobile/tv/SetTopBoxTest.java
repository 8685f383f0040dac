package cn.drarito.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.dialog.SmartManager;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.PushMusicActivity;
import cn.drarito.mobile.tv.activity.PushPlayerActivity;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import cn.drarito.mobile.tv.activity.STBListActivity;
import replacement.ReplacementServer;
import replacement.StandInBox;

/** Issue 7: the user's set-top box (replacement.StandInBox on 127.0.0.1) found, connected and driven from the app. */
@RunWith(RobolectricTestRunner.class)
public class SetTopBoxTest {
    private static ReplacementServer server;
    private static StandInBox box;
    private AppRun run;

    @BeforeClass
    public static void startServers() {
        server = AppRun.startServer();
        box = StandInBox.start("livingroom", "boxpass", "http://127.0.0.1:" + AppRun.PORT + "/");
    }

    @AfterClass
    public static void stopServers() {
        box.stop();
        server.stop();
    }

    @Before
    public void clearBox() throws InterruptedException {
        // the app's link to the box is static: a test leaves it unplugged
        SmartManager.getInstance().disconnect();
        SmartManager.getInstance().stopSearch();
        for (int i = 0; i < 100 && box.connected(); i++) {
            Thread.sleep(20);
        }
        box.commands.clear();
    }

    /** The app from its start on a Wi-Fi whose address (so its broadcast address) is this machine's loopback; then the remote screen. */
    private RemoteControlActivity remoteControl() throws InterruptedException {
        return remoteControl(true);
    }

    private RemoteControlActivity remoteControl(boolean online) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        run = AppRun.launch();
        toMain();
        // the system's sticky connectivity broadcast, on which MainActivity starts the box search
        if (online) {
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            until(() -> !SmartManager.getInstance().getServerList().isEmpty(), 5000);
        }
        // what the home screen's remote button starts
        return (RemoteControlActivity) run.open(new Intent(run.last(), RemoteControlActivity.class));
    }

    /**
     * Runs the start up to MainActivity as AppRun.follow does, and opens MainActivity without a window: its home
     * gallery turns by itself, and a fling under way when AppRun.open idles the looper (its clock stopped) never ends.
     */
    private void toMain() throws InterruptedException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                shadowOf(app).getNextStartedActivity();
                run.reached.add(org.robolectric.Robolectric.buildActivity(MainActivity.class, next).create().start().postCreate(null).resume().get());
                return;
            }
            if (looper.isIdle()) {
                Thread.sleep(10);
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(10));
            } else {
                looper.runOneTask();
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1));
            }
        }
        throw new AssertionError("MainActivity not reached");
    }

    private void until(BooleanSupplier condition, long millis) {
        assertTrue("timed out", run.followUntil(condition, millis));
    }

    @Test
    public void boxIsFoundConnectedAndDisconnected() throws Exception {
        RemoteControlActivity remote = remoteControl();
        TextView state = remote.findViewById(R.id.remote_control_choose_more);
        assertEquals(remote.getString(R.string.remote_control_choose_more), state.getText().toString());
        state.performClick();
        until(() -> run.last() instanceof STBListActivity, 3000);
        ListView list = run.last().findViewById(R.id.stb_act_listview);
        run.follow(100);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        until(() -> run.last() instanceof RemoteControlActivity && run.last() != remote, 3000);
        assertTrue(box.connected());
        Activity connected = run.last();
        assertEquals(connected.getString(R.string.remote_control_connected),
                ((TextView) connected.findViewById(R.id.remote_control_choose_more)).getText().toString());
        connected.findViewById(R.id.remote_control_choose_more).performClick();
        until(() -> run.last() instanceof STBListActivity && !run.last().isFinishing(), 3000);
        ListView again = run.last().findViewById(R.id.stb_act_listview);
        run.follow(100);
        shadowOf(again).performItemClick(0);
        until(() -> !box.connected() && !SmartManager.getInstance().isConnect(), 3000);
    }

    @Test
    public void withNoBoxFoundAKeyAsksToConnectOne() throws Exception {
        RemoteControlActivity remote = remoteControl(false);
        remote.findViewById(R.id.remote_ok_btn).performClick();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof app.dialog2.NetworkDisconnectDialog);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertTrue(box.commands.isEmpty());
    }

    @Test
    public void aSpokenChannelNameIsPlayedOnTheBox() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        RemoteControlActivity remote = connected();
        ((RadioButton) remote.findViewById(R.id.remoteControl_voice_radioBtn)).performClick();
        run.follow(1000);
        com.baidu.speech.EventManagerFactory.setRecognised("News 24");
        try {
            View mic = remote.findViewById(R.id.imageBtn);
            mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            mic.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 10, 10, 0));
            run.follow(200);
        } finally {
            com.baidu.speech.EventManagerFactory.setRecognised(null);
        }
        assertEquals("ch000001", box.await("play", 3000).getString("content_id"));
    }

    @Test
    public void theDeviceListShowsAFoundRendererAndTheBox() throws Exception {
        remoteControl();
        // the binding of the app's UPnP service, which Robolectric leaves to the test
        Application app = (Application) RuntimeEnvironment.getApplication();
        Class<org.fourthline.cling.android.AndroidUpnpServiceImpl> upnp = org.fourthline.cling.android.AndroidUpnpServiceImpl.class;
        app.getDlnaManager().getServiceConnection().onServiceConnected(new android.content.ComponentName(app, upnp),
                org.robolectric.Robolectric.buildService(upnp).create().get().onBind(new Intent(app, upnp)));
        // a renderer answering the control point's search, as the Cling stand-in registers it
        app.getDlnaManager().getControlPoint().getRegistry().addDevice(new org.fourthline.cling.model.meta.Device(
                "uuid:tv-1", new org.fourthline.cling.model.types.DeviceType("schemas-upnp-org", "MediaRenderer", 1),
                new org.fourthline.cling.model.meta.DeviceDetails("Living room TV")));
        run.follow(100);
        Activity select = run.open(new Intent(run.last(), cn.drarito.mobile.tv.activity.SelectDeviceActivity.class));
        androidx.recyclerview.widget.RecyclerView list = select.findViewById(R.id.select_device_list);
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("uuid:tv-1", ((Application) RuntimeEnvironment.getApplication()).getConnectedDevice().getDevice().getUdn());
        assertTrue(select.isFinishing());
    }

    /** Connects through the remote screen's "choose a box" and the STB list, as the user does. */
    private RemoteControlActivity connected() throws InterruptedException {
        RemoteControlActivity remote = remoteControl();
        remote.findViewById(R.id.remote_control_choose_more).performClick();
        until(() -> run.last() instanceof STBListActivity, 3000);
        run.follow(100);
        shadowOf((ListView) run.last().findViewById(R.id.stb_act_listview)).performItemClick(0);
        until(() -> run.last() instanceof RemoteControlActivity && run.last() != remote && box.connected(), 3000);
        return (RemoteControlActivity) run.last();
    }

    @Test
    public void remoteKeysMouseAndKeyboardReachTheBox() throws Exception {
        RemoteControlActivity remote = connected();
        remote.findViewById(R.id.remote_ok_btn).performClick();
        JSONObject key = box.await("remote", 3000);
        assertEquals("remote.remote", key.getString("type"));
        assertEquals(String.valueOf(KeyEvent.KEYCODE_DPAD_CENTER), key.getString("key"));

        box.commands.clear();
        ((RadioButton) remote.findViewById(R.id.remoteControl_mouse_radioBtn)).performClick();
        run.follow(100);
        View pad = remote.findViewById(R.id.remote_control_content_frame);
        float density = remote.getResources().getDisplayMetrics().density;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + 30 * density, 100 - 10 * density, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + 30 * density, 100 - 10 * density, 0));
        JSONObject mouse = box.await("remote", 3000);
        assertEquals("remote.mouse", mouse.getString("type"));
        assertEquals("30", mouse.getString("x"));
        assertEquals("-10", mouse.getString("y"));

        ((RadioButton) remote.findViewById(R.id.remoteControl_jianpan_radioBtn)).performClick();
        run.follow(100);
        ((EditText) remote.findViewById(R.id.remote_keyboard_send_etxt)).setText("news 24");
        remote.findViewById(R.id.remote_keyboard_send_btn).performClick();
        assertEquals("news 24", box.await("push_txt_remote", 3000).getString("txt"));
    }

    @Test
    public void aLocalSongIsPushedAndPlayedFromTheBox() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File song = new File(context.getFilesDir(), "song.mp3");
        Files.write(song.toPath(), "ID3 a song".getBytes(StandardCharsets.UTF_8));
        MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.SIZE});
        rows.addRow(new Object[] {1, 1700000000, song.getPath(), "A song", song.length()});
        rows.addRow(new Object[] {2, 1600000000, song.getPath(), "Another song", song.length()});
        MediaRows.audio = rows;
        org.robolectric.Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);

        RemoteControlActivity remote = connected();
        ((RadioButton) remote.findViewById(R.id.remoteControl_push_radioBtn)).performClick();
        run.follow(100);
        remote.findViewById(R.id.relativeLayoutMusic).performClick();
        until(() -> run.last() instanceof PushMusicActivity, 3000);
        ListView songs = run.last().findViewById(R.id.listVewPushMusic);
        until(() -> songs.getAdapter() != null && songs.getAdapter().getCount() == 2, 3000);
        shadowOf(songs).performItemClick(0);
        JSONObject push = box.await("push_file", 3000);
        assertEquals("push.music", push.getString("type"));
        try (InputStream in = new URL(push.getString("url")).openStream()) {
            assertEquals("ID3 a song", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        until(() -> run.last() instanceof PushPlayerActivity, 3000);
        Activity player = run.last();
        box.commands.clear();
        player.findViewById(R.id.btnPlay).performClick();
        assertNotNull(box.await("pause", 3000));
        SeekBar progress = player.findViewById(R.id.progress);
        progress.setProgress(42);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        assertEquals("42", box.await("seek", 3000).getString("time"));
        SeekBar volume = player.findViewById(R.id.push_player_vol_seek);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, volume.getMax() / 2, true);
        assertEquals("50", box.await("set_vol", 3000).getString("vol"));
        box.commands.clear();
        player.findViewById(R.id.btnNext).performClick();
        assertEquals("push.music", box.await("push_file", 3000).getString("type"));
    }

    /** The device's media store: the rows a test puts in, for the audio table. */
    public static class MediaRows extends android.content.ContentProvider {
        static MatrixCursor audio;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            return uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) ? audio : null;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
