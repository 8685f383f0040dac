package camera;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Holds the scan frame of the QR screen: a centred square, five eighths of the screen's shorter side.
 */
public final class CameraManager {
    private static CameraManager instance;
    private Rect framingRect;

    private CameraManager() {
    }

    public static synchronized CameraManager get() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    /** Works out the frame from the screen of the given context. */
    public void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
        int left = (metrics.widthPixels - side) / 2;
        int top = (metrics.heightPixels - side) / 2;
        framingRect = new Rect(left, top, left + side, top + side);
    }

    /** The scan frame, or null before init. */
    public Rect getFramingRect() {
        return framingRect;
    }
}
