package cn.drarito.mobile.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaldelio.playProxy.OfflineTaskStatus;
import com.jaldelio.playProxy.OfflineTaskStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.dialog.AppPreferences;
import app.dialog.OfflineTaskManager;
import app.report.DownloadRecord;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.framework.vedio.player.manager.VedioManager;
import cn.drarito.mobile.tv.activity.DownloadListActivity;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.offline.OfflinePlayerActivity;
import replacement.ReplacementServer;

/** Downloads: a film's segments come from the server into the task directory; the download list; offline playback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** From the start to the player of the home banner's first film (The Long Voyage, free). */
    private static AppRun toPlayer() {
        LiveTvTest.onWifi();
        AppRun run = AppRun.launch();
        assertTrue(run.followUntil(() -> run.last() instanceof MainActivity, 15000));
        Activity main = run.last();
        Gallery banner = main.findViewById(R.id.home_header_hotlink_gallery);
        assertTrue(run.followUntil(() -> banner.getAdapter() != null && banner.getAdapter().getCount() > 0, 8000));
        // the home goes to the background as the player opens (its banner stops turning)
        new Instrumentation().callActivityOnPause(main);
        banner.getOnItemClickListener().onItemClick(banner, null, 0, 0);
        assertTrue(run.followUntil(() -> run.last() instanceof PlayerActivity, 8000));
        LiveTvTest.surfaceCreated(run.last());
        return run;
    }

    /** Asks for the download of the film playing, as the player's download button does (shown in the MPT flavour). */
    private static DownloadRecord download(AppRun run, int bitrateIndex) {
        return (DownloadRecord) ask(run, bitrateIndex);
    }

    /** The download asked for, or the ItvException it fails with, once the player has handed over the film's address. */
    private static Object ask(AppRun run, int bitrateIndex) {
        OfflineTaskManager manager = OfflineTaskManager.getManager(run.last());
        String id = VedioManager.getInstance().getPlayInfo().getId();
        assertTrue(run.followUntil(() -> manager.getTaskData(id) != null, 8000));
        Object[] outcome = new Object[1];
        manager.addTaskAsync(VedioManager.getInstance().getPlayInfo(), bitrateIndex,
                new OfflineTaskManager.OfflineTaskCallback() {
                    public void success(DownloadRecord record) {
                        outcome[0] = record;
                    }

                    public void exists(DownloadRecord record) {
                    }

                    public void fail(ItvException error) {
                        outcome[0] = error;
                    }
                });
        assertTrue(run.followUntil(() -> outcome[0] != null, 8000));
        return outcome[0];
    }

    /** The download store is static: a test's downloads would stay for the next. */
    @After
    public void noDownloadsLeft() throws InterruptedException {
        AppRun.end();
        com.jaldelio.playProxy.OfflineTaskManager.removeAllTasks(RuntimeEnvironment.getApplication());
    }

    /** Each test starts as a new process of the app would: no download manager yet (a static singleton), which reads its settings. */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        // the stand-in media engine takes any stream, 150 s long (the short films' length)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150000, 0));
        Field manager = OfflineTaskManager.class.getDeclaredField("INSTANCE");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /** From the start through the VOD tab's search to the player of the one film the keyword finds. */
    private static AppRun searchAndPlay(String keyword, String id) {
        LiveTvTest.onWifi();
        AppRun run = VodTest.toMain();
        Activity search = VodTest.searchScreen(run);
        ListView found = search.findViewById(R.id.list_view);
        VodTest.focus(search, R.id.input_keyword);
        ((TextView) search.findViewById(R.id.input_keyword)).setText(keyword);
        search.findViewById(R.id.search_action).performClick();
        assertTrue(run.followUntil(() -> found.getCount() == 1, 5000));
        found.performItemClick(null, 0, 0);
        assertTrue(run.followUntil(() -> run.last() instanceof PlayerActivity, 8000));
        LiveTvTest.surfaceCreated(run.last());
        assertEquals(id, VedioManager.getInstance().getPlayInfo().getId());
        return run;
    }

    /** The download list with its one row laid out. */
    private static ListView listRows(AppRun run) {
        Activity list = run.open(new Intent(run.last(), DownloadListActivity.class));
        ListView rows = list.findViewById(R.id.myfavorite_content_viewpager_list);
        assertTrue(run.followUntil(() -> rows.getChildCount() == 1, 3000));
        return rows;
    }

    @Test
    public void downloadStoresTheSegmentsAndTheListDeletesThem() {
        AppRun run = toPlayer();
        DownloadRecord record = download(run, 0);
        assertEquals("vod00001", record.getGuid());
        assertTrue(run.followUntil(() -> record.getTask().getTsDownloadedNum() >= 3, 8000));
        File dir = new File(OfflineTaskStore.getTaskDir(record.getTask()));
        // stored without extension, as the offline playlist plays them; the first is the server's segment 0
        assertTrue(new File(dir, "0_0000000000_10_0").length() > 0);
        assertEquals(540, record.getTask().getTsTotalNum());

        Activity list = run.open(new Intent(run.last(), DownloadListActivity.class));
        run.follow(1200);
        ListView rows = list.findViewById(R.id.myfavorite_content_viewpager_list);
        assertEquals(1, rows.getCount());
        list.findViewById(R.id.download_edit).performClick();
        list.findViewById(R.id.btn_select_all).performClick();
        list.findViewById(R.id.btn_delete).performClick();
        run.follow(200);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.follow(500);
        assertTrue(OfflineTaskManager.getManager(list).getAllTask().isEmpty());
        assertFalse(dir.exists());
    }

    /** The running row shows its progress, the list free and used space; in edit mode one tapped row is deleted with its files. */
    @Test
    public void theListShowsProgressAndSpaceAndDeletesTheSelectedTask() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
        AppRun run = toPlayer();
        DownloadRecord record = download(run, 0);
        File dir = new File(OfflineTaskStore.getTaskDir(record.getTask()));
        ListView rows = listRows(run);
        Activity list = run.last();
        // the list redraws the running row each second
        assertTrue(run.followUntil(() -> ((ProgressBar) rows.getChildAt(0).findViewById(R.id.download_progress)).getProgress() > 0, 15000));
        // 500 free blocks of 4 KiB; the film's low variant, 540 segments of 12 packets (TOTALSIZE in the master playlist)
        assertTrue(VodTest.text(list, R.id.freeText).contains(" 1.95 MB "));
        assertTrue(VodTest.text(list, R.id.fileText).contains(" 1.22 MB "));

        list.findViewById(R.id.download_edit).performClick();
        rows.getChildAt(0).performClick();
        list.findViewById(R.id.btn_delete).performClick();
        run.follow(200);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.follow(500);
        assertTrue(OfflineTaskManager.getManager(list).getAllTask().isEmpty());
        assertFalse(dir.exists());
        assertEquals(View.VISIBLE, list.findViewById(R.id.download_nodata).getVisibility());
    }

    /** With the Wi-Fi-only setting on (the MPT flavour's My TV row saves it), nothing comes over mobile data; on Wi-Fi it does. */
    @Test
    public void wifiOnlyHoldsTheDownloadOnMobileData() {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveBooleanSP(AppPreferences.WIFI_ONLY_KEY, true);
        AppRun run = toPlayer();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        DownloadRecord record = download(run, 0);
        listRows(run);
        assertEquals(run.last().getString(R.string.wifi_only_tips), ShadowToast.getTextOfLatestToast());
        run.follow(2500);
        assertEquals(0, record.getTask().getTsDownloadedNum());
        LiveTvTest.onWifi();
        assertTrue(run.followUntil(() -> record.getTask().getTsDownloadedNum() > 0, 10000));
    }

    /** The player's platform player (private; the stand-in media engine's shadow tells its source and position). */
    private static MediaPlayer platformPlayer(Activity player) throws ReflectiveOperationException {
        Field field = OfflinePlayerActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(player);
    }

    /** A finished download (a short film) opens from the list in the offline player, which plays it through the local proxy. */
    @Test
    public void aFinishedDownloadPlaysThroughTheLocalProxyWithSeekAndSkips() throws Exception {
        AppRun run = searchAndPlay("paper boats", "vod00004");
        DownloadRecord record = download(run, 0);
        assertTrue(run.followUntil(() -> record.getTask().getStatus() == OfflineTaskStatus.finished, 15000));
        listRows(run).getChildAt(0).performClick();
        assertTrue(run.followUntil(() -> run.last() instanceof OfflinePlayerActivity, 5000));
        Activity player = run.last();
        // the window's surface comes up, as a device's display makes it
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf((SurfaceView) player.findViewById(R.id.surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        SeekBar seek = player.findViewById(R.id.pc_vod_seek);
        assertTrue(run.followUntil(() -> seek.getMax() == 150, 8000));
        MediaPlayer mp = platformPlayer(player);
        Field dataSource = DataSource.class.getDeclaredField("dataSource");
        dataSource.setAccessible(true);
        String source = (String) dataSource.get(Shadows.shadowOf(mp).getDataSource());
        assertTrue(source, source.startsWith("http://127.0.0.1:") && source.contains("/m3u8offline"));
        // the proxy's playlist: the 15 stored segments, served by the proxy itself from the task's files
        List<String> playlist = List.of(LiveTvTest.fetch(source).split("\n"));
        assertEquals(15, playlist.stream().filter(line -> line.startsWith("#EXTINF:")).count());
        String segment = playlist.get(playlist.indexOf(playlist.stream().filter(line -> line.startsWith("#EXTINF:")).findFirst().get()) + 1);
        assertTrue(segment, segment.startsWith("http://127.0.0.1:"));
        try (InputStream in = new URL(segment).openStream()) {
            File first = new File(OfflineTaskStore.getTaskDir(record.getTask()), "0_0000000000_10_0");
            assertArrayEquals(Files.readAllBytes(first.toPath()), in.readAllBytes());
        }

        player.findViewById(R.id.next_10_seconds_btn).performClick();
        assertTrue(run.followUntil(() -> mp.getCurrentPosition() >= 10000 && seek.getProgress() >= 10, 3000));
        assertTrue("" + mp.getCurrentPosition(), mp.getCurrentPosition() < 15000);
        run.follow(1000); // a second tap within a second counts as a double tap
        player.findViewById(R.id.last_10_seconds_btn).performClick();
        assertTrue(run.followUntil(() -> mp.getCurrentPosition() < 5000, 3000));
        // a drag of the seek bar to 2:00 seeks once the finger rests
        Shadows.shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 120, true);
        assertTrue(run.followUntil(() -> mp.getCurrentPosition() >= 120000, 3000));
        assertTrue(mp.isPlaying());
    }

    /** The server gives the film's copyright end (2024-06-30): the app refuses its download. */
    @Test
    public void aFilmWhoseCopyrightEndedIsNotDownloaded() {
        AppRun run = searchAndPlay("summer fair", "vod00005");
        Object refused = ask(run, 0);
        assertEquals(202057, ((ItvException) refused).getDisplayCode());
    }

    /** The operator ends a downloaded film's copyright; the app learns it as the film plays again, and the download no longer plays. */
    @Test
    public void aDownloadWhoseCopyrightEndedIsNotPlayed() {
        AppRun run = searchAndPlay("paper boats", "vod00004");
        DownloadRecord record = download(run, 0);
        assertTrue(run.followUntil(() -> record.getTask().getStatus() == OfflineTaskStatus.finished, 15000));
        server.endCopyright("vod00004", "2024-06-30");
        try {
            // the app started again (its login drops the cached play addresses), the film played again
            AppRun again = searchAndPlay("paper boats", "vod00004");
            assertTrue(again.followUntil(() -> record.getPlayTimeOut() > 0, 8000));
            listRows(again).getChildAt(0).performClick();
            again.follow(1000);
            assertFalse(again.last() instanceof OfflinePlayerActivity);
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(dialog.getContext().getString(R.string.copyright_expired),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        } finally {
            server.endCopyright("vod00004", null);
        }
    }
}
