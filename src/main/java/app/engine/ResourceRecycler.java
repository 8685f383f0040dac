/*
 * Recycles resources, and defers any recycle that starts while another one is running to the main
 * thread's message queue through RecycleMessageCallback.
 */
package app.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bumptech.glide.load.engine.Resource;

public class ResourceRecycler {
    private boolean isRecycling;
    private final Handler handler = new Handler(Looper.getMainLooper(), new RecycleMessageCallback());

    public synchronized void recycleResource(Resource<?> resource) {
        // The method is synchronized, so a second thread waits for the lock; this flag is true
        // only for a call made from inside resource.recycle() on the same thread, and that nested
        // recycle is posted instead of run inline.
        if (isRecycling) {
            handler.obtainMessage(RecycleMessageCallback.MESSAGE_RECYCLE, resource).sendToTarget();
        } else {
            isRecycling = true;
            resource.recycle();
            isRecycling = false;
        }
    }

    public static final class RecycleMessageCallback implements Handler.Callback {
        public static final int MESSAGE_RECYCLE = 1;

        @Override
        public boolean handleMessage(Message message) {
            boolean result = false;

            // Only MESSAGE_RECYCLE is handled; other messages return false and are not treated as
            // consumed.
            if (message.what == MESSAGE_RECYCLE) {
                final Resource<?> resource = (Resource<?>) message.obj;

                resource.recycle();
                result = true;
            }

            return result;
        }
    }
}
