package autoshutdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AutoShutManagerTest {

    /** Runs the main looper through the given seconds a second at a time, as the clock would pass. */
    private static void seconds(int count) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < count; i++) {
            looper.idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * With no config provider the limits come from the saved preferences: after 60 s idle the dialog
     * counts 2, 1, 0, then power-off is broadcast and, 5 s on, the power key is sent to the remote service.
     */
    @Test
    public void idleTimeoutCountsDownThenShutsDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("AUTO_SHUT_PREFS", Context.MODE_PRIVATE).edit()
                .putInt("cn.drarito.api.config.parm.NO_OPERATION_TIME", 60)
                .putInt("cn.drarito.api.config.parm.COUNTDOWNTIME", 2).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The remote service lives in the box's firmware; recording the start keeps the platform's check for
        // explicit service intents (targetSdk 21+) out of the way.
        List<Intent> started = new ArrayList<>();
        Context context = new ContextWrapper(activity) {
            @Override
            public ComponentName startService(Intent service) {
                started.add(service);
                return null;
            }
        };
        new AutoShutManager(context, 0, android.R.layout.simple_list_item_2, android.R.id.text1,
                android.R.string.ok, android.R.id.text2, android.R.string.cancel);
        seconds(59);
        assertNull(ShadowDialog.getLatestDialog());

        seconds(2);
        CountdownDialog dialog = (CountdownDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        seconds(1);
        assertEquals("cn.drarito.intent.action.POWER_OFF", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(activity.getString(android.R.string.cancel), ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.INVISIBLE, dialog.findViewById(android.R.id.text2).getVisibility());

        seconds(4);
        assertTrue(started.isEmpty());
        seconds(1);
        Intent key = started.get(0);
        assertEquals("cn.drarito.remote", key.getAction());
        assertEquals("116", new JSONObject(key.getStringExtra("data")).getString("key"));
    }

    /**
     * With an idle limit (3 s) shorter than the countdown (6 s), the idle checks that come during the countdown let it
     * run on: it counts 6 down to 0 from the first hit, so power-off comes 6 s after it, neither sooner nor later.
     */
    @Test
    public void idleChecksDuringTheCountdownLetItRunOn() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("AUTO_SHUT_PREFS", Context.MODE_PRIVATE).edit()
                .putInt("cn.drarito.api.config.parm.NO_OPERATION_TIME", 3)
                .putInt("cn.drarito.api.config.parm.COUNTDOWNTIME", 6).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AutoShutManager(activity, 0, android.R.layout.simple_list_item_2, android.R.id.text1,
                android.R.string.ok, android.R.id.text2, android.R.string.cancel);
        seconds(3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        seconds(5);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        seconds(1);
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("cn.drarito.intent.action.POWER_OFF", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
