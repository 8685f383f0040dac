/*
 * Robolectric tests drive the app's My TV favourites and viewing-history screens against a local
 * ReplacementServer that is started once for the class. Each test reaches the main screen and the
 * VOD tab through VodTest helpers. It seeds entries either through the UI or by sending
 * ViewHistoryRetrofitRequest and FavoriteRetrofitRequest calls directly, then opens a list with
 * openMyTvRow and checks its rows. Waits on server replies are explicit follow or followUntil
 * calls with timeouts on the AppRun. Deletes go through edit mode or a long press, and each is
 * confirmed on the dialog's positive button.
 */
package cn.drarito.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.appcompat.app.AlertDialog;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.request.epg.FavoriteRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.framework.vedio.enums.DataType;
import cn.drarito.framework.vedio.enums.UserAction;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.FavoriteActivity;
import cn.drarito.mobile.tv.activity.ViewHistoryActivity;
import replacement.ReplacementServer;

/** Favourites and view history, as the My TV tab opens them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * One server serves the whole class: startServer starts it before the first test and
     * stopServer stops it after the last.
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

    @Before
    public void keepClockInStep() {
        // Called before each test, ahead of the VodTest.toMain call in every test body.
        AppRun.clockInStep();
    }

    @After
    public void endRun() throws InterruptedException {
        // Runs after each test; AppRun.end can throw InterruptedException, so the hook declares
        // it.
        AppRun.end();
    }

    /** Opens the My TV row at the position (0 history, 1 favourites) from the main screen; returns its list once filled. */
    static Activity openMyTvRow(AppRun run, Activity main, int row, Class<? extends Activity> type) {
        // library_list is not there at once when the tab is clicked, so the lookup is retried for
        // up to 3 seconds before it is read.
        main.findViewById(R.id.radio_myitv).performClick();
        assertTrue(run.followUntil(() -> main.findViewById(R.id.library_list) != null, 3000));
        ListView rows = main.findViewById(R.id.library_list);
        // The row view comes from the adapter and is passed with row as both position and id, so
        // the item-click listener gets the same call a tap would make; row 0 opens history and row
        // 1 opens favourites.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        // The opened screen is recognised by class as the run's latest activity, and returning it
        // lets callers look up its list.
        assertTrue(run.followUntil(() -> type.isInstance(run.last()), 5000));
        return run.last();
    }

    @Test
    public void favouriteAddedOnTheDetailPageIsListedAndEditModeDeletesIt() {
        AppRun run = VodTest.toMain();
        VodTest.login(run);
        Activity detail = VodTest.openDetail(run, VodTest.openGroup(run, VodTest.vodTab(run), 0), 0);
        View favourite = detail.findViewById(R.id.btn_favorite);
        // The star's tag holds its favourite state; waiting for FALSE before clicking makes the
        // click an add, then TRUE is awaited.
        assertTrue(run.followUntil(() -> Boolean.FALSE.equals(favourite.getTag()), 5000));
        favourite.performClick();
        assertTrue(run.followUntil(() -> Boolean.TRUE.equals(favourite.getTag()), 5000));
        // The entry second from the end of run.reached is the main activity under the detail
        // screen; run.last() here would be the detail page itself.
        Activity main = run.reached.get(run.reached.size() - 2);
        Activity favourites = openMyTvRow(run, main, 1, FavoriteActivity.class);
        ListView list = favourites.findViewById(R.id.myfavorite_content_viewpager_list);
        assertTrue(run.followUntil(() -> list.getCount() > 0, 5000));
        // Row 0 of the first group is the film just added, so it must head the favourites list.
        assertEquals("The Long Voyage", ((VedioDetailInfo) list.getItemAtPosition(0)).getName());
        // Edit mode, select all and delete lead to the confirmation dialog, whose positive button
        // is pressed next.
        favourites.findViewById(R.id.title_edit).performClick();
        favourites.findViewById(R.id.btn_select_all).performClick();
        favourites.findViewById(R.id.btn_delete).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Half a second lets the delete request and its reply run before the count is checked.
        run.follow(500);
        assertEquals(0, list.getCount());
    }

    @Test
    public void playedFilmIsInTheViewHistory() {
        // Wi-Fi first, or the player would stop to ask about mobile data, as
        // onMobileDataThePlayerAsksAndRestarts shows.
        LiveTvTest.onWifi();
        AppRun run = VodTest.toMain();
        VodTest.login(run);
        // Kept before the detail page opens, because openMyTvRow needs the main activity after the
        // player has closed.
        Activity main = run.last();
        Activity detail = VodTest.openDetail(run, VodTest.openGroup(run, VodTest.vodTab(run), 0), 1);
        detail.findViewById(R.id.btn_play).performClick();
        run.follow(3000);
        Activity player = run.last();
        // The pause is invoked directly after finish, and the following second gives any request
        // it sends time to complete before the history is opened.
        player.finish();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(player);
        run.follow(1000);
        Activity history = openMyTvRow(run, main, 0, ViewHistoryActivity.class);
        ListView list = history.findViewById(R.id.myfavorite_content_viewpager_list);
        assertTrue(run.followUntil(() -> list.getCount() > 0, 5000));
        // Row 1 of the first group, the film played, is expected at position 0 as the latest
        // entry.
        assertEquals("Mountain Road", ((cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo) list.getItemAtPosition(0)).getVideoInfo().getName());
    }

    @Test
    public void favouriteAddedAndRemovedInThePlayer() {
        LiveTvTest.onWifi();
        AppRun run = VodTest.toMain();
        VodTest.login(run);
        // Signed in first, so the player's star can add without a login step.
        VodTest.openDetail(run, VodTest.openGroup(run, VodTest.vodTab(run), 0), 1).findViewById(R.id.btn_play).performClick();
        assertTrue(run.followUntil(() -> run.last() instanceof PlayerActivity, 5000));
        View favourite = run.last().findViewById(R.id.pc_title_favorite_btn);
        // Both the tag and visibility are required so the click lands on a shown button in a known
        // state; 8 s covers the player's start-up.
        assertTrue(run.followUntil(() -> Boolean.FALSE.equals(favourite.getTag()) && favourite.getVisibility() == View.VISIBLE, 8000));
        favourite.performClick();
        assertTrue(run.followUntil(() -> Boolean.TRUE.equals(favourite.getTag()) && favourite.getVisibility() == View.VISIBLE, 5000));
        // A second click removes the favourite again, so the toggle is checked in both directions.
        favourite.performClick();
        assertTrue(run.followUntil(() -> Boolean.FALSE.equals(favourite.getTag()) && favourite.getVisibility() == View.VISIBLE, 5000));
    }

    /** Confirms the delete dialog of an edit bar. */
    static void confirmDelete(AppRun run) {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Half a second lets the delete request and the list refresh run before callers check the
        // count.
        run.follow(500);
    }

    @Test
    public void historyEditModeDeletesOneEntryThenAll() {
        AppRun run = VodTest.toMain();
        VodTest.login(run);
        Activity main = run.last();
        ListView films = VodTest.openGroup(run, VodTest.vodTab(run), 0);
        for (int i = 0; i < 2; i++) {
            // one after the other, so the server has them in this order (the latest first in the list)
            boolean[] added = {false};
            // The callback only flags success, and the loop waits for it, so the second ADD is
            // sent only after the first has been answered.
            new ViewHistoryRetrofitRequest(UserAction.ADD, null, (VedioDetailInfo) films.getItemAtPosition(i), 60)
                    .request(new cn.drarito.framework.vedio.api.v3.request.IRequest.AbsCallback() {
                        @Override
                        public void success(cn.drarito.framework.vedio.api.v3.request.IRequest request) {
                            added[0] = true;
                        }
                    });
            assertTrue(run.followUntil(() -> added[0], 5000));
        }
        Activity history = openMyTvRow(run, main, 0, ViewHistoryActivity.class);
        ListView list = history.findViewById(R.id.myfavorite_content_viewpager_list);
        // At least two rows are required, not exactly two, so the actual count is read and later
        // checks are relative to it.
        assertTrue(run.followUntil(() -> list.getCount() >= 2, 5000));
        int count = list.getCount();
        // Film 1 was added last, so Mountain Road is first.
        assertEquals("Mountain Road", ((ViewHistoryInfo) list.getItemAtPosition(0)).getVideoInfo().getName());
        history.findViewById(R.id.title_edit).performClick();
        // In edit mode, a tap on row 0's view selects it, so delete removes that one entry only.
        list.getAdapter().getView(0, null, list).performClick();
        history.findViewById(R.id.btn_delete).performClick();
        confirmDelete(run);
        assertEquals(count - 1, list.getCount());
        // With the top entry gone, The Long Voyage, added first, moves up to position 0.
        assertEquals("The Long Voyage", ((ViewHistoryInfo) list.getItemAtPosition(0)).getVideoInfo().getName());
        history.findViewById(R.id.btn_select_all).performClick();
        history.findViewById(R.id.btn_delete).performClick();
        confirmDelete(run);
        assertEquals(0, list.getCount());
        // The empty-state view shows once the list holds nothing.
        assertEquals(View.VISIBLE, history.findViewById(R.id.myfavorite_no_data).getVisibility());
        // A fresh QUERY for all types, sent with a null callback, checks that the server itself
        // holds no history, not just the screen.
        ViewHistoryRetrofitRequest query = new ViewHistoryRetrofitRequest(UserAction.QUERY, DataType.ALL, null, 0);
        query.request(null);
        // getHistoryList stays null until the reply has been handled, so it serves as the
        // completion signal.
        assertTrue(run.followUntil(() -> query.getHistoryList() != null, 5000));
        assertEquals(0, query.getHistoryList().size());
    }

    @Test
    public void favouriteInThePlayerHasASignedOutUserLogInThenAddsIt() {
        LiveTvTest.onWifi();
        AppRun run = VodTest.toMain();
        // No login here: the player opens for a signed-out user.
        VodTest.openDetail(run, VodTest.openGroup(run, VodTest.vodTab(run), 0), 0).findViewById(R.id.btn_play).performClick();
        assertTrue(run.followUntil(() -> run.last() instanceof PlayerActivity, 5000));
        View favourite = run.last().findViewById(R.id.pc_title_favorite_btn);
        assertTrue(run.followUntil(() -> Boolean.FALSE.equals(favourite.getTag()), 8000));
        // The star click while signed out leads to sign-in; after 200 ms VodTest.signIn completes
        // it, and the favourite is then expected to be added with no further click.
        favourite.performClick();
        run.follow(200);
        VodTest.signIn(run);
        assertTrue(run.followUntil(() -> Boolean.TRUE.equals(favourite.getTag()), 5000));
        // Removing it again checks that the signed-in star now toggles normally.
        favourite.performClick();
        assertTrue(run.followUntil(() -> Boolean.FALSE.equals(favourite.getTag()) && favourite.getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void historyLongPressDeletesTheEntryOnceTheServerHas() {
        AppRun run = VodTest.toMain();
        VodTest.login(run);
        Activity main = run.last();
        // The entry is added with a null callback, so half a second is followed instead of waiting
        // for success.
        new ViewHistoryRetrofitRequest(UserAction.ADD, null,
                (VedioDetailInfo) VodTest.openGroup(run, VodTest.vodTab(run), 0).getItemAtPosition(0), 60).request(null);
        run.follow(500);
        Activity history = openMyTvRow(run, main, 0, ViewHistoryActivity.class);
        ListView list = history.findViewById(R.id.myfavorite_content_viewpager_list);
        assertTrue(run.followUntil(() -> list.getCount() > 0, 5000));
        int count = list.getCount();
        // A long press on the row opens its delete dialog without edit mode.
        list.getAdapter().getView(0, null, list).performLongClick();
        confirmDelete(run);
        // The row disappears only once the server has replied, hence the wait instead of an
        // immediate count check.
        assertTrue(run.followUntil(() -> list.getCount() == count - 1, 5000));
        // The app's delete_success string is the latest toast.
        assertEquals(history.getString(R.string.delete_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Long-presses the rows at 0 and 1 of the list once filled and confirms each delete, the second before the server's
     * reply to the first is handled; once the replies land, those two rows are gone.
     */
    private static void deleteTheFirstTwoRows(AppRun run, ListView list) throws InterruptedException {
        assertTrue(run.followUntil(() -> list.getCount() >= 2, 5000));
        int count = list.getCount();
        // The names are taken before any delete, so the final check goes by content rather than by
        // positions that shift.
        List<String> deleted = Arrays.asList(name(list, 0), name(list, 1));
        List<Dialog> confirms = new ArrayList<>();
        // Both dialogs are confirmed back to back with no looper step between them, so the second
        // tap is made before any reply to the first is handled.
        for (int row = 0; row < 2; row++) {
            list.getAdapter().getView(row, null, list).performLongClick();
            // The latest dialog is the one this long press has just opened.
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            confirms.add(confirm);
        }
        // the taps handled in turn, each sending its delete, whose reply is then queued behind the next tap
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        for (Dialog confirm : confirms) {
            // Queued main-thread tasks run one at a time until this dialog has closed, that is,
            // until its tap has been handled.
            while (confirm.isShowing()) {
                main.runOneTask();
            }
            // Then the HTTP requests in flight are awaited, so this reply is queued before the
            // next dialog's tasks run.
            assertTrue(AppRun.awaitRequests(5000));
        }
        // The count must drop by exactly two.
        assertTrue("two rows gone", run.followUntil(() -> list.getCount() == count - 2, 5000));
        for (int row = 0; row < list.getCount(); row++) {
            // No remaining row may carry a deleted name; the row's name is the failure message.
            assertFalse(name(list, row), deleted.contains(name(list, row)));
        }
    }

    private static String name(ListView list, int row) {
        // History rows wrap the film in ViewHistoryInfo, while favourite rows are the
        // VedioDetailInfo itself; any other item type throws ClassCastException.
        Object item = list.getItemAtPosition(row);
        return item instanceof ViewHistoryInfo ? ((ViewHistoryInfo) item).getVideoInfo().getName()
                : ((VedioDetailInfo) item).getName();
    }

    /**
     * Two long-press deletes in the history and in the favourites, the second confirmed before the server's reply to
     * the first is handled, remove those two entries (the second was removed by its stale row index).
     */
    @Test
    public void twoLongPressDeletesBeforeTheRepliesRemoveThoseTwo() throws InterruptedException {
        AppRun run = VodTest.toMain();
        VodTest.login(run);
        Activity main = run.last();
        ListView films = VodTest.openGroup(run, VodTest.vodTab(run), 0);
        for (int i = 0; i < 2; i++) {
            VedioDetailInfo film = (VedioDetailInfo) films.getItemAtPosition(i);
            // The same film goes into history and favourites, so both lists end up holding the two
            // films in the same order.
            new ViewHistoryRetrofitRequest(UserAction.ADD, null, film, 60).request(null);
            new FavoriteRetrofitRequest(UserAction.ADD, null, film).request(null);
            // one after the other, so both lists show them the latest first
            assertTrue(AppRun.awaitRequests(5000));
        }
        // A short follow lets the add callbacks run before the history screen is opened.
        run.follow(200);
        Activity history = openMyTvRow(run, main, 0, ViewHistoryActivity.class);
        deleteTheFirstTwoRows(run, history.findViewById(R.id.myfavorite_content_viewpager_list));
        // The same main activity opens favourites after the history checks; openMyTvRow clicks its
        // tab again.
        Activity favourites = openMyTvRow(run, main, 1, FavoriteActivity.class);
        deleteTheFirstTwoRows(run, favourites.findViewById(R.id.myfavorite_content_viewpager_list));
    }
}
