/*
 * Holds one list per event kind, each with add, remove and forwarding methods. The event source
 * calls the forwarding methods, and each passes its arguments unchanged to every listener of that
 * kind. onUrlRequstComplete has no list and only logs. Because the lists are copy-on-write, a
 * dispatch runs over a snapshot. A listener added during a dispatch does not get that event, and
 * one removed during it still does.
 */
package listener;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.exception.ItvException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans the player's events out to the registered listeners, in the order they were added. A
 * listener is held once however often it is added; the lists may change while an event is sent.
 */
public class ListenerManager {

    private static final String TAG = "itvapp";

    /**
     * Each add or remove copies the backing array, so these lists suit few changes and frequent
     * iteration.
     */
    private final List<BufferListener> bufferListeners = new CopyOnWriteArrayList<>();
    private final List<CompleteListener> completeListeners = new CopyOnWriteArrayList<>();
    private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<VedioChangeListener> vedioChangeListeners = new CopyOnWriteArrayList<>();
    private final List<PositionListener> positionListeners = new CopyOnWriteArrayList<>();

    /**
     * Null is ignored. Duplicates are found with equals through contains, so a second equal
     * listener is not added.
     */
    private static <T> void add(List<T> list, T listener) {
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
    }

    public void addOnBufferListener(BufferListener listener) {
        add(bufferListeners, listener);
    }

    public void removeOnBufferListener(BufferListener listener) {
        // Removing a listener that is absent or null leaves the list unchanged.
        bufferListeners.remove(listener);
    }

    public void addOnCompleteListener(CompleteListener listener) {
        add(completeListeners, listener);
    }

    public void removeOnCompleteListener(CompleteListener listener) {
        completeListeners.remove(listener);
    }

    public void addOnErrorListener(ErrorListener listener) {
        add(errorListeners, listener);
    }

    public void removeOnErrorListener(ErrorListener listener) {
        errorListeners.remove(listener);
    }

    public void addOnVedioChangeListener(VedioChangeListener listener) {
        add(vedioChangeListeners, listener);
    }

    public void removeOnVedioChangeListener(VedioChangeListener listener) {
        vedioChangeListeners.remove(listener);
    }

    public void addOnPositionListener(PositionListener listener) {
        add(positionListeners, listener);
    }

    public void removeOnPositionListener(PositionListener listener) {
        positionListeners.remove(listener);
    }

    public void onBuffer(int section) {
        // An exception thrown by a listener leaves this loop, so later listeners miss the event
        // and the caller receives the exception. The same holds for every forwarding method below.
        for (BufferListener l : bufferListeners) {
            l.onBuffer(section);
        }
    }

    public void onComplete(VedioBaseInfo vedio) {
        for (CompleteListener l : completeListeners) {
            l.onComplete(vedio);
        }
    }

    public void onError(ItvException e) {
        for (ErrorListener l : errorListeners) {
            l.onError(e);
        }
    }

    public void onVedioChange(VedioBaseInfo info) {
        for (VedioChangeListener l : vedioChangeListeners) {
            l.onVedioChange(info);
        }
    }

    public void onPosition(int duration, int position, int available) {
        for (PositionListener l : positionListeners) {
            l.onPosition(duration, position, available);
        }
    }

    /**
     * The play URL of the item is known; no listener takes it, so it is only logged.
     */
    public void onUrlRequstComplete(VedioBaseInfo info, PlayUrl.UrlInfo urlInfo) {
        // Each argument is checked for null separately, so a missing item or URL logs "null"
        // instead of throwing.
        Logger.i(TAG, "url ready for " + (info != null ? info.getId() : null) + ": "
                + (urlInfo != null ? urlInfo.getUrl() : null));
    }
}
