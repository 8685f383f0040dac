package cn.drarito.mobile.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Runs the app as a user starts it: the manifest's launcher, then each activity it starts while the main looper runs. */
public final class AppRun {
    public final List<Activity> reached = new ArrayList<>();

    public static AppRun launch() {
        AppRun run = new AppRun();
        android.app.Application context = RuntimeEnvironment.getApplication();
        // install-time permissions, which a device grants when the app is installed
        Shadows.shadowOf(context).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, android.Manifest.permission.WAKE_LOCK,
                android.Manifest.permission.REQUEST_INSTALL_PACKAGES);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        run.open(launcher);
        return run;
    }

    /** Starts the activity the intent names and makes it visible. */
    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            reached.add(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper for the given real time, its clock kept in step with real time (so replies from the
     * servers arrive in time), a millisecond passing with each task (so animations that repost at once move on),
     * and opens each activity the app starts.
     */
    public AppRun follow(long millis) {
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        long startClock = SystemClock.uptimeMillis();
        while (System.currentTimeMillis() - start < millis) {
            for (int n = 0; n < 2000 && !main.isIdle(); n++) {
                main.runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            }
            long behind = startClock + (System.currentTimeMillis() - start) - SystemClock.uptimeMillis();
            if (behind > 0) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
            }
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
            } else if (main.isIdle()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return this;
                }
            }
        }
        return this;
    }

    public Activity last() {
        return reached.get(reached.size() - 1);
    }

    /** Writes a PNG of the activity's screen. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
