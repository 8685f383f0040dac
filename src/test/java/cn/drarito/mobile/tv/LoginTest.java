/*
 * Drives the whole app under Robolectric against one replacement server started for the class.
 * Each test launches the app through AppRun and waits for MainActivity with a user id set. It then
 * clicks through the login dialog, profile, change-password, LoginActivity or node-choice screens,
 * and checks the static ItvContext and the stored account in AccountStore. The helpers startMain,
 * login, tapRow, answer and logsIn are static so other classes such as MainScreenTest can reuse
 * them. Before each test the clock is put in step, and after it the run is ended.
 */
package cn.drarito.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.config.ConfigItem;
import app.dialog.AppPreferences;
import app.dialog2.LoginDialog;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.activity.LoginActivity;
import cn.drarito.mobile.tv.activity.MultiNodeActivity;
import cn.drarito.mobile.tv.activity.MyProfileActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;
import config.AppConfig;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.model.AccountStore;
import replacement.ReplacementServer;

/** The login chain from the app's start, the login dialog, and the stored account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class LoginTest {
    /**
     * Key under which ItvContext holds the current user id: ANONYMOUS after the startup login, the
     * user name after a real login.
     */
    private static final String USER_ID = "cn.drarito.api.config.auth.USER_ID";
    /**
     * One server for the whole class, started in startServer and stopped in stopServer; the app's
     * EPG domain must point at its port.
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
    public void clockInStep() {
        AppRun.clockInStep();
    }

    @After
    public void endRun() throws InterruptedException {
        AppRun.end();
    }

    /**
     * Waits up to 15 seconds for the newest activity to be a MainActivity that isn't finishing
     * while a user id is set, so callers get a main screen whose startup login is done; otherwise
     * the test fails here.
     */
    static MainActivity startMain(AppRun run) {
        assertTrue("MainActivity reached", run.followUntil(() -> run.last() instanceof MainActivity && !run.last().isFinishing()
                && ItvContext.getParm(USER_ID) != null, 15000));
        return (MainActivity) run.last();
    }

    /** Opens the login dialog the way MyTvFragment's login button does, types, and taps Login. */
    static LoginDialog login(AppRun run, MainActivity main, String user, String password) {
        // The login button sits on the My TV tab, so that tab is selected first and the run
        // followed briefly so its fragment can show before the button is looked up.
        main.findViewById(R.id.radio_myitv).performClick();
        run.follow(100);
        main.findViewById(R.id.myitv_login_btn).performClick();
        // The cast requires the button to have opened a LoginDialog as the newest dialog.
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_username_edit)).setText(user);
        ((EditText) dialog.findViewById(R.id.login_password_edit)).setText(password);
        dialog.findViewById(R.id.login_button).performClick();
        // Login finishes asynchronously, so callers still wait on ItvContext; the dialog is
        // returned so they can check whether it closed.
        return dialog;
    }

    @Test
    public void firstStartLogsInAnonymouslyAndOpensMain() {
        AppRun run = AppRun.launch();
        startMain(run);
        assertEquals("ANONYMOUS", ItvContext.getParm(USER_ID));
        assertFalse(ItvContext.isLogin());
        // The EPG domain's port must equal the replacement server's, showing the startup chain
        // took its address from that server.
        assertEquals(server.port(), android.net.Uri.parse(ItvContext.getEpgDomain()).getPort());
    }

    @Test
    public void rightPasswordLogsInAndRemembersTheAccount() {
        AppRun run = AppRun.launch();
        MainActivity main = startMain(run);
        LoginDialog dialog = login(run, main, "demo", "demo123");
        // Waits up to 10 seconds for ItvContext to report the login before the user id and token
        // are read.
        assertTrue(run.followUntil(ItvContext::isLogin, 10000));
        assertEquals("demo", ItvContext.getParm(USER_ID));
        assertNotNull(ItvContext.getToken());
        assertFalse(dialog.isShowing());
        // The logged-in account must also be stored as the active one, read through the
        // application context.
        assertEquals("demo", AccountStore.getActiveAccount(RuntimeEnvironment.getApplication()).getName());
    }

    @Test
    public void wrongPasswordShowsTheError() {
        AppRun run = AppRun.launch();
        MainActivity main = startMain(run);
        login(run, main, "demo", "wrong1");
        // A newest dialog that isn't the LoginDialog means the error dialog has been shown over
        // it.
        assertTrue(run.followUntil(() -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof LoginDialog), 10000));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Only the suffix is compared, so the wording before it doesn't matter.
        assertTrue(message.getText().toString().endsWith("(311002)"));
        assertFalse(ItvContext.isLogin());
        // A refused login leaves no active account behind.
        assertNull(AccountStore.getActiveAccount(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void emptyPasswordGivesTheAppsMessage() {
        AppRun run = AppRun.launch();
        MainActivity main = startMain(run);
        LoginDialog dialog = login(run, main, "demo", "");
        // The toast is read straight after the click, without following the run, so the message
        // must come from the click itself; the dialog stays open for a retry.
        assertEquals(main.getString(R.string.error_login_password), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    /** Taps the My TV row with the given title. */
    static void tapRow(MainActivity main, int titleRes) {
        // Builds each row's view from the adapter to read the ConfigItem in its tag, so rows are
        // matched by title resource, not by position; each row's tag must be a ConfigItem.
        ListView list = main.findViewById(R.id.library_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((ConfigItem) row.getTag()).titleRes == titleRes) {
                // Clicks with the built view, passing the index as both position and id.
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Reached only when no row has the title; the message shows the title's text.
        throw new AssertionError("no row " + main.getString(titleRes));
    }

    /** Types into the latest AlertDialog's fields and taps its positive button. */
    static void answer(int[] fields, String... texts) {
        // The newest dialog must be an AlertDialog; fields and texts are paired by index, so texts
        // needs at least as many entries as fields.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        }
        // The positive button submits, so every field is filled before it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Logs in through the app's MobileLogin chain and tells whether the server let the user in. */
    static boolean logsIn(AppRun run, String user, String password) {
        // One-element array lets the anonymous callback store the outcome; null means no callback
        // has run yet.
        Boolean[] result = new Boolean[1];
        // Sends MobileLogin directly, bypassing the UI: success counts only if ItvContext then
        // reports a login, while failure always counts as refused.
        new MobileLogin(user, password, null).request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                result[0] = ItvContext.isLogin();
            }

            @Override
            public void failure(IRequest request, Throwable error) {
                result[0] = false;
            }
        });
        // Fails the test if neither callback runs within 10 seconds, so the returned value is
        // never null.
        assertTrue(run.followUntil(() -> result[0] != null, 10000));
        return result[0];
    }

    @Test
    public void profileShowsTheUserAndLogOffClearsTheAccount() {
        AppRun run = AppRun.launch();
        MainActivity main = startMain(run);
        login(run, main, "vip", "vip12345");
        assertTrue(run.followUntil(ItvContext::isLogin, 10000));
        main.findViewById(R.id.myitv_login_myprofile_img).performClick();
        // The name field must be non-empty too, so the email and mobile checks below run on a
        // filled-in profile.
        assertTrue(run.followUntil(() -> run.last() instanceof MyProfileActivity
                && ((TextView) run.last().findViewById(R.id.myprofile_name)).length() > 0, 10000));
        MyProfileActivity profile = (MyProfileActivity) run.last();
        assertEquals("vip@example.com", ((TextView) profile.findViewById(R.id.myprofile_email)).getText().toString());
        assertEquals("09700000003", ((TextView) profile.findViewById(R.id.myprofile_mobile)).getText().toString());
        profile.findViewById(R.id.my_profile_logoff).performClick();
        // Log off finishes the profile screen; after that, neither ItvContext nor the store may
        // show a user.
        assertTrue(run.followUntil(profile::isFinishing, 10000));
        assertFalse(ItvContext.isLogin());
        assertNull(AccountStore.getActiveAccount(RuntimeEnvironment.getApplication()));
    }

    /** The home screen's remote control button shows for an account the server gives the remote control (vip), not for demo. */
    @Test
    public void theRemoteControlButtonShowsForAnAccountThatHasIt() {
        AppRun run = null;
        View remote = null;
        // demo runs first and vip last. Each round logs off the stored account and launches a
        // fresh run, so the startup login is anonymous again. After the loop, remote and run
        // belong to vip's round.
        for (String[] account : new String[][] {{"demo", "demo123"}, {"vip", "vip12345"}}) {
            AccountStore.logoffActiveAccount(RuntimeEnvironment.getApplication());
            run = AppRun.launch();
            MainActivity main = startMain(run);
            login(run, main, account[0], account[1]);
            assertTrue(run.followUntil(ItvContext::isLogin, 10000));
            main.findViewById(R.id.radio_home).performClick();
            run.follow(300);
            remote = main.findViewById(R.id.home_remote);
            // The account name is the failure message; the button must be visible exactly when the
            // account is vip.
            assertEquals(account[0], account[0].equals("vip"), remote.getVisibility() == View.VISIBLE);
        }
        remote.performClick();
        // Copied into an effectively final local so the lambda can use it, since run is reassigned
        // in the loop.
        AppRun last = run;
        assertTrue(run.followUntil(() -> last.last() instanceof cn.drarito.mobile.tv.activity.RemoteControlActivity, 5000));
    }

    /**
     * Anonymous, the home screen hides the remote control button; the user opens a hot link's detail from home, logs in
     * as vip to keep it as a favourite, and goes back: the home screen, resumed, shows the button.
     */
    @Test
    public void theRemoteControlButtonShowsWhenHomeResumesAfterLoggingIn() {
        AppRun run = AppRun.launch();
        MainActivity main = startMain(run);
        View remote = main.findViewById(R.id.home_remote);
        // While anonymous, the button is GONE, not merely invisible.
        assertEquals(View.GONE, remote.getVisibility());
        ListView groups = main.findViewById(R.id.home_group_list);
        // More than one row is needed: row 0 is the header holding the hot-link gallery, and the
        // groups follow it.
        assertTrue(run.followUntil(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > 1, 10000));
        AdapterView<?> hotLinks = groups.getAdapter().getView(0, null, groups).findViewById(R.id.home_header_hotlink_gallery);
        // Index 2 is clicked next, so at least three hot links must be loaded.
        assertTrue(run.followUntil(() -> hotLinks.getAdapter() != null && hotLinks.getAdapter().getCount() > 2, 10000));
        hotLinks.performItemClick(null, 2, 2); // Harbour Lights, detail://ser00001
        assertTrue(run.followUntil(() -> run.last() instanceof VODDetailActivity, 5000));
        Activity detail = run.last();
        View star = detail.findViewById(R.id.btn_favorite);
        // The star is clicked only once it is visible and carries a tag, which the test treats as
        // its ready state.
        assertTrue(run.followUntil(() -> star.getVisibility() == View.VISIBLE && star.getTag() != null, 5000));
        star.performClick();
        // While anonymous, the star opens a LoginDialog, as the cast requires.
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_username_edit)).setText("vip");
        ((EditText) dialog.findViewById(R.id.login_password_edit)).setText("vip12345");
        dialog.findViewById(R.id.login_button).performClick();
        assertTrue(run.followUntil(ItvContext::isLogin, 10000));
        run.follow(300);
        // back, as on a device: the detail finishes and pauses, the main screen under it resumes, the detail ends
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        AppRun.controller(detail).pause();
        // Main is brought back only after the login, so its resume, not its first start, must
        // bring the button.
        run.back(main);
        AppRun.controller(detail).stop().destroy();
        run.follow(300);
        // Checks the same view found before the login, so the resumed screen must have updated it
        // in place.
        assertEquals(View.VISIBLE, remote.getVisibility());
    }

    @Test
    public void changedPasswordLogsInAndTheOldOneIsRefused() {
        AppRun run = AppRun.launch();
        MainActivity main = startMain(run);
        login(run, main, "lapsed", "lapsed1");
        assertTrue(run.followUntil(ItvContext::isLogin, 10000));
        tapRow(main, R.string.mytv_change_password);
        // The first dialog takes the current password, the second takes the new one twice; each
        // answer reads the newest dialog, so the order matters.
        answer(new int[] {R.id.edit_input}, "lapsed1");
        answer(new int[] {R.id.new_password, R.id.confirm_password}, "lapsed22", "lapsed22");
        assertTrue(run.followUntil(() -> main.getString(R.string.change_password_success)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Checked through MobileLogin directly: the new password must succeed, then the old one
        // must fail.
        assertTrue(logsIn(run, "lapsed", "lapsed22"));
        assertFalse(logsIn(run, "lapsed", "lapsed1"));
    }

    @Test
    public void loginActivityLogsInWhenStartedByIntent() {
        AppRun run = AppRun.launch();
        MainActivity main = startMain(run);
        // My TV is selected first, then LoginActivity is opened over main by an explicit Intent.
        main.findViewById(R.id.radio_myitv).performClick();
        Activity login = run.open(new Intent(main, LoginActivity.class));
        ((EditText) login.findViewById(R.id.login_username_edit)).setText("demo");
        ((EditText) login.findViewById(R.id.login_password_edit)).setText("demo123");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(run.followUntil(ItvContext::isLogin, 10000));
        assertEquals("demo", ItvContext.getParm(USER_ID));
        // Besides ItvContext, the user name must be saved under default_name in AppPreferences.
        assertEquals("demo", AppPreferences.getInstance(login).getStringSP("default_name", ""));
    }

    @Test
    public void loginCentreListsTheNodesAndLogsInOnTheChosenOne() {
        // Switched on before launch so startup shows MultiNodeActivity with its node list.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveBooleanSP("login_center_onoff", true);
        AppRun run = AppRun.launch();
        assertTrue(run.followUntil(() -> run.last() instanceof MultiNodeActivity
                && ((ListView) run.last().findViewById(R.id.multinode_lv)).getAdapter() != null, 15000));
        ListView nodes = run.last().findViewById(R.id.multinode_lv);
        assertEquals(2, nodes.getAdapter().getCount());
        // Picks the second of the two nodes; startMain then waits for main and the anonymous login
        // on that node.
        nodes.performItemClick(nodes.getAdapter().getView(1, null, nodes), 1, 1);
        startMain(run);
        assertEquals("Local backup", AppConfig.currentNode);
        assertEquals("ANONYMOUS", ItvContext.getParm(USER_ID));
        // A root domain containing localhost shows the SDK moved to the chosen node's address.
        assertTrue(VideoSdk.getRootDomain().contains("localhost"));
    }
}
