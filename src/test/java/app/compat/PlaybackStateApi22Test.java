/*
 * Checks under Robolectric that PlaybackStateApi22.newInstance returns a framework PlaybackState
 * holding each argument, and that getExtras hands back the Bundle passed in.
 */
package app.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.session.PlaybackState;
import android.os.Bundle;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaybackStateApi22Test {

    @Test
    public void newInstanceBuildsTheFrameworkStateWithItsExtras() {
        Bundle extras = new Bundle();
        extras.putString("channel", "ch1");
        PlaybackState.CustomAction like = new PlaybackState.CustomAction.Builder("like", "Like", 1).build();
        // Argument order, as the asserts below read them: state, position, buffered position,
        // speed, actions, a null, update time, custom actions, active queue item id, extras. The
        // null is the one value not asserted.
        Object made = PlaybackStateApi22.newInstance(PlaybackState.STATE_PLAYING, 5000, 9000, 1.5f,
                PlaybackState.ACTION_PAUSE, null, 1234, Collections.<Object>singletonList(like), 7, extras);

        PlaybackState state = (PlaybackState) made;
        assertEquals(PlaybackState.STATE_PLAYING, state.getState());
        assertEquals(5000, state.getPosition());
        assertEquals(9000, state.getBufferedPosition());
        // Zero delta: the speed must come back exactly.
        assertEquals(1.5f, state.getPlaybackSpeed(), 0f);
        assertEquals(1234, state.getLastPositionUpdateTime());
        assertEquals(PlaybackState.ACTION_PAUSE, state.getActions());
        assertEquals("like", state.getCustomActions().get(0).getAction());
        assertEquals(7, state.getActiveQueueItemId());
        // assertSame: this must be the very Bundle given, not an equal copy.
        assertSame(extras, PlaybackStateApi22.getExtras(made));
    }
}
