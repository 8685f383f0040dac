/*
 * In-memory identity for one load request, built from the model, signature, target size,
 * transformations, resource and transcode classes, and options. equals compares all eight of
 * these, and hashCode combines the same set, so requests that differ in any one field are distinct
 * keys. The key cannot feed a disk cache digest, because updateDiskCacheKey always throws
 * UnsupportedOperationException.
 */
package app.engine;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;
import java.util.Map;

public class EngineKey implements Key {
    private final Object model;
    private final int width;
    private final int height;
    private final Class<?> resourceClass;
    private final Class<?> transcodeClass;
    private final Key signature;
    /**
     * Cached hash, where 0 means not yet computed; toString prints 0 until hashCode has run.
     */
    private int hash;
    private final Options options;
    private final Map<Class<?>, Transformation<?>> transformations;

    public EngineKey(Object model, Key signature, int width, int height, Map<Class<?>, Transformation<?>> transformations, Class<?> resourceClass, Class<?> transcodeClass, Options options) {
        // Every object field is null-checked here, so equals and hashCode can dereference them
        // freely; width and height are primitives and need no check.
        this.model = Preconditions.checkNotNull(model);
        this.signature = Preconditions.checkNotNull(signature, "Signature must not be null");
        this.width = width;
        this.height = height;
        this.transformations = Preconditions.checkNotNull(transformations);
        this.resourceClass = Preconditions.checkNotNull(resourceClass, "Resource class must not be null");
        this.transcodeClass = Preconditions.checkNotNull(transcodeClass, "Transcode class must not be null");
        this.options = Preconditions.checkNotNull(options);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof EngineKey) {
            EngineKey other = (EngineKey) o;

            return model.equals(other.model) && signature.equals(other.signature) && height == other.height && width == other.width && transformations.equals(other.transformations) && resourceClass.equals(other.resourceClass) && transcodeClass.equals(other.transcodeClass) && options.equals(other.options);
        }

        return false;
    }

    @Override
    public int hashCode() {

        // Computed on the first call only, since every field it reads is final.
        if (hash == 0) {
            hash = model.hashCode();

            hash = 31 * hash + signature.hashCode();
            hash = 31 * hash + width;
            hash = 31 * hash + height;
            hash = 31 * hash + transformations.hashCode();
            hash = 31 * hash + resourceClass.hashCode();
            hash = 31 * hash + transcodeClass.hashCode();
            hash = 31 * hash + options.hashCode();
        }

        return hash;
    }

    @Override
    public String toString() {
        return "EngineKey{" + "model=" + model + ", width=" + width + ", height=" + height + ", resourceClass=" + resourceClass + ", transcodeClass=" + transcodeClass + ", signature=" + signature + ", hashCode=" + hash + ", transformations=" + transformations + ", options=" + options + '}';
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        throw new UnsupportedOperationException();
    }
}
