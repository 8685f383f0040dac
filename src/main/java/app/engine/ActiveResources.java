/*
 * Tracks the engine job registered for each key in one of two maps, chosen by the job's
 * onlyRetrieveFromCache flag. activate and deactivate take that flag from the job itself, but
 * getActive takes it from the caller, so a lookup must pass the same flag the job was registered
 * with.
 */
package app.engine;

import androidx.annotation.VisibleForTesting;

import com.bumptech.glide.load.Key;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ActiveResources {
    private final Map<Key, EngineJob<?>> activeResources = new HashMap<>();
    private final Map<Key, EngineJob<?>> activeResourcesForTest = new HashMap<>();

    private Map<Key, EngineJob<?>> getActiveMap(boolean onlyRetrieveFromCache) {
        return onlyRetrieveFromCache ? activeResourcesForTest : activeResources;
    }

    public EngineJob<?> getActive(Key key, boolean onlyRetrieveFromCache) {
        return getActiveMap(onlyRetrieveFromCache).get(key);
    }

    @VisibleForTesting
    public Map<Key, EngineJob<?>> getActiveResourcesCopy() {
        // An unmodifiable view of the main map only; entries in activeResourcesForTest are not
        // included.
        return Collections.unmodifiableMap(activeResources);
    }

    public void activate(Key key, EngineJob<?> resource) {
        Map<Key, EngineJob<?>> activeMap = getActiveMap(resource.onlyRetrieveFromCache());

        activeMap.put(key, resource);
    }

    public void deactivate(Key key, EngineJob<?> resource) {
        Map<Key, EngineJob<?>> activeMap = getActiveMap(resource.onlyRetrieveFromCache());

        // Removes the entry only when this exact job is still mapped, so deactivating a stale job
        // leaves a newer job under the same key in place.
        if (resource.equals(activeMap.get(key))) {
            activeMap.remove(key);
        }
    }
}
