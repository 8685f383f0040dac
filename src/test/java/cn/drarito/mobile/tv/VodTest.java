/*
 * Exercises the VOD screens against the fixed catalog of the replacement server shared by the
 * class. Each test launches the app and waits for MainActivity, then walks the UI through helpers
 * that chain: main screen, VOD tab, group, film detail, search screen, login. Each helper waits
 * with followUntil until the next screen's data is present before returning it. The assertions
 * cover catalog names, the Intents started for the player and for sharing, dialog text, and the
 * player's time and subtitles. Some tests also use LiveTvTest's helpers for Wi-Fi, the player and
 * its controls.
 */
package cn.drarito.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.framework.vedio.enums.UserAction;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.SearchActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;
import cn.drarito.mobile.tv.model.AccountStore;
import replacement.ReplacementServer;

/** Video on demand: the VOD tab, a film's detail page, playing and resuming, share, search. */
@RunWith(RobolectricTestRunner.class)
public class VodTest {
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }


    /**
     * Runs AppRun.clockInStep before every test, so each one starts from the same clock setup.
     */
    @Before
    public void keepClockInStep() {
        AppRun.clockInStep();
    }

    @After
    public void endRun() throws InterruptedException {
        AppRun.end();
    }

    /**
     * Fails unless MainActivity is the front activity within 15 s of launch.
     */
    static AppRun toMain() {
        AppRun run = AppRun.launch();
        assertTrue(run.followUntil(() -> run.last() instanceof MainActivity, 15000));
        return run;
    }

    /** The VOD tab, its group grid filled. */
    static Activity vodTab(AppRun run) {
        Activity main = run.last();
        // Clicks the tab's radio button, then waits up to 8 s because the grid fills only once the
        // groups come back from the server.
        main.findViewById(R.id.radio_vod).performClick();
        assertTrue(run.followUntil(() -> {
            GridView grid = main.findViewById(R.id.gridViewVodSecondLevel);
            return grid != null && grid.getCount() > 0;
        }, 8000));
        return main;
    }

    /** Taps the group at the position in the grid; returns the film list of the page shown. */
    static ListView openGroup(AppRun run, Activity main, int position) {
        GridView grid = main.findViewById(R.id.gridViewVodSecondLevel);
        // The view passed is null, so only the position and id reach the grid's item-click
        // handling.
        grid.performItemClick(null, position, position);
        ViewPager pager = main.findViewById(R.id.pager);
        assertTrue(run.followUntil(() -> {
            // The film list is looked up inside the ViewPager, and findViewById returns the first
            // match it finds there.
            ListView l = pager.findViewById(R.id.list_view);
            return l != null && l.getCount() > 0;
        }, 8000));
        return pager.findViewById(R.id.list_view);
    }

    /** Taps the detail button of the row; returns the detail page once loaded. */
    static Activity openDetail(AppRun run, ListView list, int row) {
        // Builds a fresh row view so its detail button can be clicked even if the list was never
        // laid out.
        View view = list.getAdapter().getView(row, null, list);
        view.findViewById(R.id.list_item_btn_detail).performClick();
        assertTrue(run.followUntil(() -> run.last() instanceof VODDetailActivity, 5000));
        Activity detail = run.last();
        // Waiting for the director text shows that the detail data has loaded, not just that the
        // activity started.
        assertTrue(run.followUntil(() -> ((TextView) detail.findViewById(R.id.director)).getText().length() > 0, 5000));
        return detail;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void vodTabShowsGroupsInAGridAndFilmsInAList() {
        AppRun run = toMain();
        Activity main = vodTab(run);
        GridView grid = main.findViewById(R.id.gridViewVodSecondLevel);
        // Fixed catalog: Movies then Series at the top level; Movies opens on two sub-groups, the
        // first being Adventure, which lists two films.
        assertEquals("Movies", ((GroupInfo) grid.getItemAtPosition(0)).getName());
        assertEquals("Series", ((GroupInfo) grid.getItemAtPosition(1)).getName());
        ListView films = openGroup(run, main, 0);
        RadioGroup tabs = main.findViewById(R.id.group);
        assertEquals(2, tabs.getChildCount());
        assertEquals("Adventure", ((RadioButton) tabs.getChildAt(0)).getText().toString().trim());
        assertEquals("Movies", text(main, R.id.titleText));
        assertEquals(2, films.getCount());
        assertEquals("The Long Voyage", ((VedioDetailInfo) films.getItemAtPosition(0)).getName());
        assertEquals("Mountain Road", ((VedioDetailInfo) films.getItemAtPosition(1)).getName());
    }

    /** The VOD tab opened with a three-level catalog: its list of groups, once filled. */
    private static ListView threeLevelGroups(AppRun run, Activity main) {
        // A VOD_LEVEL of "3", set before the tab opens, makes the tab start with a list of groups
        // instead of the grid.
        ItvContext.setParm("cn.drarito.api.config.parm.VOD_LEVEL", "3");
        main.findViewById(R.id.radio_vod).performClick();
        assertTrue(run.followUntil(() -> {
            ListView list = main.findViewById(R.id.list_view_second_level);
            return list != null && list.getCount() > 0;
        }, 8000));
        return main.findViewById(R.id.list_view_second_level);
    }

    @Test
    public void threeLevelCatalogStartsWithAListOfGroups() {
        AppRun run = toMain();
        Activity main = run.last();
        ListView groups = threeLevelGroups(run, main);
        assertEquals(View.VISIBLE, groups.getVisibility());
        // Choosing the first group hides the group list within 100 ms and titles the screen with
        // that group.
        groups.performItemClick(null, 0, 0);
        run.follow(100);
        assertEquals(View.GONE, groups.getVisibility());
        assertEquals("Movies", text(main, R.id.titleText));
        // Grid position 1 under Movies is Mystery, so the title becomes "Movies-Mystery".
        ListView films = openGroup(run, main, 1);
        assertEquals("Movies-Mystery", text(main, R.id.titleText));
        assertEquals("Midnight Garden", ((VedioDetailInfo) films.getItemAtPosition(0)).getName());
    }

    /**
     * Signing in on a film's page (to keep it as a favourite) changes the account, so coming back reloads the VOD tab:
     * with three levels and the pager showing, that is the group chosen (Documentaries, Nature: its Oceans and Mountains).
     */
    @Test
    public void threeLevelCatalogReloadsTheChosenGroupWhenTheAccountChanged() {
        // a user who logged off before: each return to the main screen checks whether the account changed
        AccountStore.logoffActiveAccount(RuntimeEnvironment.getApplication());
        AppRun run = toMain();
        Activity main = run.last();
        ListView groups = threeLevelGroups(run, main);
        // Group index 2 is Documentaries; grid position 0 under it is Nature, as the title check
        // confirms.
        groups.performItemClick(null, 2, 2);
        run.follow(100);
        Activity detail = openDetail(run, openGroup(run, main, 0), 0);
        assertEquals("Documentaries-Nature", text(main, R.id.titleText));
        // Keeping a favourite needs an account, so the login dialog shows; signIn fills it in and
        // waits for it to close.
        detail.findViewById(R.id.btn_favorite).performClick();
        run.follow(300);
        signIn(run);
        // Leaving the detail page and going back to main runs the account-changed check that
        // reloads the tab.
        detail.findViewById(R.id.btn_back).performClick();
        run.back(main);
        View reload = main.findViewById(R.id.reload);
        // Waits for either the group list or the reload prompt, then asserts that the prompt
        // stayed hidden, so a failed reload gets its own message.
        assertTrue(run.followUntil(() -> groups.getVisibility() == View.VISIBLE || reload.getVisibility() == View.VISIBLE, 8000));
        assertEquals("the reload prompt", View.GONE, reload.getVisibility());
        // After the reload the list holds Nature's two children, not the top-level groups.
        assertEquals(2, groups.getCount());
        assertEquals("Oceans", ((GroupInfo) groups.getItemAtPosition(0)).getName());
        assertEquals("Mountains", ((GroupInfo) groups.getItemAtPosition(1)).getName());
    }

    @Test
    public void detailPageShowsTheFilm() {
        AppRun run = toMain();
        Activity detail = openDetail(run, openGroup(run, vodTab(run), 0), 0);
        assertEquals("The Long Voyage", text(detail, R.id.detail_name));
        assertTrue(text(detail, R.id.director).contains("Carl Mast"));
        assertTrue(text(detail, R.id.actor).contains("Ann Sailor, Bob Deck"));
        assertEquals("A ship, a storm and a crew that will not give up.", text(detail, R.id.desc_content));
    }

    @Test
    public void seriesDetailListsEpisodesAndPlaysTheChosenOne() {
        AppRun run = toMain();
        Activity detail = openDetail(run, openGroup(run, vodTab(run), 1), 0);
        assertEquals("Harbour Lights", text(detail, R.id.detail_name));
        RecyclerView episodes = detail.findViewById(R.id.recyclerView);
        assertTrue(run.followUntil(() -> episodes.getAdapter() != null, 5000));
        assertEquals(4, episodes.getAdapter().getItemCount());
        // A RecyclerView creates view holders only once it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        episodes.measure(1080, 1920);
        episodes.layout(0, 0, 1080, 1920);
        episodes.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // Adapter position 1 is the second episode, so its id ends in "e02".
        assertEquals("ser00001e02", ((VedioBaseInfo) play.getSerializableExtra("PARM_VEDIO")).getId());
    }

    @Test
    public void shareSendsTheFilmsLink() {
        AppRun run = toMain();
        Activity detail = openDetail(run, openGroup(run, vodTab(run), 0), 1);
        detail.findViewById(R.id.vod_detaiil_share_btn).performClick();
        // Share starts a chooser; the ACTION_SEND Intent itself is the chooser's EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://127.0.0.1:" + AppRun.PORT + "/web/wap?id=vod00003", send.getStringExtra(Intent.EXTRA_TEXT));
        // the link's own query is kept: a bare flag, an empty value, a value holding "="
        String wap = ItvContext.getParm("cn.drarito.api.config.param.WAP_URL");
        ItvContext.setParm("cn.drarito.api.config.param.WAP_URL", wap + "?hd&lang=&sig=a2V5=");
        try {
            detail.findViewById(R.id.vod_detaiil_share_btn).performClick();
            send = Shadows.shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // Compared as sets, so the order of the query parameters does not matter; the text
            // after the first "?" is split on "&".
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("hd", "lang=", "sig=a2V5=", "id=vod00003")),
                    new java.util.HashSet<>(java.util.Arrays.asList(send.getStringExtra(Intent.EXTRA_TEXT).split("\\?")[1].split("&"))));
        } finally {
            // Restored in finally, because the parameter lives in ItvContext and would otherwise
            // reach later tests.
            ItvContext.setParm("cn.drarito.api.config.param.WAP_URL", wap);
        }
    }

    /** Logs in as demo through the My TV tab's login button and dialog; returns the main screen. */
    static Activity login(AppRun run) {
        Activity main = run.last();
        main.findViewById(R.id.radio_myitv).performClick();
        // The short follows give the My TV tab and then the login dialog time to appear before
        // they are used.
        run.follow(200);
        main.findViewById(R.id.myitv_login_btn).performClick();
        run.follow(200);
        signIn(run);
        run.follow(300);
        return run.last();
    }

    /** Signs in as demo in the login dialog shown last. */
    static void signIn(AppRun run) {
        // Only the newest dialog is filled in; the test then waits for the app to be logged in
        // with these credentials.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.login_username_edit)).setText("demo");
        ((TextView) dialog.findViewById(R.id.login_password_edit)).setText("demo123");
        dialog.findViewById(R.id.login_button).performClick();
        // Done only when the app reports a login and the dialog has also closed.
        assertTrue(run.followUntil(() -> ItvContext.isLogin() && !dialog.isShowing(), 8000));
    }

    @Test
    public void resumingAFilmAsksToContinueFromTheBookmark() {
        LiveTvTest.onWifi();
        AppRun run = toMain();
        login(run);
        Activity detail = openDetail(run, openGroup(run, vodTab(run), 0), 0);
        VedioDetailInfo film = (VedioDetailInfo) detail.getIntent().getSerializableExtra("vodInfo");
        // Records a history entry at 1234 for the film straight through the request class; the
        // prompt later ends in "20:34", since 1234 seconds is 20 minutes 34 seconds.
        new ViewHistoryRetrofitRequest(UserAction.ADD, null, film, 1234).request(null);
        // Gives the history request 500 ms to finish before play is pressed.
        run.follow(500);
        detail.findViewById(R.id.btn_play).performClick();
        assertTrue(run.followUntil(() -> run.last() instanceof PlayerActivity, 5000));
        assertTrue(run.followUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 8000));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) prompt.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.endsWith("20:34"));
    }

    /** A film plays on ExoPlayer and its time moves; leaving the player keeps the position, and playing again resumes there. */
    @Test
    public void aFilmsTimeMovesAndPlayingAgainResumesWhereItWasLeft() {
        LiveTvTest.onWifi();
        AppRun run = toMain();
        login(run);
        Activity detail = openDetail(run, openGroup(run, vodTab(run), 0), 1);
        detail.findViewById(R.id.btn_play).performClick();
        // screen stays null unless the player uses ExoMediaPlayer, so the assertNotNull fails on
        // any other player.
        Activity screen = LiveTvTest.player(run).mediaPlayer instanceof com.jaldelio.playProxy.ExoMediaPlayer ? run.last() : null;
        assertNotNull(screen);
        TextView shown = LiveTvTest.controls(run).getView().findViewById(R.id.pc_start_time_txt);
        // Waits up to 8 s for the elapsed time to read from 1 to 9 seconds, which shows playback
        // is moving.
        assertTrue(run.followUntil(() -> shown.getText().toString().matches("00:00:0[1-9]"), 8000));
        // a minute passes: the device's clocks (uptime, and the wall time the app's Clock reads)
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(60));
        // Dividing the Clock's value by 1000 and adding 60 moves the app's wall time on by the
        // same minute as the uptime jump.
        time.Clock.correction(time.Clock.toLong() / 1000 + 60);
        // The elapsed time must move from 00:00:0x to 00:01:0x; the assertion message shows what
        // was actually displayed.
        assertTrue(shown.getText().toString(), run.followUntil(() -> shown.getText().toString().startsWith("00:01:0"), 5000));
        screen.onBackPressed();
        assertTrue(run.followUntil(() -> screen.isFinishing(), 3000));
        // Gives the finished player a second before play is pressed again.
        run.follow(1000);
        detail.findViewById(R.id.btn_play).performClick();
        assertTrue(run.followUntil(() -> run.last() != screen && run.last() instanceof PlayerActivity, 5000));
        assertTrue(run.followUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 8000));
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The resume prompt must end in a time from 01:00 to 01:09, the position where the first
        // player was left.
        assertTrue(message, message.matches(".*01:0\\d"));
    }

    /** The search screen from the VOD tab's search button, its hot list shown. */
    static Activity searchScreen(AppRun run) {
        vodTab(run).findViewById(R.id.btn_search).performClick();
        assertTrue(run.followUntil(() -> run.last() instanceof SearchActivity, 5000));
        Activity search = run.last();
        assertTrue(run.followUntil(() -> ((ListView) search.findViewById(R.id.list_view)).getCount() > 0, 5000));
        return search;
    }

    /** Gives the view the input focus, as a touch on a device does (Robolectric's activity keeps its own focus field). */
    static void focus(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.requestFocus();
        Shadows.shadowOf(activity).setCurrentFocus(view);
    }

    @Test
    public void searchShowsTheHotListThenMatchesAndPlaysAResult() {
        AppRun run = toMain();
        Activity search = searchScreen(run);
        ListView list = search.findViewById(R.id.list_view);
        assertEquals("Midnight Garden", ((VedioDetailInfo) list.getItemAtPosition(0)).getName());
        assertEquals(3, list.getCount());
        focus(search, R.id.input_keyword);
        ((TextView) search.findViewById(R.id.input_keyword)).setText("pier");
        search.findViewById(R.id.search_action).performClick();
        // The list keeps the 3 hot items until the results come in, so a different count marks the
        // search reply; "pier" matches Harbour Lights.
        assertTrue(run.followUntil(() -> list.getVisibility() == View.VISIBLE && list.getCount() != 3, 5000));
        assertEquals("Harbour Lights", ((VedioDetailInfo) list.getItemAtPosition(0)).getName());
        list.performItemClick(null, 0, 0);
        Intent play = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // A search result plays the series itself, id "ser00001", not one of its episodes.
        assertEquals("ser00001", ((VedioBaseInfo) play.getSerializableExtra("PARM_VEDIO")).getId());
    }

    @Test
    public void searchWithNoKeywordSaysSoAndSendsNothing() {
        AppRun run = toMain();
        Activity search = searchScreen(run);
        search.findViewById(R.id.search_action).performClick();
        // The toast is read at once, with no follow, and the list still holds the 3 hot items
        // afterwards.
        assertEquals(search.getString(R.string.search_keyword_null), ShadowToast.getTextOfLatestToast());
        assertEquals(3, ((ListView) search.findViewById(R.id.list_view)).getCount());
    }

    @Test
    public void searchWithNoMatchOrOnlySpacesShowsNoData() {
        AppRun run = toMain();
        Activity search = searchScreen(run);
        focus(search, R.id.input_keyword);
        // Both a word the catalog lacks and a keyword of spaces only must show the no-data view,
        // so spaces are not handled like the empty keyword, which only shows a toast.
        for (String keyword : new String[] {"zebra", "   "}) {
            ((TextView) search.findViewById(R.id.input_keyword)).setText(keyword);
            search.findViewById(R.id.search_action).performClick();
            assertTrue(run.followUntil(() -> search.findViewById(R.id.no_data).getVisibility() == View.VISIBLE, 5000));
        }
    }

    @Test
    public void subtitleChoiceListsTheTracksAndShowsTheChosenOnesCues() {
        LiveTvTest.onWifi();
        AppRun run = toMain();
        openDetail(run, openGroup(run, vodTab(run), 0), 0).findViewById(R.id.btn_play).performClick();
        assertTrue(run.followUntil(() -> run.last() instanceof PlayerActivity, 5000));
        Activity player = run.last();
        View button = player.findViewById(R.id.play_subtitle_btn);
        // Waits up to 8 s for the subtitle button to become visible before clicking it.
        assertTrue(run.followUntil(() -> button.getVisibility() == View.VISIBLE, 8000));
        button.performClick();
        ListView tracks = player.findViewById(R.id.subtitle_listview);
        assertEquals(View.VISIBLE, tracks.getVisibility());
        // Three tracks, with "Default" first and the French track at index 2.
        assertEquals(3, tracks.getCount());
        assertEquals("Default", ((SubtitleInfo) tracks.getItemAtPosition(0)).getLanguageName());
        assertEquals("Fran\u00e7ais", ((SubtitleInfo) tracks.getItemAtPosition(2)).getLanguageName());
        tracks.performItemClick(null, 2, 2);
        TextView cue = player.findViewById(R.id.subTitleTV);
        // Picking the French track shows its cue within 8 s and closes the track list.
        assertTrue(run.followUntil(() -> "Tout le monde sur le pont !".equals(cue.getText().toString()), 8000));
        assertEquals(View.GONE, tracks.getVisibility());
        button.performClick();
        // Picking "Default" at index 0 must clear the shown cue.
        tracks.performItemClick(null, 0, 0);
        assertTrue(run.followUntil(() -> cue.getText().length() == 0, 5000));
    }

    @Test
    public void subRipParserKeepsTheValidCuesInTimeOrder() throws Exception {
        // The fixture lists cue 2 before cue 1, writes one time with a dot as "05.5", has cue 3
        // end before it starts and gives cue 4 only spaces, all with CRLF line ends.
        String srt = "2\r\n00:00:05.5 --> 00:00:07,000\r\nSecond\r\nline two\r\n\r\n1\r\n00:00:01,000 --> 00:00:03,000\r\nFirst\r\n\r\n"
                + "3\r\n00:00:09,000 --> 00:00:08,000\r\nBackwards\r\n\r\n4\r\n00:00:10,000 --> 00:00:11,000\r\n  \r\n";
        // The text is encoded as UTF-16 and the parser is given "unicode" as the charset name.
        java.util.List<app.subtitle.SubtitleCue> cues = new app.parser.DefaultSubtitleParser().parser(
                new java.io.ByteArrayInputStream(srt.getBytes(java.nio.charset.StandardCharsets.UTF_16)), "unicode");
        // Only two cues remain: cue 3 ends before it starts and cue 4 has only blank text. The
        // rest come back sorted by start time, 1000 then 5500, with "05.5" read as 5500 ms and the
        // two lines of a cue joined by "\n".
        assertEquals(2, cues.size());
        assertEquals(new app.subtitle.SubtitleCue(1000, 3000, "First"), cues.get(0));
        assertEquals(new app.subtitle.SubtitleCue(5500, 7000, "Second\nline two"), cues.get(1));
    }
}
