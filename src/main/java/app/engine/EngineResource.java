package app.engine;

import com.bumptech.glide.load.engine.Resource;

/**
 * The resource a finished job hands to EngineJobListener. Glide's own EngineResource is
 * package-private, so completed jobs pass their result under this type.
 */
public interface EngineResource<Z> extends Resource<Z> {
}
