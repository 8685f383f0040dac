/*
 * Starts the app through AppRun while the replacement servers run. It checks that launching
 * creates the application's DLNA manager and opens the splash screen, with its picture set and its
 * video view gone.
 */
package cn.drarito.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.mobile.tv.activity.SplashActivity;
import replacement.ReplacementServer;

/** The app starts as the README's start runs it: Application.onCreate, then the launcher's splash screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static ReplacementServer server;

    /**
     * One server serves every test of the class and stops after the last one.
     */
    @BeforeClass
    public static void startServer() {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * After each test this stops the clock threads, destroys the run's activities and waits for
     * pending requests, so nothing reaches the next test's set-up.
     */
    @After
    public void endRun() throws InterruptedException {
        AppRun.end();
    }

    @Test
    public void launcherShowsTheSplash() {
        AppRun run = AppRun.launch();
        assertNotNull(Application.getInstance().getDlnaManager());
        // launch opens only the launcher activity, so last() is that activity.
        SplashActivity splash = (SplashActivity) run.last();
        assertSame(SplashActivity.class, splash.getClass());
        ImageView image = splash.findViewById(R.id.ad_pic);
        assertNotNull(image.getDrawable());
        assertEquals(View.GONE, splash.findViewById(R.id.ad_video).getVisibility());
    }
}
