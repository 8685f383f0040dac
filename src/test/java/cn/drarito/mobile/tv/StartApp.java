/*
 * Runs the app end to end: it starts the replacement server, launches the app, follows it for a
 * set time, prints every activity reached and saves the last screen as a PNG. The finally block
 * stops the server even when the run fails.
 */
package cn.drarito.mobile.tv;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import replacement.ReplacementServer;

/** The README's start: the replacement servers, then the app from its launcher; prints the activities reached, writes a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ReplacementServer server = AppRun.startServer();
        try {
            // The start.millis system property sets how long the run is followed, 10000 ms when it
            // is unset.
            AppRun run = AppRun.launch().follow(Long.getLong("start.millis", 10000));
            for (Activity activity : run.reached) {
                System.out.println("reached " + activity.getClass().getName());
            }
            File png = new File(System.getProperty("start.png", "target/last-screen.png")).getAbsoluteFile();
            AppRun.screenshot(run.last(), png);
            System.out.println("screen " + png);
        } finally {
            server.stop();
        }
    }
}
