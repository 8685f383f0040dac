/*
 * Casts the given object to a MediaSession and sets its rating type; any other object type throws
 * ClassCastException.
 */
package app.compat;

import android.media.session.MediaSession;

import androidx.annotation.RequiresApi;

@RequiresApi(22)
public class MediaSessionApi22 {
    private MediaSessionApi22() {
    }

    public static void setRatingType(Object session, int type) {
        ((MediaSession) session).setRatingType(type);
    }
}
