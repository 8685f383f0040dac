package cn.drarito.mobile.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs the app as a user starts it: the manifest's launcher, then each activity it starts while the main looper runs. */
public final class AppRun {
    public final List<Activity> reached = new ArrayList<>();
    private ActivityController<? extends Activity> top;

    /** What the tests' runs started and end() ends: each activity opened with its controller, and the clock threads. */
    private static final Map<Activity, ActivityController<? extends Activity>> opened = new LinkedHashMap<>();
    private static final List<Thread> clocks = new ArrayList<>();
    /** The app's requests under way: tasks on RxJava's io threads (where each of its requests runs) not yet run to their end. */
    private static final AtomicInteger requests = new AtomicInteger();
    private static Scheduler ioScheduler;

    /** The port of the replacement servers: the manifest's `domain` names 8686; another port goes into the `domain` preference. */
    public static final int PORT = Integer.getInteger("stub.port", 8686);

    /** Starts the replacement servers (stubs/server) for a run. */
    public static replacement.ReplacementServer startServer() {
        return replacement.ReplacementServer.start(PORT);
    }

    private static Thread clock;

    public static AppRun launch() {
        AppRun run = new AppRun();
        if (clock != null) {
            clock.interrupt();
        }
        clock = clockInStep();
        if (ioScheduler == null) {
            RxJavaPlugins.setIoSchedulerHandler(scheduler -> ioScheduler != null ? ioScheduler : (ioScheduler = counting(scheduler)));
        }
        if (PORT != 8686) {
            String url = "http://127.0.0.1:" + PORT + "/";
            app.dialog.AppPreferences preferences = app.dialog.AppPreferences.getInstance(RuntimeEnvironment.getApplication());
            preferences.saveStringSP("domain", url);
            preferences.saveStringSP("domain_user_center", url);
            config.AppConfig.baseUrl = "127.0.0.1:" + PORT;
        }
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
            // as on a device, the activity underneath is paused when another opens over it
            if (top != null && !top.get().isFinishing() && !top.get().isDestroyed()) {
                top.pause();
            }
            top = Robolectric.buildActivity(type, intent).setup();
            return add(top);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The controller of an activity that the runs opened, to take it through its lifecycle as a device would. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        return opened.get(activity);
    }

    /** Back to the activity under one that has finished: as on a device, it is resumed and is the top again. */
    public Activity back(Activity activity) {
        top = opened.get(activity);
        top.resume();
        return activity;
    }

    /** Counts an activity that the caller built itself as one this run reached. */
    public Activity add(ActivityController<? extends Activity> controller) {
        opened.put(controller.get(), controller);
        reached.add(controller.get());
        return controller.get();
    }

    /**
     * Ends what the test started, as a device does when the user leaves the app: the clock threads stop, and each
     * activity still there, the last opened first, is paused, stopped and destroyed (its window removed), so that the
     * timers and handlers that the app ends there end. Then it waits (10 s at most) for the requests under way, whose
     * replies would otherwise reach the main looper in the next test's set-up; what they post there is dropped with the
     * rest of the test's main looper. Nothing of the test then runs in the next test's set-up.
     */
    public static void end() throws InterruptedException {
        for (Thread thread : clocks) {
            thread.interrupt();
            thread.join();
        }
        clocks.clear();
        clock = null;
        List<Activity> activities = new ArrayList<>(opened.keySet());
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            ActivityController<? extends Activity> controller = opened.get(activity);
            if (activity.isDestroyed()) {
                continue;
            }
            // a test may have paused or stopped it itself, as the app's start of another activity does on a device
            if (activity.isResumed()) {
                controller.pause();
            }
            if (!ReflectionHelpers.<Boolean>getField(activity, "mStopped")) {
                controller.stop();
            }
            controller.destroy();
        }
        opened.clear();
        awaitRequests(10000);
    }

    /**
     * Waits (real ms at most, the main looper not run) until the app's requests under way have run to their end, each
     * reply posted to the main looper but not yet handled there; returns whether they have.
     */
    public static boolean awaitRequests(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; requests.get() > 0; ) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** The scheduler, each task that it is given counted in requests until it has run. */
    private static Scheduler counting(Scheduler scheduler) {
        return new Scheduler() {
            @Override
            public Worker createWorker() {
                Worker worker = scheduler.createWorker();
                return new Worker() {
                    @Override
                    public Disposable schedule(Runnable task, long delay, TimeUnit unit) {
                        requests.incrementAndGet();
                        return worker.schedule(() -> {
                            try {
                                task.run();
                            } finally {
                                requests.decrementAndGet();
                            }
                        }, delay, unit);
                    }

                    @Override
                    public void dispose() {
                        worker.dispose();
                    }

                    @Override
                    public boolean isDisposed() {
                        return worker.isDisposed();
                    }
                };
            }
        };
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

    /** Follows the app until the condition holds or the budget (real ms) runs out; returns whether it holds. */
    public boolean followUntil(java.util.function.BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            follow(50);
        }
        return true;
    }

    /**
     * Follows the app as follow does until it starts an activity of the given class, and returns that intent
     * unopened (so a caller can open it its own way), or null when the time is up.
     */
    public Intent followUntilStarted(Class<? extends Activity> type, long millis) {
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (int n = 0; n < 200 && !main.isIdle(); n++) {
                main.runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            }
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            } else if (next != null && next.getComponent() != null) {
                open(next);
            } else if (main.isIdle()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Starts a daemon thread that keeps the main looper's clock in step with real time, also while Robolectric idles
     * the looper inside an activity's setup, where an animation that reposts itself (a Gallery fling started by the
     * home banner's timer) would otherwise never end. end() stops it.
     */
    public static Thread clockInStep() {
        long[] last = {System.currentTimeMillis()};
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // steps by the real time passed, so a test's own jump of the clock (a timer's interval) stays
                long now = System.currentTimeMillis();
                if (now > last[0]) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(now - last[0]));
                    last[0] = now;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "clock-in-step");
        thread.setDaemon(true);
        thread.start();
        clocks.add(thread);
        return thread;
    }
}
