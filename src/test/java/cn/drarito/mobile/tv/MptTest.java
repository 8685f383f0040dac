package cn.drarito.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.AbsRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.GetHERequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.GetMSISDNRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.GetParaRequest;
import cn.drarito.mobile.tv.activity.DownloadListActivity;
import cn.drarito.mobile.tv.activity.FavoriteActivity;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.ViewHistoryActivity;
import cn.drarito.mobile.tv.model.Account;
import cn.drarito.mobile.tv.model.AccountStore;
import cn.drarito.mobile.tv.service.MptRegisterService;
import config.DeviceUtils;
import replacement.ReplacementServer;

/** The MPT flavour (mvn -Pmpt): phone registration through MptRegisterService, and the library tab. */
@RunWith(RobolectricTestRunner.class)
public class MptTest {
    /**
     * Per instance, not static: each test starts it with its own number, and stop ends it.
     */
    private ReplacementServer server;

    @Before
    public void keepClockInStep() {
        AppRun.clockInStep();
    }

    @After
    public void stop() throws InterruptedException {
        AppRun.end();
        server.stop();
    }

    /** The replacement server, its header enrichment giving this machine's line the number. */
    private void startServer(String number) throws Exception {
        Path data = Paths.get(System.getProperty("stub.root", "stubs"), "server", "data.json");
        Path mine = Files.createTempFile("mpt", ".json");
        Files.write(mine, new String(Files.readAllBytes(data), StandardCharsets.UTF_8)
                .replace("\"127.0.0.1\": \"09790000001\"", "\"127.0.0.1\": \"" + number + "\"").getBytes(StandardCharsets.UTF_8));
        // stub.data points the server at the copy only while it starts; the property is cleared
        // and the file deleted straight after, so the server must have read it by then.
        System.setProperty("stub.data", mine.toString());
        server = AppRun.startServer();
        System.clearProperty("stub.data");
        Files.delete(mine);
    }

    /** Follows the app until the condition holds, running the MptRegisterService each time the app starts it. */
    private static boolean followWithService(AppRun run, java.util.function.BooleanSupplier done, long millis) {
        return run.followUntil(() -> {
            // Robolectric records started services without running them, so each poll drains the
            // queue and builds MptRegisterService for every intent naming it, calling
            // onStartCommand with flags 0 and start id 1; other services are dropped.
            for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (started.getComponent() != null && MptRegisterService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(MptRegisterService.class, started).create().startCommand(0, 1);
                }
            }
            // The condition is checked after the services run, so their effects count in the same
            // poll.
            return done.getAsBoolean();
        }, millis);
    }

    /**
     * Launches, checks the MPT flavour is active, and waits up to 60 seconds for registration to
     * log in as m09790000001.
     */
    private static AppRun registered() {
        AppRun run = AppRun.launch();
        assertTrue(DeviceUtils.isMpt(RuntimeEnvironment.getApplication()));
        assertTrue(followWithService(run, () -> ItvContext.isLogin() && "m09790000001".equals(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID")), 60000));
        return run;
    }

    @Test
    public void phoneIsRegisteredThroughHeaderEnrichmentAndLoggedIn() throws Exception {
        startServer("09790000001");
        AppRun run = registered();
        assertTrue(run.last() instanceof MainActivity);
        Account account = AccountStore.getActiveAccount(RuntimeEnvironment.getApplication());
        assertEquals("m09790000001", account.getName());
        assertEquals("09790000001", account.getPhone());
        assertEquals(5, account.getUserType());
    }

    @Test
    public void registrationRefusedIsTriedFourTimesAndLeavesTheAppAnonymous() throws Exception {
        startServer("09700000002");
        // Cleared so only this run's failures are counted.
        ShadowLog.clear();
        AppRun run = AppRun.launch();
        String tag = MptRegisterService.TAG;
        // Counts MptRegisterService log lines beginning with request Register failure, one per
        // refused attempt.
        java.util.function.LongSupplier failures = () -> ShadowLog.getLogsForTag(tag).stream()
                .filter(l -> l.msg.startsWith("request Register failure")).count();
        assertTrue(followWithService(run, () -> failures.getAsLong() >= 4, 60000));
        // Keeps following after the fourth failure so a fifth attempt would be seen; exactly four
        // are expected.
        run.follow(500);
        assertEquals(4, failures.getAsLong());
        assertFalse(ItvContext.isLogin());
        // Not even an inactive account may be stored.
        assertTrue(AccountStore.getAccountList(RuntimeEnvironment.getApplication()).isEmpty());
    }

    /** Sends the request once the app has its AAA domain, the server refusing its path (ErrorCode 2001): the callback's outcome. */
    private String outcomeWhenRefused(AbsRetrofitRequest request) throws Exception {
        // Starts with the usual number; refuse takes the request's path from setPath so the server
        // answers it with ErrorCode 2001.
        startServer("09790000001");
        server.refuse(request.setPath());
        AppRun run = AppRun.launch();
        // The request is sent only once the startup chain has set the AAA domain it needs.
        assertTrue(run.followUntil(() -> ItvContext.getAAADomain() != null, 30000));
        // Stays null until a callback runs; success gives the word success, failure gives the
        // exception's message.
        String[] outcome = {null};
        request.request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest r) {
                outcome[0] = "success";
            }

            @Override
            public void failure(IRequest r, Throwable t) {
                outcome[0] = t.getMessage();
            }
        });
        // Not asserted: if no callback comes within 10 seconds, null is returned and the caller's
        // equals check fails instead.
        run.followUntil(() -> outcome[0] != null, 10000);
        return outcome[0];
    }

    @Test
    public void refusedParametersFailGetPara() throws Exception {
        // The failure exception's message must be the refused ErrorCode.
        assertEquals("2001", outcomeWhenRefused(new GetParaRequest("127.0.0.1:" + AppRun.PORT, null)));
    }

    @Test
    public void refusedNumberFailsGetMSISDN() throws Exception {
        assertEquals("2001", outcomeWhenRefused(new GetMSISDNRequest("tid")));
    }

    @Test
    public void headerEnrichmentRequestReadsTheLinesNumber() throws Exception {
        startServer("09790000001");
        AppRun run = AppRun.launch();
        GetHERequest request = new GetHERequest("http://127.0.0.1:" + AppRun.PORT + "/GetHE.ashx");
        // No callback is passed; getMsisdn is polled until it equals the number the server was
        // given.
        request.request(null);
        assertTrue(run.followUntil(() -> "09790000001".equals(request.getMsisdn()), 10000));
    }

    @Test
    public void libraryTabOpensFavouritesHistoryAndDownloads() throws Exception {
        startServer("09790000001");
        AppRun run = registered();
        Activity main = run.last();
        // The library tab must be visible once registered; clicking it builds library_list.
        View tab = main.findViewById(R.id.radio_library);
        assertEquals(View.VISIBLE, tab.getVisibility());
        tab.performClick();
        assertTrue(run.followUntil(() -> main.findViewById(R.id.library_list) != null, 3000));
        ListView rows = main.findViewById(R.id.library_list);
        // Three rows, checked in order against favourites, history and downloads.
        assertEquals(3, rows.getCount());
        Class<?>[] opened = {FavoriteActivity.class, ViewHistoryActivity.class, DownloadListActivity.class};
        for (int i = 0; i < 3; i++) {
            // Copied into an effectively final local for the lambda.
            int row = i;
            rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
            // Each click must make the newest activity an instance of the matching class within 5
            // seconds.
            assertTrue(run.followUntil(() -> opened[row].isInstance(run.last()), 5000));
        }
    }
}
