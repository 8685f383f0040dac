/*
 * Creates an EngineKey from the request parameters and passes them straight through; the
 * constructor takes signature before width and height, and this factory keeps that order.
 */
package app.engine;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.Transformation;

import java.util.Map;

public class EngineKeyFactory {
     public EngineKey buildKey(Object model, Key signature, int width, int height,
                                   Map<Class<?>, Transformation<?>> transformations, Class<?> resourceClass,
                                   Class<?> transcodeClass, Options options) {
        return new EngineKey(model, signature, width, height, transformations, resourceClass,
                transcodeClass, options);
    }
}
