package listener;

import com.jaldelio.playProxy.model.ProxyType;

/**
 * A new bitrate of the play proxy has taken effect.
 */
public interface BitrateChangeListener {
    void onBitrateApplied(ProxyType type);
}
