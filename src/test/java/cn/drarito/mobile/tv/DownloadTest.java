package cn.drarito.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Gallery;
import android.widget.ListView;

import com.jaldelio.playProxy.OfflineTaskStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import app.dialog.OfflineTaskManager;
import app.report.DownloadRecord;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.framework.vedio.player.manager.VedioManager;
import cn.drarito.mobile.tv.activity.DownloadListActivity;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import replacement.ReplacementServer;

/** Downloads (issue 8): a film's segments come from the server into the task directory; the download list. */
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

    /** The device's active network is Wi-Fi (Robolectric's default is mobile data, on which the player waits). */
    private static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** From the start to the player of the home banner's first film (The Long Voyage, free). */
    private static AppRun toPlayer() {
        wifi();
        AppRun run = AppRun.launch();
        assertTrue(run.followUntil(() -> run.last() instanceof MainActivity, 15000));
        Activity main = run.last();
        Gallery banner = main.findViewById(R.id.home_header_hotlink_gallery);
        assertTrue(run.followUntil(() -> banner.getAdapter() != null && banner.getAdapter().getCount() > 0, 8000));
        // the home goes to the background as the player opens (its banner stops turning)
        new Instrumentation().callActivityOnPause(main);
        banner.getOnItemClickListener().onItemClick(banner, null, 0, 0);
        assertTrue(run.followUntil(() -> run.last() instanceof PlayerActivity, 8000));
        return run;
    }

    /** Asks for the download of the film playing, as the player's download button does (shown in the MPT flavour). */
    private static DownloadRecord download(AppRun run, int bitrateIndex) {
        DownloadRecord[] added = new DownloadRecord[1];
        OfflineTaskManager.getManager(run.last()).addTaskAsync(VedioManager.getInstance().getPlayInfo(), bitrateIndex,
                new OfflineTaskManager.OfflineTaskCallback() {
                    public void success(DownloadRecord record) {
                        added[0] = record;
                    }

                    public void exists(DownloadRecord record) {
                    }

                    public void fail(ItvException error) {
                    }
                });
        assertTrue(run.followUntil(() -> added[0] != null, 8000));
        return added[0];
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

}
