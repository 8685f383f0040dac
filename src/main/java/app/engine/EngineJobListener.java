/*
 * Callbacks for an engine job that is cancelled or completes with its resource, each given the
 * job's key.
 */
package app.engine;

import com.bumptech.glide.load.Key;

public interface EngineJobListener {
    void onEngineJobCancelled(EngineJob<?> engineJob, Key key);

    void onEngineJobComplete(EngineJob<?> engineJob, Key key, EngineResource<?> resource);
}
