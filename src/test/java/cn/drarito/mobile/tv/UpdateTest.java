/*
 * Drives the app's update flows through its UI against one replacement server shared by the class.
 * Each test steers the outcome by editing the server's "ItvAndroidMobile" release record, then
 * reads the server's upgrade reports to see which actions the app sent. A test starts MainActivity
 * on My TV, then either clicks the update row or runs by hand the UpdateService start the app
 * queued. It polls the latest dialog for the expected text with run.followUntil and presses that
 * dialog's buttons. The @After hook ends the run, puts the release back to version 2.0.0
 * unencrypted and clears the reports, so each test starts from the same server state.
 */
package cn.drarito.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import javax.crypto.Cipher;

import app.dialog.AppPreferences;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.update.core.backstage.UpdateService;
import cn.drarito.update.core.update.offline.FileListView;
import cn.drarito.update.enums.English;
import cn.drarito.update.tool.CipherTool;
import cn.drarito.update.tool.ResString;
import replacement.ReplacementServer;

/** The update check from My TV, the online and offline updates and the update service, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Static so one server lives for the whole class; myTvCheckWithTheServerDownSaysSo replaces it
     * after stopping it.
     */
    private static ReplacementServer server;
    private AppRun run;

    @BeforeClass
    public static void startServer() {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void restoreRelease() throws InterruptedException {
        AppRun.end();
        // Several tests wait for "2.0.0" in a dialog, so this reset value must stay in step with
        // them; doing it here stops a test's "version" or "encrypted" change from reaching the
        // next test.
        release().fluentPut("version", "2.0.0").fluentPut("encrypted", false);
        server.upgrade.reports.clear();
    }

    /**
     * Tests change the returned object in place and expect the app's next check to see the change.
     */
    private static JSONObject release() {
        return server.upgrade.release("ItvAndroidMobile");
    }

    private MainActivity startMain() {
        run = AppRun.launch();
        // Waits up to 20000 ms for an Intent that starts MainActivity; the test then opens that
        // activity itself, with the extra added.
        Intent intent = run.followUntilStarted(MainActivity.class, 20000);
        assertNotNull(intent);
        // straight to My TV (as its "ID" extra allows), not through the home page's carousel
        return (MainActivity) run.open(intent.putExtra("ID", R.id.radio_myitv));
    }

    /** My TV's "check for updates" row, clicked. */
    private void checkFromMyTv(MainActivity main) {
        // Gives My TV 300 ms to fill its list before the rows are searched.
        run.follow(300);
        ListView list = main.findViewById(R.id.library_list);
        for (int i = 0; i < list.getCount(); i++) {
            // The row is found by its title resource, not by position, so a change in row order
            // does not break the test; each item must be a ConfigItem or the cast throws.
            if (((app.config.ConfigItem) list.getItemAtPosition(i)).titleRes == R.string.updade) {
                // getView builds a fresh row view to pass with the click, as a real tap on that
                // row would pass one.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no update row");
    }

    /**
     * Only the most recent dialog is read, and only while it shows; an earlier or dismissed dialog
     * never matches.
     */
    private static boolean showing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && allText(dialog.getWindow().getDecorView()).contains(text);
    }

    /**
     * Walks the tree depth first and appends each TextView's text plus a newline; other leaves add
     * nothing. For example, a layout holding a title "A" and a Button "OK" gives "A\nOK\n", since
     * Button is a TextView.
     */
    private static String allText(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Handles both the AndroidX and the framework AlertDialog; a dialog of any other type fails
     * the cast.
     */
    private static void click(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
    }

    /**
     * True if any report recorded since the last clear has the given "action" value.
     */
    private boolean reported(String action) {
        for (Map<String, String> report : server.upgrade.reports) {
            if (action.equals(report.get("action"))) {
                return true;
            }
        }
        return false;
    }

    /** The service the app started (UpdateReceiver passes the action on), run as the system runs it. */
    private UpdateService runStartedService(String action) {
        Intent intent;
        // Skips queued service starts that have no component or name another service, and fails
        // once the queue runs dry without an UpdateService start.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(intent);
        } while (intent.getComponent() == null || !UpdateService.class.getName().equals(intent.getComponent().getClassName()));
        assertEquals(action, intent.getStringExtra("action"));
        // Robolectric records service starts without running them, so the service is built here,
        // then gets onCreate and onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
    }

    /** The update engine's main view (online or offline), as the UPGRADEMAIN broadcast opens it. */
    private void openUpdateMain(MainActivity main) {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the timed check is not run here
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.drarito.intent.action.UPGRADEMAIN")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        run.follow(200);
        // The broadcast's receiver queued an UpdateService start carrying the same action, and it
        // is run here.
        runStartedService("cn.drarito.intent.action.UPGRADEMAIN");
        // The string is looked up by name through ResourceUtils, so the expected text follows the
        // app's resolved locale.
        assertTrue(run.followUntil(() -> showing(util.ResourceUtils.getResString(main, "content_main")), 5000));
    }

    @Test
    public void myTvCheckOffersTheNewerVersion() {
        checkFromMyTv(startMain());
        // Seeing the release's own description in the dialog shows that the server's newer version
        // reached the user.
        assertTrue(run.followUntil(() -> showing(release().getString("description")), 5000));
    }

    /** With no external storage the My TV update is downloaded into the app's own files. */
    @Test
    public void myTvUpdateWithoutExternalStorageIsDownloadedToTheAppsFiles() {
        MainActivity main = startMain();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        checkFromMyTv(main);
        assertTrue(run.followUntil(() -> showing(release().getString("description")), 5000));
        click(DialogInterface.BUTTON_POSITIVE);
        AppPreferences prefs = AppPreferences.getInstance(main);
        // The download counts as done once "file_downloaded" is true, which may take up to 10 s;
        // then "file_path" must be the files directory and the APK saved there must not be empty.
        assertTrue(run.followUntil(() -> prefs.getBooleanSP("file_downloaded", false), 10000));
        assertEquals(main.getFilesDir().getAbsolutePath(), prefs.getStringSP("file_path", ""));
        assertTrue(new File(main.getFilesDir(), "itv_client.apk").length() > 0);
    }

    @Test
    public void myTvCheckWithTheSameVersionSaysUpToDate() throws Exception {
        MainActivity main = startMain();
        // When the server's version equals the installed versionName, the check finds nothing
        // newer.
        release().put("version", main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName);
        checkFromMyTv(main);
        assertTrue(run.followUntil(() -> main.getString(R.string.version_lastest).equals(ShadowToast.getTextOfLatestToast()), 6000));
    }

    @Test
    public void myTvCheckWithTheServerDownSaysSo() {
        MainActivity main = startMain();
        server.stop();
        try {
            checkFromMyTv(main);
            assertTrue(run.followUntil(() -> main.getString(R.string.version_error).equals(ShadowToast.getTextOfLatestToast()), 6000));
        } finally {
            // The server is restarted in finally and the static field replaced, so @After and
            // @AfterClass still find a running server to reset and to stop.
            server = AppRun.startServer();
        }
    }

    @Test
    public void serviceChecksOnTimeAndReportsLater() {
        startMain();
        // The app's start queued an UpdateService start with the BOOTCOMPLETED action; running it
        // does the timed check, whose dialog shows the release version.
        runStartedService("cn.drarito.intent.action.BOOTCOMPLETED");
        assertTrue(run.followUntil(() -> showing("2.0.0"), 8000));
        click(DialogInterface.BUTTON_NEGATIVE);
        // Declining the offer must leave a "later" report on the server.
        assertTrue(run.followUntil(() -> reported("later"), 5000));
    }

    @Test
    public void onlineUpdateDownloadsDecryptsChecksAndHandsThePackageToTheInstaller() {
        // Set before the app starts, so every check in this test sees an encrypted release.
        release().put("encrypted", true);
        MainActivity main = startMain();
        downloadToTheInstallDialog(main);
        // Both the d_begin and d_end reports are already recorded by the time the install dialog
        // shows, so no wait is needed.
        assertTrue(reported("d_begin"));
        assertTrue(reported("d_end"));
        // With the install permission granted, the dialog's OK leads straight to the installer.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        Intent install = confirmTheInstall();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package goes to the installer through the app's FileProvider under its "update"
        // path, as a content Uri rather than a file path.
        assertEquals("content://cn.drarito.mobile.tv.fileprovider/update/ItvAndroidMobile.apk", install.getData().toString());
    }

    @Test
    public void installingWithoutLeaveToInstallPackagesAsksForIt() {
        MainActivity main = startMain();
        downloadToTheInstallDialog(main);
        // The install permission is left ungranted here, so OK opens the unknown-sources settings
        // for this package instead of the installer.
        Intent settings = confirmTheInstall();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
    }

    private void downloadToTheInstallDialog(MainActivity main) {
        runStartedService("cn.drarito.intent.action.BOOTCOMPLETED");
        assertTrue(run.followUntil(() -> showing("2.0.0"), 8000));
        click(DialogInterface.BUTTON_POSITIVE);
        // The download and the checks after it must finish within 15 s, before the install prompt
        // text can show.
        assertTrue(run.followUntil(() -> showing(main.getString(R.string.update_alert)), 15000));
    }

    /** The install dialog's OK; returns the activity Intent it started (taken before run.follow, which drops it). */
    private static Intent confirmTheInstall() {
        click(DialogInterface.BUTTON_POSITIVE);
        // Idles only the main looper instead of calling run.follow, so the started activity Intent
        // is still queued when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void onlineUpdateWithTheServerAtTheAppsVersionSaysItIsTheLatest() throws Exception {
        MainActivity main = startMain();
        // the server's version is the app's versionName without its channel letter (t, m)
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName.replaceAll("\\D+$", "");
        release().put("version", version);
        openUpdateMain(main);
        // The neutral button takes the online route; the positive button opens the offline list,
        // as the tests below use it.
        click(DialogInterface.BUTTON_NEUTRAL);
        // The expected text is the version followed directly by the localized
        // "is_the_latest_version" string.
        assertTrue(run.followUntil(() -> showing(version + util.ResourceUtils.getResString(main, "is_the_latest_version")), 8000));
    }

    @Test
    public void aPackageFailingTheMd5CheckIsRefused() throws Exception {
        MainActivity main = startMain();
        // a package of another build left under the same name in the download folder
        File stale = new File(main.getCacheDir(), "update/encrypt/ItvAndroidMobile.apk.imgs");
        stale.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(stale)) {
            // Encrypts 4096 zero bytes with the app's own key and cipher, so the file decrypts and
            // only the MD5 check can reject it.
            out.write(CipherTool.createAES128Cipher(Cipher.ENCRYPT_MODE, CipherTool.key).doFinal(new byte[4096]));
        }
        runStartedService("cn.drarito.intent.action.BOOTCOMPLETED");
        assertTrue(run.followUntil(() -> showing("2.0.0"), 8000));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(run.followUntil(() -> showing(util.ResourceUtils.getResString(main, "package_verify_fail")), 10000));
        // After the refusal the app must send a "u_end" report.
        assertTrue(run.followUntil(() -> reported("u_end"), 5000));
    }

    /** Under a Thai locale the verify-fail text is the Thai one, not the English fallback. */
    @Test
    @Config(qualifiers = "th")
    public void theVerifyFailTextIsInThaiUnderAThaiLocale() {
        String text = ResString.get(RuntimeEnvironment.getApplication(), "package_verify_fail");
        // Differing from the English table value shows that a Thai entry was picked; assertNotNull
        // then rules out a missing string.
        assertNotEquals(English.getStringByTag("package_verify_fail"), text);
        assertNotNull(text);
    }

    @Test
    public void offlinePackageOnStorageIsListedAndInstalled() throws Exception {
        MainActivity main = startMain();
        File pkg = new File(Environment.getExternalStorageDirectory(), "itv_update.zip");
        try (FileOutputStream out = new FileOutputStream(pkg)) {
            out.write(new byte[2048]);
        }
        openUpdateMain(main);
        // The positive button opens the offline list of packages found on storage.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(run.followUntil(() -> listed() != null && listed().getCount() > 0, 5000));
        FileListView list = listed();
        // The first data row comes after any header rows, so its index is the header count; one
        // header puts the package at row 1.
        int row = list.getHeaderViewsCount();
        // Each list item is an Object[] whose second element is the package's absolute path.
        assertEquals(pkg.getAbsolutePath(), ((Object[]) list.getItemAtPosition(row))[1]);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(run.followUntil(() -> showing(util.ResourceUtils.getResString(main, "title_recovery")), 5000));
        assertTrue(run.followUntil(() -> reported("u_begin"), 5000));
        // the countdown (a second a tick, jumped through) ends in RecoverySystem's install, the system package's hand-off;
        // with no recovery service here (nor the system rights it needs on a phone) the app says the update failed
        assertTrue(run.followUntil(() -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            return showing(util.ResourceUtils.getResString(main, "package_recovery_fail"));
        }, 5000));
    }

    /** A card taken out and put back while the offline list is open: the list is scanned again, each package listed once. */
    @Test
    public void aCardPutBackWhileTheOfflineListIsOpenListsEachPackageOnce() throws Exception {
        MainActivity main = startMain();
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "itv_update.zip"))) {
            out.write(new byte[2048]);
        }
        openUpdateMain(main);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(run.followUntil(() -> listed() != null && listed().getCount() > 0, 5000));
        FileListView list = listed();
        // The card's path only goes into the broadcasts' data Uri; no files are placed under it.
        Uri card = Uri.fromFile(new File("/mnt/media_rw/card"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, card));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
        // Waits up to 1.5 s for a duplicate row; a timeout is the expected path, so the result is
        // ignored and the count is checked afterwards.
        run.followUntil(() -> list.getCount() > 1, 1500);
        assertEquals(1, list.getCount());
    }

    /** An encrypted package (.imgs) found on storage is decrypted, its progress shown, then installed as a plain one is. */
    @Test
    public void encryptedOfflinePackageIsDecryptedWithProgressThenInstalled() throws Exception {
        MainActivity main = startMain();
        // 700 KB of random bytes from a fixed seed give the same payload on every run.
        byte[] plain = new byte[700 * 1024];
        new java.util.Random(7).nextBytes(plain);
        File pkg = new File(Environment.getExternalStorageDirectory(), "itv_update.imgs");
        try (FileOutputStream out = new FileOutputStream(pkg)) {
            out.write(CipherTool.createAES128Cipher(Cipher.ENCRYPT_MODE, CipherTool.key).doFinal(plain));
        }
        openUpdateMain(main);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(run.followUntil(() -> listed() != null && listed().getCount() > 0, 5000));
        FileListView list = listed();
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        android.widget.ProgressBar bar = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ProgressBar.class);
        // The bar's maximum is the size of the encrypted file on storage, while the progress at
        // the end must equal the length of the plain data.
        assertEquals(pkg.length(), bar.getMax());
        assertTrue(run.followUntil(() -> showing(util.ResourceUtils.getResString(main, "title_recovery")), 8000));
        assertEquals(plain.length, bar.getProgress());
        // The decrypted output is written next to the package as "stb_update.cache" and must match
        // the plain bytes exactly.
        assertTrue(java.util.Arrays.equals(plain, java.nio.file.Files.readAllBytes(new File(pkg.getParentFile(), "stb_update.cache").toPath())));
    }

    /**
     * Returns null when there is no dialog or no FileListView in it, so polling can call it before
     * the list appears.
     */
    private static FileListView listed() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : find(dialog.getWindow().getDecorView(), FileListView.class);
    }

    /**
     * Checks the view itself first, then its children depth first in child order; returns the
     * first match, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
