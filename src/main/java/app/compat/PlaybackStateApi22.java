/*
 * Wraps PlaybackState for callers that pass the framework objects as plain Object: getExtras casts
 * the object and reads its bundle, and newInstance feeds every argument into a
 * PlaybackState.Builder and returns the built state.
 */
package app.compat;

import android.media.session.PlaybackState;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

import java.util.List;

@RequiresApi(22)
public class PlaybackStateApi22 {
    private PlaybackStateApi22() {
    }

    public static Bundle getExtras(Object playbackState) {
        return ((PlaybackState) playbackState).getExtras();
    }

    public static Object newInstance(int state, long position, long bufferedPosition, float playbackSpeed, long actions,
                                     CharSequence errorMessage, long updateTime, List<Object> customActions, long activeQueueItemId,
                                     Bundle extras) {
        final PlaybackState.Builder builder = new PlaybackState.Builder();

        builder.setState(state, position, playbackSpeed, updateTime);
        builder.setBufferedPosition(bufferedPosition);
        builder.setActions(actions);
        builder.setErrorMessage(errorMessage);

        // Each entry must be a PlaybackState.CustomAction or the cast throws; a null list throws
        // NullPointerException, and an empty list adds no actions.
        for (Object action :
                customActions) {
            builder.addCustomAction((PlaybackState.CustomAction) action);
        }

        builder.setActiveQueueItemId(activeQueueItemId);
        builder.setExtras(extras);

        return builder.build();
    }
}
