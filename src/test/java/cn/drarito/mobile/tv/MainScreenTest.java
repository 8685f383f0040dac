/*
 * Launches the app against a replacement server started once for the class, and reaches the main
 * screen through LoginTest.startMain. It checks that each bottom tab's label matches its string
 * resource. It then switches through home, channel, VOD and My TV, waiting up to 10 seconds each
 * for that tab's fragment to be current and its data loaded. Before each test the clock is put in
 * step, and after it the run is ended.
 */
package cn.drarito.mobile.tv;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.fragment.ChannelFragment;
import cn.drarito.mobile.tv.fragment.HomeFragment;
import cn.drarito.mobile.tv.fragment.MyTvFragment;
import cn.drarito.mobile.tv.fragment.VODFragment;
import replacement.ReplacementServer;

/** The main screen's tabs open their fragments with the server's data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class MainScreenTest {
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void clockInStep() {
        AppRun.clockInStep();
    }

    @After
    public void endRun() throws InterruptedException {
        AppRun.end();
    }

    /**
     * Page count of the pager on screen, or 0 when there is no pager or no adapter yet, so the
     * waits can poll it before a fragment has loaded.
     */
    private static int pages(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    @Test
    public void tabsOpenTheirFragmentsWithTheServersData() {
        AppRun run = AppRun.launch();
        MainActivity main = LoginTest.startMain(run);
        // each tab shows its word
        int[][] tabs = {{R.id.radio_home, R.string.main_tab_home}, {R.id.radio_channel, R.string.main_tab_channel},
                {R.id.radio_vod, R.string.main_tab_vod}, {R.id.radio_myitv, R.string.main_tab_mytv}};
        for (int[] tab : tabs) {
            String word = ((TextView) main.findViewById(tab[0])).getText().toString();
            // The shown word is the assertion message; it must be non-empty and equal to the tab's
            // string resource.
            assertTrue(word, !word.isEmpty() && word.equals(main.getString(tab[1])));
        }
        // home: the hot links (the list's header gallery) and the recommendation groups below them
        ListView groups = main.findViewById(R.id.home_group_list);
        assertTrue(run.followUntil(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > 1, 10000));
        // Row 0 is the list's header, built from the adapter to reach its gallery.
        View header = groups.getAdapter().getView(0, null, groups);
        AdapterView<?> hotLinks = header.findViewById(R.id.home_header_hotlink_gallery);
        assertTrue(run.followUntil(() -> hotLinks.getAdapter() != null && hotLinks.getAdapter().getCount() > 0, 10000));
        // No tab has been clicked yet, so home must be the fragment shown at start.
        assertTrue(main.getFragment() instanceof HomeFragment);

        main.findViewById(R.id.radio_channel).performClick();
        // Channel, and VOD below, are ready once their fragment is current and its pager has at
        // least one page.
        assertTrue(run.followUntil(() -> main.getFragment() instanceof ChannelFragment && pages(main) > 0, 10000));

        main.findViewById(R.id.radio_vod).performClick();
        assertTrue(run.followUntil(() -> main.getFragment() instanceof VODFragment && pages(main) > 0, 10000));

        main.findViewById(R.id.radio_myitv).performClick();
        assertTrue(run.followUntil(() -> {
            Fragment tab = main.getFragment();
            // library_list is counted only while My TV is the current fragment, so a list from
            // another tab can't satisfy the wait.
            ListView rows = tab instanceof MyTvFragment ? main.findViewById(R.id.library_list) : null;
            return rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() > 0;
        }, 10000));
    }
}
