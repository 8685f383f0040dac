/*
 * Drives the app's screens end to end under Robolectric against the fixture's local server. Each
 * test starts from a fresh launch, mostly through toMain. Tests open screens with run.open and
 * wait for effects with followUntil. Helpers cover the repeated steps: fetch checks that a URL
 * answers 200 and returns its body, web finds a screen's WebView, and rowText renders a list row
 * and reads one text. scan shows a QR code to the capture screen and hands its result back to the
 * screen that asked, and showLoginDialog builds and shows the login dialog.
 * webScreensLoadTheirPages sets web addresses in ItvContext and puts them back to empty in a
 * finally block, so they do not outlive that test.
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
import android.app.Activity;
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
import org.robolectric.shadows.ShadowInstrumentation;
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

/** Adverts, web screens, diagnostics, notifications and languages, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ScreensFixture {
    /** The main screen fetches the opening advert of slot 36; the next start shows its image with a countdown. */
    @Test
    public void openingAdvertShowsOnTheNextStart() {
        AppRun run = toMain();
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // The empty-string default stands for no stored advert, so the wait ends as soon as the
        // main screen's fetch has saved the advert info.
        assertTrue(run.followUntil(() -> !prefs.getStringSP(AdvertManager.ADVERT_INFO_KEY, "").isEmpty(), 5000));
        assertEquals(12, AdvertManager.getInstance().getOpenAdvertInfo().getType());

        // Opening the splash directly stands in for the app's next start.
        SplashActivity splash = (SplashActivity) run.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        ImageView image = splash.findViewById(R.id.ad_pic);
        // The shadow bitmap records the path it was decoded from. A null path would mean the image
        // was not loaded from a file.
        String path = shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
        assertTrue(path, path != null && path.endsWith(".png"));

        // The splash moves on to the main screen by itself within 4500 ms.
        assertTrue(run.followUntil(() -> run.last() instanceof MainActivity, 4500));

        AdvertsActivity adverts = (AdvertsActivity) run.open(new Intent(RuntimeEnvironment.getApplication(), AdvertsActivity.class));
        // The count of screens reached so far, so the later search only looks at screens reached
        // after the adverts screen opened.
        int opened = run.reached.size();
        // the countdown starts at 5 s and ticks with the clock, which keeps in step with real time
        int shown = Integer.parseInt(((TextView) adverts.findViewById(R.id.tv_time)).getText().toString());
        // Any value from 1 to 5 passes, because some time may pass between opening the screen and
        // reading the label.
        assertTrue(String.valueOf(shown), shown >= 1 && shown <= 5);
        // The surface view stays hidden for this advert, and only the image is shown.
        assertEquals(View.GONE, adverts.findViewById(R.id.surfaceView_ad).getVisibility());
        // The 7000 ms limit exceeds the 5 s countdown, so this waits for the countdown to run out
        // and a splash to be reached.
        assertTrue(run.followUntil(() -> run.reached.subList(opened, run.reached.size()).stream().anyMatch(a -> a instanceof SplashActivity), 7000));
        assertTrue(adverts.isFinishing());
    }

    /**
     * The fixture's server on loopback at AppRun.PORT. Every page the web tests expect lives under
     * its web/ path.
     */
    private static final String BASE = "http://127.0.0.1:" + AppRun.PORT + "/";

    /**
     * Fails with the URL as message unless the response code is 200. It then reads the whole body
     * as UTF-8, and the try block closes the stream.
     */
    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Both web screens keep their WebView under R.id.content, so one lookup serves
     * WebFrameActivity and LandWebFrameActivity.
     */
    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.content);
    }

    /** Each action of the web screen loads its page from the server, with the app's parameters. */
    @Test
    public void webScreensLoadTheirPages() throws Exception {
        AppRun run = toMain();
        // addresses the operator's Config may give; the local Config leaves them empty so the app's start stays plain
        String[] keys = {"cn.drarito.api.config.parm.PACKAGE_ORDER_URL", "cn.drarito.api.config.parm.LICENSE_URL",
                "cn.drarito.api.config.param.SEARCH_URL", "cn.drarito.api.config.param.LOGIN_URL"};
        String[] pages = {"order", "licence", "search", "login"};
        // Keys and pages are paired by index, so LICENSE_URL becomes BASE + "web/licence".
        for (int i = 0; i < keys.length; i++) {
            ItvContext.setParm(keys[i], BASE + "web/" + pages[i]);
        }
        try {
            // The index is the action value sent in the intent, so action 3 must load a URL
            // starting with web/licence.
            String[] expected = {"register", "order", "order", "licence", "profile", "about", "getpwd", "community", "service",
                    "search", "login", "account", "help", "more"};
            for (int action = 0; action < expected.length; action++) {
                // Every intent carries a service name and URL, and the action that opens them
                // expects web/service.
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebFrameActivity.class).putExtra("action", action)
                        .putExtra(WebFrameActivity.SERVICE_NAME, "Weather").putExtra(WebFrameActivity.SERVICE_URL, BASE + "web/service");
                // The shadow WebView keeps the last URL the screen asked to load, even though no
                // page is rendered.
                String url = shadowOf(web(run.open(intent))).getLastLoadedUrl();
                // startsWith is used because the app adds its parameters after the page address.
                assertTrue(action + " " + url, url.startsWith(BASE + "web/" + expected[action]));
                // Fetching the URL for real shows the server answers it with a page containing a
                // heading.
                assertTrue(url, fetch(url).contains("<h1>"));
                if (action == WebFrameActivity.ACTION_MYPROFILE) {
                    // The profile URL must carry the current token as the u parameter between two
                    // ampersands, and a data parameter.
                    assertTrue(url, url.contains("&u=" + ItvContext.getToken() + "&") && url.contains("&data="));
                }
            }

            WebFrameActivity licence = (WebFrameActivity) run.open(new Intent(RuntimeEnvironment.getApplication(), WebFrameActivity.class)
                    .putExtra("action", WebFrameActivity.ACTION_LICENSE));
            // Declining closes the licence screen and starts nothing.
            licence.findViewById(R.id.decline).performClick();
            assertTrue(licence.isFinishing());
            assertEquals(null, shadowOf(licence).getNextStartedActivity());
            licence = (WebFrameActivity) run.open(new Intent(RuntimeEnvironment.getApplication(), WebFrameActivity.class)
                    .putExtra("action", WebFrameActivity.ACTION_LICENSE));
            // Agreeing starts the main screen and stores declare_show as false. The default of
            // true means the assertion only passes if false was really saved.
            licence.findViewById(R.id.agree).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(licence).getNextStartedActivity().getComponent().getClassName());
            assertEquals(false, AppPreferences.getInstance(licence).getBooleanSP("declare_show", true));

            LandWebFrameActivity land = (LandWebFrameActivity) run.open(new Intent(RuntimeEnvironment.getApplication(), LandWebFrameActivity.class));
            String url = shadowOf(web(land)).getLastLoadedUrl();
            // No login has happened yet in this test, so the community page is asked for with the
            // anonymous user name.
            assertTrue(url, url.startsWith(BASE + "web/community?") && url.contains("&uname=ANONYMOUS"));
            assertTrue(fetch(url).contains("<h1>Community</h1>"));
        } finally {
            // Runs even when an assertion fails, so the addresses set above never leak into other
            // tests.
            for (String key : keys) {
                ItvContext.setParm(key, "");
            }
        }
    }

    /** The page's calls into the app (the "client" bridge) share, open the browser, scan, play, log in and close. */
    @Test
    public void webPageCallsIntoTheApp() {
        AppRun run = toMain();
        WebFrameActivity web = (WebFrameActivity) run.open(new Intent(RuntimeEnvironment.getApplication(), WebFrameActivity.class)
                .putExtra("action", WebFrameActivity.ACTION_HELP));
        // The object the screen registered with the WebView under the name "client", which the
        // test calls as a page script would.
        ClientInterface client = (ClientInterface) shadowOf(web(web)).getJavascriptInterface("client");

        client.n_share("", "Watch this", "News 24 is on");
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, and the third argument of n_share becomes its
        // text.
        assertEquals("News 24 is on", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        client.n_startBrowser(BASE + "web/about");
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(BASE + "web/about", browser.getDataString());

        // Without the camera permission the first call only asks for it. After the grant, the
        // second call opens the scan screen for a result.
        client.n_scanQR();
        assertEquals(Manifest.permission.CAMERA, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        client.n_scanQR();
        assertEquals(CaptureActivity.class.getName(), shadowOf(web).getNextStartedActivityForResult().intent.getComponent().getClassName());

        client.n_play("vod00001");
        assertTrue(run.followUntil(() -> run.last() instanceof PlayerActivity, 5000));

        // With the wrong password the app shows the login error toast and the screen stays open.
        client.n_login("demo", "wrong", true);
        assertTrue(run.followUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(web.getString(R.string.error_login_password), ShadowToast.getTextOfLatestToast());
        client.n_login("demo", "demo123", true);
        // With the right password the web screen finishes, and the user id is stored in
        // ItvContext.
        assertTrue(run.followUntil(web::isFinishing, 5000));
        assertEquals("demo", ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));

        LandWebFrameActivity land = (LandWebFrameActivity) run.open(new Intent(RuntimeEnvironment.getApplication(), LandWebFrameActivity.class));
        ((ClientInterface) shadowOf(web(land)).getJavascriptInterface("client")).n_close();
        assertTrue(land.isFinishing());
    }

    /**
     * Builds the row's view through the adapter with no view to reuse and returns the text of the
     * given child. The row must exist in the adapter.
     */
    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** The diagnostics measure the lookup and connect times of the configured domains and of a typed one. */
    @Test
    public void diagnosticsMeasureTheDomains() throws Exception {
        AppRun run = toMain();
        ErrorNotifyActivity diag = (ErrorNotifyActivity) run.open(new Intent(RuntimeEnvironment.getApplication(), ErrorNotifyActivity.class));
        ListView list = diag.findViewById(R.id.error_details_listview);
        // the root domain (the EPG test domain is set only by the app's domain test)
        assertTrue(run.followUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && rowText(list, 0, R.id.error_item_connect_time_content).endsWith("ms"), 5000));
        assertEquals("127.0.0.1", rowText(list, 0, R.id.error_item_domain_content));
        assertEquals("127.0.0.1", rowText(list, 0, R.id.error_item_ip_content));
        assertTrue(rowText(list, 0, R.id.error_item_parsing_time_content).endsWith("ms"));

        EditText input = diag.findViewById(R.id.error_details_domain_test_content);
        TextView ip = diag.findViewById(R.id.error_details_ip_test_content);
        TextView lookup = diag.findViewById(R.id.error_item_parsing_time_content_test);
        TextView connect = diag.findViewById(R.id.error_item_connect_time_content_test);
        // A one-shot listener on a free loopback port. The 5000 ms timeout makes accept fail
        // instead of hanging if the app never connects.
        try (ServerSocket box = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            box.setSoTimeout(5000);
            input.setText("http://127.0.0.1:" + box.getLocalPort() + "/");
            diag.findViewById(R.id.error_details_title_test).performClick();
            try (Socket s = box.accept()) {
                String line = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine();
                // The app's first line to the typed address must be exactly "Get" followed by the
                // URL.
                assertEquals("Get http://127.0.0.1:" + box.getLocalPort() + "/", line);
            }
        }
        // Closing the socket above lets the app finish its measurement and show a connect time.
        assertTrue(run.followUntil(() -> connect.getText().toString().endsWith("ms"), 5000));
        assertEquals("127.0.0.1", ip.getText().toString());

        // The .invalid top-level domain never resolves, so the lookup is bound to fail.
        input.setText("http://nohost.invalid/");
        run.follow(200);
        diag.findViewById(R.id.error_details_title_test).performClick();
        // A failed lookup clears the IP, lookup and connect fields instead of showing old values.
        assertTrue(run.followUntil(() -> ip.getText().length() == 0 && lookup.getText().length() == 0, 5000));
        assertEquals("", lookup.getText().toString());
        assertEquals("", connect.getText().toString());
    }

    /** A push through Firebase shows the app's notification, which opens the search screen. */
    @Test
    public void pushShowsANotificationOpeningSearch() {
        // The action Firebase delivers messages with. The gcm.notification.body extra becomes the
        // message's notification body.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.body", "New films tonight");
        // The service is built and started directly with start id 1, without a real Firebase
        // delivery.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(shown).getContentTitle());
        assertEquals("New films tonight", shadowOf(shown).getContentText());
        // The notification's pending intent must lead to the search screen.
        assertEquals(SearchActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // A message with only a data pair and no body must not add a notification, so the count
        // stays at 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("k", "v"))
                .create().startCommand(0, 2);
        assertEquals(1, shadowOf(manager).size());
    }

    /** Shows the text as a QR code to the scan screen's camera (Robolectric's camera hands the preview frame) and returns its result to the host. */
    private static void scan(AppRun run, Activity host, String text) throws Exception {
        // Waits up to 3000 ms for a scan screen that is not already closing.
        assertTrue(run.followUntil(() -> run.last() instanceof CaptureActivity && !run.last().isFinishing(), 3000));
        CaptureActivity capture = (CaptureActivity) run.last();
        // The scan screen keeps its Camera in a private field, read here by reflection.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Parameters parameters = camera.getParameters();
        // The preview size is set to 400 by 400 so the camera expects a frame of exactly the size
        // built below.
        parameters.setPreviewSize(400, 400);
        camera.setParameters(parameters);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // An NV21 frame holds 400 × 400 brightness bytes followed by half as many colour bytes,
        // 240000 in all. Filling with 128 leaves the colour neutral.
        byte[] frame = new byte[400 * 400 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // Writes the brightness plane row by row, with dark modules as 0 and light ones as
                // 255. The point x = 2, y = 1 lands at index 402.
                frame[y * 400 + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Hands the frame to the preview callback as a live camera would.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(run.followUntil(capture::isFinishing, 5000));
        // Delivers the scan screen's result code and intent to the host's onActivityResult, as the
        // system would on return.
        shadowOf(host).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    /** With the login centre on, the node list's scan logs in with the code's account on the code's domain. */
    @Test
    public void scannedCodeLogsInOnItsDomain() throws Exception {
        // Granted up front so the scan button opens the scan screen directly instead of asking for
        // the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With this preference set, the launch is expected to reach the node list instead of the
        // main screen.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveBooleanSP("login_center_onoff", true);
        AppRun run = AppRun.launch();
        assertTrue(run.followUntil(() -> run.last() instanceof MultiNodeActivity, 15000));
        Activity nodes = run.last();
        nodes.findViewById(R.id.saoyisao).performClick();
        String base = "http://localhost:" + AppRun.PORT + "/";
        // The JSON carries the domain as d, the user as u and the password as p, encrypted with
        // TripleDesCodec in ECB mode under the given key.
        scan(run, nodes, TripleDesCodec.encodeECB("PLACEHOLDER_3DES_KEY_24B", "{\"d\":\"" + base + "\",\"u\":\"demo\",\"p\":\"demo123\"}"));
        assertTrue(run.followUntil(() -> run.last() instanceof MainActivity, 10000));
        assertEquals("demo", ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
        assertEquals(base, VideoSdk.getRootDomain());
    }

    private static android.app.Dialog showLoginDialog(Activity host) {
        // The dialog is shown and returned so the caller can find and click its scan button.
        android.app.Dialog dialog = DialogHelper.creatLoginDialog(host, null, true);
        dialog.show();
        return dialog;
    }

    /** On the main screen the login dialog's scan takes a fresh code's account; an expired code gives the app's message. */
    @Test
    public void loginDialogScanChecksTheCodeAge() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppRun run = toMain();
        Activity main = run.last();
        // Both codes below are encrypted under this one key and differ only in their ct time.
        String key = "REPLACE_WITH_24_BYTE_KEY";
        // Read once, so the fresh code's ct equals now and the old one's is exactly three hours
        // earlier.
        long now = System.currentTimeMillis();
        showLoginDialog(main).findViewById(R.id.sao_yi_sao_btn).performClick();
        // 3 * 3600 * 1000L is 10,800,000 ms, and the long suffix keeps the subtraction from now in
        // long arithmetic.
        scan(run, main, TripleDesCodec.encodeECB(key, "{\"ct\":\"" + (now - 3 * 3600 * 1000L) + "\",\"u\":\"demo\",\"p\":\"demo123\"}"));
        assertEquals(main.getString(R.string.qrcode_expired), ShadowToast.getTextOfLatestToast());

        showLoginDialog(main).findViewById(R.id.sao_yi_sao_btn).performClick();
        scan(run, main, TripleDesCodec.encodeECB(key, "{\"ct\":\"" + now + "\",\"u\":\"demo\",\"p\":\"demo123\"}"));
        // Waits up to 8000 ms for the code's user to become the logged-in user. On failure the
        // message shows the latest toast and screen.
        assertTrue(ShadowToast.getTextOfLatestToast() + " " + run.last(),
                run.followUntil(() -> "demo".equals(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID")), 8000));
    }
}
