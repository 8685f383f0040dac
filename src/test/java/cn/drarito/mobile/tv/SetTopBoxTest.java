/*
 * Drives the app under Robolectric against a local box and server, end to end. Each test starts
 * the app on a faked Wi-Fi whose address is a loopback one, lets MainActivity's box search find
 * the StandInBox listening there, and connects through the screens a user taps. It then checks the
 * commands the box records, or the messages the broker holds. The server and box are started once
 * for the class and shared by every test. The app's link to the box lives in the SmartManager
 * singleton, so clearBox unplugs it before each test and endRun stops the search after. Helpers
 * that read run need start to have run first; until and run.follow move the looper and clock while
 * background work completes.
 */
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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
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
import java.util.List;
import java.util.function.BooleanSupplier;

import app.dialog.SmartManager;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.PushMusicActivity;
import cn.drarito.mobile.tv.activity.PushPictureActivity;
import cn.drarito.mobile.tv.activity.PushPlayerActivity;
import cn.drarito.mobile.tv.activity.PushVideoActivity;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import cn.drarito.mobile.tv.activity.STBListActivity;
import replacement.ReplacementServer;
import replacement.StandInBox;
import replacement.StandInBroker;

/** The user's set-top box (replacement.StandInBox on a loopback address) found, connected and driven from the app. */
@RunWith(RobolectricTestRunner.class)
public class SetTopBoxTest {
    /**
     * Started once in startServers and stopped in stopServers; its broker field is where the
     * push-service tests publish messages and read what the app published.
     */
    private static ReplacementServer server;
    /**
     * Not final: aBoxSwitchedOff stops this box and stores a new one here, so later tests and
     * stopServers reach the box that is running.
     */
    private static StandInBox box;
    /** The box's address and the Wi-Fi's: a loopback address of this build's own (the search port is fixed), 127.0.0.(PORT % 200 + 2). */
    private static final int HOST = AppRun.PORT % 200 + 2;
    private static final String BOX_HOST = "127.0.0." + HOST;
    /**
     * Set by start for each test; remoteControl, connected and pushService all call start, so
     * every other helper that reads run must come after one of them.
     */
    private AppRun run;

    @BeforeClass
    public static void startServers() {
        server = AppRun.startServer();
        box = switchedOn();
    }

    /**
     * The box is named livingroom, with its password, and is given the app's server on AppRun.PORT
     * as its last argument; the same call restarts it after aBoxSwitchedOff.
     */
    private static StandInBox switchedOn() {
        return StandInBox.start(BOX_HOST, "livingroom", "boxpass", "http://127.0.0.1:" + AppRun.PORT + "/");
    }

    @AfterClass
    public static void stopServers() {
        // Box first, then server: the reverse of the order they were started in.
        box.stop();
        server.stop();
    }

    /** Ends the test's app, and the box search it started: the search's thread would post what it finds into the next test's set-up. */
    @After
    public void endRun() throws InterruptedException {
        AppRun.end();
        SmartManager.getInstance().stopSearch();
    }

    @Before
    public void clearBox() throws InterruptedException {
        // the app's link to the box is static: a test leaves it unplugged, with no push channel
        SmartManager.getInstance().disconnect();
        SmartManager.getInstance().setPushType(cn.drarito.mobile.tv.utils.PushType.NONE);
        SmartManager.getInstance().stopSearch();
        // The box only learns of the disconnect over the network, so this waits up to 100 × 20 ms
        // = 2 s for it to see the link drop. The loop does not fail if the box still reports a
        // connection after that.
        for (int i = 0; i < 100 && box.connected(); i++) {
            Thread.sleep(20);
        }
        // Cleared only after the wait, so a command still arriving over the old link is not taken
        // by this test's box.await.
        box.commands.clear();
    }

    /** The app from its start on a Wi-Fi whose address (so its broadcast address) is this machine's loopback; then the remote screen. */
    private RemoteControlActivity remoteControl() throws InterruptedException {
        return remoteControl(true);
    }

