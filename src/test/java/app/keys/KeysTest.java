/*
 * Checks how keys become actions under Robolectric. KeyDispatcher turns a key event into an action
 * code. ShortcutKeyHandler starts activities for its shortcut keys and returns whether it handled
 * the event. The second test registers a launcher activity in the shadow package manager, then
 * reads each started intent back from the activity's shadow.
 */
package app.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KeysTest {

    /**
     * Only key-down events act, so the tests build key-down events with this.
     */
    private static KeyEvent down(int keyCode) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    }

    /** Without a device config every key takes its built-in action, on key-down only. */
    @Test
    public void keyDownMapsToItsBuiltInAction() {
        // Called before any dispatch, because the built-in mapping this test checks rests on this
        // set-up.
        KeyDispatcher.initSpecialKey();
        assertEquals(4, KeyDispatcher.dispatchKey(down(KeyEvent.KEYCODE_DPAD_UP)));
        // The same key on ACTION_UP gives NO_ACTION.
        assertEquals(KeyDispatcher.NO_ACTION, KeyDispatcher.dispatchKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals(20, KeyDispatcher.dispatchKey(down(KeyEvent.KEYCODE_7)));
        assertEquals(KeyDispatcher.MENU_ACTION, KeyDispatcher.dispatchKey(down(KeyEvent.KEYCODE_MENU)));
        assertEquals(KeyDispatcher.VOD_ACTION, KeyDispatcher.dispatchKey(down(185)));
        // A letter key with no mapping falls through to NO_ACTION.
        assertEquals(KeyDispatcher.NO_ACTION, KeyDispatcher.dispatchKey(down(KeyEvent.KEYCODE_A)));
    }

    /** The launcher's shortcuts start the TV client's tabs or the system settings; without shortcut_flag VOD is not one. */
    @Test
    public void shortcutKeysStartTheirActivities() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName client = new ComponentName("cn.drarito.client.tv", "cn.drarito.client.tv.Main");
        // The shadow package manager starts with no such activity. Adding it with a MAIN/LAUNCHER
        // filter makes it a launcher activity of that package.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(client);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(client, launcher);

        ShortcutKeyHandler handler = new ShortcutKeyHandler(activity);
        assertTrue(handler.dispatchKeyEvent(activity, down(172)));
        // getNextStartedActivity takes the oldest recorded start off the queue, so each check
        // reads the intent of the key just handled.
        Intent mytv = shadowOf(activity).getNextStartedActivity();
        assertEquals(client, mytv.getComponent());
        assertEquals("MYTV", mytv.getStringExtra("TAB"));

        assertTrue(handler.dispatchKeyEvent(activity, down(KeyEvent.KEYCODE_SETTINGS)));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Keys that are not shortcuts return false. That includes key 185, because shortcut_flag
        // is not set here.
        assertFalse(handler.dispatchKeyEvent(activity, down(185)));
        assertFalse(handler.dispatchKeyEvent(activity, down(KeyEvent.KEYCODE_A)));
    }
}
