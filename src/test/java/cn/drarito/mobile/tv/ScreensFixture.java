/*
 * Gives the screen tests a shared lifecycle. One replacement server is started before any test of
 * a class and stopped after all of them. The clock is put in step before each test, and the
 * screens reached are ended after each. Subclasses call toMain to launch the app and get back a
 * run already standing on the main screen. JUnit 4 runs the two class-level hooks around every
 * test of a subclass, so all tests of one class share the same server.
 */
package cn.drarito.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.ListView;
import android.content.Intent;
import android.webkit.WebView;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.config.ConfigItem;
import app.dialog.AdvertManager;
import app.dialog.AppPreferences;
import app.dialog.DialogHelper;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.mobile.tv.activity.MultiNodeActivity;
import crypto.TripleDesCodec;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.mobile.tv.activity.AdvertsActivity;
import cn.drarito.mobile.tv.activity.ClientInterface;
import cn.drarito.mobile.tv.activity.ErrorNotifyActivity;
import cn.drarito.mobile.tv.activity.LandWebFrameActivity;
import cn.drarito.mobile.tv.activity.SearchActivity;
import cn.drarito.mobile.tv.service.MyFirebaseMessagingService;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.WebFrameActivity;
import cn.drarito.mobile.tv.zxing.activity.CaptureActivity;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;
import replacement.ReplacementServer;

/** The fixture of the screen tests: the replacement servers, the clock, and leaving the screens reached. */
public abstract class ScreensFixture {
    private static ReplacementServer server;

    /**
     * Runs once per test class, before any of its tests, so every test finds the server already
     * listening.
     */
    @BeforeClass
    public static void startServer() {
        server = AppRun.startServer();
    }

    /**
     * Runs once after the last test of the class and stops the server that startServer stored.
     */
    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs before each test so timed behaviour, such as the advert countdown checked in
     * ScreensTest, keeps pace with the test's real waits.
     */
    @Before
    public void clockInStep() {
        AppRun.clockInStep();
    }

    /** Leaves the screens reached, as a user leaving the app does, so their timers (the home page's banner) stop. */
    @After
    public void leave() throws InterruptedException {
        AppRun.end();
    }

    /**
     * Launches the app and waits up to 25000 ms for the last screen reached to be MainActivity. If
     * it never gets there, the assertion fails and its message lists every screen reached. The run
     * is returned so the caller can keep driving it.
     */
    AppRun toMain() {
        AppRun run = AppRun.launch();
        assertTrue(String.valueOf(run.reached), run.followUntil(() -> run.last() instanceof MainActivity, 25000));
        return run;
    }
}
