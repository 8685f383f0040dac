/*
 * Walks the main screen through four language choices. Each round opens the My TV tab, clicks the
 * language row and picks the language in the chooser dialog that appears. It then checks that a
 * new main screen shows that language's strings. Each round starts from the main screen the
 * previous round produced, so the rounds must run in this order. The final English round leaves
 * the app in English.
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

/** The languages the app offers, from the app's start; in a JVM of its own, as the app keeps static state. */
@RunWith(RobolectricTestRunner.class)
public class ScreensLanguageTest extends ScreensFixture {
    /** Choosing a language in My TV rebuilds the screens in it: Thai, Chinese, Burmese, then English again. */
    @Test
    public void languageChoiceChangesTheTexts() {
        AppRun run = toMain();
        // Each row holds the language id looked up in the chooser, the expected text of
        // R.string.language, and the expected label of the channel tab in that language.
        String[][] choices = {{"th", "ภาษา", "ทีวีสด"}, {"zh", "语言", "直播"}, {"my", "ဘာသာစကား", "တိုက်ရိုက်"}, {"en", "Language", "Live TV"}};
        for (String[] choice : choices) {
            // Captured before any click so the wait below can tell a rebuilt main screen from this
            // one.
            Activity main = run.last();
            main.findViewById(R.id.radio_myitv).performClick();
            // Gives the My TV tab 100 ms to fill its list before the rows are read.
            run.follow(100);
            ListView rows = main.findViewById(R.id.library_list);
            // Clicks every row whose config item has the language title. Each view is built fresh
            // through getView, since the list may have none attached yet.
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                if (((ConfigItem) rows.getAdapter().getItem(i)).titleRes == R.string.language) {
                    rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                }
            }
            // The click above opens a dialog, so the latest dialog is the language chooser.
            ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.single_listView);
            int at = -1;
            // Every entry but the last is compared by its GroupInfo id, and at keeps the position
            // of the entry matching this round's code.
            for (int i = 0; i < languages.getAdapter().getCount() - 1; i++) {
                if (((GroupInfo) languages.getAdapter().getItem(i)).getId().equals(choice[0])) {
                    at = i;
                }
            }
            // Clicks the chosen position with no view, passing the position as the id as well.
            languages.performItemClick(null, at, at);
            // Waits up to 3000 ms for a MainActivity other than the captured one, which shows the
            // screen was rebuilt rather than merely updated.
            assertTrue(run.followUntil(() -> run.last() != main && run.last() instanceof MainActivity, 3000));
            // The new screen resolves the string in the chosen locale, so the second round expects
            // the Chinese pair.
            assertEquals(choice[1], run.last().getString(R.string.language));
            assertEquals(choice[2], ((TextView) run.last().findViewById(R.id.radio_channel)).getText().toString());
        }
    }
}
