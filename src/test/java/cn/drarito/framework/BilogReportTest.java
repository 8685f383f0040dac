package cn.drarito.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.bilog.TerminalStatusRetrofitRequest;
import cn.drarito.mobile.tv.AppRun;
import cn.drarito.mobile.tv.activity.MainActivity;
import replacement.ReplacementServer;

/** The JSON reports to the report server, sent after the app's login. */
@RunWith(RobolectricTestRunner.class)
public class BilogReportTest {
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void endRun() throws InterruptedException {
        AppRun.end();
    }

    @Test
    public void aTerminalStatusReportReachesTheServerAndSucceeds() throws Exception {
        AppRun run = AppRun.launch();
        assertNotNull(run.followUntilStarted(MainActivity.class, 20000));
        AtomicBoolean succeeded = new AtomicBoolean();
        new TerminalStatusRetrofitRequest(RuntimeEnvironment.getApplication(), new org.json.JSONObject().put("status", "boot"))
                .request(new IRequest.AbsCallback() {
                    @Override
                    public void success(IRequest request) {
                        succeeded.set(true);
                    }
                });
        assertTrue(run.followUntil(succeeded::get, 5000));
        List<JSONObject> reports = server.reports();
        assertEquals("boot", reports.get(reports.size() - 1).getString("status"));
    }
}
