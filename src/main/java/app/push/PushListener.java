/*
 * Callback for a push client, reporting a lost connection with its cause and each arrived message
 * with its topic.
 */
package app.push;

import com.itv.android.cpush.CrystalOutException;

public interface PushListener {

    public void connectionLost(CrystalOutException cause);

    public void messageArrived(String topic, PushMessage message);
}
