/*
 * Downloads an advert's image on whatever thread runs it and reports back on the main thread.
 * run() fetches imageUrl over HTTP, decodes it, stores it on the Advert and posts WHAT_LOADED with
 * arg1 1 for success or 0 for failure. handleMessage turns that message into one onAdvertsLoad
 * call. release() may come from another thread at any time; the volatile flag, the cleared
 * listener, the removed messages and the disconnected connection together stop any later callback.
 */
package advert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载广告图片的任务：run() 在工作线程下载 imageUrl 并解码到 Advert.image，
 * 然后在主线程回调 listener（成功时列表只含该广告，失败时为 null）。
 * release() 之后不再回调。
 */
public class AdvertImageLoader extends Handler implements Runnable {

    private static final int WHAT_LOADED = 0;

    private final Advert advert;
    private volatile AdvertsListener listener;
    private volatile boolean released = false;
    /**
     * Volatile so that release() on another thread can disconnect a download in progress; run()
     * clears it when finished.
     */
    private volatile HttpURLConnection conn;

    public AdvertImageLoader(Context context, Advert advert, AdvertsListener listener) {
        // Bound to the main looper, so handleMessage runs on the UI thread however run() is
        // scheduled.
        super(Looper.getMainLooper());
        this.advert = advert;
        this.listener = listener;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        if (advert != null && !TextUtils.isEmpty(advert.getImageUrl()) && !released) {
            InputStream is = null;
            try {
                conn = (HttpURLConnection) new URL(advert.getImageUrl()).openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(10 * 1000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("user-agent", AdvertsManager.getInstance().getUserAgent());
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                }
            } catch (Exception ex) {
                Log.d("itvapp", "AdvertImageLoader " + ex);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
            }
        }
        // After a release nothing will take the bitmap, so it is recycled rather than attached to
        // the advert.
        if (released) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }
        if (bitmap != null) {
            advert.setImage(bitmap);
        }
        // Posted on failure too, so an unreleased run reports exactly once. A non-OK status or an
        // exception gives arg1 0, which reaches the listener as a null list.
        obtainMessage(WHAT_LOADED, bitmap != null ? 1 : 0, 0).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        // Read once into a local, because release() can null the field at the same time.
        AdvertsListener l = listener;
        if (msg.what != WHAT_LOADED || released || l == null) {
            return;
        }
        List<Advert> result = null;
        if (msg.arg1 == 1) {
            result = new ArrayList<Advert>();
            result.add(advert);
        }
        l.onAdvertsLoad(result);
    }

    /**
     * 取消：中断进行中的下载，且不再回调。
     */
    public void release() {
        released = true;
        listener = null;
        removeMessages(WHAT_LOADED);
        HttpURLConnection c = conn;
        if (c != null) {
            try {
                c.disconnect();
            } catch (Exception e) {
            }
        }
    }
}
