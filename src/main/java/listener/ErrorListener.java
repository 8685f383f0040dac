package listener;

import cn.drarito.framework.vedio.exception.ItvException;

/**
 * Playback or its requests failed.
 */
public interface ErrorListener {
    void onError(ItvException e);
}