    /**
     * With online false, no connectivity broadcast is sent, so MainActivity starts no search and
     * no box is found. withNoBoxFoundAKeyAsksToConnectOne and
     * theVoiceTabFollowsTheConfiguredServerDomain rely on that.
     */
    private RemoteControlActivity remoteControl(boolean online) throws InterruptedException {
        start(online);
        // what the home screen's remote button starts
        return (RemoteControlActivity) run.open(new Intent(run.last(), RemoteControlActivity.class));
    }

    private void start(boolean online) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the address low byte first, so 0x7f (127) is the first octet and HOST the
        // last. For HOST 82 the int is 0x52000000 | 0x7f = 0x5200007f, which reads as 127.0.0.82.
        dhcp.ipAddress = HOST << 24 | 0x7f;
        // An all-ones mask makes the broadcast address, address | ~mask, equal the address itself,
        // so the search's broadcast reaches BOX_HOST alone.
        dhcp.netmask = 0xffffffff;
        // Set before launch, so the app sees this Wi-Fi from its very first start.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // launch begins at the app's launcher screen; toMain carries it on to MainActivity and
        // records that screen in run.
        run = AppRun.launch();
        toMain();
        // the system's sticky connectivity broadcast, on which MainActivity starts the box search
        if (online) {
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Fails after 5 s unless the search has put at least one box in SmartManager's server
            // list.
            until(() -> !SmartManager.getInstance().getServerList().isEmpty(), 5000);
        }
    }

    /**
     * Runs the start up to MainActivity as AppRun.follow does, and opens MainActivity without a window: its home
     * gallery turns by itself, and a fling under way when AppRun.open idles the looper (its clock stopped) never ends.
     */
    private void toMain() throws InterruptedException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        // Bounded by 10 s of wall-clock time, not by the looper's clock, which the loop itself
        // moves forward.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // peek leaves the intent queued; only once it names MainActivity is it taken with
            // getNextStartedActivity.
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                shadowOf(app).getNextStartedActivity();
                // Built by hand without visible(), so MainActivity gets no window. It is then
                // registered with run so that later helpers find it.
                run.add(org.robolectric.Robolectric.buildActivity(MainActivity.class, next).create().start().postCreate(null).resume());
                return;
            }
            // While the looper is idle, a 10 ms real sleep gives background threads time to post
            // their results, and the clock moves 10 ms so delayed messages fall due. A busy looper
            // instead runs one task and moves the clock only 1 ms, so timed callbacks do not jump
            // ahead of work already queued.
            if (looper.isIdle()) {
                Thread.sleep(10);
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(10));
            } else {
                looper.runOneTask();
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1));
            }
        }
        // Reached after 10 s of real time without MainActivity's start intent appearing.
        throw new AssertionError("MainActivity not reached");
    }

    private void until(BooleanSupplier condition, long millis) {
        // followUntil returns false once millis pass without the condition holding; the assertion
        // turns that into a failure named "timed out".
        assertTrue("timed out", run.followUntil(condition, millis));
    }

    @Test
    public void boxIsFoundConnectedAndDisconnected() throws Exception {
        RemoteControlActivity remote = remoteControl();
        TextView state = remote.findViewById(R.id.remote_control_choose_more);
        // Before any connect, the label shows the choose text rather than the connected one.
        assertEquals(remote.getString(R.string.remote_control_choose_more), state.getText().toString());
        state.performClick();
        // Tapping the label opens the STB list.
        until(() -> run.last() instanceof STBListActivity, 3000);
        ListView list = run.last().findViewById(R.id.stb_act_listview);
        // Lets the list's adapter fill before counting; its one row is the box the search found.
        run.follow(100);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // A new RemoteControlActivity, not remote itself, shows that the connect opened the remote
        // screen again.
        until(() -> run.last() instanceof RemoteControlActivity && run.last() != remote, 3000);
        assertTrue(box.connected());
        Activity connected = run.last();
        assertEquals(connected.getString(R.string.remote_control_connected),
                ((TextView) connected.findViewById(R.id.remote_control_choose_more)).getText().toString());
        connected.findViewById(R.id.remote_control_choose_more).performClick();
        // isFinishing is checked because the list opened earlier may still be on top while it
        // ends.
        until(() -> run.last() instanceof STBListActivity && !run.last().isFinishing(), 3000);
        ListView again = run.last().findViewById(R.id.stb_act_listview);
        run.follow(100);
        // Tapping the connected box's row a second time unplugs it instead of connecting again.
        shadowOf(again).performItemClick(0);
        // Both sides must agree: the box sees no link, and SmartManager reports none.
        until(() -> !box.connected() && !SmartManager.getInstance().isConnect(), 3000);
    }

    @Test
    public void withNoBoxFoundAKeyAsksToConnectOne() throws Exception {
        // Offline start: no search runs, so there is no box to send the key to.
        RemoteControlActivity remote = remoteControl(false);
        remote.findViewById(R.id.remote_ok_btn).performClick();
        // The key is refused with a NetworkDisconnectDialog instead of being sent.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof app.dialog2.NetworkDisconnectDialog);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertTrue(box.commands.isEmpty());
    }

    @Test
    public void aSpokenChannelNameIsPlayedOnTheBox() throws Exception {
        // The mic needs RECORD_AUDIO before the voice tab is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        RemoteControlActivity remote = connected();
        ((RadioButton) remote.findViewById(R.id.remoteControl_voice_radioBtn)).performClick();
        run.follow(1000);
        // setRecognised fixes the text the speech EventManager reports. "News 24" is expected to
        // reach the box as a play command for content id ch000001.
        com.baidu.speech.EventManagerFactory.setRecognised("News 24");
        try {
            View mic = remote.findViewById(R.id.imageBtn);
            // A press held on the mic from time 0 to 500 ms: down starts listening, and up ends it
            // and hands on the recognised text.
            mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            mic.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 10, 10, 0));
            run.follow(200);
        } finally {
            // Reset in finally, so a failing test leaves no recognised text behind for later ones.
            com.baidu.speech.EventManagerFactory.setRecognised(null);
        }
        assertEquals("ch000001", box.await("play", 3000).getString("content_id"));
    }

    /** The voice tab follows the server domain the app is configured with (here one chosen after the start). */
    @Test
    public void theVoiceTabFollowsTheConfiguredServerDomain() throws Exception {
        RemoteControlActivity remote = remoteControl(false);
        // Saved after the start, so the voice tab has to read the domain when it opens, not at
        // launch.
        app.dialog.AppPreferences.getInstance(remote).saveStringSP("domain", "http://login.service.example/");
        ((RadioButton) remote.findViewById(R.id.remoteControl_voice_radioBtn)).performClick();
        run.follow(300);
        // The tab's content frame holds VoiceThFragment once the voice button is tapped.
        assertTrue(remote.getSupportFragmentManager().findFragmentById(R.id.remote_control_content_frame)
                instanceof cn.drarito.mobile.tv.fragment.VoiceThFragment);
    }

    /** After start: plays News 24 from the home banner and taps the player's push button. */
    private void pushFromPlayer() {
        LiveTvTest.onWifi();
        // Every MediaPlayer source reports an hour's length (3600000 ms) and prepares with no
        // delay, so the player is ready at once.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3600000, 0));
        Activity main = run.last();
        android.widget.Gallery banner = main.findViewById(R.id.home_header_hotlink_gallery);
        // Waits up to 8 s for the banner's items; position 1, tapped below, needs at least two of
        // them.
        until(() -> banner.getAdapter() != null && banner.getAdapter().getCount() > 1, 8000);
        // the home goes to the background as the player opens (its banner stops turning)
        new android.app.Instrumentation().callActivityOnPause(main);
        // Banner item 1; the push tests expect it to play channel ch000001.
        banner.getOnItemClickListener().onItemClick(banner, null, 1, 1);
        LiveTvTest.player(run);
        LiveTvTest.controls(run).getView().findViewById(R.id.pc_mid_menu_push_btn).performClick();
    }

    /** The device list the push button opens while a box is found and none connected. */
    private Activity selectDevice() {
        until(() -> run.last() instanceof cn.drarito.mobile.tv.activity.SelectDeviceActivity, 3000);
        return run.last();
    }

    /** Taps a row of the device list; the list ends, and its result goes back to the player. */
    private void choose(Activity select, int row, BooleanSupplier linked) {
        androidx.recyclerview.widget.RecyclerView list = select.findViewById(R.id.select_device_list);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The tap ends the list at once, before any connection is made.
        assertTrue(select.isFinishing());
        // the player is resumed (so handed the result) once the link is up: a box's connection takes a moment
        until(linked, 3000);
        // The second-to-last screen reached is the one under the list, the player. It is handed
        // the list's intent and result code, as a result arriving on resume would be.
        shadowOf(run.reached.get(run.reached.size() - 2)).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), null);
    }

    @Test
    public void theProgrammePlayingIsPushedToTheBoxChosen() throws Exception {
        start(true);
        pushFromPlayer();
        // linked waits for SmartManager's connect, after which the player sends play with its
        // content id.
        choose(selectDevice(), 0, SmartManager.getInstance()::isConnect);
        assertEquals("ch000001", box.await("play", 3000).getString("content_id"));
    }

    @Test
    public void theDeviceListShowsAFoundRendererAndPushingToItPlaysThere() throws Exception {
        // a renderer on this machine that takes its actions
        List<String> actions = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Port 0 picks a free port, which is read back below through getAddress to build the
        // control URL.
        com.sun.net.httpserver.HttpServer renderer = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        renderer.createContext("/", exchange -> {
            // For example, the header value "urn:schemas-upnp-org:service:AVTransport:1#Play",
            // quotes included, loses everything through '#' and each quote, leaving Play.
            String action = exchange.getRequestHeaders().getFirst("SOAPACTION").replaceAll(".*#|\"", "");
            actions.add(action);
            // An empty Response element named after the action, with status 200, is the whole
            // reply the control point gets.
            byte[] reply = ("<Envelope><Body><" + action + "Response/></Body></Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        renderer.start();
        try {
            start(true);
            // the binding of the app's UPnP service, which Robolectric leaves to the test
            Application app = (Application) RuntimeEnvironment.getApplication();
            Class<org.fourthline.cling.android.AndroidUpnpServiceImpl> upnp = org.fourthline.cling.android.AndroidUpnpServiceImpl.class;
            app.getDlnaManager().getServiceConnection().onServiceConnected(new android.content.ComponentName(app, upnp),
                    org.robolectric.Robolectric.buildService(upnp).create().get().onBind(new Intent(app, upnp)));
            // the renderer answering the control point's search, as the Cling stand-in registers it
            URL control = new URL("http://127.0.0.1:" + renderer.getAddress().getPort() + "/control");
            // Added straight to the registry, so no network search is needed. Its one AVTransport
            // service points at /control on the local server, which answers every path through its
            // "/" context.
            app.getDlnaManager().getControlPoint().getRegistry().addDevice(new org.fourthline.cling.model.meta.Device(
                    "uuid:tv-1", new org.fourthline.cling.model.types.DeviceType("schemas-upnp-org", "MediaRenderer", 1),
                    new org.fourthline.cling.model.meta.DeviceDetails("Living room TV"),
                    new org.fourthline.cling.model.meta.Service("urn:schemas-upnp-org:service:AVTransport:1", control)));
            pushFromPlayer();
            Activity select = selectDevice();
            // Two rows, the box and the renderer. Row 0, chosen next, is the renderer, as the
            // connected device's udn then shows.
            assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) select.findViewById(R.id.select_device_list)).getAdapter().getItemCount());
            // A renderer needs no connection wait, so linked is simply true.
            choose(select, 0, () -> true);
            assertEquals("uuid:tv-1", app.getConnectedDevice().getDevice().getUdn());
            until(() -> actions.contains("Play"), 5000);
            // Play may come some time later, but the first action sent must be SetAVTransportURI.
            assertEquals("SetAVTransportURI", actions.get(0));
        } finally {
            // stop(0) closes the renderer at once, even after a failed assertion.
            renderer.stop(0);
        }
    }

    /** Connects through the remote screen's "choose a box" and the STB list, as the user does. */
    private RemoteControlActivity connected() throws InterruptedException {
        RemoteControlActivity remote = remoteControl();
        remote.findViewById(R.id.remote_control_choose_more).performClick();
        until(() -> run.last() instanceof STBListActivity, 3000);
        run.follow(100);
        shadowOf((ListView) run.last().findViewById(R.id.stb_act_listview)).performItemClick(0);
        // Waits for box.connected too, so callers can send commands as soon as this returns.
        until(() -> run.last() instanceof RemoteControlActivity && run.last() != remote && box.connected(), 3000);
        return (RemoteControlActivity) run.last();
    }

    /** The box list screen left by back, and the box list dialog closed, take no later connect: none opens the remote screen again or reports it. */
    @Test
    public void closedBoxListsTakeNoLaterConnect() throws Exception {
        RemoteControlActivity remote = remoteControl();
        remote.findViewById(R.id.remote_control_choose_more).performClick();
        until(() -> run.last() instanceof STBListActivity, 3000);
        Activity list = run.last();
        list.onBackPressed();
        // Back, then the controller taken through pause, stop and destroy, ends the list screen as
        // the system would.
        AppRun.controller(list).pause().stop().destroy();
        run.back(remote);
        // Connecting straight through SmartManager to the first box found, with no list open, is
        // the later connect that the closed screens must not act on.
        SmartManager.getInstance().connect(SmartManager.getInstance().getServerList().get(0));
        until(() -> SmartManager.getInstance().isConnect(), 3000);
        run.follow(300);
        assertEquals(list, run.last()); // no screen opened since
        // Unplugged again, so the dialog below has a connect to miss.
        SmartManager.getInstance().disconnect();
        until(() -> !box.connected(), 3000);
        // An array, so the anonymous callback can count; both callbacks add to the same count.
        int[] reported = {0};
        app.dialog.DialogHelper.showSTBListDialog(remote, new app.dialog2.StbListDialog.ConnectCallback() {
            public void onConnected() {
                reported[0]++;
            }

            public void failure(Throwable e) {
                reported[0]++;
            }
        });
        // The back key closes the dialog before any row is tapped.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        SmartManager.getInstance().connect(SmartManager.getInstance().getServerList().get(0));
        until(() -> SmartManager.getInstance().isConnect(), 3000);
        run.follow(300);
        assertEquals(0, reported[0]);
    }

    /** The box switched off closes the app's connection: the app unplugs it, and the remote screen asks for a box again. */
    @Test
    public void aBoxSwitchedOffIsShownDisconnected() throws Exception {
        RemoteControlActivity remote = connected();
        TextView state = remote.findViewById(R.id.remote_control_choose_more);
        assertEquals(remote.getString(R.string.remote_control_connected), state.getText().toString());
        // Stopping the box drops the connection from its side; the app must notice this without a
        // tap.
        box.stop();
        try {
            until(() -> !SmartManager.getInstance().isConnect(), 3000);
            assertEquals(remote.getString(R.string.remote_control_choose_more), state.getText().toString());
        } finally {
            // Restarted even when an assertion fails, so later tests still find a box.
            box = switchedOn(); // on again for the next tests
        }
    }

    @Test
    public void remoteKeysMouseAndKeyboardReachTheBox() throws Exception {
        RemoteControlActivity remote = connected();
        remote.findViewById(R.id.remote_ok_btn).performClick();
        JSONObject key = box.await("remote", 3000);
        assertEquals("remote.remote", key.getString("type"));
        // The OK key reaches the box as a remote.remote command whose key is Android's DPAD_CENTER
        // code, as a string.
        assertEquals(String.valueOf(KeyEvent.KEYCODE_DPAD_CENTER), key.getString("key"));

        // Cleared so that the mouse command awaited next is not mistaken for the key's.
        box.commands.clear();
        ((RadioButton) remote.findViewById(R.id.remoteControl_mouse_radioBtn)).performClick();
        run.follow(100);
        View pad = remote.findViewById(R.id.remote_control_content_frame);
        float density = remote.getResources().getDisplayMetrics().density;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The finger moves 30 × density px right and 10 × density px up. The box is expected to
        // get x 30 and y -10, so the move must be sent in density-independent units, whatever the
        // screen density.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + 30 * density, 100 - 10 * density, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + 30 * density, 100 - 10 * density, 0));
        JSONObject mouse = box.await("remote", 3000);
        assertEquals("remote.mouse", mouse.getString("type"));
        assertEquals("30", mouse.getString("x"));
        assertEquals("-10", mouse.getString("y"));

        ((RadioButton) remote.findViewById(R.id.remoteControl_jianpan_radioBtn)).performClick();
        run.follow(100);
        ((EditText) remote.findViewById(R.id.remote_keyboard_send_etxt)).setText("news 24");
        // The typed text goes out as a push_txt_remote command with the text unchanged.
        remote.findViewById(R.id.remote_keyboard_send_btn).performClick();
        assertEquals("news 24", box.await("push_txt_remote", 3000).getString("txt"));
    }

    @Test
    public void aLocalSongIsPushedAndPlayedFromTheBox() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File song = new File(context.getFilesDir(), "song.mp3");
        Files.write(song.toPath(), "ID3 a song".getBytes(StandardCharsets.UTF_8));
        // The song's file holds a few text bytes. media lists it twice under two titles, so the
        // list below shows two rows for one file.
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, "A song", "Another song");

        RemoteControlActivity remote = connected();
        ((RadioButton) remote.findViewById(R.id.remoteControl_push_radioBtn)).performClick();
        run.follow(100);
        remote.findViewById(R.id.relativeLayoutMusic).performClick();
        until(() -> run.last() instanceof PushMusicActivity, 3000);
        ListView songs = run.last().findViewById(R.id.listVewPushMusic);
        until(() -> songs.getAdapter() != null && songs.getAdapter().getCount() == 2, 3000);
        // Tapping the first song pushes it; assertPushed then fetches the file back through the
        // URL the box was given.
        shadowOf(songs).performItemClick(0);
        assertPushed("push.music", "ID3 a song");

        until(() -> run.last() instanceof PushPlayerActivity, 3000);
        Activity player = run.last();
        box.commands.clear();
        player.findViewById(R.id.btnPlay).performClick();
        // The first tap of the play button is expected to send pause.
        assertNotNull(box.await("pause", 3000));
        SeekBar progress = player.findViewById(R.id.progress);
        progress.setProgress(42);
        // setProgress alone sends nothing. The listener's onStopTrackingTouch, as at the end of a
        // drag, sends seek with the bar's value, 42.
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        assertEquals("42", box.await("seek", 3000).getString("time"));
        SeekBar volume = player.findViewById(R.id.push_player_vol_seek);
        // Half the bar's max, reported as a user change, is expected to arrive as vol 50.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, volume.getMax() / 2, true);
        assertEquals("50", box.await("set_vol", 3000).getString("vol"));
        box.commands.clear();
        player.findViewById(R.id.btnNext).performClick();
        // Next pushes the other row, again as a push.music push_file.
        assertEquals("push.music", box.await("push_file", 3000).getString("type"));
    }

    /** From the start to demo logged in with the push service on the broker; returns the user's topic. */
    private String pushService() throws InterruptedException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Offline start, so no box is found and the push service alone links the app to the box.
        start(false);
        LoginTest.login(run, (MainActivity) run.last(), "demo", "demo123");
        until(ItvContext::isLogin, 10000);
        run.last().findViewById(R.id.radio_home).performClick(); // back from the login's tab
        // a login restarts the push service (stop, then start), which Robolectric leaves to the test to run
        org.robolectric.android.controller.ServiceController<cn.drarito.mobile.tv.service.PushService> service =
                org.robolectric.Robolectric.buildService(cn.drarito.mobile.tv.service.PushService.class).create();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(service.get().getClass().getName())) {
                // Drains every started-service intent, but only those naming PushService are
                // delivered, each as a start command, to the one instance built above.
                service.withIntent(next).startCommand(0, 1);
            }
        }
        // The topic is the prefix plus the logged-in user's id; an id of 7 would give
        // ItvMqttToMobileUser7.
        String user = "ItvMqttToMobileUser" + ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");
        until(() -> server.broker.subscribed(user), 10000); // the service registers after 3 s
        return user;
    }

    @Test
    public void pushServiceTakesTheBoxInfoPushTasksAndTheKickOutFromTheBroker() throws Exception {
        StandInBroker broker = server.broker;
        android.app.Application app = RuntimeEnvironment.getApplication();
        String user = pushService();

        // the box's info: the app connects to the box it names
        JSONObject info = new JSONObject().fluentPut("ActionCode", "ITVMQTT03002").fluentPut("a", "stb_info")
                .fluentPut("username", "livingroom").fluentPut("mcid", "STANDIN").fluentPut("ip", BOX_HOST)
                .fluentPut("port", box.port()).fluentPut("login_server", "http://127.0.0.1:" + AppRun.PORT + "/");
        // The info goes out unencrypted, as a one-element JSON array text inside content, on the
        // user's own topic rather than the _encrypt one.
        broker.publish(user, new JSONObject().fluentPut("content", "[" + info + "]").toJSONString());
        until(box::connected, 3000);

        // notice tasks: a notification, unless the notice has ended
        long now = System.currentTimeMillis();
        // ActiveEndTime 1 ms before now marks this notice as ended, so it must raise no
        // notification.
        broker.publish(user + "_encrypt", encrypted(new JSONObject().fluentPut("ActionCode", "ITVMQTT01001")
                .fluentPut("Content", "Yesterday's final").fluentPut("CreateTime", now - 1000).fluentPut("ActiveEndTime", now - 1)));
        broker.publish(user + "_encrypt", encrypted(new JSONObject().fluentPut("ActionCode", "ITVMQTT01001")
                .fluentPut("Title", "Tonight").fluentPut("Content", "The final, live at 8").fluentPut("CreateTime", now)));
        android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, from the second notice, which has no end time.
        until(() -> shadowOf(notifications).size() == 1, 3000);
        assertEquals("The final, live at 8", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        // the kick-out: the app's broadcast, on which the screen logs the account off and unplugs the box
        broker.publish(user + "_encrypt", encrypted(new JSONObject().fluentPut("ErrorCode", "2011")));
        // Both must change: the login flag clears, and the box loses its link.
        until(() -> !ItvContext.isLogin() && !box.connected(), 5000);

        // a stop task: the push client leaves the broker
        broker.publish(user + "_encrypt", encrypted(new JSONObject().fluentPut("ActionCode", "ITVMQTT01002")
                .fluentPut("CreateTime", now + 1)));
        // The broker's client count drops to zero once the push client leaves; this stop task's
        // CreateTime is 1 ms after the notices'.
        until(() -> broker.clients() == 0, 3000);
    }

    @Test
    public void withNoBoxOnTheNetworkTheProgrammeIsPushedThroughTheBroker() throws Exception {
        String user = pushService();
        pushFromPlayer();
        // Example: ItvMqttToMobileUser7 becomes ItvMqttToStbUser7, the box's topic for the same
        // user.
        String toBox = user.replace("ToMobile", "ToStb");
        // With no box on the network, the player publishes its play command on that topic.
        until(() -> server.broker.published.containsKey(toBox), 3000);
        JSONObject play = JSONObject.parseObject(server.broker.published.get(toBox));
        assertEquals("play", play.getString("a"));
        assertEquals("ch000001", play.getString("content_id"));
        // the box's receipt: the player shows the push under way
        server.broker.publish(user, new JSONObject().fluentPut("content", "[{\"ActionCode\":\"ITVMQTT03002\"}]").toJSONString());
        View back = LiveTvTest.controls(run).getView().findViewById(R.id.pc_push_back_btn);
        until(() -> back.getVisibility() == View.VISIBLE, 3000);
        // SmartManager counts a push under way once the receipt arrives on the user's topic.
        assertTrue(SmartManager.getInstance().isPushing());
    }

    /** A message on an _encrypt topic: its content encrypted as the operator's server does (the app's own AESCoder). */
    private static String encrypted(JSONObject message) throws Exception {
        // AESCoder.encrypt turns the message's JSON text into the cipher text.
        String content = cn.drarito.framework.base.encode.AESCoder.encrypt(message.toJSONString());
        // Two layers: the outer content is the JSON text of an object whose own content field
        // holds the cipher text.
        return new JSONObject().fluentPut("content", new JSONObject().fluentPut("content", content).toJSONString()).toJSONString();
    }

    /** Puts one row per title for the file in the device's media store table. */
    private static void media(android.net.Uri table, File file, String... titles) {
        // the audio, video and image tables name these columns alike
        MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.SIZE});
        // Ids count from 1 and DATE_ADDED falls by one per row, so the first title is the newest.
        // Every row points at the same file and its length.
        for (int i = 0; i < titles.length; i++) {
            rows.addRow(new Object[] {i + 1, 1700000000 - i, file.getPath(), titles[i], file.length()});
        }
        // put replaces any rows that table held before.
        MediaRows.tables.put(table, rows);
        // Registered under MediaStore's own authority, so the app's queries of these URIs reach
        // MediaRows.
        org.robolectric.Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // Without READ_EXTERNAL_STORAGE the app's media lists would not read these tables.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void theBoxListDialogConnectsAndALocalVideoAndPictureArePushed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File clip = new File(context.getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), "a clip".getBytes(StandardCharsets.UTF_8));
        File photo = new File(context.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[20000]); // the picture list leaves out files under 10000 bytes
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "A clip");
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "A photo");

        RemoteControlActivity remote = connected();
        ((RadioButton) remote.findViewById(R.id.remoteControl_push_radioBtn)).performClick();
        run.follow(100);
        remote.findViewById(R.id.relativeLayoutVedio).performClick();
        until(() -> run.last() instanceof PushVideoActivity, 3000);
        GridView videos = run.last().findViewById(R.id.gridViewVideoGrid);
        until(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 1, 3000);
        // unplugged meanwhile (as the STB list's tap on the connected box does): a tap offers the boxes found
        SmartManager.getInstance().disconnect();
        until(() -> !SmartManager.getInstance().isConnect(), 3000);
        // A fresh view for row 0. With no box linked, the tap opens the STB list dialog instead of
        // pushing.
        videos.performItemClick(videos.getAdapter().getView(0, null, videos), 0, 0);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof app.dialog2.StbListDialog && dialog.isShowing());
        run.follow(100);
        shadowOf((ListView) dialog.findViewById(R.id.client_list)).performItemClick(0);
        until(() -> box.connected() && SmartManager.getInstance().isConnect() && !dialog.isShowing(), 3000);
        // Connecting from the dialog sends the box no command; the push needs the second tap.
        assertTrue(box.commands.isEmpty());
        videos.performItemClick(videos.getAdapter().getView(0, null, videos), 0, 0);
        assertPushed("push.video", "a clip");
        until(() -> run.last() instanceof PushPlayerActivity, 3000);

        remote.findViewById(R.id.relativeLayoutPicture).performClick();
        until(() -> run.last() instanceof PushPictureActivity, 3000);
        GridView photos = run.last().findViewById(R.id.gridViewPhotoGrid);
        until(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1, 3000);
        photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
        // The served body is the 20000 zero bytes, read as UTF-8.
        assertPushed("push.picture", new String(new byte[20000], StandardCharsets.UTF_8));
    }

    /** The box was handed a push of the type, whose URL serves the file. */
    private void assertPushed(String type, String content) throws Exception {
        JSONObject push = box.await("push_file", 3000);
        assertEquals(type, push.getString("type"));
        // Cleared once the push is seen, so the next await finds only later commands.
        box.commands.clear();
        // The URL in the push must serve the file's exact bytes.
        try (InputStream in = new URL(push.getString("url")).openStream()) {
            assertEquals(content, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The device's media store: the rows a test puts in, by table. */
    public static class MediaRows extends android.content.ContentProvider {
        /**
         * Keyed by content URI; a URI with no rows put gives null from query.
         */
        static final java.util.Map<android.net.Uri, MatrixCursor> tables = new java.util.HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection, arguments and order are ignored: the whole cursor put for the
            // URI is returned, or null.
            return tables.get(uri);
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // Writes are not kept: insert returns null, and delete and update report zero rows.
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
