/*
 * Robolectric tests drive live TV against a local ReplacementServer: the channel tab and its
 * groups, a channel's day-by-day schedule, and playing a channel or a past programme. They also
 * cover fling switching, the lock, speed-test and share controls, parental passwords, the fallback
 * to the platform player, reporting and the login heartbeat. Static helpers build each test's
 * path: channelTab picks a group, channelList and dayPage wait for a pager page with rows, and
 * play and player open the player, fire its surface callbacks and wait for a data source. source
 * and controls then read what the player was handed and which control fragment is showing. Several
 * helpers reach private fields of ViewPager, ExoMediaPlayer and Robolectric's DataSource by
 * reflection, and LibraryTest reuses onWifi.
 */
package cn.drarito.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.player.AbstractPlayer;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.player.manager.VedioManager;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import player.PlayerManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.jaldelio.playProxy.ExoMediaPlayer;
import replacement.ReplacementServer;

/** Live TV: the channel tab, a channel's schedule, playing a channel through the local proxy, switching, catch-up. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    /**
     * Tests read its port and reports and end its sessions; it runs from startServer to
     * stopServer.
     */
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }


    @org.junit.Before
    public void keepClockInStep() {
        AppRun.clockInStep();
        // the stand-in media engine takes any stream: an hour long, no preparation delay
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @org.junit.After
    public void endRun() throws InterruptedException {
        // AppRun.end can throw InterruptedException, so the hook declares it.
        AppRun.end();
    }

    /** The app from its launcher to the channel tab, with the group of the given name chosen. */
    static AppRun channelTab(String group) throws Exception {
        // Launch and LoginTest.startMain reach the main screen without logging in.
        AppRun run = AppRun.launch();
        LoginTest.startMain(run);
        return channelTab(run, group);
    }

    static AppRun channelTab(AppRun run, String group) {
        Activity main = run.last();
        main.findViewById(R.id.radio_channel).performClick();
        // The group buttons are added once the channel data has arrived, so the wait is for at
        // least one child, up to 8 s.
        assertTrue(run.followUntil(() -> main.findViewById(R.id.group) != null
                && ((RadioGroup) main.findViewById(R.id.group)).getChildCount() > 0, 8000));
        RadioGroup groups = main.findViewById(R.id.group);
        for (int i = 0; i < groups.getChildCount(); i++) {
            // Labels are trimmed before comparing; every button whose label matches is clicked,
            // and a name that matches none leaves the selection as it was without failing.
            if (((TextView) groups.getChildAt(i)).getText().toString().trim().equals(group)) {
                groups.getChildAt(i).performClick();
            }
        }
        return run;
    }

    /** The channel list of the chosen group once it has rows. */
    static ListView channelList(AppRun run) {
        ViewPager pager = run.last().findViewById(R.id.pager);
        ListView[] found = new ListView[1];
        run.followUntil(() -> {
            // Pager children can exist before the current page does, so the page is looked up by
            // position on each try.
            View page = pager.getChildCount() == 0 ? null : pageAt(pager, pager.getCurrentItem());
            found[0] = page == null ? null : page.findViewById(R.id.list_view);
            // A list is accepted only once its adapter has rows; the followUntil result is not
            // asserted, so after 8 s the last lookup, possibly null, is returned.
            return found[0] != null && found[0].getAdapter() != null && found[0].getAdapter().getCount() > 0;
        }, 8000);
        return found[0];
    }

    /** The page a pager holds for a position (the pager's own record of the child; a page the adapter reuses keeps stale LayoutParams). */
    static View pageAt(ViewPager pager, int position) {
        try {
            // infoForChild is ViewPager's private lookup from a child to its ItemInfo, whose
            // position field records which adapter position that child shows.
            java.lang.reflect.Method info = ViewPager.class.getDeclaredMethod("infoForChild", View.class);
            info.setAccessible(true);
            java.lang.reflect.Field field = Class.forName(ViewPager.class.getName() + "$ItemInfo").getDeclaredField("position");
            field.setAccessible(true);
            for (int i = 0; i < pager.getChildCount(); i++) {
                Object item = info.invoke(pager, pager.getChildAt(i));
                // A null info means the child is not one of the pager's pages.
                if (item != null && field.getInt(item) == position) {
                    return pager.getChildAt(i);
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            // A reflection failure, such as a private member that no longer exists in the library,
            // becomes an unchecked error that fails the test.
            throw new IllegalStateException(e);
        }
    }

    static List<String> rows(ListAdapter adapter, ViewGroup parent, int textId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so the text is what
            // getView sets for that position.
            View row = adapter.getView(i, null, parent);
            names.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return names;
    }

    static String fetch(String url) throws Exception {
        // The whole body is read as UTF-8 and the stream is closed; tests use this to fetch
        // playlists from the proxy URL.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Each group, "Catch-up picks" (a list of playbacks) too, is chosen without an error on the main thread (a crash on a device). */
    @Test
    public void channelTabListsGroupsAndTheirChannels() throws Exception {
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        // RxJava errors that reach no subscriber go to the global handler; collecting them in a
        // copy-on-write list lets the test assert on them from any thread.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            AppRun run = channelTab("Family");
            RadioGroup groups = run.last().findViewById(R.id.group);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < groups.getChildCount(); i++) names.add(((TextView) groups.getChildAt(i)).getText().toString().trim());
            // The groups appear in this order, with Catch-up picks last.
            assertEquals(List.of("My channels", "News and sport", "Family", "Catch-up picks"), names);
            ListView list = channelList(run);
            // Family holds these two channels, each shown with its number.
            assertEquals(List.of("3 Kids Corner", "4 Cinema Classics"), rows(list.getAdapter(), list, R.id.list_item_name));
            for (int i = 0; i < groups.getChildCount(); i++) {
                // Every group, Catch-up picks included, is clicked with a second between clicks,
                // so errors raised while each loads are collected.
                groups.getChildAt(i).performClick();
                run.follow(1000);
            }
        } finally {
            // Reset in finally, so later tests get RxJava's default handler.
            io.reactivex.plugins.RxJavaPlugins.setErrorHandler(null);
        }
        // Compared with an empty list, so any caught throwable shows in the failure message.
        assertEquals(List.of(), crashes);
    }

    /** The device on Wi-Fi (Robolectric's default is mobile data only, on which the player first asks before playing). */
    static void onWifi() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo is registered for TYPE_WIFI and made the active network,
        // so a check of the active network sees Wi-Fi.
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** The schedule page at a day tab of a channel's detail screen, once it has rows. */
    static ListView dayPage(AppRun run, ViewPager pager, int tab) {
        ListView[] found = new ListView[1];
        run.followUntil(() -> {
            // The page is found by its tab position, not the pager's current item, so a tab just
            // clicked is found even before the pager has moved.
            View page = pageAt(pager, tab);
            found[0] = page == null ? null : page.findViewById(R.id.list_view);
            return found[0] != null && found[0].getAdapter() != null && found[0].getAdapter().getCount() > 0;
        }, 8000);
        assertNotNull("schedule of tab " + tab, found[0]);
        return found[0];
    }

    static ChannelDetailActivity detail(AppRun run, String group, int row) {
        ListView list = channelList(run);
        // The detail button inside the row opens the channel's detail screen, whereas a click on
        // the row itself plays the channel (see play).
        list.getAdapter().getView(row, null, list).findViewById(R.id.list_item_btn_detail).performClick();
        assertTrue(run.followUntil(() -> run.last() instanceof ChannelDetailActivity, 5000));
        return (ChannelDetailActivity) run.last();
    }

    /** Taps a channel row and waits until the player has handed the platform player its data source. */
    static AbstractPlayer play(AppRun run, int row) {
        ListView list = channelList(run);
        // A row click with row as both position and id starts playing that channel.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return player(run);
    }

    static AbstractPlayer player(AppRun run) {
        assertTrue(run.followUntil(() -> run.last() instanceof PlayerActivity, 5000));
        // Robolectric's fake surface holder only records callbacks, so they are fired here before
        // the wait for a source.
        surfaceCreated(run.last());
        // The HLS player comes from the PlayerManager singleton; its mediaPlayer field can still
        // be null or be replaced, so each check reads it again.
        AbstractPlayer player = (AbstractPlayer) PlayerManager.getInstance().getHlsPlayer();
        assertTrue(run.followUntil(() -> player.mediaPlayer != null && source(player) != null, 15000));
        return player;
    }

    /** The display system creates the player's surface, as a device does once the window is shown. */
    static void surfaceCreated(Activity player) {
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((android.view.SurfaceView) player.findViewById(R.id.player_surface)).getFakeSurfaceHolder();
        // The callbacks are copied first, so one that adds or removes callbacks does not disturb
        // the loop.
        for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** The URL the player was handed: ExoPlayer's media source, or the platform player's data source; null before. */
    static String source(AbstractPlayer player) {
        try {
            if (player.mediaPlayer instanceof ExoMediaPlayer) {
                // ExoMediaPlayer keeps its source in a private mediaSource field, which is null
                // until a source is set.
                java.lang.reflect.Field field = ExoMediaPlayer.class.getDeclaredField("mediaSource");
                field.setAccessible(true);
                MediaSource source = (MediaSource) field.get(player.mediaPlayer);
                return source == null ? null : source.getUri().toString();
            }
            // Otherwise mediaPlayer is a platform MediaPlayer whose Robolectric shadow holds a
            // DataSource, and that object's private dataSource string is the URL.
            java.lang.reflect.Field field = org.robolectric.shadows.util.DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            Object source = shadowOf(player.mediaPlayer).getDataSource();
            return source == null ? null : (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static androidx.fragment.app.Fragment controls(AppRun run) {
        androidx.fragment.app.FragmentActivity player = (androidx.fragment.app.FragmentActivity) run.last();
        // The control layer is whichever fragment holds the tag CONTAINER; its view is also
        // awaited because callers look up buttons in it, and after 5 s the fragment or null is
        // returned without failing.
        run.followUntil(() -> player.getSupportFragmentManager().findFragmentByTag("CONTAINER") != null
                && player.getSupportFragmentManager().findFragmentByTag("CONTAINER").getView() != null, 5000);
        return player.getSupportFragmentManager().findFragmentByTag("CONTAINER");
    }

    @Test
    public void channelDetailShowsEachDaysScheduleAndTheFavouriteState() throws Exception {
        AppRun run = channelTab("News and sport");
        // Row 0 of News and sport.
        ChannelDetailActivity detail = detail(run, "News and sport", 0);
        RadioGroup days = detail.findViewById(R.id.tabs_group);
        // ScheduleBeforeDaysCount 3 and ScheduleAfterDaysCount 2 of the server's Config, and today
        assertEquals(6, days.getChildCount());
        ViewPager pager = detail.findViewById(R.id.view_pager);
        // Tab 3 is today, after the three earlier days.
        ListView today = dayPage(run, pager, 3);
        List<String> names = rows(today.getAdapter(), today, R.id.scheduleName);
        assertTrue(names.toString(), names.containsAll(List.of("Morning Briefing", "World Report", "Business Today", "Weather Watch", "Headlines", "Talk of the Day")));
        ((RadioButton) days.getChildAt(4)).performClick();
        ListView tomorrow = dayPage(run, pager, 4);
        // The first programmes of tomorrow and today start exactly 86400 apart, one day in
        // seconds, so start timestamps are in seconds.
        long day = ((app.adapter.ScheduleAdapter) tomorrow.getAdapter()).getItem(0).getStartTimestamp()
                - ((app.adapter.ScheduleAdapter) today.getAdapter()).getItem(0).getStartTimestamp();
        assertEquals(86400, day);
        // anonymous: the server refuses favourites, and the star shows "not a favourite"
        View star = detail.findViewById(R.id.btn_favorite);
        // The star must be shown with a FALSE tag.
        assertTrue(run.followUntil(() -> star.getVisibility() == View.VISIBLE && Boolean.FALSE.equals(star.getTag()), 5000));
    }

    @Test
    public void playingAChannelGoesThroughTheLocalProxy() throws Exception {
        onWifi();
        AppRun run = channelTab("News and sport");
        AbstractPlayer player = play(run, 0);
        // Row 0 of the group is channel ch000001.
        assertEquals("ch000001", VedioManager.getInstance().getPlayInfo().getId());
        String source = source(player);
        assertTrue(source, source.startsWith("http://127.0.0.1:") && source.contains("proxy.m3u8"));
        // The upstream channel path may appear URL-encoded or plain inside the proxy URL, and
        // either form passes.
        assertTrue(source, source.contains(java.net.URLEncoder.encode(server.port() + "/hls/live/ch000001/", "UTF-8"))
                || source.contains(server.port() + "/hls/live/ch000001/"));
        // Fetching through the proxy must give an HLS playlist with at least one segment entry.
        String playlist = fetch(source);
        assertTrue(playlist, playlist.startsWith("#EXTM3U") && playlist.contains("#EXTINF"));
        // A live channel shows the PCLiveFragment controls.
        assertTrue(controls(run) instanceof cn.drarito.mobile.tv.fragment.player.PCLiveFragment);
    }

    static void fling(View view, float fromX, float toX) {
        // Down, a midway move and up within 20 ms along y 300 make a fast horizontal swipe, timed
        // from uptimeMillis as touch events expect.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void flingingInThePlayerSwitchesToTheNextAndThePreviousChannel() throws Exception {
        onWifi();
        AppRun run = channelTab("News and sport");
        play(run, 0);
        run.follow(1200); // the switcher takes one switch a second
        // 700 to 100 is a leftward swipe, expected to move to the next channel, ch000002.
        fling(controls(run).getView().findViewById(R.id.layoutMain), 700, 100);
        assertTrue(run.followUntil(() -> "ch000002".equals(VedioManager.getInstance().getPlayInfo().getId()), 8000));
        run.follow(1200);
        // The opposite swipe, 100 to 700, returns to ch000001.
        fling(controls(run).getView().findViewById(R.id.layoutMain), 100, 700);
        assertTrue(run.followUntil(() -> "ch000001".equals(VedioManager.getInstance().getPlayInfo().getId()), 8000));
    }

    @Test
    public void aPastProgrammePlaysBackFromTheSchedule() throws Exception {
        onWifi();
        AppRun run = channelTab("News and sport");
        ChannelDetailActivity detail = detail(run, "News and sport", 0);
        ListView today = dayPage(run, detail.findViewById(R.id.view_pager), 3);
        app.adapter.ScheduleAdapter schedule = (app.adapter.ScheduleAdapter) today.getAdapter();
        // Clicking the first of today's programmes plays it back.
        schedule.getView(0, null, today).performClick();
        AbstractPlayer player = player(run);
        VedioBaseInfo playing = VedioManager.getInstance().getPlayInfo();
        // The playing item's id is the programme's id, not the channel's.
        assertEquals(schedule.getItem(0).getId(), playing.getId());
        String playlist = fetch(source(player));
        // EXT-X-ENDLIST marks an HLS playlist that is complete, as a past programme's is.
        assertTrue(playlist, playlist.contains("#EXT-X-ENDLIST"));
        // Playback shows the schedule controls, not the live ones.
        assertTrue(controls(run) instanceof cn.drarito.mobile.tv.fragment.player.PCScheduleFragment);
    }

    @Test
    public void onMobileDataThePlayerAsksAndRestarts() throws Exception {
        // No onWifi here, so the device is on Robolectric's default mobile data.
        AppRun run = channelTab("News and sport");
        ListView list = channelList(run);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(run.followUntil(() -> run.last() instanceof PlayerActivity, 5000));
        // the system's (sticky) connectivity broadcast, which a device delivers as the player registers for it
        run.last().sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // PRestartFragment is the control layer that asks before playing; btn_ok goes on, and the
        // player then gets a proxy source.
        assertTrue(controls(run) instanceof cn.drarito.mobile.tv.fragment.player.PRestartFragment);
        run.last().findViewById(R.id.btn_ok).performClick();
        AbstractPlayer player = player(run);
        assertTrue(source(player).contains("proxy.m3u8"));
    }

    @Test
    public void lockScreenAndSpeedTest() throws Exception {
        onWifi();
        AppRun run = channelTab("News and sport");
        play(run, 0);
        // The lock button swaps the controls for PLockFragment.
        controls(run).getView().findViewById(R.id.pc_mid_menu_lock_btn).performClick();
        assertTrue(run.followUntil(() -> controls(run) instanceof cn.drarito.mobile.tv.fragment.player.PLockFragment, 3000));
        View unlock = controls(run).getView().findViewById(R.id.showLockBtn);
        // A tap on the locked layer shows the unlock button.
        controls(run).getView().performClick();
        assertEquals(View.VISIBLE, unlock.getVisibility());
        // PLAYING is awaited so that unlocking returns to a channel that is playing.
        assertTrue(run.followUntil(() -> VedioManager.getInstance().getStatus() == cn.drarito.framework.vedio.enums.PlayerStatus.PLAYING, 5000));
        unlock.performClick();
        // the controller back on the playing channel shows Pause as it resumes, before its first position tick
        androidx.fragment.app.FragmentManager fragments = ((PlayerActivity) run.last()).getSupportFragmentManager();
        // Tasks run one at a time, at most 100, and stop as soon as the live controls are back and
        // resumed, rather than idling the looper past later updates.
        for (int n = 0; n < 100 && !(fragments.findFragmentByTag("CONTAINER") instanceof cn.drarito.mobile.tv.fragment.player.PCLiveFragment
                && fragments.findFragmentByTag("CONTAINER").isResumed()); n++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        assertTrue(fragments.findFragmentByTag("CONTAINER") instanceof cn.drarito.mobile.tv.fragment.player.PCLiveFragment);
        android.widget.ImageView pause = fragments.findFragmentByTag("CONTAINER").getView().findViewById(R.id.pc_pause_resume_btn);
        // getCreatedFromResId tells which drawable resource the pause button shows.
        assertEquals(R.drawable.player_pause_btn_normal, shadowOf(pause.getDrawable()).getCreatedFromResId());
        controls(run).getView().findViewById(R.id.pc_speed_test_btn).performClick();
        assertTrue(run.followUntil(() -> controls(run) instanceof cn.drarito.mobile.tv.fragment.player.SpeedTestFragment, 3000));
        TextView ip = controls(run).getView().findViewById(R.id.speed_test_ip);
        // The speed test shows the address of the local proxy.
        assertEquals("127.0.0.1", ip.getText().toString());
        // the figures, from the segments the proxy has fetched, refreshed each second
        View speeds = controls(run).getView();
        assertTrue(run.followUntil(() -> {
            for (int id : new int[] {R.id.speed_test_network_speed, R.id.speed_test_start_speed, R.id.speed_test_max_speed, R.id.speed_test_min_speed}) {
                // The pattern matches an empty text, kb or 0kb, each taken as no figure yet, so
                // all four fields must show a real value.
                if (((TextView) speeds.findViewById(id)).getText().toString().matches("0?kb|")) return false;
            }
            return true;
        }, 8000));
    }

    @Test
    public void thePlayersShareSendsTheProgrammesLink() throws Exception {
        onWifi();
        AppRun run = channelTab("News and sport");
        play(run, 0);
        View share = controls(run).getView().findViewById(R.id.player_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // Idling the main looper lets the click's work run, so the started activity is recorded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The share goes out as a chooser whose EXTRA_INTENT is the send intent that carries the
        // link.
        android.content.Intent chooser = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        // The link is the server's web page for channel ch000001 on AppRun.PORT.
        assertEquals("http://127.0.0.1:" + AppRun.PORT + "/web/wap?id=ch000001", send.getStringExtra(android.content.Intent.EXTRA_TEXT));
    }

    @Test
    public void playingReportsToTheReportServer() throws Exception {
        onWifi();
        AppRun run = channelTab("News and sport");
        play(run, 0);
        // A playaction report naming the playing channel must reach the server, and an
        // onlineStatus report must be among the reports as well.
        assertTrue(run.followUntil(() -> server.reports().stream().anyMatch(r -> "playaction".equals(r.getString("path"))
                && "ch000001".equals(r.getString("id"))), 8000));
        assertTrue(server.reports().stream().anyMatch(r -> "onlineStatus".equals(r.getString("path"))));
    }

    /** A JSON report (here the terminal's status) is posted to the report server, and its callback told of the success. */
    @Test
    public void aTerminalStatusReportReachesTheReportServer() throws Exception {
        AppRun run = AppRun.launch();
        // Only the main activity is needed; no login.
        assertNotNull(run.followUntilStarted(MainActivity.class, 20000));
        boolean[] succeeded = {false};
        // The status JSON is posted with the application context, and the callback's flag is the
        // test's only completion signal.
        new cn.drarito.framework.vedio.api.v3.request.bilog.TerminalStatusRetrofitRequest(org.robolectric.RuntimeEnvironment.getApplication(),
                new org.json.JSONObject().put("status", "boot")).request(new cn.drarito.framework.vedio.api.v3.request.IRequest.AbsCallback() {
            @Override
            public void success(cn.drarito.framework.vedio.api.v3.request.IRequest request) {
                succeeded[0] = true;
            }
        });
        assertTrue(run.followUntil(() -> succeeded[0], 5000));
        // The posted JSON itself is among the server's reports.
        assertTrue(server.reports().stream().anyMatch(r -> "boot".equals(r.getString("status"))));
    }

    @Test
    public void aLockedChannelAsksForThePassword() throws Exception {
        onWifi();
        AppRun run = AppRun.launch();
        MainActivity main = LoginTest.startMain(run);
        // Playing a parental channel needs a logged-in account, whose password the dialog then
        // checks.
        LoginTest.login(run, main, "vip", "vip12345");
        assertTrue(run.followUntil(cn.drarito.framework.vedio.api.v3.ItvContext::isLogin, 10000));
        app.dialog.AppPreferences.getInstance(main).setPublicParental(true); // the user's parental control switch
        channelTab(run, "Family");
        ListView list = channelList(run);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // Cinema Classics, parental
        assertTrue(run.followUntil(() -> run.last() instanceof PlayerActivity, 5000));
        // The password dialog is open on entering the player.
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        android.widget.EditText password = ask.findViewById(R.id.edit_input);
        // A wrong password shows parental_check_fail, keeps the dialog open and starts nothing, so
        // getPlayInfo stays null.
        password.setText("wrong1");
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(run.last().getString(R.string.parental_check_fail), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());
        assertEquals(null, VedioManager.getInstance().getPlayInfo());
        // The account's own password closes the dialog and lets playback start.
        password.setText("vip12345");
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(!ask.isShowing());
        // The surface is reported for this player before the wait for ch000004, the Cinema
        // Classics row.
        surfaceCreated(run.last());
        assertTrue(run.followUntil(() -> VedioManager.getInstance().getPlayInfo() != null
                && "ch000004".equals(VedioManager.getInstance().getPlayInfo().getId()), 8000));
    }

    /** Playing starts on ExoPlayer, through the proxy; after an ExoPlayer error the channel plays again on the platform player. */
    @Test
    public void exoPlayerFirstThenThePlatformPlayerAfterAnError() throws Exception {
        onWifi();
        AppRun run = channelTab("News and sport");
        AbstractPlayer player = play(run, 0);
        try {
            // The cast fails with ClassCastException if playback did not start on ExoPlayer.
            ExoMediaPlayer exo = (ExoMediaPlayer) player.mediaPlayer;
            assertTrue(fetch(source(player)).contains("#EXTINF"));
            // An error is handed straight to ExoMediaPlayer's listener method, as if playback had
            // failed.
            exo.onPlayerError(new com.google.android.exoplayer2.ExoPlaybackException(new java.io.IOException("decoder")));
            // A different, non-null media player with a source shows that the channel was started
            // again.
            assertTrue(run.followUntil(() -> player.mediaPlayer != exo && player.mediaPlayer != null && source(player) != null, 10000));
            assertTrue(!(player.mediaPlayer instanceof ExoMediaPlayer) && source(player).contains("proxy.m3u8"));
        } finally {
            // Reset in finally, so later tests in the process start with ExoPlayer enabled,
            // whatever this test did to the static flag.
            config.AppConfig.useExoPlayer = true;
        }
    }

    /** The login heartbeat, every LoginHeartInterval (300 s), keeps the session; when the server has ended it, the app logs off. */
    @Test
    public void loginHeartbeatKeepsTheSessionAndAnEndedOneLogsOff() throws Exception {
        // a new process: the heartbeat's single instance (whose queued run Robolectric dropped after the last test) made again
        java.lang.reflect.Field instance = heartbeat.LoginStatusHeartbeat.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field leaves no heartbeat instance before the launch below.
        instance.set(null, null);
        AppRun run = AppRun.launch();
        LoginTest.startMain(run);
        VodTest.login(run);
        String level = "cn.drarito.api.config.auth.USER_LEVEL";
        // The level is overwritten with none, so a later change shows that the heartbeat reply was
        // applied.
        cn.drarito.framework.vedio.api.v3.ItvContext.setParm(level, "none");
        // Moving the clock on 300 s makes the next heartbeat due.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(300));
        // the heartbeat's answer carries the account, whose level the app takes again
        assertTrue(run.followUntil(() -> !"none".equals(cn.drarito.framework.vedio.api.v3.ItvContext.getParm(level)), 8000));

        // After the server ends the demo user's sessions, the next heartbeat, another 300 s on, is
        // expected to log the app off.
        server.endSessions("demo");
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(300));
        assertTrue(run.followUntil(() -> !cn.drarito.framework.vedio.api.v3.ItvContext.isLogin(), 8000));
    }
}
